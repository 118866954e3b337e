/*
 * Turns a JSON label layout and a JSON data object into a byte stream of printer command lines.
 * The stream is a fixed header sized from the layout, one command per printable element, and a
 * closing PRINT with the copy count. buildWithStats walks the "elements" array in order. Text gets
 * its value from config text, {{key}} placeholders or a bound data key, and becomes either a
 * native TEXT command or, when a character falls outside printable ASCII or the printer charset, a
 * rendered bitmap. Positions are in 96-per-inch design pixels and are converted to dots at the
 * caller's dpi.
 */
package com.midarex.nativeprinter.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeTemplateCommandBuilder {
    /**
     * Layout positions and sizes are in pixels at this density; pxToDots scales by dpi / 96, so at
     * 203 dpi a 96 px width becomes 203 dots.
     */
    private static final double DESIGN_DPI = 96d;
    /**
     * Luminance cutoff on a 0..255 scale: pixels at or below it count as dark before inversion.
     * Image elements may override it through config "threshold".
     */
    private static final int DEFAULT_THRESHOLD = 180;
    private static final int TEXT_PADDING_DOTS = 6;
    /**
     * Matches {{ key }} with optional spaces inside the braces; group 1 is the key, made of word
     * characters, dots and hyphens. "{{ price.total }}" yields "price.total", which
     * applyTemplateData looks up as one literal key, not as a nested path.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{\\s*([\\w.-]+)\\s*\\}\\}");

    private NativeTemplateCommandBuilder() {
    }

    /**
     * Result of buildWithStats: the command bytes plus how many commands of each kind were
     * written.
     */
    public static final class BuildResult {
        public final byte[] bytes;
        public final int nativeTextCount;
        public final int rasterTextCount;
        public final int qrCodeCount;
        public final int barcodeCount;
        public final int imagePatchCount;
        public final int lineCount;
        /**
         * Raw length of the layout's elements array, including entries skipped as non-objects,
         * empty values or unhandled types, so it can exceed the sum of the other counts.
         */
        public final int elementCount;

        public BuildResult(byte[] bytes, int nativeTextCount, int rasterTextCount,
                           int qrCodeCount, int barcodeCount, int imagePatchCount,
                           int lineCount, int elementCount) {
            // A null array becomes an empty one so callers can always read bytes.length.
            this.bytes = bytes == null ? new byte[0] : bytes;
            this.nativeTextCount = nativeTextCount;
            this.rasterTextCount = rasterTextCount;
            this.qrCodeCount = qrCodeCount;
            this.barcodeCount = barcodeCount;
            this.imagePatchCount = imagePatchCount;
            this.lineCount = lineCount;
            this.elementCount = elementCount;
        }
    }

    /**
     * A null, empty or blank dataJson becomes an empty data object, so every binding falls back to
     * config text or defaults; a malformed layoutJson throws from the JSONObject constructor.
     */
    public static byte[] build(String layoutJson, String dataJson, int dpi, int copies) throws Exception {
        JSONObject layout = new JSONObject(layoutJson);
        JSONObject data = (dataJson == null || dataJson.trim().isEmpty()) ? new JSONObject() : new JSONObject(dataJson);
        return build(layout, data, dpi, copies);
    }

    public static byte[] build(JSONObject layout, JSONObject data, int dpi, int copies) throws Exception {
        return buildWithStats(layout, data, dpi, copies).bytes;
    }

    /**
     * Same parsing as build(String, ...), but the per-kind counts are kept.
     */
    public static BuildResult buildWithStats(String layoutJson, String dataJson, int dpi, int copies) throws Exception {
        JSONObject layout = new JSONObject(layoutJson);
        JSONObject data = (dataJson == null || dataJson.trim().isEmpty()) ? new JSONObject() : new JSONObject(dataJson);
        return buildWithStats(layout, data, dpi, copies);
    }

    /**
     * Commands are appended in element order to an in-memory stream. The header must precede CLS
     * and the elements, and PRINT must come last.
     */
    public static BuildResult buildWithStats(JSONObject layout, JSONObject data, int dpi, int copies) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nativeTextCount = 0;
        int rasterTextCount = 0;
        int qrCodeCount = 0;
        int barcodeCount = 0;
        int imagePatchCount = 0;
        int lineCount = 0;
        // Any unit other than mm, cm or px, including the default, is treated as inches by
        // toMillimeter.
        String unit = getString(layout, "unit", "inch");
        // Label size is rounded to one decimal millimetre; a width of 2 in "inch" gives 50.8 mm.
        double widthMm = round1(toMillimeter(getDouble(layout, "width", 0), unit));
        double heightMm = round1(toMillimeter(getDouble(layout, "height", 0), unit));
        // Page width goes back into design pixels for automatic alignment: 50.8 mm gives 192 px.
        double widthPx = widthMm / 25.4d * DESIGN_DPI;

        // Produces e.g. "SIZE 50.8 mm,25.4 mm". CODEPAGE 1252 matches the windows-1252 charset
        // that addLine encodes with.
        addLine(out, "SIZE " + formatMm(widthMm) + " mm," + formatMm(heightMm) + " mm");
        addLine(out, "GAP 0 mm,0 mm");
        addLine(out, "CODEPAGE 1252");
        addLine(out, "DENSITY 14");
        addLine(out, "SPEED 5");
        addLine(out, "CLS");

        // Without an elements array the label holds only the header and PRINT.
        JSONArray elements = layout.optJSONArray("elements");
        if (elements != null) {
            for (int i = 0; i < elements.length(); i++) {
                // Non-object entries are skipped but still counted in elementCount.
                JSONObject element = elements.optJSONObject(i);
                if (element == null) {
                    continue;
                }
                JSONObject config = element.optJSONObject("config");
                if (config == null) {
                    config = new JSONObject();
                }
                String type = getString(element, "type", "").toUpperCase();
                // Any type starting with TEXT_ is text, including custom ones whose binding key is
                // derived from the rest of the name.
                if (type.startsWith("TEXT_")) {
                    String text = resolveElementText(type, config, data);
                    // Elements whose text resolves to empty emit nothing and are not counted.
                    if (text.isEmpty()) {
                        continue;
                    }
                    String align = resolveElementAlign(element, config, widthPx);
                    // The raster path writes a BITMAP instead of a TEXT command, then moves to the
                    // next element.
                    if (shouldRasterizeText(text, type)) {
                        rasterTextCount++;
                        BitmapPatch patch = createTextPatch(element, type, config, text, dpi, align);
                        writeBitmapPatch(out, patch);
                        continue;
                    }
                    nativeTextCount++;
                    int multiplier = resolveTextScale(getDouble(config, "fontSize", 14), dpi);
                    int xDots = resolveTextX(align, getDouble(element, "x", 0), getDouble(element, "width", 0), dpi, text, multiplier);
                    int yDots = pxToDots(getDouble(element, "y", 0), dpi);
                    // Only a "vertical" rotation turns text 90 degrees; any other value prints at
                    // 0.
                    int rotation = "vertical".equalsIgnoreCase(getString(element, "rotation", "horizontal")) ? 90 : 0;
                    // Uses one built-in font name with the same multiplier on both axes; escaping
                    // keeps embedded quotes and line breaks from ending the quoted argument.
                    addLine(out, "TEXT " + xDots + "," + yDots + ",\"TSS24.BF2\"," + rotation + "," + multiplier + "," + multiplier + ",\"" + escapeTscString(text) + "\"");
                    continue;
                }

                if ("QRCODE".equals(type)) {
                    String value = resolveElementDataValue(type, config, data);
                    if (value.isEmpty()) {
                        continue;
                    }
                    qrCodeCount++;
                    String errorLevel = normalizeQrLevel(getString(config, "errorLevel", "M"));
                    int xDots = pxToDots(getDouble(element, "x", 0), dpi);
                    int yDots = pxToDots(getDouble(element, "y", 0), dpi);
                    // Module size comes from the element box and the estimated symbol size.
                    int cellWidth = resolveQrModuleSize(getDouble(element, "width", 0), getDouble(element, "height", 0), dpi, value, errorLevel);
                    addLine(out, "QRCODE " + xDots + "," + yDots + "," + errorLevel + "," + cellWidth + ",A,0,\"" + escapeTscString(value) + "\"");
                    continue;
                }

                if ("BARCODE".equals(type)) {
                    String value = resolveElementDataValue(type, config, data);
                    if (value.isEmpty()) {
                        continue;
                    }
                    barcodeCount++;
                    int xDots = pxToDots(getDouble(element, "x", 0), dpi);
                    int yDots = pxToDots(getDouble(element, "y", 0), dpi);
                    // At least 20 dots tall even when the element height is missing or zero.
                    int heightDots = Math.max(20, pxToDots(getDouble(element, "height", 0), dpi));
                    boolean showText = getBoolean(config, "showText", true);
                    // Config "orientation" wins; otherwise the element's "rotation" is used.
                    String orientation = getString(config, "orientation", getString(element, "rotation", "horizontal"));
                    int rotation = "vertical".equalsIgnoreCase(orientation) ? 90 : 0;
                    // Bar widths scale with element width in pixels, not dots, per character.
                    // Width 200 with a 10-character value: narrow = round(200 / 60) = 3 within
                    // 1..4, wide = round(200 / 30) = 7, clamped to 6.
                    int narrow = clamp(getDouble(element, "width", 0) / Math.max(40d, value.length() * 6d), 1, 4);
                    int wide = clamp(getDouble(element, "width", 0) / Math.max(24d, value.length() * 3d), 2, 6);
                    String barcodeType = normalizeBarcodeType(getString(config, "barcodeType", "CODE128"));
                    addLine(out, "BARCODE " + xDots + "," + yDots + ",\"" + barcodeType + "\"," + heightDots + "," + (showText ? 1 : 0) + "," + rotation + "," + narrow + "," + wide + ",\"" + escapeTscString(value) + "\"");
                    continue;
                }

                if ("IMAGE".equals(type)) {
                    // A null patch means no source or an undecodable image; the element is then
                    // skipped without counting.
                    BitmapPatch patch = createImagePatch(element, config, dpi);
                    if (patch != null) {
                        imagePatchCount++;
                        writeBitmapPatch(out, patch);
                    }
                    continue;
                }

                // BLANK elements produce output only when border is "line"; they print as a filled
                // bar.
                if ("BLANK".equals(type) && "line".equalsIgnoreCase(getString(element, "border", ""))) {
                    lineCount++;
                    int xDots = pxToDots(getDouble(element, "x", 0), dpi);
                    int yDots = pxToDots(getDouble(element, "y", 0), dpi);
                    int widthDots = Math.max(1, pxToDots(getDouble(element, "width", 0), dpi));
                    // Height defaults to 1 px and never drops below 1 dot, so a missing height
                    // still gives a thin rule.
                    int heightDots = Math.max(1, pxToDots(getDouble(element, "height", 1), dpi));
                    addLine(out, "BAR " + xDots + "," + yDots + "," + widthDots + "," + heightDots);
                }
            }
        }

        // Copy counts below 1 are raised to 1.
        addLine(out, "PRINT 1," + Math.max(1, copies));
        return new BuildResult(
                out.toByteArray(),
                nativeTextCount,
                rasterTextCount,
                qrCodeCount,
                barcodeCount,
                imagePatchCount,
                lineCount,
                elements == null ? 0 : elements.length()
        );
    }

    /**
     * Precedence depends on the type: prices favour bound data, static text favours config text,
     * and other types favour placeholder text, then bound data, then plain config text.
     */
    private static String resolveElementText(String type, JSONObject config, JSONObject data) {
        String configText = getString(config, "text", "");
        boolean hasConfiguredText = !configText.isEmpty();
        // For prices a bound data value wins over config text, and the result is then formatted.
        if ("TEXT_PRICE".equals(type)) {
            String bound = resolveTemplateValue(data, resolveBindingKey(type, config));
            String value = !bound.isEmpty() ? bound : (hasConfiguredText ? applyTemplateData(configText, data) : "");
            if (value.isEmpty()) {
                return "";
            }
            String prefix = getString(config, "prefix", "");
            String suffix = getString(config, "suffix", "");
            // The default of -1 means no reformatting; a fractional "decimal" is truncated by the
            // int cast.
            int decimal = (int) getDouble(config, "decimal", -1d);
            if (decimal >= 0) {
                try {
                    // With decimal 2, "3.5" becomes "3.50". A non-numeric value such as "N/A"
                    // throws, so it is kept unchanged. Locale.US keeps a dot as the separator.
                    double parsed = Double.parseDouble(value);
                    value = String.format(Locale.US, "%1$." + decimal + "f", parsed);
                } catch (Exception ignored) {
                }
            }
            // Prefix and suffix are added even when reformatting failed.
            return prefix + value + suffix;
        }

        // Static text never reads bound data; it only expands placeholders in its own text.
        if (hasConfiguredText && "TEXT_STATIC".equals(type)) {
            return applyTemplateData(configText, data);
        }

        // Config text with placeholders takes precedence over a binding key for the remaining
        // types.
        if (hasConfiguredText && configText.contains("{{")) {
            return applyTemplateData(configText, data);
        }

        String bindingKey = resolveBindingKey(type, config);
        String value = resolveTemplateValue(data, bindingKey);
        if (!value.isEmpty()) {
            return value;
        }
        // Plain config text is the fallback when the bound value is absent or empty.
        if (hasConfiguredText) {
            return applyTemplateData(configText, data);
        }
        return "";
    }

    /**
     * An empty "data" key hides "value", because getString returns the empty string, not the
     * fallback. Only when neither key yields text is the bound data value used.
     */
    private static String resolveElementDataValue(String type, JSONObject config, JSONObject data) {
        String configData = getString(config, "data", getString(config, "value", ""));
        if (!configData.isEmpty()) {
            return applyTemplateData(configData, data);
        }
        return resolveTemplateValue(data, resolveBindingKey(type, config));
    }

    private static String resolveBindingKey(String type, JSONObject config) {
        // The first non-empty key in this order wins over the per-type defaults below.
        String[] bindingKeys = new String[]{"dataKey", "field", "bindField", "key", "valueKey"};
        for (String key : bindingKeys) {
            String value = getString(config, key, "");
            if (!value.isEmpty()) {
                return value;
            }
        }
        switch (type) {
            case "TEXT_PRODUCT":
                return "productName";
            case "TEXT_CATEGORY":
                return "category";
            case "TEXT_LABEL_ID":
                return "labelId";
            case "TEXT_PRICE":
                return "price";
            case "TEXT_DATE":
                return "date";
            case "TEXT_TIME":
                return "time";
            case "QRCODE":
                return "qrCode";
            case "BARCODE":
                return "barcode";
            default:
                // Custom types lose every TEXT_, FIELD_ and VALUE_ occurrence, so
                // "TEXT_UNIT_WEIGHT" becomes "UNIT_WEIGHT" and then "unitWeight".
                String raw = type.replace("TEXT_", "").replace("FIELD_", "").replace("VALUE_", "");
                return raw.isEmpty() ? "" : toCamelCase(raw);
        }
    }

    /**
     * Returns the first candidate present in data as a string, so a QR code with no "qrCode" falls
     * back to "labelId" and then "barcode". A number 3.5 becomes "3.5".
     */
    private static String resolveTemplateValue(JSONObject data, String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        String[] candidates;
        switch (key) {
            case "productName":
                candidates = new String[]{"productName", "product"};
                break;
            case "product":
                candidates = new String[]{"product", "productName"};
                break;
            case "qrCode":
                candidates = new String[]{"qrCode", "labelId", "barcode"};
                break;
            case "barcode":
                candidates = new String[]{"barcode", "labelId", "qrCode"};
                break;
            default:
                candidates = new String[]{key};
                break;
        }
        for (String candidate : candidates) {
            Object value = data.opt(candidate);
            // JSON null counts as absent, but an empty string is returned as is and stops the
            // search before later aliases.
            if (value != null && value != JSONObject.NULL) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * Each placeholder is replaced by the value at that literal key; a missing key or JSON null
     * becomes empty text, and text outside placeholders is kept.
     */
    private static String applyTemplateData(String template, JSONObject data) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template == null ? "" : template);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            Object value = data.opt(key);
            // quoteReplacement stops $ or backslash in data from being read as group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value == null || value == JSONObject.NULL ? "" : String.valueOf(value)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Lower-cases, splits on runs of underscores, whitespace or hyphens and capitalises every part
     * but the first: "LABEL-ID x" gives "labelIdX".
     */
    private static String toCamelCase(String raw) {
        String[] parts = raw.toLowerCase().split("[_\\s-]+");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            if (result.length() == 0) {
                result.append(parts[i]);
            } else {
                result.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
            }
        }
        return result.toString();
    }

    /**
     * An explicit left, center or right textAlign wins in any letter case. Otherwise the element
     * centre is placed in thirds of the page: on a 192 px page, x 10 with width 40 has centre 30,
     * below 63.36, so "left".
     */
    private static String resolveElementAlign(JSONObject element, JSONObject config, double pageWidthPx) {
        String align = getString(config, "textAlign", "").toLowerCase();
        if ("left".equals(align) || "center".equals(align) || "right".equals(align)) {
            return align;
        }
        double centerX = getDouble(element, "x", 0) + getDouble(element, "width", 0) / 2d;
        if (centerX <= pageWidthPx * 0.33d) {
            return "left";
        }
        if (centerX >= pageWidthPx * 0.67d) {
            return "right";
        }
        return "center";
    }

    /**
     * Any character below 32 or above 126, including tab and newline, forces rasterizing.
     * Otherwise the printer charset encoder decides, and a missing encoder or a failure also means
     * raster.
     */
    private static boolean shouldRasterizeText(String text, String type) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 32 || ch > 126) {
                return true;
            }
        }
        CharsetEncoder encoder = getPrinterEncoder();
        if (encoder == null) {
            return true;
        }
        try {
            return !encoder.canEncode(text);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Draws the text onto a white bitmap at least as large as the element box plus padding, then
     * converts it to a one-bit patch positioned so the text lands on the element's coordinates.
     */
    private static BitmapPatch createTextPatch(JSONObject element, String type, JSONObject config, String text,
                                               int dpi, String align) {
        int targetWidth = Math.max(8, pxToDots(getDouble(element, "width", 0), dpi));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setSubpixelText(true);
        paint.setColor(Color.BLACK);
        // Font size in dots, never below 14.
        int fontSize = Math.max(14, pxToDots(getDouble(config, "fontSize", 14), dpi));
        paint.setTextSize(fontSize);
        boolean bold = "bold".equalsIgnoreCase(getString(config, "fontWeight", ""))
                || "TEXT_PRICE".equals(type);
        paint.setFakeBoldText(bold);
        paint.setTypeface(bold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF);

        // Single-line text widens the target to fit the whole text plus 8 dots, so it is never
        // wrapped; multi-line text wraps at the element width.
        if (text.indexOf('\n') < 0) {
            targetWidth = Math.max(targetWidth, (int) Math.ceil(paint.measureText(text)) + 8);
        }

        List<String> lines = splitTextLines(text, paint, Math.max(8, targetWidth));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Line height comes from font metrics plus 2 and is never less than fontSize + 2.
        int lineHeight = Math.max(fontSize + 2, (int) Math.ceil(Math.abs(metrics.top) + Math.abs(metrics.bottom) + 2));
        int contentHeight = lines.size() * lineHeight;
        float maxLine = 0f;
        for (String line : lines) {
            maxLine = Math.max(maxLine, paint.measureText(line));
        }

        // Margin around the rendered text inside the bitmap, in dots
        int padding = 12;
        int bitmapWidth = ensureMultipleOf8(Math.max(targetWidth + padding * 2,
                (int) Math.ceil(maxLine) + padding * 2 + 4));
        // Covers the element box or the content, each with padding, and is at least 16 dots.
        int bitmapHeight = Math.max(16, Math.max(pxToDots(getDouble(element, "height", 0), dpi) + padding * 2,
                contentHeight + padding * 2 + 4));
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background keeps everything but the drawn text above the threshold.
        canvas.drawColor(Color.WHITE);

        int startY = padding;
        if ("TEXT_PRICE".equals(type)) {
            // Price text is centred vertically; other text is top-aligned at the padding.
            startY = Math.max(padding, (bitmapHeight - contentHeight) / 2);
        }
        int start = padding;
        int available = bitmapWidth - padding * 2;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            float lineWidth = paint.measureText(line);
            float x = start;
            if ("center".equals(align)) {
                x = start + Math.max(0f, (available - lineWidth) / 2f);
            } else if ("right".equals(align)) {
                x = start + Math.max(0f, available - lineWidth);
            }
            // metrics.top is negative, so subtracting it pushes the baseline down until the glyph
            // tops sit at startY.
            float baseline = startY + i * lineHeight - metrics.top;
            canvas.drawText(line, x, baseline, paint);
        }

        // The origin moves up and left by the padding so the text meets the element position. Near
        // the edge it is clamped at 0, which shifts the text instead.
        BitmapPatch patch = new BitmapPatch(
                Math.max(0, pxToDots(getDouble(element, "x", 0), dpi) - padding),
                Math.max(0, pxToDots(getDouble(element, "y", 0), dpi) - padding),
                invertMonochrome(bitmapToMonochrome(bitmap, DEFAULT_THRESHOLD))
        );
        // The bitmap is released once its pixels are copied into the int array.
        bitmap.recycle();
        return patch;
    }

    /**
     * Loads the image from "src", else "data", else "url", and scales it into the element box. It
     * returns null when there is no source or decoding fails.
     */
    private static BitmapPatch createImagePatch(JSONObject element, JSONObject config, int dpi) {
        String source = getString(config, "src", getString(config, "data", getString(config, "url", "")));
        if (source.isEmpty()) {
            return null;
        }
        Bitmap sourceBitmap = decodeBitmap(source);
        if (sourceBitmap == null) {
            return null;
        }
        // Width is rounded up to a multiple of 8 so rows pack into whole bytes.
        int targetWidth = ensureMultipleOf8(Math.max(8, pxToDots(getDouble(element, "width", 0), dpi)));
        int targetHeight = Math.max(8, pxToDots(getDouble(element, "height", 0), dpi));
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);

        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        String scaleMode = getString(config, "scaleMode", "contain").toLowerCase();
        int drawWidth = targetWidth;
        int drawHeight = targetHeight;
        int offsetX = 0;
        int offsetY = 0;
        // "fill" stretches to the box. "cover" uses the larger scale and centres with negative
        // offsets that the canvas crops; any other mode fits with the smaller scale. A 200x100
        // source in a 96x96 box draws 96x48 at (0,24) for contain, and 192x96 at (-48,0) for
        // cover.
        if (sourceWidth > 0 && sourceHeight > 0 && !"fill".equals(scaleMode)) {
            double scaleX = (double) targetWidth / sourceWidth;
            double scaleY = (double) targetHeight / sourceHeight;
            double scale = "cover".equals(scaleMode) ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            drawWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
            drawHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
            offsetX = (targetWidth - drawWidth) / 2;
            offsetY = (targetHeight - drawHeight) / 2;
        }

        Bitmap scaled = Bitmap.createScaledBitmap(sourceBitmap, drawWidth, drawHeight, true);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(scaled, offsetX, offsetY, paint);

        // Unlike text patches, images are placed at the element position with no padding offset.
        BitmapPatch patch = new BitmapPatch(
                pxToDots(getDouble(element, "x", 0), dpi),
                pxToDots(getDouble(element, "y", 0), dpi),
                invertMonochrome(bitmapToMonochrome(output, (int) getDouble(config, "threshold", DEFAULT_THRESHOLD)))
        );
        scaled.recycle();
        sourceBitmap.recycle();
        output.recycle();
        return patch;
    }

    /**
     * Accepts a data URI, bare base64 or a file path, and returns null on any failure or
     * undecodable data.
     */
    private static Bitmap decodeBitmap(String source) {
        try {
            if (source.startsWith("data:image/")) {
                int commaIndex = source.indexOf(',');
                // The payload is everything after the first comma; a URI without one yields null.
                String base64 = commaIndex >= 0 ? source.substring(commaIndex + 1) : "";
                if (base64.isEmpty()) {
                    return null;
                }
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // Bare base64 is recognised only for more than 128 characters of the base64 alphabet;
            // shorter strings are treated as file paths.
            if (source.matches("^[A-Za-z0-9+/=\\r\\n]+$") && source.length() > 128) {
                byte[] bytes = Base64.decode(source, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            String path = source.startsWith("file://") ? source.substring(7) : source;
            return BitmapFactory.decodeFile(path);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Wraps character by character, not at word breaks: a character that would push the line past
     * maxWidth starts a new line, and a single character wider than maxWidth still gets its own
     * line.
     */
    private static List<String> splitTextLines(String text, Paint paint, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String safe = text == null ? "" : text.replace("\r", "");
        // Carriage returns are already removed, so CRLF text splits cleanly. Empty paragraphs stay
        // blank lines, but split drops trailing empty strings, so trailing newlines add none.
        for (String paragraph : safe.split("\n")) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            StringBuilder current = new StringBuilder();
            for (int i = 0; i < paragraph.length(); i++) {
                char ch = paragraph.charAt(i);
                String candidate = current.toString() + ch;
                if (current.length() > 0 && paint.measureText(candidate) > maxWidth) {
                    lines.add(current.toString());
                    current.setLength(0);
                    current.append(ch);
                } else {
                    current.append(ch);
                }
            }
            if (current.length() > 0) {
                lines.add(current.toString());
            }
        }
        // Guarantees at least one line, so height and drawing loops never see an empty list.
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Emits the BITMAP header, then raw packed row bytes, then CRLF. It relies on the image width
     * being a multiple of 8, which bitmapToMonochrome provides.
     */
    private static void writeBitmapPatch(ByteArrayOutputStream out, BitmapPatch patch) {
        // A 128-pixel-wide image gives 16 bytes per row.
        int widthBytes = patch.image.width / 8;
        addLine(out, "BITMAP " + patch.x + "," + patch.y + "," + widthBytes + "," + patch.image.height + ",0,");
        // Pack 8 pixels per byte, most significant bit first
        for (int y = 0; y < patch.image.height; y++) {
            for (int xByte = 0; xByte < widthBytes; xByte++) {
                int current = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int index = y * patch.image.width + xByte * 8 + bit;
                    // Pixels 1,0,0,0,0,0,0,1 pack to 0x81; after inversion a set bit means a light
                    // pixel.
                    if (patch.image.pixels[index] == 1) {
                        current |= 1 << (7 - bit);
                    }
                }
                // Raw binary bytes go straight into the command stream between the header line and
                // its terminator.
                out.write(current & 0xFF);
            }
        }
        out.write('\r');
        out.write('\n');
    }

    /**
     * Marks a pixel 1 when it is visible and its weighted luminance is at or below the threshold.
     * Columns padding the width to a multiple of 8 are 0.
     */
    private static MonochromeImage bitmapToMonochrome(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int alignedWidth = ensureMultipleOf8(width);
        int[] pixels = new int[alignedWidth * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < alignedWidth; x++) {
                int black = 0;
                if (x < width) {
                    int color = bitmap.getPixel(x, y);
                    int alpha = (color >>> 24) & 0xFF;
                    int red = (color >>> 16) & 0xFF;
                    int green = (color >>> 8) & 0xFF;
                    int blue = color & 0xFF;
                    double luminance = (0.299d * red) + (0.587d * green) + (0.114d * blue);
                    // Pixels with alpha 10 or less count as light whatever their colour. An opaque
                    // grey of 128 is at or below 180, so it is dark.
                    black = alpha > 10 && luminance <= threshold ? 1 : 0;
                }
                // Padding columns stay 0 here and become 1, light, after inversion.
                pixels[y * alignedWidth + x] = black;
            }
        }
        return new MonochromeImage(alignedWidth, height, pixels);
    }

    /**
     * Builds a new array with each 0 and 1 swapped, leaving the source untouched; null passes
     * through.
     */
    private static MonochromeImage invertMonochrome(MonochromeImage source) {
        if (source == null || source.pixels == null) {
            return source;
        }
        int[] next = new int[source.pixels.length];
        for (int i = 0; i < source.pixels.length; i++) {
            next[i] = source.pixels[i] == 1 ? 0 : 1;
        }
        return new MonochromeImage(source.width, source.height, next);
    }

    /**
     * Each command is encoded in the printer charset and terminated with CRLF; characters the
     * charset cannot represent become its replacement byte.
     */
    private static void addLine(ByteArrayOutputStream out, String command) {
        byte[] data = command.getBytes(getPrinterCharset());
        out.write(data, 0, data.length);
        out.write('\r');
        out.write('\n');
    }

    /**
     * Tries windows-1252, then the Cp1252 alias, then ISO-8859-1, which every Java platform must
     * provide.
     */
    private static Charset getPrinterCharset() {
        try {
            return Charset.forName("windows-1252");
        } catch (Throwable ignored) {
        }
        try {
            return Charset.forName("Cp1252");
        } catch (Throwable ignored) {
        }
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * Used by shouldRasterizeText; a null result makes text rasterize.
     */
    private static CharsetEncoder getPrinterEncoder() {
        try {
            return getPrinterCharset().newEncoder();
        } catch (Throwable ignored) {
            try {
                return StandardCharsets.ISO_8859_1.newEncoder();
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Quotes, CR and LF become bracketed escape tokens so text cannot close the quoted argument or
     * break the command line.
     */
    private static String escapeTscString(String value) {
        String safe = value == null ? "" : value;
        return safe.replace("\"", "\\[\"]").replace("\r", "\\[R]").replace("\n", "\\[L]");
    }

    /**
     * Trims and upper-cases the name: "code39" gives "39" and "CODABAR" gives "CODA". Null,
     * CODE128 and unknown names all give "128".
     */
    private static String normalizeBarcodeType(String type) {
        String raw = type == null ? "CODE128" : type.trim().toUpperCase();
        switch (raw) {
            case "CODE39":
                return "39";
            case "EAN13":
                return "EAN13";
            case "EAN8":
                return "EAN8";
            case "UPCA":
                return "UPCA";
            case "UPCE":
                return "UPCE";
            case "CODABAR":
                return "CODA";
            case "ITF14":
                return "ITF14";
            case "ITF":
                return "ITF";
            default:
                return "128";
        }
    }

    /**
     * Only L, M, Q or H survive after trimming and upper-casing; anything else becomes M.
     */
    private static String normalizeQrLevel(String level) {
        String safe = level == null ? "M" : level.trim().toUpperCase();
        if ("L".equals(safe) || "M".equals(safe) || "Q".equals(safe) || "H".equals(safe)) {
            return safe;
        }
        return "M";
    }

    /**
     * The smaller box side in dots, at least 24, is divided by the module count and clamped to
     * 3..12. A 150x150 px box at 203 dpi is 317 dots; 20 characters at M give 25 modules, so 317 /
     * 25 floors to 12.
     */
    private static int resolveQrModuleSize(double widthPx, double heightPx, int dpi, String value, String errorLevel) {
        int widthDots = pxToDots(widthPx, dpi);
        int heightDots = pxToDots(heightPx, dpi);
        int footprintDots = Math.max(24, Math.min(widthDots, heightDots));
        int moduleCount = Math.max(21, estimateQrModuleCount(value, errorLevel));
        int cellWidth = Math.floorDiv(footprintDots, moduleCount);
        return clamp(cellWidth, 3, 12);
    }

    /**
     * Picks the first table entry at or above the length, counting an empty value as length 1. A
     * value longer than the last entry uses the tenth, giving 21 + 9 * 4 = 57 modules.
     */
    private static int estimateQrModuleCount(String value, String errorLevel) {
        int length = Math.max(1, value == null ? 0 : value.length());
        int[] capacities;
        switch (errorLevel) {
            case "L":
                capacities = new int[]{17, 32, 53, 78, 106, 134, 154, 192, 230, 271};
                break;
            case "Q":
                capacities = new int[]{11, 20, 32, 46, 60, 74, 86, 108, 130, 151};
                break;
            case "H":
                capacities = new int[]{7, 14, 24, 34, 44, 58, 64, 84, 98, 119};
                break;
            case "M":
            default:
                capacities = new int[]{14, 26, 42, 62, 84, 106, 122, 152, 180, 213};
                break;
        }
        int version = capacities.length;
        for (int i = 0; i < capacities.length; i++) {
            if (length <= capacities[i]) {
                version = i + 1;
                break;
            }
        }
        return 21 + ((version - 1) * 4);
    }

    /**
     * Converts the font size to dots, at least 12, divides by 24, rounds and clamps to 1..7. 14 px
     * at 203 dpi is 30 dots, so 1; 40 px is 85 dots, so 4.
     */
    private static int resolveTextScale(double fontSize, int dpi) {
        int fontDots = Math.max(12, (int) Math.round(fontSize * dpi / DESIGN_DPI));
        return clamp(fontDots / 24d, 1, 7);
    }

    /**
     * Left alignment returns the element x. Center and right shift by the box width minus the
     * estimated text width, and never shift left when the text is wider than the box.
     */
    private static int resolveTextX(String align, double xPx, double widthPx, int dpi, String text, int multiplier) {
        int xDots = pxToDots(xPx, dpi);
        if ("left".equals(align)) {
            return xDots;
        }
        int boxWidth = pxToDots(widthPx, dpi);
        int estimatedTextWidth = estimateTextWidthDots(text, Math.max(24, multiplier * 24));
        if ("center".equals(align)) {
            return Math.max(0, xDots + Math.max(0, (boxWidth - estimatedTextWidth) / 2));
        }
        return Math.max(0, xDots + Math.max(0, boxWidth - estimatedTextWidth));
    }

    /**
     * Characters above 255 count as a full cell and the rest as 60 percent: "ABC" at 24 dots gives
     * 43.2, rounded to 43.
     */
    private static int estimateTextWidthDots(String text, int charWidthDots) {
        double total = 0d;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            total += ch > 255 ? charWidthDots : charWidthDots * 0.6d;
        }
        return (int) Math.round(total);
    }

    /**
     * Rounds half up before clamping, so 3.5 gives 4.
     */
    private static int clamp(double value, int min, int max) {
        return Math.max(min, Math.min(max, (int) Math.round(value)));
    }

    /**
     * Rounds up to the next multiple of 8 and never returns less than 8: 0 gives 8, 13 gives 16
     * and 16 stays 16.
     */
    private static int ensureMultipleOf8(int value) {
        int safe = Math.max(8, value);
        return safe % 8 == 0 ? safe : safe + (8 - safe % 8);
    }

    /**
     * Negative results clamp to 0, so elements at negative coordinates are drawn at the label
     * edge.
     */
    private static int pxToDots(double px, int dpi) {
        return Math.max(0, (int) Math.round(px * dpi / DESIGN_DPI));
    }

    private static double toMillimeter(double value, String unit) {
        if ("mm".equalsIgnoreCase(unit)) {
            return value;
        }
        if ("cm".equalsIgnoreCase(unit)) {
            return value * 10d;
        }
        if ("px".equalsIgnoreCase(unit)) {
            return (value / DESIGN_DPI) * 25.4d;
        }
        return value * 25.4d;
    }

    private static double round1(double value) {
        return Math.round(value * 10d) / 10d;
    }

    private static String formatMm(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Any present value is stringified, so JSON null becomes the text "null" and an empty string
     * stays empty instead of taking the default.
     */
    private static String getString(JSONObject object, String key, String def) {
        Object value = object.opt(key);
        return value == null ? def : String.valueOf(value);
    }

    /**
     * Numbers are used directly and strings are parsed; unparseable text or JSON null returns the
     * default.
     */
    private static double getDouble(JSONObject object, String key, double def) {
        try {
            Object value = object.opt(key);
            if (value == null) {
                return def;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * Non-boolean values go through Boolean.parseBoolean, so "yes" gives false, not the default.
     */
    private static boolean getBoolean(JSONObject object, String key, boolean def) {
        try {
            Object value = object.opt(key);
            if (value == null) {
                return def;
            }
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return Boolean.parseBoolean(String.valueOf(value));
        } catch (Exception ignored) {
            return def;
        }
    }

    /**
     * A monochrome image with its top-left corner in printer dots.
     */
    private static final class BitmapPatch {
        final int x;
        final int y;
        final MonochromeImage image;

        BitmapPatch(int x, int y, MonochromeImage image) {
            this.x = x;
            this.y = y;
            this.image = image;
        }
    }

    /**
     * Row-major pixels, one int per pixel holding 0 or 1; widths built by bitmapToMonochrome are
     * multiples of 8.
     */
    private static final class MonochromeImage {
        final int width;
        final int height;
        final int[] pixels;

        MonochromeImage(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }
}
