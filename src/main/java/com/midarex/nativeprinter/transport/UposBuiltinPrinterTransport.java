package com.midarex.nativeprinter.transport;

import com.midarex.nativeprinter.support.ThrowableUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The terminal's built-in printer, written as its printer device file: Linux's USB printer class
 * device by default, or the file named by the system property upos.builtin.device. Each write
 * opens the device, writes every byte and closes it. close does not wait for a write in progress.
 */
public final class UposBuiltinPrinterTransport {
    private static final String DEFAULT_DEVICE = "/dev/usb/lp0";

    private volatile OutputStream stream;
    private volatile String lastError = "";

    public boolean write(byte[] bytes) {
        String device = System.getProperty("upos.builtin.device", DEFAULT_DEVICE);
        try {
            OutputStream out = new FileOutputStream(device);
            stream = out;
            out.write(bytes);
            out.flush();
            lastError = "";
            return true;
        } catch (Throwable t) {
            lastError = device + ": " + ThrowableUtils.unwrap(t);
            return false;
        } finally {
            close();
        }
    }

    public void close() {
        OutputStream current = stream;
        stream = null;
        if (current != null) {
            try {
                current.close();
            } catch (Throwable ignore) {
            }
        }
    }

    public String getLastError() {
        return lastError;
    }
}
