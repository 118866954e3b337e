package com.midarex.nativeprinter.support;

public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    /**
     * One line naming the innermost cause and its message, e.g.
     * "IOException: socket closed".
     */
    public static String unwrap(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        String name = root.getClass().getSimpleName();
        return message == null || message.isEmpty() ? name : name + ": " + message.replace('\r', ' ').replace('\n', ' ');
    }
}
