package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeCodabar;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePostnet;

import java.awt.Color;
import java.util.Base64;

public class HtmlExporter {

    private void flushHtmlBarcode(CreoleProcessor.BarcodeEntry entry, StringBuilder html) {
        try {
            int displaySize = Math.max(40, entry.size);
            Color fg = htmlAwtColor(entry.foreground, Color.BLACK);
            Color bg = htmlAwtColor(entry.background, Color.WHITE);
            String dataUri;
            if ("qr".equals(entry.kind)) {
                // The raster is four times the size, at least 80 px, and is shown scaled down:
                // size 30 renders 120 px but displays at 40 px.
                int side = Math.max(80, entry.size * 4);
                // Keeps only the RGB bits and forces full opacity, so an alpha value in the parsed
                // color never reaches the PNG; red 0xFF0000 becomes 0xFFFF0000.
                int fgArgb = 0xFF000000 | (fg.getRGB() & 0xFFFFFF);
                int bgArgb = 0xFF000000 | (bg.getRGB() & 0xFFFFFF);
                byte[] pngBytes = CreoleProcessor.generateQrPng(entry.value, side, fgArgb, bgArgb);
                if (pngBytes == null) {
                    html.append("<div style='margin: 12px 0; color: #b91c1c;'>[QR render failed]</div>\n");
                    return;
                }
                dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(pngBytes);
            } else {
                Barcode barcode = createBarcodeForType(entry.type);
                if (barcode == null) {
                    html.append("<div style='margin: 12px 0; color: #b91c1c;'>[barcode: unknown type '")
                            .append(escapeHtml(entry.type)).append("']</div>\n");
                    return;
                }
                barcode.setCode(entry.value);
                barcode.setBarHeight(Math.max(20, entry.size));
                barcode.setX(0.9f);
                // A null font leaves out the human-readable text under the bars.
                barcode.setFont(null);
                java.awt.Image awt = barcode.createAwtImage(fg, bg);
                dataUri = awtImageToDataUri(awt);
                if (dataUri == null) {
                    html.append("<div style='margin: 12px 0; color: #b91c1c;'>[barcode render failed]</div>\n");
                    return;
                }
            }
            // QR codes are drawn square; linear barcodes fix only the height, so the width keeps
            // the aspect ratio.
            String widthStyle = "qr".equals(entry.kind)
                    ? "width: " + displaySize + "px; height: " + displaySize + "px;"
                    : "height: " + Math.max(40, entry.size) + "px;";
            html.append("<div style='margin: 12px 0; text-align: center;'>");
            // Falls back to the value for alt text when there is no title; title must not be null.
            html.append("<img src='").append(dataUri).append("' alt='")
                    .append(escapeHtml(entry.title.isEmpty() ? entry.value : entry.title))
                    .append("' style='").append(widthStyle).append(" display: inline-block; image-rendering: pixelated;'>");
            if (!entry.title.isEmpty()) {
                html.append("<div style='font-size: 0.85em; color: #475569; margin-top: 4px;'>")
                        .append(escapeHtml(entry.title)).append("</div>");
            }
            html.append("</div>\n");
        } catch (Exception e) {
            System.err.println("Warning: failed to generate HTML barcode (" + e.getMessage() + ").");
            html.append("<div style='margin: 12px 0; color: #b91c1c;'>[barcode render failed]</div>\n");
        }
    }

    private String awtImageToDataUri(java.awt.Image awt) {
        try {
            // Waits until the AWT image is fully produced; before that, getWidth/getHeight can
            // return -1.
            java.awt.MediaTracker tracker = new java.awt.MediaTracker(new java.awt.Container());
            tracker.addImage(awt, 0);
            tracker.waitForID(0);
            int w = awt.getWidth(null);
            int h = awt.getHeight(null);
            if (w <= 0 || h <= 0) return null;
            java.awt.image.BufferedImage buf = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = buf.createGraphics();
            // TYPE_INT_RGB has no alpha, so transparent pixels come out white rather than black.
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(awt, 0, 0, null);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(buf, "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private java.awt.Color htmlAwtColor(String hex, java.awt.Color fallback) {
        if (hex == null || hex.isEmpty()) return fallback;
        try {
            String s = hex.startsWith("#") ? hex.substring(1) : hex;
            if (s.length() == 3) {
                // Short form doubles each digit: "abc" becomes "aabbcc".
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            // Non-hex text or a value outside int range throws and yields the fallback; the masks
            // keep only the low 24 bits.
            int rgb = Integer.parseInt(s, 16);
            return new java.awt.Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (Exception e) {
            return fallback;
        }
    }

    private Barcode createBarcodeForType(String type) {
        if (type == null) return null;
        // Matching ignores case; "ean" means EAN-13, and EAN-8 needs its code type set explicitly.
        switch (type.toLowerCase()) {
            case "code128":
            case "128":
                return new Barcode128();
            case "code39":
            case "39":
                return new Barcode39();
            case "ean13":
            case "ean":
                return new BarcodeEAN();
            case "ean8":
                BarcodeEAN ean8 = new BarcodeEAN();
                ean8.setCodeType(BarcodeEAN.EAN8);
                return ean8;
            case "interleaved2of5":
            case "i2of5":
            case "i25":
                return new BarcodeInter25();
            case "codabar":
                return new BarcodeCodabar();
            case "postnet":
                return new BarcodePostnet();
            default:
                return null;
        }
    }

}
