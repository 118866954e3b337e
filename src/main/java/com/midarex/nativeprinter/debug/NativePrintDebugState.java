/*
 * Holds the diagnostic state of a print session (current device, stage label, last error, build
 * and write timings, last print time and the last command-build result) and copies it into a
 * PluginResult's metadata through attachTo. Callers update the stage and error as work goes on,
 * then call attachTo when they return a result. The setters turn null strings into empty ones and
 * negative durations into zero, so the string fields are never null. Only lastBuildResult can be
 * null.
 */
package com.midarex.nativeprinter.debug;

import com.midarex.nativeprinter.support.PluginResult;
import com.midarex.nativeprinter.template.NativeTemplateCommandBuilder;

public final class NativePrintDebugState {
    private final String pluginVersion;
    private final String backend;

    /**
     * Each volatile field is visible across threads on its own. Related fields are not updated
     * together, so attachTo can mix values from different updates.
     */
    private volatile String stage = "";
    private volatile String lastError = "";
    private volatile String currentDeviceId = "";
    private volatile String currentDeviceName = "";
    private volatile long buildMs = 0L;
    private volatile long writeMs = 0L;
    private volatile long lastPrintAt = 0L;
    private volatile NativeTemplateCommandBuilder.BuildResult lastBuildResult;

    public NativePrintDebugState(String backend, String pluginVersion) {
        this.backend = backend == null ? "" : backend;
        this.pluginVersion = pluginVersion == null ? "" : pluginVersion;
    }

    public void clearCurrentDevice() {
        currentDeviceId = "";
        currentDeviceName = "";
    }

    /**
     * A null argument leaves that field unchanged, unlike clearCurrentDevice. For example,
     * setCurrentDevice("AA", null) keeps the previous name.
     */
    public void setCurrentDevice(String deviceId, String deviceName) {
        if (deviceId != null) currentDeviceId = deviceId;
        if (deviceName != null) currentDeviceName = deviceName;
    }

    public String getCurrentDeviceId() {
        return currentDeviceId;
    }

    public String getCurrentDeviceName() {
        return currentDeviceName;
    }

    public void setStage(String stage) {
        this.stage = stage == null ? "" : stage;
    }

    public String getStage() {
        return stage;
    }

    public void clearError() {
        this.lastError = "";
    }

    public void setError(String error) {
        this.lastError = error == null ? "" : error;
    }

    public String getLastError() {
        return lastError;
    }

    public void resetBuildMetrics() {
        buildMs = 0L;
        writeMs = 0L;
        lastBuildResult = null;
    }

    public void setBuildMs(long buildMs) {
        // Negative durations are clamped, so -5 is stored as 0.
        this.buildMs = Math.max(0L, buildMs);
    }

    public void setWriteMs(long writeMs) {
        this.writeMs = Math.max(0L, writeMs);
    }

    public void setBuildResult(NativeTemplateCommandBuilder.BuildResult buildResult) {
        this.lastBuildResult = buildResult;
    }

    public void markPrinted(long ts) {
        this.lastPrintAt = ts;
    }

    public PluginResult attachTo(PluginResult result) {
        if (result == null) return null;
        result.withMeta("pluginVersion", pluginVersion);
        result.withMeta("backend", backend);
        result.withMeta("stage", stage);
        // lastError and lastPrintAt are added only once set. A lastPrintAt of 0 means nothing has
        // been printed yet.
        if (!lastError.isEmpty()) {
            result.withMeta("lastError", lastError);
        }
        result.withMeta("buildMs", buildMs);
        result.withMeta("writeMs", writeMs);
        if (lastPrintAt > 0L) {
            result.withMeta("lastPrintAt", lastPrintAt);
        }
        // The field is copied to a local first, so the null check and the reads below use the same
        // object even if resetBuildMetrics runs at the same time.
        NativeTemplateCommandBuilder.BuildResult buildResult = lastBuildResult;
        if (buildResult != null) {
            result.withMeta("commandBytes", buildResult.bytes.length);
            result.withMeta("nativeTextCount", buildResult.nativeTextCount);
            result.withMeta("rasterTextCount", buildResult.rasterTextCount);
            result.withMeta("qrCodeCount", buildResult.qrCodeCount);
            result.withMeta("barcodeCount", buildResult.barcodeCount);
            result.withMeta("imagePatchCount", buildResult.imagePatchCount);
            result.withMeta("lineCount", buildResult.lineCount);
            result.withMeta("elementCount", buildResult.elementCount);
        }
        return result;
    }
}
