package com.midarex.nativeprinter.transport;

import com.fazecast.jSerialComm.SerialPort;
import com.midarex.nativeprinter.support.ThrowableUtils;

/**
 * A POS terminal's serial printer port, opened at 8 data bits, 1 stop bit and no parity. close does
 * not wait for a write in progress, so another thread can release a port whose write hangs.
 */
public final class UposSerialPortTransport {
    private volatile SerialPort port;
    private volatile String path = "";
    private volatile String lastError = "";

    public boolean open(String path, int baudrate) {
        close();
        this.path = path == null ? "" : path;
        try {
            SerialPort candidate = SerialPort.getCommPort(this.path);
            candidate.setComPortParameters(baudrate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            // Blocking writes return only when every byte went out.
            candidate.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
            if (!candidate.openPort()) {
                lastError = this.path + ": open failed, error " + candidate.getLastErrorCode();
                return false;
            }
            port = candidate;
            lastError = "";
            return true;
        } catch (Throwable t) {
            lastError = this.path + ": " + ThrowableUtils.unwrap(t);
            return false;
        }
    }

    /**
     * True only when every byte was written.
     */
    public boolean write(byte[] bytes) {
        SerialPort current = port;
        if (current == null) {
            lastError = path + ": port is not open";
            return false;
        }
        try {
            int written = current.writeBytes(bytes, bytes.length);
            if (written != bytes.length) {
                lastError = path + ": wrote " + written + " of " + bytes.length + " bytes, error " + current.getLastErrorCode();
                return false;
            }
            return true;
        } catch (Throwable t) {
            lastError = path + ": " + ThrowableUtils.unwrap(t);
            return false;
        }
    }

    public void close() {
        SerialPort current = port;
        port = null;
        if (current != null) {
            try {
                current.closePort();
            } catch (Throwable ignore) {
            }
        }
    }

    public String getLastError() {
        return lastError;
    }
}
