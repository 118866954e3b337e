import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.midarex.nativeprinter.NativeFastPrinterModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the uni-app host's part, inside Robolectric: creates the module, grants BLUETOOTH_CONNECT as
 * the host app does, and calls each @JSMethod of the calls file (-Dcalls) by name with its options
 * and a callback that prints the reply. A queued job is followed through getDebugInfo until its own
 * ":ok" or ":error" stage. At the end it prints what reached the Bluetooth printer.
 * Not a test: run it with  mvn -q test -Dtest=UniHostExample -Dcalls=examples/print-template.json
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    private static final long REPLY_WAIT_SECONDS = 60;
    private static final long JOB_WAIT_MS = 60000;

    private final NativeFastPrinterModule module = new NativeFastPrinterModule();

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric hands every device the same socket: what the module writes arrives here.
        PipedInputStream bluetoothPrinter = new PipedInputStream(1 << 20);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(new PipedOutputStream(bluetoothPrinter));

        String callsFile = System.getProperty("calls", "examples/print-template.json");
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(callsFile)), StandardCharsets.UTF_8));
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONObject reply = JSON.parseObject(call(call.getString("method"), call.getJSONObject("options")));
            String stage = reply == null ? null : reply.getString("stage");
            if (stage != null && stage.endsWith(":queued")) {
                awaitJob(stage.substring(0, stage.length() - ":queued".length()));
            }
        }

        byte[] received = new byte[bluetoothPrinter.available()];
        int count = bluetoothPrinter.read(received, 0, received.length);
        System.out.println("Bluetooth printer received " + Math.max(0, count) + " bytes:");
        System.out.println(readable(received));
    }

    /**
     * Calls the module's @JSMethod of that name as the host does, and returns its first reply.
     */
    private String call(String name, JSONObject options) throws Exception {
        for (Method method : NativeFastPrinterModule.class.getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JSMethod.class)) {
                continue;
            }
            final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
            JSCallback callback = data -> {
                System.out.println(name + " -> " + data);
                replies.add(String.valueOf(data));
            };
            System.out.println("call " + name + (options == null ? "" : " " + options.toJSONString()));
            if (method.getParameterTypes().length == 2) {
                method.invoke(module, options, callback);
            } else {
                method.invoke(module, callback);
            }
            String reply = replies.poll(REPLY_WAIT_SECONDS, TimeUnit.SECONDS);
            if (reply == null) {
                System.out.println(name + ": no reply within " + REPLY_WAIT_SECONDS + " s");
            }
            return reply;
        }
        throw new IllegalArgumentException("The module has no @JSMethod named " + name);
    }

    private void awaitJob(String job) throws Exception {
        long deadline = System.currentTimeMillis() + JOB_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            final String[] info = new String[1];
            module.getDebugInfo(data -> info[0] = String.valueOf(data));
            String stage = JSON.parseObject(info[0]).getString("stage");
            if (stage.equals(job + ":ok") || stage.equals(job + ":error")) {
                System.out.println(job + " outcome -> " + info[0]);
                return;
            }
            Thread.sleep(50);
        }
        System.out.println(job + ": no outcome within " + JOB_WAIT_MS / 1000 + " s");
    }

    /**
     * Printable ASCII and line ends as they are, every other byte as \xNN.
     */
    private static String readable(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            int c = b & 0xFF;
            if (c == '\n' || (c >= 32 && c < 127)) {
                text.append((char) c);
            } else if (c != '\r') {
                text.append(String.format("\\x%02X", c));
            }
        }
        return text.toString();
    }
}
