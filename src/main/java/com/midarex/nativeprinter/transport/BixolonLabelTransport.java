/*
 * Drives one BixolonLabelPrinter SDK instance to connect to a Bluetooth label printer and print a
 * single decoded bitmap, recording stages and failures in a caller-supplied NativePrintDebugState.
 * The native library load is attempted once, when the class initialises, and its result gates
 * ensureConnected. ensureConnected must succeed before printBitmap. It reuses a live connection to
 * the same device id, and otherwise discards the old printer and tries up to three connection
 * forms in turn. Public methods are synchronized on the instance, so connect, print and disconnect
 * do not interleave. SDK exceptions are caught and turned into error codes or error PluginResults.
 */
package com.midarex.nativeprinter.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.midarex.nativeprinter.debug.NativePrintDebugState;
import com.midarex.nativeprinter.support.PluginResult;
import com.midarex.nativeprinter.support.ThrowableUtils;

import java.util.Arrays;

public final class BixolonLabelTransport {
    private static final boolean NATIVE_LOADED;
    private static final String NATIVE_LOAD_ERROR;

    static {
        boolean ok = false;
        String err = "";
        try {
            System.loadLibrary("bxl_common");
            ok = true;
        } catch (Throwable exc) {
            err = ThrowableUtils.unwrap(exc);
        }
        NATIVE_LOADED = ok;
        NATIVE_LOAD_ERROR = err;
    }

    public static boolean isNativeLoaded() {
        return NATIVE_LOADED;
    }

    public static String getNativeLoadError() {
        return NATIVE_LOAD_ERROR == null ? "" : NATIVE_LOAD_ERROR;
    }

    /**
     * Any exception while reading the build properties becomes an "abiInfoError=" string, so error
     * messages that embed this can still be built.
     */
    public static String getRuntimeAbiInfo() {
        try {
            return "SUPPORTED_ABIS=" + Arrays.toString(Build.SUPPORTED_ABIS)
                    + "; CPU_ABI=" + Build.CPU_ABI
                    + "; CPU_ABI2=" + Build.CPU_ABI2
                    + "; os.arch=" + System.getProperty("os.arch", "");
        } catch (Throwable exc) {
            return "abiInfoError=" + ThrowableUtils.unwrap(exc);
        }
    }

    /**
     * Null when disconnected. connectWithFallbacks replaces it with a fresh instance between
     * connection attempts.
     */
    private BixolonLabelPrinter printer;

    public synchronized PluginResult ensureConnected(String deviceId, String deviceName, NativePrintDebugState debugState) {
        debugState.setStage("bixolon:ensureConnected");
        debugState.clearError();
        if (!NATIVE_LOADED) {
            String msg = "Bixolon native library load failed. " + getRuntimeAbiInfo() + "; error=" + getNativeLoadError();
            debugState.setError(msg);
            return PluginResult.error(9011118, msg);
        }
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return PluginResult.error(9011103, "Bluetooth device address is empty.");
        }
        // Reuse is judged against the device id stored in debugState, so this only works when the
        // same debugState is passed on every call. A different id forces a full reconnect. The
        // stored name is updated only when a non-blank one is given.
        if (isConnected() && deviceId.equals(debugState.getCurrentDeviceId())) {
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                debugState.setCurrentDevice(deviceId, deviceName);
            }
            debugState.setStage("bixolon:connect:ok");
            return PluginResult.ok(true, debugState.getCurrentDeviceId(), debugState.getCurrentDeviceName(), "bixolon:connect:ok");
        }
        // Drops any stale or different connection before a new SDK instance is created.
        disconnect();
        Context context = resolveContext();
        if (context == null) {
            return PluginResult.error(9011110, "Unable to resolve Android context for Bixolon printer plugin.");
        }
        try {
            printer = new BixolonLabelPrinter(context, new Handler(Looper.getMainLooper()), Looper.getMainLooper());
            String attempts = connectWithFallbacks(deviceId, deviceName, debugState);
            // connectWithFallbacks does not report success itself, so the outcome is read from the
            // printer's state here.
            if (!printer.isConnected()) {
                int lastError = safeLastError();
                debugState.setError("Bixolon SDK connect failed. lastError=" + lastError + "; attempts=" + attempts + "; " + getRuntimeAbiInfo() + "; nativeLoaded=" + NATIVE_LOADED + "; nativeLoadError=" + getNativeLoadError());
                disconnect();
                return PluginResult.error(9011104, debugState.getLastError());
            }
            try {
                // A failure here is ignored and the connection is still reported as ok.
                printer.disableInactivityTime(false);
            } catch (Throwable ignore) {
            }
            debugState.setCurrentDevice(deviceId, (deviceName == null || deviceName.trim().isEmpty()) ? "Bixolon Label Printer" : deviceName);
            debugState.setStage("bixolon:connect:ok");
            // Clears errors that an earlier failed fallback attempt may have recorded before a
            // later one succeeded.
            debugState.clearError();
            return PluginResult.ok(true, debugState.getCurrentDeviceId(), debugState.getCurrentDeviceName(), "bixolon:connect:ok");
        } catch (Throwable t) {
            debugState.setError(ThrowableUtils.unwrap(t));
            disconnect();
            return PluginResult.error(9011104, debugState.getLastError());
        }
    }

    public synchronized boolean isConnected() {
        try {
            return printer != null && printer.isConnected();
        } catch (Throwable ignore) {
            return false;
        }
    }

    public synchronized int printBitmap(
            byte[] bitmap,
            int widthDots,
            int heightDots,
            int copies,
            int darkness,
            NativePrintDebugState debugState) {
        // Returns a code without touching the SDK when no connection is live.
        if (printer == null || !isConnected()) {
            debugState.setError("Bixolon printer transport is not ready.");
            return 9011105;
        }
        if (bitmap == null || bitmap.length == 0) {
            debugState.setError("bitmap bytes empty");
            return 9011112;
        }

        Bitmap source = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
        if (source == null) {
            debugState.setError("BitmapFactory.decodeByteArray returned null.");
            return 9011113;
        }

        Bitmap printable = source;
        // A widthDots or heightDots of zero or less keeps the source dimension, and the two sides
        // are set independently, so aspect ratio is not preserved. For example, a 384x200 source
        // with widthDots 576 and heightDots 0 is scaled to 576x200.
        int targetWidth = widthDots > 0 ? widthDots : source.getWidth();
        int targetHeight = heightDots > 0 ? heightDots : source.getHeight();
        if (targetWidth <= 0 || targetHeight <= 0) {
            debugState.setError("bitmap size invalid: " + targetWidth + "x" + targetHeight);
            return 9011114;
        }
        if (source.getWidth() != targetWidth || source.getHeight() != targetHeight) {
            // filter=false scales without bilinear filtering, which keeps pixel edges hard.
            printable = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
        }

        try {
            debugState.setStage("bixolon:configure");
            printer.initializePrinter();
            printer.setPrintingType(100);
            printer.setWidth(targetWidth);
            printer.setLength(targetHeight, 24, 71, 0);
            printer.setMargin(0, 0);
            // Darkness is clamped to 0..20 (for example, 35 becomes 20 and -3 becomes 0), and the
            // same clamped value is passed to drawBitmap.
            printer.setDensity(Math.max(0, Math.min(20, darkness)));

            debugState.setStage("bixolon:drawBitmap");
            printer.beginTransactionPrint();
            int drawResult = printer.drawBitmap(printable, 0, 0, targetWidth, Math.max(0, Math.min(20, darkness)), true);
            // A non-zero result is a failure. The transaction is still ended, on a best-effort
            // basis, so the SDK is not left inside an open transaction.
            if (drawResult != 0) {
                try {
                    printer.endTransactionPrint();
                } catch (Throwable ignore) {
                }
                debugState.setError("Bixolon drawBitmap failed. result=" + drawResult + ", lastError=" + safeLastError());
                return 9011115;
            }

            debugState.setStage("bixolon:print");
            // A copies value below 1 is raised to 1.
            int printResult = printer.print(Math.max(1, copies), 1);
            // endTransactionPrint runs even when print failed, and both results are checked
            // together.
            int endResult = printer.endTransactionPrint();
            if (printResult != 0 || endResult != 0) {
                debugState.setError("Bixolon print failed. print=" + printResult + ", end=" + endResult + ", lastError=" + safeLastError());
                return 9011116;
            }
            return 0;
        } catch (Throwable t) {
            debugState.setError(ThrowableUtils.unwrap(t));
            return 9011117;
        } finally {
            // Runs on every exit from the try block, including its early returns. The scaled copy
            // is recycled only when it is a separate bitmap from the source.
            if (printable != source) {
                try {
                    printable.recycle();
                } catch (Throwable ignore) {
                }
            }
            try {
                source.recycle();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Safe to call repeatedly. Afterwards printer is null, so isConnected returns false.
     */
    public synchronized void disconnect() {
        if (printer != null) {
            try {
                printer.disconnect();
            } catch (Throwable ignore) {
            }
        }
        printer = null;
    }

    /**
     * Returns 0 both when there is no printer and when getLastError throws, so a 0 in messages
     * does not tell these cases apart.
     */
    private int safeLastError() {
        try {
            return printer == null ? 0 : printer.getLastError();
        } catch (Throwable ignore) {
            return 0;
        }
    }


    /**
     * Returns a log of attempts, each labelled and followed by ":" and safeLastError() when it
     * failed. For example, with a name and all attempts failing the log is
     * "classic-info:c|classic-port:c|ble-port:c". With no name it starts at "|classic-port".
     */
    private String connectWithFallbacks(String deviceId, String deviceName, NativePrintDebugState debugState) {
        String normalizedName = deviceName == null ? "" : deviceName.trim();
        String normalizedAddress = deviceId == null ? "" : deviceId.trim();
        StringBuilder attempts = new StringBuilder();

        if (!normalizedName.isEmpty()) {
            // The name and address are passed as one newline-joined string.
            final String classicInfo = normalizedName + "\n" + normalizedAddress;
            attempts.append("classic-info");
            debugState.setStage("bixolon:sdk:connect:classic-info");
            try {
                printer.connect(classicInfo);
            } catch (Throwable t) {
                debugState.setError("classic-info: " + ThrowableUtils.unwrap(t));
            }
            // Each classic attempt waits up to 8 s and the last one up to 10 s, so a full failure
            // takes about 26 s plus the pauses between attempts.
            if (waitConnected(8000L)) {
                return attempts.toString();
            }
            attempts.append(":").append(safeLastError());
            // Disconnects, pauses and builds a fresh SDK instance so the next attempt does not
            // start from the failed one's state.
            safeDisconnectOnly();
            recreatePrinter();
        }

        attempts.append("|classic-port");
        debugState.setStage("bixolon:sdk:connect:classic-port");
        try {
            // An exception is recorded in debugState but not returned. The connection result is
            // still decided by waitConnected.
            printer.connect(normalizedAddress, 0);
        } catch (Throwable t) {
            debugState.setError("classic-port: " + ThrowableUtils.unwrap(t));
        }
        if (waitConnected(8000L)) {
            return attempts.toString();
        }
        attempts.append(":").append(safeLastError());
        safeDisconnectOnly();
        recreatePrinter();

        attempts.append("|ble-port");
        debugState.setStage("bixolon:sdk:connect:ble-port");
        try {
            printer.connect(normalizedAddress, 3);
        } catch (Throwable t) {
            debugState.setError("ble-port: " + ThrowableUtils.unwrap(t));
        }
        if (waitConnected(10000L)) {
            return attempts.toString();
        }
        // After the last failure the printer is left in place, and ensureConnected disconnects it.
        attempts.append(":").append(safeLastError());
        return attempts.toString();
    }

    /**
     * Polls every 120 ms. An interrupt ends the wait early, and the answer still comes from the
     * final isConnected check.
     */
    private boolean waitConnected(long maxWaitMs) {
        long start = System.currentTimeMillis();
        while (!isConnected() && (System.currentTimeMillis() - start) < maxWaitMs) {
            try {
                Thread.sleep(120L);
            } catch (InterruptedException ignore) {
                break;
            }
        }
        return isConnected();
    }

    /**
     * The 350 ms pause is attempted whether or not the disconnect throws, and an interrupt only
     * cuts it short.
     */
    private void safeDisconnectOnly() {
        try {
            if (printer != null) {
                printer.disconnect();
            }
        } catch (Throwable ignore) {
        }
        try {
            Thread.sleep(350L);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * When no context resolves, the previous printer instance is kept, so the next attempt reuses
     * it.
     */
    private void recreatePrinter() {
        Context context = resolveContext();
        if (context == null) {
            return;
        }
        printer = new BixolonLabelPrinter(context, new Handler(Looper.getMainLooper()), Looper.getMainLooper());
    }

    // Looks up the application context via hidden framework classes, since no Context is passed in.
    private static Context resolveContext() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object application = activityThreadClass.getMethod("currentApplication").invoke(null);
            if (application instanceof Context) {
                return ((Context) application).getApplicationContext();
            }
        } catch (Exception ignore) {
        }

        // This second lookup runs only if the first one threw or gave no Context. A null return
        // makes ensureConnected fail with its context error.
        try {
            Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
            Object application = appGlobalsClass.getMethod("getInitialApplication").invoke(null);
            if (application instanceof Context) {
                return ((Context) application).getApplicationContext();
            }
        } catch (Exception ignore) {
        }
        return null;
    }
}
