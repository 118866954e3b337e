/*
 * Drives NativeFastPrinterModule through its JS entry points, collecting each callback reply with
 * reply and following queued jobs to their end with outcome, which polls getDebugInfo. Output is
 * checked in one of three places: the piped stream behind Robolectric's Bluetooth socket, a
 * temporary file named by upos.builtin.device, or a python3 pseudo-terminal for the serial port.
 * setUp points the built-in device at a path whose directory does not exist, so UPOS writes fail
 * unless a test sets the property to a real file. Each test reads back only after its job has
 * finished.
 */
package com.midarex.nativeprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Calls the module as the uni-app host does, with Robolectric as the Android host: BLUETOOTH_CONNECT
 * granted, and the Bluetooth printer read back from Robolectric's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeFastPrinterModuleTest {
    /**
     * Used both as the jobs' deviceId and as the address of the socket whose stream printerLink
     * sets.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * One TEXT_PRODUCT element on a 40x30 mm label; with DATA it should render as TSPL_LINE.
     */
    private static final String TEMPLATE = "{\"unit\":\"mm\",\"width\":40,\"height\":30,\"elements\":["
        + "{\"type\":\"TEXT_PRODUCT\",\"x\":8,\"y\":8,\"width\":120,\"height\":20,\"config\":{\"textAlign\":\"left\"}}]}";
    private static final String DATA = "{\"productName\":\"Apple\"}";
    /**
     * Tests check only that this line appears somewhere in the output, not where.
     */
    private static final String TSPL_LINE = "TEXT 17,17,\"TSS24.BF2\",0,1,1,\"Apple\"\r\n";
    /** A 16x16 black PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAAAAAA6mKC9AAAADUlEQVR42mNgGAXIAAABEAABf80DtQAAAABJRU5ErkJggg==";
    /**
     * A complete minimal TSPL job that raw-byte jobs must pass on unchanged, compared byte for
     * byte.
     */
    private static final byte[] RAW = "SIZE 40.0 mm,30.0 mm\r\nCLS\r\nPRINT 1,1\r\n".getBytes(StandardCharsets.US_ASCII);

    private final NativeFastPrinterModule module = new NativeFastPrinterModule();
    private PipedInputStream bluetoothPrinter;
    private File dir;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The module's transports are static: drop the link an earlier test left.
        module.disconnect(null);
        // The 1 MB buffer lets the module's writes complete without a reader; a full pipe would
        // block the job, because the test reads only after the job has ended.
        bluetoothPrinter = new PipedInputStream(1 << 20);
        printerLink(new PipedOutputStream(bluetoothPrinter));
        dir = Files.createTempDirectory("upos").toFile();
        // The missing directory makes the built-in write fail, so UPOS jobs fall over to serial or
        // fail unless a test points the property at dir/lp0.
        System.setProperty("upos.builtin.device", new File(dir, "missing/lp0").getPath());
    }

    @After
    public void tearDown() {
        // Cleared so later tests and classes see the default device path again.
        System.clearProperty("upos.builtin.device");
    }

    /** What the module's Bluetooth writes go to. */
    private static void printerLink(PipedOutputStream stream) throws IOException {
        // Following the example's note that Robolectric hands every device the same socket,
        // setting this socket's stream decides where the module's Bluetooth writes land.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(stream);
    }

    private static JSONObject reply(Consumer<JSCallback> call) throws InterruptedException {
        // A blocking queue, because the callback may run on another thread; only the first reply
        // is returned, and later ones are dropped.
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        call.accept(data -> replies.add(String.valueOf(data)));
        // Waits up to 60 s; on a timeout, reply is null and the assert fails with "no reply".
        String reply = replies.poll(60, TimeUnit.SECONDS);
        assertNotNull("no reply", reply);
        return JSON.parseObject(reply);
    }

    private static JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        // Arguments alternate key and value, e.g. options("deviceId", MAC, "printQty", "2") gives
        // {deviceId: MAC, printQty: "2"}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /** Follows a queued job through getDebugInfo to its own ":ok" or ":error" stage. */
    private JSONObject outcome(JSONObject queued) throws Exception {
        String stage = queued.getString("stage");
        // The full reply is the assertion message, so a rejected job shows its code and message.
        assertTrue(queued.toJSONString(), queued.getBooleanValue("success") && stage.endsWith(":queued"));
        // E.g. "printTemplate:queued" gives job "printTemplate".
        String job = stage.substring(0, stage.length() - ":queued".length());
        // Polls every 20 ms for up to 60 s; the sleep sits in the update clause, so it runs only
        // after a poll that found no outcome.
        for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            JSONObject info = reply(module::getDebugInfo);
            // Matching the job's own name skips intermediate stages such as
            // "bluetooth:connect:ok".
            if (info.getString("stage").equals(job + ":ok") || info.getString("stage").equals(job + ":error")) {
                return info;
            }
        }
        throw new AssertionError(job + " did not finish");
    }

    private String bluetoothReceived() throws Exception {
        // available() counts only bytes already in the pipe, and read with length 0 returns at
        // once, so an empty pipe gives "" without blocking.
        byte[] bytes = new byte[bluetoothPrinter.available()];
        bluetoothPrinter.read(bytes, 0, bytes.length);
        // ISO-8859-1 maps each byte to one char, so the string length equals the byte count that
        // getDebugInfoTellsTheLastJob compares.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the base64 text on one line, with no line breaks inside the option value.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Runs a job that writes to a pseudo-terminal from python3, checks its reply's message and
     * returns what reached the terminal's other end. The port's close flushes what the kernel has
     * not yet handed to that end, which a real port's drain before close prevents; so a job whose
     * bytes were all flushed away is run again, five times at most.
     */
    private static String throughPty(String message, Function<String, Consumer<JSCallback>> job) throws Exception {
        // Retries run until a non-empty capture or the fifth attempt, whichever comes first.
        for (int attempt = 1; ; attempt++) {
            // The script opens a pty in raw mode, prints the slave's path, waits for a newline on
            // stdin, then reads the master until 0.2 s pass with no data and prints what it read
            // as hex.
            Process python = new ProcessBuilder("python3", "-c",
                "import os,select,sys,tty\nm,s=os.openpty()\ntty.setraw(s)\nprint(os.ttyname(s),flush=True)\n"
                    + "sys.stdin.readline()\nd=b''\nwhile select.select([m],[],[],0.2)[0]: d+=os.read(m,4096)\n"
                    + "print(d.hex(),flush=True)").start();
            try {
                BufferedReader out = new BufferedReader(new InputStreamReader(python.getInputStream(), StandardCharsets.US_ASCII));
                // The slave path from the first line becomes the job's serialPath; Python is
                // signalled only after the reply, so the read starts after the job's write and
                // close.
                assertEquals(message, reply(job.apply(out.readLine())).getString("message"));
                python.getOutputStream().write('\n');
                python.getOutputStream().flush();
                String hex = out.readLine();
                // An empty hex line means the close flushed everything away; on the fifth attempt
                // the empty result is returned anyway, so the caller's comparison fails.
                if (!hex.isEmpty() || attempt == 5) {
                    byte[] bytes = new byte[hex.length() / 2];
                    for (int i = 0; i < bytes.length; i++) {
                        // Two hex digits per byte, e.g. "53" becomes 0x53.
                        bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    }
                    return new String(bytes, StandardCharsets.ISO_8859_1);
                }
            } finally {
                // Destroyed even when an assertion fails, so no Python process outlives the test.
                python.destroy();
            }
        }
    }

    // One test a job.

    @Test
    public void connectOpensTheBluetoothLink() throws Exception {
        // The reply echoes the deviceId and the given deviceName.
        JSONObject result = reply(cb -> module.connect(options("deviceId", MAC, "deviceName", "Label printer"), cb));
        assertTrue(result.getBooleanValue("success"));
        assertTrue(result.getBooleanValue("connected"));
        assertEquals(MAC, result.getString("deviceId"));
        assertEquals("Label printer", result.getString("deviceName"));
    }

    @Test
    public void disconnectDropsTheLink() throws Exception {
        reply(cb -> module.connect(options("deviceId", MAC), cb));
        // After disconnect, isConnected must report no link.
        JSONObject result = reply(module::disconnect);
        assertEquals("disconnect:ok", result.getString("message"));
        assertFalse(reply(module::isConnected).getBooleanValue("connected"));
    }

    @Test
    public void isConnectedTellsTheLinkAndDevice() throws Exception {
        // Not connected at first, because setUp dropped any earlier link.
        assertFalse(reply(module::isConnected).getBooleanValue("connected"));
        reply(cb -> module.connect(options("deviceId", MAC), cb));
        JSONObject result = reply(module::isConnected);
        assertTrue(result.getBooleanValue("connected"));
        assertEquals(MAC, result.getString("deviceId"));
    }

    @Test
    public void getDebugInfoTellsTheLastJob() throws Exception {
        // Swaps in a fresh pipe whose flush sleeps 100 ms so writeMs has a lower bound to check;
        // reassigning bluetoothPrinter makes bluetoothReceived read this pipe.
        printerLink(new PipedOutputStream(bluetoothPrinter = new PipedInputStream(1 << 20)) {
            @Override
            public void flush() throws IOException {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.flush();
            }
        });
        outcome(reply(cb -> module.printTemplate(options("deviceId", MAC, "templateJson", TEMPLATE, "dataJson", DATA), cb)));
        JSONObject info = reply(module::getDebugInfo);
        assertEquals("printTemplate:ok", info.getString("stage"));
        assertEquals(1, info.getIntValue("nativeTextCount"));
        assertEquals(1, info.getIntValue("elementCount"));
        // commandBytes must equal the number of bytes that reached the printer.
        assertEquals(bluetoothReceived().length(), info.getIntValue("commandBytes"));
        assertTrue(info.getLongValue("lastPrintAt") > 0);
        assertTrue(info.toJSONString(), info.getLongValue("writeMs") >= 100);
    }

    @Test
    public void printTemplateSendsTsplOverBluetooth() throws Exception {
        // printQty goes as the text "2"; the final PRINT 1,2 shows it was read as the number 2.
        JSONObject queued = reply(cb -> module.printTemplate(
            options("deviceId", MAC, "templateJson", TEMPLATE, "dataJson", DATA, "printQty", "2"), cb));
        assertEquals(MAC, queued.getString("deviceId"));
        assertEquals("printTemplate:ok", outcome(queued).getString("stage"));
        String tspl = bluetoothReceived();
        assertTrue(tspl, tspl.startsWith("SIZE 40.0 mm,30.0 mm\r\n"));
        assertTrue(tspl.contains(TSPL_LINE));
        assertTrue(tspl.endsWith("PRINT 1,2\r\n"));
    }

    @Test
    public void printTemplateWithUposWritesTheBuiltinPrinter() throws Exception {
        File device = new File(dir, "lp0");
        System.setProperty("upos.builtin.device", device.getPath());
        JSONObject queued = reply(cb -> module.printTemplate(
            options("templateJson", TEMPLATE, "dataJson", DATA, "outputTransport", "UPOS"), cb));
        // A UPOS job needs no deviceId option and reports "builtin-upos".
        assertEquals("builtin-upos", queued.getString("deviceId"));
        assertEquals("printTemplate:ok", outcome(queued).getString("stage"));
        String tspl = new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(tspl.contains(TSPL_LINE));
        // A UPOS job must put nothing on the Bluetooth link.
        assertEquals("", bluetoothReceived());
    }

    @Test
    public void printCommandBytesSendsTheBytesOverBluetooth() throws Exception {
        JSONObject done = outcome(reply(cb -> module.printCommandBytes(options("deviceId", MAC, "base64", base64(RAW)), cb)));
        assertEquals("printCommandBytes:ok", done.getString("stage"));
        // commandBytes is RAW's own length, since the bytes pass through unchanged.
        assertEquals(RAW.length, done.getIntValue("commandBytes"));
        assertEquals(new String(RAW, StandardCharsets.ISO_8859_1), bluetoothReceived());
    }

    @Test
    public void printBixolonBitmapBase64PrintsAtTheGivenSize() throws Exception {
        // The bitmap job's size, copies and density are visible only in what it prints to
        // System.out.
        String printed = captureOut(() -> {
            JSONObject done = outcome(reply(cb -> module.printBixolonBitmapBase64(options("deviceId", MAC, "deviceName", "Bixolon",
                "base64", PNG, "widthDots", 64, "heightDots", 32, "printQty", 2, "density", 10), cb)));
            assertEquals("printBixolonBitmapBase64:ok", done.getString("stage"));
            assertEquals("Bixolon", done.getString("deviceName"));
        });
        // widthDots 64 and heightDots 32 override the PNG's own 16x16 size.
        assertTrue(printed, printed.contains("printed 64x32 dots on a 64x32 label, copies=2, density=10"));
    }

    @Test
    public void printUposCommandBytesWritesTheBuiltinDevice() throws Exception {
        File device = new File(dir, "lp0");
        System.setProperty("upos.builtin.device", device.getPath());
        // The built-in file is writable, so the job succeeds there and the bad serialPath is never
        // used.
        JSONObject result = reply(cb -> module.printUposCommandBytes(options("base64", base64(RAW), "serialPath", "/nonexistent"), cb));
        assertEquals("printUposCommandBytes:ok", result.getString("message"));
        assertEquals(new String(RAW, StandardCharsets.ISO_8859_1), new String(Files.readAllBytes(device.toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void printUposCommandBytesWritesTheSerialPort() throws Exception {
        File device = new File(dir, "lp0");
        System.setProperty("upos.builtin.device", device.getPath());
        // prefer "serial" sends the job to the pty, and the built-in file is never created.
        assertEquals(new String(RAW, StandardCharsets.ISO_8859_1), throughPty("printUposCommandBytes:ok",
            path -> cb -> module.printUposCommandBytes(
                options("base64", base64(RAW), "prefer", "serial", "serialPath", path, "baudrate", 115200), cb)));
        assertFalse("serial, so the built-in printer is not used", device.exists());
    }

    // The rules the jobs rest on.

    @Test
    public void emptyInputsAreRejectedBeforeQueueing() throws Exception {
        // Each empty input gets its own code: blank templateJson 9011006, missing base64 9011012,
        // empty Bixolon base64 9011112, and null UPOS options 9011012 with lastError set.
        assertEquals(9011006, reply(cb -> module.printTemplate(options("deviceId", MAC, "templateJson", " "), cb)).getIntValue("code"));
        assertEquals(9011012, reply(cb -> module.printCommandBytes(options("deviceId", MAC), cb)).getIntValue("code"));
        assertEquals(9011112, reply(cb -> module.printBixolonBitmapBase64(options("deviceId", MAC, "base64", ""), cb)).getIntValue("code"));
        JSONObject upos = reply(cb -> module.printUposCommandBytes(null, cb));
        assertEquals(9011012, upos.getIntValue("code"));
        assertEquals("base64 is empty.", upos.getString("lastError"));
    }

    @Test
    public void bluetoothJobsNeedAnAddress() throws Exception {
        // An empty deviceId fails with 9011003, the same code a print job gets without one, and no
        // bytes are sent.
        JSONObject connect = reply(cb -> module.connect(options("deviceId", ""), cb));
        assertFalse(connect.getBooleanValue("success"));
        assertEquals(9011003, connect.getIntValue("code"));
        JSONObject print = reply(cb -> module.printTemplate(options("templateJson", TEMPLATE), cb));
        assertEquals(9011003, print.getIntValue("code"));
        assertEquals("", bluetoothReceived());
    }

    @Test
    public void unknownOutputTransportGoesToBluetooth() throws Exception {
        // "wifi" is not a known transport, so the job uses Bluetooth.
        outcome(reply(cb -> module.printTemplate(
            options("deviceId", MAC, "templateJson", TEMPLATE, "dataJson", DATA, "outputTransport", "wifi"), cb)));
        assertTrue(bluetoothReceived().contains(TSPL_LINE));
    }

    @Test
    public void badTemplateEndsTheJobWithAnError() throws Exception {
        // Bad JSON is still queued; the job itself fails, and lastError starts with the innermost
        // exception's class name.
        JSONObject done = outcome(reply(cb -> module.printTemplate(options("deviceId", MAC, "templateJson", "{not json"), cb)));
        assertEquals("printTemplate:error", done.getString("stage"));
        assertTrue(done.getString("lastError"), done.getString("lastError").startsWith("JSONException"));
        assertEquals("", bluetoothReceived());
    }

    @Test
    public void aFailedBluetoothWriteEndsTheJobWithAnError() throws Exception {
        // A pipe with no reader: every write fails.
        printerLink(new PipedOutputStream());
        // The link connects, but the write returns false, so the job ends in an error.
        JSONObject template = outcome(reply(cb -> module.printTemplate(options("deviceId", MAC, "templateJson", TEMPLATE), cb)));
        assertEquals("printTemplate:error", template.getString("stage"));
        assertEquals("Printer writeDataImmediately returned false.", template.getString("lastError"));
        // The raw-bytes job fails the same way on the dead pipe.
        JSONObject raw = outcome(reply(cb -> module.printCommandBytes(options("deviceId", MAC, "base64", base64(RAW)), cb)));
        assertEquals("printCommandBytes:error", raw.getString("stage"));
    }

    @Test
    public void builtinPrinterFailsOverToSerial() throws Exception {
        // With no prefer option, the missing built-in device fails first and the job falls over to
        // the pty.
        assertEquals(new String(RAW, StandardCharsets.ISO_8859_1), throughPty("printUposCommandBytes:ok",
            path -> cb -> module.printUposCommandBytes(options("base64", base64(RAW), "serialPath", path), cb)));
    }

    @Test
    public void uposFailsWhenNeitherPrinterCanBeWritten() throws Exception {
        // A plain empty file as serialPath: the built-in write fails, then the serial open fails,
        // so the job ends with 9011020.
        File notATerminal = new File(dir, "plain");
        Files.write(notATerminal.toPath(), new byte[0]);
        JSONObject result = reply(cb -> module.printUposCommandBytes(
            options("base64", base64(RAW), "serialPath", notATerminal.getPath()), cb));
        assertEquals(9011020, result.getIntValue("code"));
        assertTrue(result.getString("message"), result.getString("message").contains("upos serial open failed: " + notATerminal.getPath()));
        assertEquals("printUposCommandBytes:error", result.getString("stage"));
    }

    @Test
    public void bixolonTakesTheImageSizeAndClampsDensity() throws Exception {
        // A negative widthDots is ignored in favour of the image's 16x16 size, and density 35 is
        // clamped to 20.
        String printed = captureOut(() -> outcome(reply(cb -> module.printBixolonBitmapBase64(
            options("deviceId", MAC, "base64", PNG, "widthDots", -5, "density", 35), cb))));
        assertTrue(printed, printed.contains("printed 16x16 dots on a 16x16 label, copies=1, density=20"));
    }

    @Test
    public void bixolonReleasesBluetoothAndNeedsAnAddress() throws Exception {
        // Connecting first shows that the Bixolon job drops the link even when it rejects a blank
        // deviceId with 9011103.
        reply(cb -> module.connect(options("deviceId", MAC), cb));
        JSONObject result = reply(cb -> module.printBixolonBitmapBase64(options("deviceId", " ", "base64", PNG), cb));
        assertEquals(9011103, result.getIntValue("code"));
        assertFalse(reply(module::isConnected).getBooleanValue("connected"));
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions from body code.
     */
    private interface Body {
        void run() throws Exception;
    }

    private static String captureOut(Body body) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flush makes each println reach the buffer at once.
        System.setOut(new PrintStream(captured, true));
        try {
            body.run();
        } finally {
            // Restored in finally, so a failing body does not leave System.out captured.
            System.setOut(original);
        }
        return captured.toString();
    }
}
