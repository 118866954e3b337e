package com.midarex.nativeprinter.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.midarex.nativeprinter.debug.NativePrintDebugState;
import com.midarex.nativeprinter.support.PluginResult;
import com.midarex.nativeprinter.support.ThrowableUtils;

import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds at most one classic Bluetooth link, an RFCOMM socket on the serial port profile, to the
 * printer whose address is the deviceId. Public methods are synchronized on the instance.
 */
public final class GprinterBluetoothTransport {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private String connectedAddress = "";

    public synchronized PluginResult ensureConnected(String deviceId, String deviceName, NativePrintDebugState debugState) {
        debugState.setStage("bluetooth:ensureConnected");
        debugState.clearError();
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return PluginResult.error(9011003, "Bluetooth device address is empty.");
        }
        String address = deviceId.trim();
        // Reuse only a live link to the same address; any other case tears down the old socket.
        if (isConnected() && address.equals(connectedAddress)) {
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                debugState.setCurrentDevice(address, deviceName);
            }
            debugState.setStage("bluetooth:connect:ok");
            return PluginResult.ok(true, debugState.getCurrentDeviceId(), debugState.getCurrentDeviceName(), "bluetooth:connect:ok");
        }
        disconnect();
        try {
            debugState.setStage("bluetooth:connect");
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            connectedAddress = address;
            debugState.setCurrentDevice(address, (deviceName == null || deviceName.trim().isEmpty()) ? "Bluetooth Printer" : deviceName);
            debugState.setStage("bluetooth:connect:ok");
            return PluginResult.ok(true, debugState.getCurrentDeviceId(), debugState.getCurrentDeviceName(), "bluetooth:connect:ok");
        } catch (Throwable t) {
            debugState.setError("Bluetooth connect failed: " + ThrowableUtils.unwrap(t));
            disconnect();
            return PluginResult.error(9011004, debugState.getLastError());
        }
    }

    public synchronized boolean isConnected() {
        try {
            return socket != null && socket.isConnected();
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Sends every byte and flushes; false when there is no link or the write fails.
     */
    public synchronized boolean write(byte[] bytes) {
        if (!isConnected() || bytes == null) {
            return false;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The reference is cleared even if closing the socket throws.
     */
    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignore) {
            }
        }
        socket = null;
        connectedAddress = "";
    }
}
