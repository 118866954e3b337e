/*
 * Exposes printer operations to a uni-app JavaScript page: connecting and disconnecting a
 * Bluetooth printer, reporting connection and debug state, and printing template-built commands,
 * raw base64 command bytes, a Bixolon bitmap, or UPOS output to a built-in printer or a serial
 * port. Each print entry point checks its input first. All except printUposCommandBytes then
 * answer the callback with a "queued" result and hand the work to one shared single-thread
 * executor, so the final outcome only lands in the static stage, error and metric fields, which
 * getDebugInfo reads back. Transports and state are static, so every module instance shares them,
 * and Bluetooth and Bixolon access is serialized by one static lock. Every reply passes through
 * debugResult, which attaches the debug snapshot and the last metrics.
 */
package com.midarex.nativeprinter;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.midarex.nativeprinter.debug.NativePrintDebugState;
import com.midarex.nativeprinter.support.PluginResult;
import com.midarex.nativeprinter.support.SafeJson;
import com.midarex.nativeprinter.support.ThrowableUtils;
import com.midarex.nativeprinter.template.NativeTemplateCommandBuilder;
import com.midarex.nativeprinter.transport.BixolonLabelTransport;
import com.midarex.nativeprinter.transport.GprinterBluetoothTransport;
import com.midarex.nativeprinter.transport.UposBuiltinPrinterTransport;
import com.midarex.nativeprinter.transport.UposSerialPortTransport;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The runtime may create several instances, but every field is static, so all instances and calls
 * share one connection, one print queue and one set of last-run metrics.
 */
public class NativeFastPrinterModule extends UniModule {
    private static final String BACKEND = "gprinter-sdk";
    private static final String PLUGIN_VERSION = "1.2.8";
    /**
     * Captured when the class loads, as epoch milliseconds, and reported as the buildTime meta on
     * every reply.
     */
    private static final String BUILD_TIME = String.valueOf(System.currentTimeMillis());

    /**
     * Guards the Bluetooth and Bixolon transports. Connect, disconnect, connection checks and
     * writes all hold it, so a bridge-thread disconnect cannot run in the middle of an executor
     * write. UPOS writes do not take it.
     */
    private static final Object LOCK = new Object();
    /**
     * Jobs run one at a time in submission order, so two queued prints never interleave their
     * bytes. A UPOS write that waits for its timeout, up to minutes, delays every job queued after
     * it.
     */
    private static final ExecutorService PRINT_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Holds the current device and build and print metrics. Stage and error are written both here
     * and in the LAST_ fields below.
     */
    private static final NativePrintDebugState DEBUG_STATE = new NativePrintDebugState(BACKEND, PLUGIN_VERSION);

    private static final GprinterBluetoothTransport BLUETOOTH_TRANSPORT = new GprinterBluetoothTransport();
    private static final BixolonLabelTransport BIXOLON_LABEL_TRANSPORT = new BixolonLabelTransport();
    private static final UposBuiltinPrinterTransport UPOS_BUILTIN_TRANSPORT = new UposBuiltinPrinterTransport();
    private static final UposSerialPortTransport UPOS_SERIAL_TRANSPORT = new UposSerialPortTransport();

    /**
     * Volatile because the executor thread and the upos-write worker write them while bridge
     * threads read them. debugResult uses them when DEBUG_STATE returns an empty stage or error.
     */
    private static volatile String LAST_STAGE = "";
    private static volatile String LAST_ERROR = "";
    private static volatile int LAST_COMMAND_BYTES = 0;
    private static volatile long LAST_WRITE_MS = 0L;

    /**
     * Only printBixolonBitmapBase64 sets these, so they keep the last bitmap job's values through
     * later non-bitmap prints.
     */
    private static volatile int LAST_BITMAP_WIDTH = 0;
    private static volatile int LAST_BITMAP_HEIGHT = 0;
    private static volatile int LAST_PRINT_QTY = 0;
    private static volatile String LAST_OUTPUT_MODE = "";

    /**
     * Null becomes "" so debugResult and the empty checks never meet null in LAST_STAGE.
     */
    private static void setStage(String stage) {
        LAST_STAGE = stage == null ? "" : stage;
        DEBUG_STATE.setStage(LAST_STAGE);
    }

    private static void setError(String error) {
        LAST_ERROR = error == null ? "" : error;
        DEBUG_STATE.setError(LAST_ERROR);
    }

    private static void clearError() {
        LAST_ERROR = "";
        DEBUG_STATE.clearError();
    }

    /**
     * Negative sizes are stored as 0.
     */
    private static void setCommandBytes(int commandBytes) {
        LAST_COMMAND_BYTES = Math.max(0, commandBytes);
    }

    /**
     * Negative durations, for example from a clock adjustment between two readings, are stored as
     * 0.
     */
    private static void setWriteMs(long writeMs) {
        LAST_WRITE_MS = Math.max(0L, writeMs);
    }

    /**
     * Records what the last bitmap job asked for; a null mode becomes "" and negative numbers
     * become 0.
     */
    private static void setBitmapPrintMeta(String outputMode, int bitmapWidth, int bitmapHeight, int printQty) {
        LAST_OUTPUT_MODE = outputMode == null ? "" : outputMode;
        LAST_BITMAP_WIDTH = Math.max(0, bitmapWidth);
        LAST_BITMAP_HEIGHT = Math.max(0, bitmapHeight);
        LAST_PRINT_QTY = Math.max(0, printQty);
    }
    /**
     * Tried in this order by writeBySerial when no serial path is given. The first port that both
     * opens and accepts the write ends the search.
     */
    private static final String[] SERIAL_PORT_CANDIDATES = new String[]{
        "/dev/ttyS1",
        "/dev/ttyS0",
        "/dev/ttyMSM0",
        "/dev/ttyMSM1",
        "/dev/ttyUSB0",
        "/dev/ttyACM0"
    };

    /**
     * Runs on a bridge worker thread, not the UI thread. The callback gets ensureConnected's
     * result, whether success or failure, with debug meta attached.
     */
    @JSMethod(uiThread = false)
    public void connect(JSONObject options, JSCallback callback) {
        String deviceId = SafeJson.getString(options, "deviceId", "");
        String deviceName = SafeJson.getString(options, "deviceName", "");
        PluginResult result = ensureConnected(deviceId, deviceName);
        if (callback != null) {
            callback.invoke(result.toJsonString());
        }
    }

    /**
     * Drops both the Bluetooth and the Bixolon connection under the lock and forgets the current
     * device. The reply always reports connected=false with empty ids. The UPOS transports are not
     * touched here because each UPOS write opens and closes its own port.
     */
    @JSMethod(uiThread = false)
    public void disconnect(JSCallback callback) {
        synchronized (LOCK) {
            BLUETOOTH_TRANSPORT.disconnect();
            BIXOLON_LABEL_TRANSPORT.disconnect();
            DEBUG_STATE.clearCurrentDevice();
            setStage("disconnect:ok");
            clearError();
        }
        if (callback != null) {
            callback.invoke(debugResult(PluginResult.ok(false, "", "", "disconnect:ok")).toJsonString());
        }
    }

    /**
     * Reports true when either the Bluetooth or the Bixolon transport is connected. The device id
     * and name come from DEBUG_STATE, read after the lock is released.
     */
    @JSMethod(uiThread = false)
    public void isConnected(JSCallback callback) {
        boolean connected;
        synchronized (LOCK) {
            connected = BLUETOOTH_TRANSPORT.isConnected() || BIXOLON_LABEL_TRANSPORT.isConnected();
        }
        if (callback != null) {
            callback.invoke(debugResult(
                PluginResult.ok(
                    connected,
                    DEBUG_STATE.getCurrentDeviceId(),
                    DEBUG_STATE.getCurrentDeviceName(),
                    "isConnected:ok"
                )
            ).toJsonString());
        }
    }

    /**
     * Same checks as isConnected but tagged "debug:ok". It is the way a caller learns the outcome
     * of a queued print, through the stage, lastError and metric meta.
     */
    @JSMethod(uiThread = false)
    public void getDebugInfo(JSCallback callback) {
        boolean connected;
        synchronized (LOCK) {
            connected = BLUETOOTH_TRANSPORT.isConnected() || BIXOLON_LABEL_TRANSPORT.isConnected();
        }
        if (callback != null) {
            callback.invoke(debugResult(
                PluginResult.ok(
                    connected,
                    DEBUG_STATE.getCurrentDeviceId(),
                    DEBUG_STATE.getCurrentDeviceName(),
                    "debug:ok"
                )
            ).toJsonString());
        }
    }

    /**
     * Defaults are dpi 203, printQty 1 and baud rate 9600. printQty is raised to at least 1, so 0
     * becomes 1, and the baud rate to at least 1200, so 300 becomes 1200. An outputTransport of
     * "upos" in any letter case picks UPOS output; any other value uses Bluetooth.
     */
    @JSMethod(uiThread = false)
    public void printTemplate(JSONObject options, JSCallback callback) {
        String deviceId = SafeJson.getString(options, "deviceId", "");
        String deviceName = SafeJson.getString(options, "deviceName", "");
        String templateJson = SafeJson.getString(options, "templateJson", "");
        String dataJson = SafeJson.getString(options, "dataJson", "{}");
        int dpi = SafeJson.getInt(options, "dpi", 203);
        int printQty = Math.max(1, SafeJson.getInt(options, "printQty", 1));
        String outputTransport = SafeJson.getString(options, "outputTransport", "bluetooth");
        String uposPrefer = SafeJson.getString(options, "uposPrefer", "builtin");
        String uposSerialPath = SafeJson.getString(options, "uposSerialPath", "");
        int uposBaudrate = Math.max(1200, SafeJson.getInt(options, "uposBaudrate", 9600));
        // Final because the queued Runnable captures it.
        final boolean useUpos = "upos".equalsIgnoreCase(outputTransport);

        // Checked before any connection attempt, so an empty template never touches the printer.
        if (templateJson == null || templateJson.trim().isEmpty()) {
            if (callback != null) {
                callback.invoke(errorResult(9011006, "Template json is empty.").toJsonString());
            }
            return;
        }

        // The UPOS path skips the Bluetooth connect entirely. On the Bluetooth path a failed
        // connect is returned as is and nothing is queued.
        if (!useUpos) {
            PluginResult prepare = ensureConnected(deviceId, deviceName);
            if (!prepare.success) {
                if (callback != null) {
                    callback.invoke(prepare.toJsonString());
                }
                return;
            }
        }

        // From here on the caller only gets "queued". The queued reply means accepted, not
        // printed.
        setStage("printTemplate:queued");

        if (callback != null) {
            callback.invoke(
                debugResult(
                    PluginResult.ok(
                        true,
                        useUpos ? "builtin-upos" : DEBUG_STATE.getCurrentDeviceId(),
                        useUpos ? "Built-in UPOS" : DEBUG_STATE.getCurrentDeviceName(),
                        "printTemplate:queued"
                    )
                ).toJsonString()
            );
        }

        PRINT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first so that, if the build throws, debug info does not show the
                    // previous job's build numbers.
                    DEBUG_STATE.resetBuildMetrics();

                    // Stage is set before the build so a build failure is reported against
                    // "build-command".
                    setStage("build-command");
                    long buildStart = System.currentTimeMillis();
                    NativeTemplateCommandBuilder.BuildResult buildResult =
                        NativeTemplateCommandBuilder.buildWithStats(templateJson, dataJson, dpi, printQty);
                    long buildEnd = System.currentTimeMillis();

                    // buildMs covers only the command build, not the write.
                    DEBUG_STATE.setBuildMs(Math.max(0L, buildEnd - buildStart));
                    DEBUG_STATE.setBuildResult(buildResult);

                    if (buildResult.bytes == null || buildResult.bytes.length == 0) {
                        setError("built command bytes empty");
                        setStage("printTemplate:error");
                        return;
                    }

                    // UPOS output runs outside the lock because it uses its own transports.
                    // dispatchUposPrint records writeMs itself.
                    if (useUpos) {
                        setCommandBytes(buildResult.bytes.length);
                        setStage("write-upos-command");
                        boolean written = dispatchUposPrint(buildResult.bytes, uposPrefer, uposSerialPath, uposBaudrate);
                        if (!written) {
                            setStage("printTemplate:error");
                            // Keeps the more specific message left by the builtin or serial writer
                            // and only falls back to the generic text when none was recorded.
                            if (DEBUG_STATE.getLastError() == null || DEBUG_STATE.getLastError().isEmpty()) {
                                setError("upos write failed");
                            }
                            return;
                        }
                        DEBUG_STATE.markPrinted(System.currentTimeMillis());
                        setStage("printTemplate:ok");
                        clearError();
                        return;
                    }

                    // Taken before entering the lock, so writeMs includes any wait for a
                    // concurrent connect or disconnect.
                    long writeStart = System.currentTimeMillis();
                    synchronized (LOCK) {
                        // Checked again because a disconnect may have run between queuing and
                        // execution. errorResult is called here for its side effect of recording
                        // the message as the last error.
                        if (!BLUETOOTH_TRANSPORT.isConnected()) {
                            errorResult(9011005, "Bluetooth printer transport is not ready.");
                            setStage("printTemplate:error");
                            return;
                        }
                        setStage("write-command");
                        boolean written = BLUETOOTH_TRANSPORT.write(buildResult.bytes);
                        if (!written) {
                            errorResult(9011011, "Printer writeDataImmediately returned false.");
                            setStage("printTemplate:error");
                            return;
                        }
                    }
                    long writeEnd = System.currentTimeMillis();
                    // Byte count, write time and printed mark are only updated on success, so
                    // failed jobs leave the previous job's metrics in place.
                    setCommandBytes(buildResult.bytes.length);
                    setWriteMs(Math.max(0L, writeEnd - writeStart));
                    DEBUG_STATE.markPrinted(System.currentTimeMillis());
                    setStage("printTemplate:ok");
                    clearError();
                } catch (Throwable t) {
                    setError(ThrowableUtils.unwrap(t));
                    setStage("printTemplate:error");
                }
            }
        });
    }

    /**
     * Sends caller-supplied printer commands to the Bluetooth printer unchanged, with no template
     * step. The base64 is only decoded on the executor, so malformed input shows up as an error
     * stage rather than in the reply.
     */
    @JSMethod(uiThread = false)
    public void printCommandBytes(JSONObject options, JSCallback callback) {
        String deviceId = SafeJson.getString(options, "deviceId", "");
        String deviceName = SafeJson.getString(options, "deviceName", "");
        String base64 = SafeJson.getString(options, "base64", "");

        if (base64 == null || base64.trim().isEmpty()) {
            if (callback != null) {
                callback.invoke(errorResult(9011012, "base64 is empty.").toJsonString());
            }
            return;
        }

        PluginResult prepare = ensureConnected(deviceId, deviceName);
        if (!prepare.success) {
            if (callback != null) {
                callback.invoke(prepare.toJsonString());
            }
            return;
        }

        setStage("printCommandBytes:queued");

        if (callback != null) {
            callback.invoke(
                debugResult(
                    PluginResult.ok(
                        true,
                        DEBUG_STATE.getCurrentDeviceId(),
                        DEBUG_STATE.getCurrentDeviceName(),
                        "printCommandBytes:queued"
                    )
                ).toJsonString()
            );
        }

        PRINT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Base64.decode throws IllegalArgumentException on bad input, which the catch
                    // below records as the error.
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    if (bytes == null || bytes.length == 0) {
                        setError("decoded bytes empty");
                        setStage("printCommandBytes:error");
                        return;
                    }

                    // As in printTemplate, the timing includes waiting for the lock.
                    long writeStart = System.currentTimeMillis();
                    synchronized (LOCK) {
                        // Checked again in case a disconnect ran after the job was queued.
                        if (!BLUETOOTH_TRANSPORT.isConnected()) {
                            errorResult(9011005, "Bluetooth printer transport is not ready.");
                            setStage("printCommandBytes:error");
                            return;
                        }
                        setStage("write-raw-command");
                        boolean written = BLUETOOTH_TRANSPORT.write(bytes);
                        if (!written) {
                            errorResult(9011011, "Printer writeDataImmediately returned false.");
                            setStage("printCommandBytes:error");
                            return;
                        }
                    }
                    long writeEnd = System.currentTimeMillis();
                    setCommandBytes(bytes.length);
                    setWriteMs(Math.max(0L, writeEnd - writeStart));
                    DEBUG_STATE.markPrinted(System.currentTimeMillis());
                    setStage("printCommandBytes:ok");
                    clearError();
                } catch (Throwable t) {
                    setError(ThrowableUtils.unwrap(t));
                    setStage("printCommandBytes:error");
                }
            }
        });
    }


    /**
     * widthDots and heightDots default to 0 and are clamped to 0 or more. printQty is clamped to
     * at least 1. density defaults to 8 and is passed on unchanged.
     */
    @JSMethod(uiThread = false)
    public void printBixolonBitmapBase64(JSONObject options, JSCallback callback) {
        String deviceId = SafeJson.getString(options, "deviceId", "");
        String deviceName = SafeJson.getString(options, "deviceName", "");
        String base64 = SafeJson.getString(options, "base64", "");
        int widthDots = Math.max(0, SafeJson.getInt(options, "widthDots", 0));
        int heightDots = Math.max(0, SafeJson.getInt(options, "heightDots", 0));
        int printQty = Math.max(1, SafeJson.getInt(options, "printQty", 1));
        int density = SafeJson.getInt(options, "density", 8);

        // Recorded before validation, so even the empty-base64 error reply carries these values.
        setBitmapPrintMeta("bixolon-bitmap", widthDots, heightDots, printQty);

        if (base64 == null || base64.trim().isEmpty()) {
            if (callback != null) {
                callback.invoke(errorResult(9011112, "base64 is empty.").toJsonString());
            }
            return;
        }

        final PluginResult prepare;
        synchronized (LOCK) {
            // Release the Bluetooth transport before connecting the Bixolon label transport.
            BLUETOOTH_TRANSPORT.disconnect();
            // Both steps run under one hold of the lock, so no other call can reconnect Bluetooth
            // between them. A failed Bixolon connect still leaves Bluetooth disconnected.
            prepare = BIXOLON_LABEL_TRANSPORT.ensureConnected(deviceId, deviceName, DEBUG_STATE);
        }
        if (!prepare.success) {
            if (callback != null) {
                // Wrapped in debugResult here, unlike the Bluetooth path where ensureConnected
                // already attaches the meta.
                callback.invoke(debugResult(prepare).toJsonString());
            }
            return;
        }

        setStage("printBixolonBitmapBase64:queued");

        if (callback != null) {
            callback.invoke(
                debugResult(
                    PluginResult.ok(
                        true,
                        DEBUG_STATE.getCurrentDeviceId(),
                        DEBUG_STATE.getCurrentDeviceName(),
                        "printBixolonBitmapBase64:queued"
                    )
                ).toJsonString()
            );
        }

        PRINT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    if (bytes == null || bytes.length == 0) {
                        setError("decoded bitmap bytes empty");
                        setStage("printBixolonBitmapBase64:error");
                        return;
                    }

                    // Recorded before printing, so a failed bitmap print still reports the decoded
                    // size.
                    setCommandBytes(bytes.length);
                    long writeStart = System.currentTimeMillis();
                    int result;
                    synchronized (LOCK) {
                        // The transport returns 0 for success.
                        result = BIXOLON_LABEL_TRANSPORT.printBitmap(
                            bytes,
                            widthDots,
                            heightDots,
                            printQty,
                            density,
                            DEBUG_STATE
                        );
                    }
                    long writeEnd = System.currentTimeMillis();
                    setWriteMs(Math.max(0L, writeEnd - writeStart));

                    // Any other code is a failure. For example, with no transport error recorded,
                    // -1 becomes "Bixolon bitmap print failed. code=-1".
                    if (result != 0) {
                        setStage("printBixolonBitmapBase64:error");
                        if (DEBUG_STATE.getLastError() == null || DEBUG_STATE.getLastError().isEmpty()) {
                            setError("Bixolon bitmap print failed. code=" + result);
                        }
                        return;
                    }

                    DEBUG_STATE.markPrinted(System.currentTimeMillis());
                    setStage("printBixolonBitmapBase64:ok");
                    clearError();
                } catch (Throwable t) {
                    setError(ThrowableUtils.unwrap(t));
                    setStage("printBixolonBitmapBase64:error");
                }
            }
        });
    }

    /**
     * Has no connect step and no queued reply. The callback is invoked exactly once from the
     * executor thread, after the write succeeds, fails or throws. Its option keys (prefer,
     * serialPath, baudrate) differ from printTemplate's upos-prefixed ones, with the same defaults
     * and the same 1200 floor.
     */
    @JSMethod(uiThread = false)
    public void printUposCommandBytes(JSONObject options, JSCallback callback) {
        String base64 = SafeJson.getString(options, "base64", "");
        String prefer = SafeJson.getString(options, "prefer", "builtin");
        String serialPath = SafeJson.getString(options, "serialPath", "");
        int baudrate = Math.max(1200, SafeJson.getInt(options, "baudrate", 9600));

        if (base64 == null || base64.trim().isEmpty()) {
            if (callback != null) {
                callback.invoke(errorResult(9011012, "base64 is empty.").toJsonString());
            }
            return;
        }

        setStage("printUposCommandBytes:queued");

        PRINT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    if (bytes == null || bytes.length == 0) {
                        setError("decoded bytes empty");
                        setStage("printUposCommandBytes:error");
                        return;
                    }

                    setCommandBytes(bytes.length);
                    // dispatchUposPrint records writeMs, so it is not measured again here.
                    boolean written = dispatchUposPrint(bytes, prefer, serialPath, baudrate);
                    if (written) {
                        DEBUG_STATE.markPrinted(System.currentTimeMillis());
                        setStage("printUposCommandBytes:ok");
                        clearError();
                        if (callback != null) {
                            callback.invoke(debugResult(PluginResult.ok(true, "", "", "printUposCommandBytes:ok")).toJsonString());
                        }
                    } else {
                        setStage("printUposCommandBytes:error");
                        if (DEBUG_STATE.getLastError() == null || DEBUG_STATE.getLastError().isEmpty()) {
                            setError("upos write failed");
                        }
                        if (callback != null) {
                            // Uses the error recorded by the writer, or the fallback just set, so
                            // the message always ends in a non-empty reason.
                            callback.invoke(errorResult(9011020, "UPOS print failed: " + DEBUG_STATE.getLastError()).toJsonString());
                        }
                    }
                } catch (Throwable t) {
                    setError(ThrowableUtils.unwrap(t));
                    setStage("printUposCommandBytes:error");
                    if (callback != null) {
                        callback.invoke(errorResult(9011021, "UPOS print exception: " + DEBUG_STATE.getLastError()).toJsonString());
                    }
                }
            }
        });
    }

    /**
     * A prefer of "serial" in any letter case tries only the serial port. Any other value,
     * including "builtin" or "", tries the built-in printer first and falls back to serial when
     * that fails or times out. writeMs covers every attempt, including the time spent waiting for
     * timeouts.
     */
    private static boolean dispatchUposPrint(byte[] bytes, String prefer, String serialPath, int baudrate) {
        if (bytes == null || bytes.length == 0) {
            setError("bytes empty");
            return false;
        }
        long startMs = System.currentTimeMillis();
        boolean success;
        if ("serial".equalsIgnoreCase(prefer)) {
            success = writeBySerial(bytes, serialPath, baudrate);
        } else {
            success = writeByBuiltinPrinter(bytes);
            if (!success) {
                success = writeBySerial(bytes, serialPath, baudrate);
            }
        }
        setWriteMs(Math.max(0L, System.currentTimeMillis() - startMs));
        return success;
    }

    /**
     * Runs the built-in write under the size-based timeout. On failure it records the transport's
     * own last error, or the timeout message, so the serial fallback or the caller can report it.
     */
    private static boolean writeByBuiltinPrinter(final byte[] bytes) {
        try {
            setStage("upos:builtin:write");
            final boolean ok = runUposWriteWithTimeout(
                new UposWriteOp() {
                    @Override
                    public boolean run() {
                        return UPOS_BUILTIN_TRANSPORT.write(bytes);
                    }
                },
                estimateUposWriteTimeoutMs(bytes == null ? 0 : bytes.length),
                "upos:builtin:write:timeout"
            );
            if (!ok) {
                setError("upos builtin failed: " + UPOS_BUILTIN_TRANSPORT.getLastError());
            }
            return ok;
        } catch (Throwable t) {
            setError(ThrowableUtils.unwrap(t));
            return false;
        }
    }

    /**
     * With a non-blank serialPath only that port is tried. Otherwise the candidate list is walked.
     * Every path closes the port again before returning true or false, so each call starts from a
     * closed port.
     */
    private static boolean writeBySerial(final byte[] bytes, String serialPath, int baudrate) {
        try {
            final String customPort = serialPath == null ? null : serialPath.trim();
            if (customPort != null && !customPort.isEmpty()) {
                setStage("upos:serial:open:" + customPort);
                // Closed first so a port left open by an earlier call, for example one abandoned
                // after a timeout, does not block the new open.
                UPOS_SERIAL_TRANSPORT.close();
                if (!UPOS_SERIAL_TRANSPORT.open(customPort, baudrate)) {
                    setError("upos serial open failed: " + UPOS_SERIAL_TRANSPORT.getLastError());
                    return false;
                }
                setStage("upos:serial:write");
                final boolean ok = runUposWriteWithTimeout(
                    new UposWriteOp() {
                        @Override
                        public boolean run() {
                            return UPOS_SERIAL_TRANSPORT.write(bytes);
                        }
                    },
                    estimateUposWriteTimeoutMs(bytes == null ? 0 : bytes.length),
                    "upos:serial:write:timeout"
                );
                if (!ok) {
                    setError("upos serial write failed: " + UPOS_SERIAL_TRANSPORT.getLastError());
                }
                // Closed whether or not the write succeeded.
                UPOS_SERIAL_TRANSPORT.close();
                return ok;
            }

            // A candidate that fails to open, or opens but fails or times out on write, is
            // skipped. Per-port errors are then replaced by the summary message below.
            for (String path : SERIAL_PORT_CANDIDATES) {
                setStage("upos:serial:open:" + path);
                UPOS_SERIAL_TRANSPORT.close();
                if (!UPOS_SERIAL_TRANSPORT.open(path, baudrate)) {
                    continue;
                }
                setStage("upos:serial:write");
                boolean ok = runUposWriteWithTimeout(
                    new UposWriteOp() {
                        @Override
                        public boolean run() {
                            return UPOS_SERIAL_TRANSPORT.write(bytes);
                        }
                    },
                    estimateUposWriteTimeoutMs(bytes == null ? 0 : bytes.length),
                    "upos:serial:write:timeout"
                );
                if (!ok) {
                    UPOS_SERIAL_TRANSPORT.close();
                    continue;
                }
                UPOS_SERIAL_TRANSPORT.close();
                return true;
            }
            setError("upos serial open failed: no candidate ports worked");
            return false;
        } catch (Throwable t) {
            setError(ThrowableUtils.unwrap(t));
            return false;
        }
    }

    /**
     * Integer division drops partial kilobytes, and the per-KB part is capped at 150000 before the
     * base is added. For example, 1500 bytes count as 1 KB and give 15900 ms, 10240 bytes give
     * 24000 ms, and 200 KB gives 180000, capped to 150000, plus the base for 165000 ms.
     */
    private static long estimateUposWriteTimeoutMs(int byteLength) {
        // 15s base plus 900ms per KB of payload, clamped to 15s..180s.
        long timeout = 15000L + Math.min(150000L, Math.max(0, byteLength) / 1024L * 900L);
        if (timeout < 15000L) {
            timeout = 15000L;
        }
        if (timeout > 180000L) {
            timeout = 180000L;
        }
        return timeout;
    }

    /**
     * A blocking write that returns a success flag, run on the worker thread in
     * runUposWriteWithTimeout.
     */
    private interface UposWriteOp {
        boolean run();
    }

    /**
     * Runs the write on its own thread so a write that blocks forever cannot hang the print
     * executor. The wait is at least 1000 ms even when a smaller timeout is passed.
     */
    private static boolean runUposWriteWithTimeout(final UposWriteOp op, final long timeoutMs, final String timeoutStage) {
        if (op == null) {
            return false;
        }

        // One-element arrays let the anonymous Runnable store results in captured final locals.
        // done tells a write that finished with false apart from one still running.
        final boolean[] done = new boolean[]{false};
        final boolean[] ok = new boolean[]{false};
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ok[0] = op.run();
                } catch (Throwable t) {
                    ok[0] = false;
                    setError(ThrowableUtils.unwrap(t));
                } finally {
                    // Set in finally so a write that threw still counts as finished and is not
                    // reported as a timeout.
                    done[0] = true;
                }
            }
        }, "upos-write");

        // Daemon so a stuck write thread does not keep the process alive.
        worker.setDaemon(true);
        worker.start();

        try {
            worker.join(Math.max(1000L, timeoutMs));
        } catch (InterruptedException ignored) {
        }

        // On timeout both UPOS transports are closed, whichever one was writing, to release the
        // blocked port. The worker thread is not stopped and may still finish later.
        if (!done[0]) {
            setStage(timeoutStage);
            setError("upos write timeout");
            try {
                UPOS_SERIAL_TRANSPORT.close();
            } catch (Throwable ignored) {
            }
            try {
                UPOS_BUILTIN_TRANSPORT.close();
            } catch (Throwable ignored) {
            }
            return false;
        }

        return ok[0];
    }

    /**
     * Connects or reuses the Bluetooth transport under the lock. On success it replies with the
     * device id and name the transport stored in DEBUG_STATE rather than the requested ones, so a
     * blank request still reports the real device.
     */
    private PluginResult ensureConnected(String deviceId, String deviceName) {
        synchronized (LOCK) {
            PluginResult prepare = BLUETOOTH_TRANSPORT.ensureConnected(deviceId, deviceName, DEBUG_STATE);
            if (!prepare.success) {
                return debugResult(prepare);
            }
            return debugResult(
                PluginResult.ok(
                    true,
                    DEBUG_STATE.getCurrentDeviceId(),
                    DEBUG_STATE.getCurrentDeviceName(),
                    "connect:ok"
                )
            );
        }
    }

    /**
     * Records the message as the last error before building the reply, so debugResult's lastError
     * meta matches the returned error.
     */
    private static PluginResult errorResult(int code, String message) {
        setError(message == null ? "" : message);
        return debugResult(PluginResult.error(code, message));
    }

    /**
     * Prefers DEBUG_STATE's stage and last error and uses the LAST_ fields when those are null or
     * empty. It also adds the Bixolon native-library load status and ABI info to every reply,
     * successful or not.
     */
    private static PluginResult debugResult(PluginResult result) {
        PluginResult attached = DEBUG_STATE.attachTo(result);
        String stage = DEBUG_STATE.getStage();
        String lastError = DEBUG_STATE.getLastError();
        attached
            .withMeta("backend", BACKEND)
            .withMeta("pluginVersion", PLUGIN_VERSION)
            .withMeta("buildTime", BUILD_TIME)
            .withMeta("stage", stage == null || stage.isEmpty() ? LAST_STAGE : stage)
            .withMeta("lastError", lastError == null || lastError.isEmpty() ? LAST_ERROR : lastError)
            .withMeta("commandBytes", LAST_COMMAND_BYTES)
            .withMeta("writeMs", LAST_WRITE_MS)
            .withMeta("outputMode", LAST_OUTPUT_MODE)
            .withMeta("bitmapWidth", LAST_BITMAP_WIDTH)
            .withMeta("bitmapHeight", LAST_BITMAP_HEIGHT)
            .withMeta("printQty", LAST_PRINT_QTY)
            .withMeta("bixolonNativeLoaded", BixolonLabelTransport.isNativeLoaded())
            .withMeta("bixolonNativeLoadError", BixolonLabelTransport.getNativeLoadError())
            .withMeta("androidAbiInfo", BixolonLabelTransport.getRuntimeAbiInfo());
        return attached;
    }

}
