/*
 * Checks that NativeTemplateCommandBuilder turns a JSON label layout and a data object into TSPL
 * command bytes, along with per-kind counters in BuildResult. Each test builds elements with the
 * helpers, decodes the bytes one char per byte, and matches command text, placeholder filling,
 * escaping, raster fallback, unit conversion and price formatting.
 */
package com.midarex.nativeprinter.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Robolectric supplies the Android framework classes on the plain JVM, so the builder can run
 * outside a device.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTemplateCommandBuilderTest {
    /** A 2x2 black PNG. */
    static final String BLACK_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAAAAABX3VL4AAAAC0lEQVR42mNgAAEAAAYAAW0oEC8AAAAASUVORK5CYII=";

    /**
     * Puts the box fields at the element's top level and parses config from a JSON string, so
     * callers can chain extra keys such as border.
     */
    private static JSONObject element(String type, double x, double y, double width, double height, String config) throws Exception {
        return new JSONObject().put("type", type).put("x", x).put("y", y).put("width", width).put("height", height)
            .put("config", new JSONObject(config));
    }

    /**
     * ISO-8859-1 maps every byte to the char of the same value, so BITMAP data survives and 0xFF
     * reads back as (char) 0xFF.
     */
    private static String text(NativeTemplateCommandBuilder.BuildResult result) {
        return new String(result.bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Every element test uses the same 40 x 30 mm label, 203 dpi and one copy.
     */
    private static NativeTemplateCommandBuilder.BuildResult build(String data, JSONObject... elements) throws Exception {
        JSONObject layout = new JSONObject().put("unit", "mm").put("width", 40).put("height", 30)
            .put("elements", new JSONArray(java.util.Arrays.asList(elements)));
        return NativeTemplateCommandBuilder.buildWithStats(layout, new JSONObject(data), 203, 1);
    }

    @Test
    public void eachElementKindBecomesItsCommand() throws Exception {
        NativeTemplateCommandBuilder.BuildResult result = build(
            "{\"productName\":\"Apple\",\"barcode\":\"4006381333931\"}",
            element("TEXT_PRODUCT", 8, 8, 120, 20, "{\"textAlign\":\"left\"}"),
            element("TEXT_STATIC", 8, 40, 60, 20, "{\"text\":\"\u82f9\u679c\"}"),
            element("QRCODE", 110, 8, 40, 40, "{\"errorLevel\":\"x\"}"),
            element("BARCODE", 8, 80, 100, 30, "{\"barcodeType\":\"EAN13\",\"showText\":false}"),
            element("IMAGE", 120, 60, 16, 16, "{\"src\":\"data:image/png;base64," + BLACK_PNG + "\"}"),
            element("BLANK", 0, 76, 150, 1, "{}").put("border", "line"),
            element("BLANK", 0, 90, 150, 1, "{}"));
        String tspl = text(result);

        assertTrue(tspl.startsWith("SIZE 40.0 mm,30.0 mm\r\nGAP 0 mm,0 mm\r\nCODEPAGE 1252\r\nDENSITY 14\r\nSPEED 5\r\nCLS\r\n"));
        // The expected dots match element px scaled by 203/96: 8 gives 16.9, rounded to 17.
        assertTrue(tspl.contains("TEXT 17,17,\"TSS24.BF2\",0,1,1,\"Apple\"\r\n"));
        // Text the printer font can't show is drawn and sent as a bitmap; an unknown QR level is M.
        assertTrue(tspl.contains("\r\nBITMAP "));
        assertTrue(tspl.contains("QRCODE 233,17,M,4,A,0,\"4006381333931\"\r\n"));
        // The height 63 comes from 30 px (63.4 dots), and the 0 after it matches showText false.
        assertTrue(tspl.contains("BARCODE 17,169,\"EAN13\",63,0,0,1,3,\"4006381333931\"\r\n"));
        // A 16 px image at 203 dpi is 34 dots, padded to 40 dots (5 bytes) a row.
        assertTrue(tspl.contains("BITMAP 254,127,5,34,0,"));
        // The bordered BLANK gives this bar: y 76 gives 161, width 150 gives 317, and height 1
        // gives 2. The BLANK without a border adds no command.
        assertTrue(tspl.contains("BAR 0,161,317,2\r\n"));
        assertTrue(tspl.endsWith("PRINT 1,1\r\n"));
        // The seven inputs map to six counters, because the BLANK without a border is counted only
        // in elementCount.
        assertEquals(1, result.nativeTextCount);
        assertEquals(1, result.rasterTextCount);
        assertEquals(1, result.qrCodeCount);
        assertEquals(1, result.barcodeCount);
        assertEquals(1, result.imagePatchCount);
        assertEquals(1, result.lineCount);
        assertEquals(7, result.elementCount);
    }

    @Test
    public void placeholdersAndBindingsFillTheValues() throws Exception {
        String tspl = text(build(
            "{\"product\":\"Pear\",\"lot\":\"A7\",\"sku\":\"S-1\",\"batchNo\":\"B9\",\"labelId\":\"L4\\n2\",\"code\":\"123\",\"q\":\"say \\\"hi\\\"\","
                + "\"productName\":null,\"category\":null,\"missing\":null}",
            element("TEXT_PRODUCT", 8, 8, 120, 20, "{\"textAlign\":\"left\"}"),
            element("TEXT_STATIC", 8, 30, 120, 20, "{\"text\":\"Lot {{ lot }}{{missing}}\",\"textAlign\":\"left\"}"),
            element("TEXT_ANY", 8, 50, 120, 20, "{\"field\":\"sku\",\"textAlign\":\"left\"}"),
            element("TEXT_BATCH_NO", 8, 70, 120, 20, "{\"textAlign\":\"left\"}"),
            element("TEXT_QUOTE", 8, 90, 120, 20, "{\"text\":\"{{q}}\",\"textAlign\":\"left\"}"),
            element("TEXT_CATEGORY", 8, 110, 120, 20, "{\"textAlign\":\"left\"}"),
            element("QRCODE", 110, 8, 40, 40, "{}"),
            element("BARCODE", 8, 80, 100, 30, "{\"value\":\"{{code}}\"}")));

        assertTrue(tspl.contains("\"Pear\"\r\n"));
        assertTrue(tspl.contains("\"Lot A7\"\r\n"));
        assertTrue(tspl.contains("\"S-1\"\r\n"));
        assertTrue(tspl.contains("\"B9\"\r\n"));
        // The printer language's own escapes: \["] for a quote, \[R] and \[L] for a line break.
        assertTrue(tspl.contains("\"say \\[\"]hi\\[\"]\"\r\n"));
        // A null category in the data is no value: the element is left out.
        assertEquals(5, tspl.split("TEXT ", -1).length - 1);
        // The QR has no config value, yet it gets labelId.
        assertTrue(tspl.contains(",M,4,A,0,\"L4\\[L]2\"\r\n"));
        // With no barcodeType the barcode is "128", and with no showText the flag after the height
        // is 1, unlike the 0 above.
        assertTrue(tspl.contains("\"128\",63,1,0,3,4,\"123\"\r\n"));
    }

    @Test
    public void imagesAndTextSendPaperAsOneBits() throws Exception {
        String tspl = text(build("{}",
            element("TEXT_STATIC", 8, 40, 60, 20, "{\"text\":\"\u82f9\u679c\"}"),
            // A wide box: the 2x2 image is drawn in its middle, white paper on both sides.
            element("IMAGE", 8, 60, 64, 16, "{\"src\":\"data:image/png;base64," + BLACK_PNG + "\"}")));
        // The split gives the preamble plus two patches: the rastered Chinese text and the image.
        String[] patches = tspl.split("BITMAP ");
        assertEquals(3, patches.length);
        for (int i = 1; i < patches.length; i++) {
            // Looks for 0xFF, eight one bits, in each patch, showing white paper is sent as one
            // bits.
            assertEquals((char) 0xFF, patches[i].charAt(patches[i].indexOf(",0,\r\n") + 5));
        }
    }

    @Test
    public void unitsBecomeMillimetres() throws Exception {
        String[][] cases = {
            {"inch", "2", "1", "SIZE 50.8 mm,25.4 mm"},
            {"cm", "4", "3", "SIZE 40.0 mm,30.0 mm"},
            {"px", "96", "48", "SIZE 25.4 mm,12.7 mm"},
            {"mm", "62.04", "29", "SIZE 62.0 mm,29.0 mm"},
        };
        // The data is empty, so the regex only checks that SIZE comes first and that PRINT carries
        // the copies argument of 3.
        for (String[] c : cases) {
            String layout = "{\"unit\":\"" + c[0] + "\",\"width\":" + c[1] + ",\"height\":" + c[2] + "}";
            assertTrue(c[0], new String(NativeTemplateCommandBuilder.build(layout, "", 203, 3), StandardCharsets.ISO_8859_1)
                .matches(c[3] + "\r\n(?s).*PRINT 1,3\r\n"));
        }
    }

    @Test
    public void pricesAreFormatted() throws Exception {
        String tspl = text(build("{\"price\":\"3.5\",\"other\":\"abc\",\"p\":\"7\"}",
            element("TEXT_PRICE", 8, 8, 120, 24, "{\"fontSize\":18,\"prefix\":\"$\",\"suffix\":\" net\",\"decimal\":2,\"textAlign\":\"left\"}"),
            element("TEXT_PRICE", 8, 40, 120, 24, "{\"dataKey\":\"other\",\"decimal\":1,\"textAlign\":\"left\"}"),
            element("TEXT_PRICE", 8, 70, 120, 24, "{\"dataKey\":\"none\",\"text\":\"{{p}}\",\"decimal\":0,\"textAlign\":\"left\"}"),
            element("TEXT_PRICE", 8, 100, 120, 24, "{\"dataKey\":\"none\"}")));

        // fontSize 18 maps to multipliers 2,2, and "3.5" with decimal 2 becomes 3.50 between the
        // prefix and suffix.
        assertTrue(tspl.contains("TEXT 17,17,\"TSS24.BF2\",0,2,2,\"$3.50 net\"\r\n"));
        // A value that is not a number is printed as it stands, whatever decimal is set.
        assertTrue(tspl.contains("\"abc\"\r\n"));
        // When dataKey finds nothing, the text template is used instead.
        assertTrue(tspl.contains("\"7\"\r\n"));
        // The fourth price has no value from anywhere, so it is left out.
        assertEquals(3, tspl.split("TEXT ", -1).length - 1);
        assertFalse(tspl.contains("BITMAP"));
    }
}
