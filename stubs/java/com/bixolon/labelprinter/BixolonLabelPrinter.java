/*
 * Stand-in for the Bixolon label printer SDK, a device that is not here. It connects when given an
 * address, and says on standard output what it was asked to print: size, copies and density.
 * Only the members that BixolonLabelTransport calls are here.
 */
package com.bixolon.labelprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class BixolonLabelPrinter {
    private static final int ERROR_NOT_CONNECTED = 1;
    private static final int ERROR_NO_BITMAP = 2;

    private volatile boolean connected;
    private int lastError;
    private int width;
    private int length;
    private int density;
    private Bitmap drawn;

    public BixolonLabelPrinter(Context context, Handler handler, Looper looper) {
    }

    /**
     * Takes "name\naddress", as the SDK's device info; the address is the last line.
     */
    public void connect(String deviceInfo) {
        String[] lines = deviceInfo == null ? new String[0] : deviceInfo.split("\n");
        connect(lines.length == 0 ? "" : lines[lines.length - 1], 0);
    }

    public void connect(String address, int portType) {
        connected = address != null && !address.trim().isEmpty();
        lastError = connected ? 0 : ERROR_NOT_CONNECTED;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void disableInactivityTime(boolean enable) {
    }

    public int getLastError() {
        return lastError;
    }

    public void initializePrinter() {
        drawn = null;
    }

    public void setPrintingType(int type) {
    }

    public void setWidth(int dots) {
        width = dots;
    }

    public void setLength(int dots, int gap, int mediaType, int offset) {
        length = dots;
    }

    public void setMargin(int horizontal, int vertical) {
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void beginTransactionPrint() {
    }

    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int level, boolean dithering) {
        if (!connected) {
            return lastError = ERROR_NOT_CONNECTED;
        }
        if (bitmap == null) {
            return lastError = ERROR_NO_BITMAP;
        }
        drawn = bitmap;
        return 0;
    }

    public int print(int copies, int labelSet) {
        if (!connected) {
            return lastError = ERROR_NOT_CONNECTED;
        }
        if (drawn == null) {
            return lastError = ERROR_NO_BITMAP;
        }
        System.out.println("Bixolon stand-in printed " + drawn.getWidth() + "x" + drawn.getHeight()
                + " dots on a " + width + "x" + length + " label, copies=" + copies + ", density=" + density);
        return 0;
    }

    public int endTransactionPrint() {
        drawn = null;
        return 0;
    }
}
