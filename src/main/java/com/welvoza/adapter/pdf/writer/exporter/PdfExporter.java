package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.Normalizer;
import com.lowagie.text.DocumentException;
import java.io.OutputStream;
import com.lowagie.text.Chunk;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.draw.DottedLineSeparator;
import com.lowagie.text.pdf.draw.LineSeparator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.lowagie.text.pdf.PdfPRow;
import java.util.Map;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeCodabar;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePostnet;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.draw.VerticalPositionMark;
import java.util.Stack;
import com.lowagie.text.ListItem;
import com.lowagie.text.FontFactory;

/**
 * Exports content to PDF format using OpenPDF.
 * TOC entries are resolved in two passes: the first pass records page numbers,
 * the final pass places the local destinations.
 */
public class PdfExporter {

    private static String formatNumber(long val) {
        // Values of a million or more in magnitude get one decimal and thousands get none:
        // 2_400_000 becomes "2.4M", -12_345 becomes "-12k" and 999 stays "999". String.format uses
        // the default locale, so the decimal separator may be a comma.
        if (Math.abs(val) >= 1_000_000) return String.format("%.1fM", val / 1_000_000.0);
        if (Math.abs(val) >= 1_000) return String.format("%.0fk", val / 1_000.0);
        return String.valueOf(val);
    }

    /**
     * Heatmap fonts get size 7 in the second comma-separated field, and the other fields are kept
     * untrimmed. A definition without a comma, or any non-heatmap one, is returned unchanged.
     */
    private String makeCompactFont(String fontDef, boolean isHeatmap) {
        if (isHeatmap) {
            String[] p = fontDef.split(",");
            if (p.length > 1) { p[1] = "7"; return String.join(",", p); }
        }
        return fontDef;
    }

    /**
     * Lowers the size field by reduceBy but never below minSize, so "Helvetica,10,bold" with 2 and
     * 9 becomes "Helvetica,9.0,bold". An unparseable size leaves the definition as it was, except
     * that split drops trailing empty fields.
     */
    private String reduceFontSize(String fontDef, float reduceBy, float minSize) {
        if (fontDef == null || fontDef.isEmpty()) return fontDef;
        String[] parts = fontDef.split(",");
        if (parts.length > 1) {
            try {
                float size = Float.parseFloat(parts[1].trim());
                parts[1] = String.valueOf(Math.max(minSize, size - reduceBy));
            } catch (NumberFormatException e) {}
        }
        return String.join(",", parts);
    }

    /**
     * Replaces the colour token (parts[3] of the comma-separated font definition)
     * with the given hex colour string.
     */
    private String overrideFontColor(String fontDef, String hexColor) {
        if (fontDef == null || fontDef.isEmpty()) return fontDef;
        String[] parts = fontDef.split(",");
        if (parts.length < 4) return fontDef; // no colour token present → leave unchanged
        parts[3] = hexColor;
        return String.join(",", parts);
    }

    /**
     * Prepares text for the standard PDF fonts. Null becomes "", composed (NFC) forms are used,
     * and invisible characters and a few HTML entities are removed or decoded. Box-drawing
     * characters, dashes, curly quotes and arrows become ASCII, since the Helvetica fonts drawn
     * here (CP1252 in the watermark) have no glyphs for them. The bullet stays, as CP1252 has one.
     */
    public static String sanitizeBasicText(String text) {
        if (text == null) return "";

        // 1. Unicode normalisation (NFC)
        text = Normalizer.normalize(text, Normalizer.Form.NFC);

        // 2. Replace/remove hidden characters and HTML entities
        text = text.replace("\u00A0", " ").replace("\u00AD", "").replace("\u200B", "");
        // Entities are matched case-insensitively, so "&NBSP;" also becomes a space. "&amp;" is
        // decoded last so each entity is decoded only once: "&amp;lt;" yields "&lt;", not "<".
        text = text.replaceAll("(?i)&nbsp;", " ").replaceAll("(?i)&bull;", "\u2022")
                .replaceAll("(?i)&lt;", "<").replaceAll("(?i)&gt;", ">")
                .replaceAll("(?i)&amp;", "&");

        // 3. Box-drawing characters, dashes and quotes to ASCII
        text = text.replace("\u251c", "+").replace("\u2500", "-").replace("\u2514", "+").replace("\u2502", "|")
                .replace("\u252c", "+").replace("\u2510", "+").replace("\u250c", "+").replace("\u2518", "+")
                .replace("\u2534", "+").replace("\u2524", "+").replace("\u253c", "+")
                .replace("\u2013", "-").replace("\u2014", "-").replace("\u201e", "\"").replace("\u201c", "\"").replace("\u201d", "\"");

        // 4. Arrows to ASCII
        text = text.replace("\u2194", "<->").replace("\u21c4", "<->").replace("\u2192", "->").replace("\u2794", "->").replace("\u21d2", "=>")
                .replace("\u2190", "<-").replace("\u21d0", "<=");
        return text;
    }

    private static Rectangle resolvePageSize(String spec) {
        if (spec == null || spec.trim().isEmpty()) return PageSize.A4;
        // Spaces and hyphens count as underscores, so "a4 landscape", "A4-LANDSCAPE" and
        // "landscape" alone all give A4 rotated. Unknown names such as "TABLOID" fall back to A4.
        String s = spec.trim().toUpperCase().replace('-', '_').replace(' ', '_');
        boolean landscape = s.endsWith("_LANDSCAPE") || s.equals("LANDSCAPE");
        if (landscape) s = s.equals("LANDSCAPE") ? "A4" : s.substring(0, s.length() - "_LANDSCAPE".length());

        Rectangle base;
        switch (s) {
            case "A3": base = PageSize.A3; break;
            case "A5": base = PageSize.A5; break;
            case "LETTER": base = PageSize.LETTER; break;
            case "LEGAL": base = PageSize.LEGAL; break;
            case "EXECUTIVE": base = PageSize.EXECUTIVE; break;
            case "B4": base = PageSize.B4; break;
            case "B5": base = PageSize.B5; break;
            case "A4": default: base = PageSize.A4; break;
        }
        // rotate() swaps width and height, so landscape pages are simply wider than tall, which is
        // how topReserve and the page events detect them.
        return landscape ? base.rotate() : base;
    }

    /**
     * Portrait pages reserve 100 pt at the top and landscape pages none. A square page counts as
     * portrait.
     */
    private static float topReserve(Document document) {
        Rectangle ps = document.getPageSize();
        boolean landscape = ps.getWidth() > ps.getHeight();
        return landscape ? 0f : 100f;
    }

    private Color parseColor(String cStr) {
        if(cStr == null) return Color.BLACK;
        String c = cStr.trim().toLowerCase();
        if (c.equals("white")) return Color.WHITE;
        if (c.equals("black")) return Color.BLACK;
        if (c.equals("gray") || c.equals("grey")) return Color.GRAY;
        if (c.equals("red")) return new Color(239, 68, 68);
        if (c.equals("blue")) return Color.BLUE;
        if (c.equals("green")) return new Color(16, 185, 129);
        if (c.equals("yellow")) return new Color(245, 158, 11);
        if (c.equals("orange")) return new Color(249, 115, 22);

        // A bare hex value gets a leading '#'. Color.decode reads the digits as one number, so
        // "#fff" gives 0x000FFF rather than the white hexToColor would give. Anything unparseable
        // gives black.
        if(!c.startsWith("#")) c = "#" + c;
        try { return Color.decode(c); }
        catch (Exception e) { return Color.BLACK; }
    }

    // ==========================================
    // CUSTOM EVENTS
    // ==========================================
    static class PolicyPageEvent extends PdfPageEventHelper {
        private PdfImportedPage titleTemplate;
        private PdfImportedPage contentTemplate;
        /**
         * When non-null, this takes the place of the content template on every page ended while it
         * is set.
         */
        public PdfImportedPage dynamicTemplate = null;
        public PdfImportedPage pageHeaderTemplate = null;
        private CreoleProcessor.DocumentConfig config;
        private int totalPages;
        private Image cachedLogo;
        private Font footerFont = new Font(Font.HELVETICA, 9, Font.NORMAL, Color.GRAY);

        /**
         * The title and content templates are imported from page 1 of the configured files once,
         * up front. A file that fails to load leaves its template null, and pages are drawn
         * without it. The logo is scaled to fit logoMaxHeight tall and three times that wide.
         */
        public PolicyPageEvent(PdfWriter writer, CreoleProcessor processor, int totalPages) {
            this.config = processor.getConfig();
            this.totalPages = totalPages;
            try { if (!config.templateTitlePage.isEmpty()) titleTemplate = writer.getImportedPage(new PdfReader(config.templateTitlePage), 1); } catch(Exception e) {}
            try { if (!config.templateContentPage.isEmpty()) contentTemplate = writer.getImportedPage(new PdfReader(config.templateContentPage), 1); } catch(Exception e) {}
            if (processor.cachedLogoBytes != null) { try { cachedLogo = Image.getInstance(processor.cachedLogoBytes); cachedLogo.scaleToFit(config.logoMaxHeight * 3, config.logoMaxHeight); } catch(Exception e) {} }
        }

        public void onEndPage(PdfWriter writer, Document document) {
            // Templates, header overlay and watermark go on the under-content layer so body text
            // stays on top. Footer text and the logo go on the direct layer above it.
            PdfContentByte canvas = writer.getDirectContentUnder();
            PdfContentByte over   = writer.getDirectContent();
            int pageN = writer.getPageNumber();

            Rectangle ps = document.getPageSize();
            boolean landscape = ps.getWidth() > ps.getHeight();

            // Page 1 with a title template gets only that template, with no content template and
            // no header overlay. Footer and logo start at page 2 in every case.
            if (pageN == 1 && titleTemplate != null && config.hasTitle) {
                // Title template is rotated only in landscape mode
                if (landscape) {
                    // The matrix (0,-1,1,0,0,w) turns the imported page a quarter turn clockwise,
                    // mapping (x,y) to (y, w - x), where w is the template width. A 595 x 842
                    // portrait page then covers 842 x 595. The w offset lifts it back onto the
                    // page instead of below y = 0.
                    canvas.addTemplate(titleTemplate, 0, -1, 1, 0, 0, titleTemplate.getWidth());
                } else {
                    canvas.addTemplate(titleTemplate, 0, 0);
                }
            } else {
                // Prefer dynamic template over global template
                PdfImportedPage tpl = (dynamicTemplate != null) ? dynamicTemplate : contentTemplate;
                if (tpl != null) {
                    if (landscape) {
                        canvas.addTemplate(tpl, 0, -1, 1, 0, 0, tpl.getWidth());
                    } else {
                        canvas.addTemplate(tpl, 0, 0);
                    }
                }
                // Page-level dynamic header overlay (drawn on top of the background template)
                if (pageHeaderTemplate != null) {
                    // The overlay is a full page, so it goes at the page origin like the templates.
                    if (landscape) {
                        canvas.addTemplate(pageHeaderTemplate, 0, -1, 1, 0, 0, pageHeaderTemplate.getWidth());
                    } else {
                        canvas.addTemplate(pageHeaderTemplate, 0, 0);
                    }
                }
            }

            if (!config.watermark.isEmpty()) {
                try {
                    String safeWm = PdfExporter.sanitizeBasicText(config.watermark);
                    // This base font is used only to measure the text width. Drawing goes through
                    // the Font below, which is also bold Helvetica.
                    BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
                    float width = document.right() - document.left();
                    float height = document.top() - document.bottom();
                    float diagonal = (float) Math.sqrt(width * width + height * height);
                    float angle = (float) Math.toDegrees(Math.atan2(height, width));
                    float textWidth1Pt = bf.getWidthPoint(safeWm, 1.0f);
                    // The watermark is sized so its width is 90% of the content diagonal, capped
                    // at 110 pt. Example: a 523 x 770 content area gives a diagonal of about 931
                    // and an angle of about 55.8°. Text 5 pt wide at size 1 would then need 167
                    // pt, so 110 is used. An empty sanitised watermark measures 0 wide, which
                    // gives infinity and so also 110.
                    float fontSize = Math.min(110f, (diagonal * 0.90f) / textWidth1Pt);
                    canvas.saveState();
                    PdfGState gs = new PdfGState(); gs.setFillOpacity(0.35f); canvas.setGState(gs);
                    Font wmFont = new Font(Font.HELVETICA, fontSize, Font.BOLD, new Color(153, 153, 153));
                    ColumnText.showTextAligned(canvas, Element.ALIGN_CENTER, new Phrase(safeWm, wmFont), (document.right() + document.left()) / 2, (document.top() + document.bottom()) / 2, angle);
                    // restoreState drops the 0.35 fill opacity, so later under-content drawing on
                    // this page stays opaque.
                    canvas.restoreState();
                } catch(Exception e) {}
            }

            if (pageN > 1) {
                if (landscape) {
                    // Footer runs along the left edge of the content area,
                    // drawn with rotation=270° so it reads top-to-bottom.
                    float footerX = document.left() - 20f; // just past the left edge of content area

                    // With rotation 270 the text runs downward. The revision therefore starts at
                    // the top of the content area, and the page text, right-aligned at the bottom,
                    // ends there.
                    if (!config.pageRev.isEmpty()) {
                        String safeRev = PdfExporter.sanitizeBasicText(config.pageRev);
                        ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(safeRev, footerFont),
                                footerX, document.top(), 270);
                    }

                    // Only the standalone words "n" and "m" are replaced, so "Page n of m" on page
                    // 3 of 12 becomes "Page 3 of 12" while letters inside words are kept. In the
                    // first pass totalPages is 0, so "m" reads "0", but that output is discarded.
                    String pageText = config.pageTemplate.replaceAll("\\bn\\b", String.valueOf(pageN)).replaceAll("\\bm\\b", String.valueOf(totalPages));
                    pageText = PdfExporter.sanitizeBasicText(pageText);
                    ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(pageText, footerFont),
                            footerX, document.bottom(), 270);

                    if (cachedLogo != null) {
                        try {
                            float lx, ly;
                            if (config.logoPos.toLowerCase().contains("footer")) {
                                // After the 90° turn the scaled height runs along x and the scaled
                                // width along y, which is why the two are swapped when centring
                                // the logo.
                                lx = footerX - cachedLogo.getScaledHeight() / 2f;
                                ly = (document.top() + document.bottom()) / 2f - cachedLogo.getScaledWidth() / 2f;
                            } else {
                                // For a header logo the right page edge acts as the top after
                                // rotation, so the padding is measured in from it.
                                lx = document.getPageSize().getRight() - config.logoHeaderPaddingTop - cachedLogo.getScaledHeight();
                                ly = document.bottom();
                            }
                            cachedLogo.setAbsolutePosition(lx, ly);
                            cachedLogo.setRotationDegrees(90);
                            over.addImage(cachedLogo);
                            // The logo image is shared by every page, so its rotation is reset
                            // after drawing. Otherwise later portrait pages would inherit the 90°
                            // turn.
                            cachedLogo.setRotationDegrees(0);
                        } catch(Exception e) {}
                    }
                } else {
                    float footerY = document.bottom() - 20f;
                    if (!config.pageRev.isEmpty()) {
                        String safeRev = PdfExporter.sanitizeBasicText(config.pageRev);
                        ColumnText.showTextAligned(over, Element.ALIGN_LEFT, new Phrase(safeRev, footerFont), document.left(), footerY, 0);
                    }
                    String pageText = config.pageTemplate.replaceAll("\\bn\\b", String.valueOf(pageN)).replaceAll("\\bm\\b", String.valueOf(totalPages));
                    pageText = PdfExporter.sanitizeBasicText(pageText);
                    ColumnText.showTextAligned(over, Element.ALIGN_RIGHT, new Phrase(pageText, footerFont), document.right(), footerY, 0);
                    if (cachedLogo != null) {
                        try {
                            float x = document.left(); float y;
                            // The footer logo is vertically centred on footerY + 3.25. "center"
                            // and "right" are matched case-sensitively, while "footer" is matched
                            // after lowercasing.
                            if (config.logoPos.toLowerCase().contains("footer")) y = footerY + 3.25f - (cachedLogo.getScaledHeight() / 2f);
                            else y = document.getPageSize().getTop() - config.logoHeaderPaddingTop - cachedLogo.getScaledHeight();
                            if (config.logoPos.contains("center")) x = (document.right() + document.left() - cachedLogo.getScaledWidth()) / 2f;
                            else if (config.logoPos.contains("right")) x = document.right() - cachedLogo.getScaledWidth();
                            cachedLogo.setAbsolutePosition(x, y); over.addImage(cachedLogo);
                        } catch(Exception e) {}
                    }
                }
            }
        }

        public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {
            // Only chunks tagged "tag:<hex>,..." with at least two fields are drawn, and only the
            // first field, the background colour, is read. A bad colour is caught and nothing is
            // drawn.
            if (text == null || !text.startsWith("tag:")) return;
            try {
                String[] parts = text.substring(4).split(",");
                if (parts.length < 2) return;
                Color bg = hexToColor("#" + parts[0]);
                float padH = 4f;   // horizontal padding
                float padV = 1.5f; // vertical padding
                float x = rect.getLeft()   - padH;
                float y = rect.getBottom() - padV;
                float w = rect.getWidth()  + padH * 2;
                float h = rect.getHeight() + padV * 2;
                // A radius of half the height gives fully rounded ends. A 30 x 10 chunk becomes a
                // 38 x 13 pill with radius 6.5, drawn under the text.
                float radius = h / 2f;
                PdfContentByte cb = writer.getDirectContentUnder();
                cb.saveState();
                cb.setColorFill(bg);
                cb.roundRectangle(x, y, w, h, radius);
                cb.fill();
                cb.restoreState();
            } catch (Exception e) {}
        }

        private Color hexToColor(String hex) {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // Three-digit shorthand is doubled, so "f80" becomes "ff8800". Digits beyond six are
            // ignored. Any length under six other than three throws.
            if (h.length() == 3) h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
            int r = Integer.parseInt(h.substring(0, 2), 16);
            int g = Integer.parseInt(h.substring(2, 4), 16);
            int b = Integer.parseInt(h.substring(4, 6), 16);
            return new Color(r, g, b);
        }
    }

    /**
     * Wraps a {@link PdfPCellEvent} and shrinks the cell's rendering rectangle
     * by the specified insets before delegating the layout callback to the inner event.
     */
    private static class InsetCellEvent implements PdfPCellEvent {
        private final PdfPCellEvent inner;
        private final float leftInset;
        private final float rightInset;
        private final float topInset;
        private final float bottomInset;

        InsetCellEvent(PdfPCellEvent inner, float leftInset, float rightInset,
                       float topInset, float bottomInset) {
            this.inner       = inner;
            this.leftInset   = leftInset;
            this.rightInset  = rightInset;
            this.topInset    = topInset;
            this.bottomInset = bottomInset;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            // Positive insets shrink the rectangle and negative ones grow it. A cell from (0,0) to
            // (100,40) with insets 2, 2, 3, 3 becomes (2,3) to (98,37).
            Rectangle insetPos = new Rectangle(
                    position.getLeft()   + leftInset,
                    position.getBottom() + bottomInset,
                    position.getRight()  - rightInset,
                    position.getTop()    - topInset);
            inner.cellLayout(cell, insetPos, canvases);
        }
    }

    // ==========================================
    // CUSTOM CELL BACKGROUND (translucent rounded box)
    // ==========================================
    static class RoundedCellEvent implements PdfPCellEvent {
        private Color bgColor;
        private Color borderColor;
        private float boxOpacity;

        public RoundedCellEvent(Color bgColor, Color borderColor, float boxOpacity) {
            this.bgColor = bgColor;
            this.borderColor = borderColor;
            this.boxOpacity = boxOpacity;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            float x = position.getLeft();
            float y = position.getBottom();
            float rw = position.getWidth();
            float rh = position.getHeight();
            float radius = 6f; // corner radius

            PdfContentByte cb = canvases[PdfPTable.BACKGROUNDCANVAS]; // below the table text

            // 1. Translucent background fill
            cb.saveState();
            // Opacity is set inside its own saved state, so the border is drawn fully opaque after
            // restoreState.
            PdfGState gs = new PdfGState();
            gs.setFillOpacity(this.boxOpacity);
            cb.setGState(gs);
            cb.setColorFill(this.bgColor);
            cb.roundRectangle(x, y, rw, rh, radius);
            cb.fill();
            cb.restoreState();

            // 2. Opaque rounded border
            cb.saveState();
            cb.setColorStroke(this.borderColor);
            cb.setLineWidth(1f);
            cb.roundRectangle(x, y, rw, rh, radius);
            cb.stroke();
            cb.restoreState();
        }
    }

    // ==========================================
    // LEFT-ACCENT CELL (Left vertical bar + optional background)
    // ==========================================

    /**
     * Draws a left-side accent bar with rounded ends behind a cell.
     *
     * <p>Rendered on layer {@code PdfPTable.BACKGROUNDCANVAS} (below the table text, same
     * layer as {@link RoundedCellEvent}).</p>
     *
     * <ul>
     *   <li>Optional <b>body background</b> fill.</li>
     *   <li>A <b>thin 1 pt rounded border</b> around the entire cell.</li>
     *   <li>A <b>left accent bar</b> with circular endcaps
     *       for rounded top/bottom ends.</li>
     * </ul>
     */
    static class LeftAccentCellEvent implements PdfPCellEvent {
        private final Color  accentColor;
        private final Color  borderColor;
        private final Color  bodyBgColor;   // nullable - null = no background fill
        private final float  accentThickness;
        private final float  thinThickness;
        private final float  cornerRadius;

        public LeftAccentCellEvent(Color accentColor, Color borderColor, Color bodyBgColor) {
            this.accentColor     = accentColor;
            this.borderColor     = borderColor;
            this.bodyBgColor     = bodyBgColor;   // may be null
            this.accentThickness = 5f;
            this.thinThickness   = 1f;
            this.cornerRadius    = 6f;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            float x  = position.getLeft();
            float y  = position.getBottom();
            float rw = position.getWidth();
            float rh = position.getHeight();
            float r  = cornerRadius;

            PdfContentByte cb = canvases[PdfPTable.BACKGROUNDCANVAS]; // same layer as RoundedCellEvent: below text

            // -- 1. Body background fill --
            // Drawn first so the border + accent bar render on top of it.
            if (bodyBgColor != null) {
                cb.saveState();
                cb.setColorFill(bodyBgColor);
                cb.roundRectangle(x, y, rw, rh, r);
                cb.fill();
                cb.restoreState();
            }

            // -- 2. Thin 1 pt rounded border around the entire cell --
            cb.saveState();
            cb.setColorStroke(borderColor);
            cb.setLineWidth(thinThickness);
            cb.roundRectangle(x, y, rw, rh, r);
            cb.stroke();
            cb.restoreState();

            // -- 3. Left accent bar with rounded ends --
            cb.saveState();
            cb.setColorStroke(accentColor);
            cb.setColorFill(accentColor);
            float halfThickness = accentThickness * 0.5f;
            // The stroke is half of accentThickness (2.5 pt), and capR is half the stroke, so the
            // end circles are exactly as wide as the line. The bar is centred on the cell's left
            // edge, half inside and half outside the border.
            cb.setLineWidth(halfThickness);
            cb.setLineCap(PdfContentByte.LINE_CAP_BUTT); // flat - circles supply the endcaps
            float capR   = halfThickness / 2f;
            // The ends sit capR beyond the points where the corners start to curve. With r = 6 and
            // capR = 1.25 they lie 4.75 pt in from the bottom and the top.
            float startY = y + r - capR;
            float endY   = y + rh - r + capR;
            cb.moveTo(x, startY);
            cb.lineTo(x, endY);
            cb.stroke();
            // Circular endcaps on the left accent line
            cb.circle(x, startY, capR); cb.fill();
            cb.circle(x, endY,   capR); cb.fill();
            cb.restoreState();
        }
    }

    // ==========================================
    // ICON-TOP CELL (icon circle on the top border)
    // ==========================================

    /**
     * Draws a circular icon badge that straddles the top border of a table cell.
     *
     * <p>Draws on {@code PdfPTable.BACKGROUNDCANVAS} (below table content):</p>
     * <ol>
     *   <li><b>Optional body fill</b> and a rounded border in the border color.</li>
     *   <li><b>Top border line</b> - stroked in the border color with rounded endcaps.</li>
     *   <li><b>Icon circle</b> - a filled circle centered on the top edge
     *       ({@code cy = y + rh}), so half of it lies above the line and half
     *       below, with the icon glyph drawn inside.</li>
     * </ol>
     */
    static class IconTopCellEvent implements PdfPCellEvent {
        private final Color         borderColor; // border for sides/bottom/top
        private final Color         iconBgColor; // solid icon circle background
        private final Color         bodyBgColor; // optional card fill
        private final String        iconName;
        private final PdfExporter   exporter;
        private final float         topThickness;
        private final float         sideThickness;
        private final float         iconRadius;
        private final float         cornerRadius;

        public IconTopCellEvent(Color borderColor, Color iconBgColor,
                                Color bodyBgColor, String iconName, PdfExporter exporter) {
            this.borderColor   = borderColor;
            this.iconBgColor   = iconBgColor;
            this.bodyBgColor   = bodyBgColor;
            this.iconName      = iconName;
            this.exporter      = exporter;
            this.topThickness  = 3.5f;
            this.sideThickness = 1f;
            this.iconRadius    = 15f;
            this.cornerRadius  = 6f;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            float x  = position.getLeft();
            float y  = position.getBottom();
            float rw = position.getWidth();
            float rh = position.getHeight();
            float r  = cornerRadius;
            PdfContentByte cb = canvases[PdfPTable.BACKGROUNDCANVAS]; // same layer as LeftAccentCellEvent / RoundedCellEvent

            // -- 1. Card body fill --
            // Drawn first so the border strokes render on top of it.
            if (bodyBgColor != null) {
                cb.saveState();
                cb.setColorFill(bodyBgColor);
                cb.roundRectangle(x, y, rw, rh, r);
                cb.fill();
                cb.restoreState();
            }

            // -- 2. Rounded border (sides / bottom / corners) --
            cb.saveState();
            cb.setColorStroke(borderColor);
            cb.setLineWidth(sideThickness);
            cb.roundRectangle(x, y, rw, rh, r);
            cb.stroke();
            cb.restoreState();

            // -- 3. Top border line in borderColor (straight top edge + circular endcaps) --
            // Flat line caps; small circles supply the rounded ends.
            cb.saveState();
            cb.setColorStroke(borderColor);
            cb.setColorFill(borderColor);
            // This uses the same scheme as the left accent: a 1.75 pt stroke with 0.875 pt end
            // circles, ending 5.125 pt in from each side.
            float halfThickness = topThickness * 0.5f;
            cb.setLineWidth(halfThickness);
            cb.setLineCap(PdfContentByte.LINE_CAP_BUTT); // flat - we add our own endcaps
            float capR   = halfThickness / 2f;
            float startX = x + r - capR;
            float endX   = x + rw - r + capR;
            cb.moveTo(startX, y + rh);
            cb.lineTo(endX,   y + rh);
            cb.stroke();
            cb.circle(startX, y + rh, capR);
            cb.fill();
            cb.circle(endX,   y + rh, capR);
            cb.fill();
            cb.restoreState();

            // -- 4. Icon circle centered on the top edge --
            if (iconName != null && !iconName.isEmpty() && exporter.isKnownIcon(iconName)) {
                // The 15 pt circle reaches 15 pt above the cell, overlapping the area above it.
                // The glyph is drawn at 1.25 times the radius, 18.75 pt.
                float cx = x + rw / 2f;
                float cy = y + rh; // center of circle sits exactly on the cell's top edge

                // Fill the circle
                cb.saveState();
                cb.setColorFill(iconBgColor);
                cb.circle(cx, cy, iconRadius);
                cb.fill();
                cb.restoreState();

                // Draw the icon glyph inside the circle
                Color iconFg = deriveIconFgColor(iconBgColor);
                exporter.drawIcon(cb, iconName, cx, cy, iconRadius * 1.25f, iconFg);
            }
        }

        /** Returns a high-contrast foreground color for the icon glyph based on luminance. */
        private Color deriveIconFgColor(Color bg) {
            // This is weighted luminance; above 0.55 the glyph turns dark. Yellow (245,158,11)
            // gives about 0.66 and a dark glyph, while red (239,68,68) gives about 0.47 and white.
            double lum = (0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue()) / 255.0;
            return lum > 0.55 ? new Color(30, 41, 59) : Color.WHITE;
        }
    }

    // ==========================================
    // MAIN GENERATION LOGIC
    // ==========================================
    /**
     * Generates the PDF in two passes:
     *
     *   Pass 1: totalPages = 0, output is discarded; yields the page count.
     *   Pass 2: totalPages = real count, so "m" in the page template resolves correctly.
     */
    public void generatePdf(CreoleProcessor processor, String outputPath) {
        System.out.println("Compiling PDF...");
        try {
            // Pass 1: write into a throwaway buffer to determine the page count.
            ByteArrayOutputStream dummyOutput = new ByteArrayOutputStream();
            int totalPages = runPdfPass(processor, dummyOutput, 0, false);

            // Pass 2: write to the real output file with the known page count.
            FileOutputStream finalOutput = new FileOutputStream(outputPath);
            runPdfPass(processor, finalOutput, totalPages, true);

        } catch(Exception e) {
            // A failure in either pass reaches the caller.
            throw new IllegalStateException("PDF export failed: " + outputPath, e);
        }
    }
    /**
     * Run one full PDF write pass into {@code outputStream} and return the
     * total page count achieved.
     *
     * @param totalPages Value passed through to the page-event class.
     */
    private int runPdfPass(CreoleProcessor processor,
                            OutputStream outputStream,
                            int totalPages,
                            boolean isFinalPass) throws DocumentException {

        CreoleProcessor.DocumentConfig cfg = processor.getConfig();
        Rectangle pdfPageSize = resolvePageSize(cfg.pageSize);

        // A title page needs both a title-page template and a title.
        boolean willPrintTitlePage = !cfg.templateTitlePage.isEmpty() && cfg.hasTitle;

        String[] tm = cfg.marginTitlePage.split(",");
        String[] cm = cfg.marginContentPage.split(",");

        // When a page header is present, the content pages leave room for it
        // by adding the header height to the top margin.
        float headerInset = cfg.pageHeaderRaw.isEmpty() ? 0f
                          : cfg.pageHeaderHeight;

        // The header inset applies only to content pages, not the title page.
        String[] initialMargins = willPrintTitlePage ? tm : cm;
        float initialMarginTop = Float.parseFloat(initialMargins[0].trim())
                                 + (willPrintTitlePage ? 0f : headerInset);

        // Margin strings are read as top,right,bottom,left, while Document takes
        // left,right,top,bottom, hence indices 3,1,0,2. Each string needs at least four
        // comma-separated numbers, or parsing throws. A landscape first content page takes them
        // turned a quarter turn, as the later content pages do below; a title page keeps its own.
        boolean turnInitial = !willPrintTitlePage && pdfPageSize.getWidth() > pdfPageSize.getHeight();
        Document document = new Document(
                pdfPageSize,
                Float.parseFloat(initialMargins[turnInitial ? 2 : 3].trim()),
                turnInitial ? initialMarginTop : Float.parseFloat(initialMargins[1].trim()),
                turnInitial ? Float.parseFloat(initialMargins[3].trim()) : initialMarginTop,
                Float.parseFloat(initialMargins[turnInitial ? 1 : 2].trim()));
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);

        PolicyPageEvent pageEvent = new PolicyPageEvent(writer, processor, totalPages);
        writer.setPageEvent(pageEvent);

        // Render the page header once so the page event can stamp it on
        // pages without it taking part in the layout.
        if (!cfg.pageHeaderRaw.isEmpty()) {
            // A failed header leaves pages without it, but content pages still reserve headerInset
            // at the top.
            try {
                com.lowagie.text.pdf.PdfImportedPage hdrPage =
                        renderPageHeaderToTemplate(cfg.pageHeaderRaw, pdfPageSize, cfg, writer);
                if (hdrPage != null) {
                    pageEvent.pageHeaderTemplate = hdrPage;
                }
            } catch (Exception e) {
                System.err.println("Warning: page header rendering failed ("
                                   + e.getMessage() + "). Continuing without it.");
            }
        }

        // Margins set after open take effect from the next page, so the first page keeps the
        // initial title-page or content-page margins.
        document.open();

        float cmTop    = Float.parseFloat(cm[0].trim()) + headerInset;
        float cmRight  = Float.parseFloat(cm[1].trim());
        float cmBottom = Float.parseFloat(cm[2].trim());
        float cmLeft   = Float.parseFloat(cm[3].trim());

        boolean docIsLandscape = pdfPageSize.getWidth() > pdfPageSize.getHeight();
        if (docIsLandscape) {
            // In landscape the configured content margins are rotated a quarter turn: bottom
            // becomes left, top (with the header inset) becomes right, left becomes top, right
            // becomes bottom.
            document.setMargins(cmBottom, cmTop, cmLeft, cmRight);
        } else {
            document.setMargins(cmLeft, cmRight, cmTop, cmBottom);
        }

        // Each pass starts its counters from zero.
        processLines(processor.getLines(), document, null, cfg,
                     writer, isFinalPass, processor,
                     1, true,
                     new int[]{0}, new int[]{0}, new int[]{0});

        // Read before close; callers can pass this count back as totalPages on a later pass.
        int finalTotalPages = writer.getPageNumber();
        document.close();
        return finalTotalPages;
    }

    /**
     * Render the page header markup into a temporary page-sized PDF and
     * import its first page into {@code mainWriter}.
     *
     * <p>Returns {@code null} when {@code headerRaw} is null or empty.</p>
     */
    private PdfImportedPage renderPageHeaderToTemplate(String headerRaw,
                                                       Rectangle pdfPageSize,
                                                       CreoleProcessor.DocumentConfig mainCfg,
                                                       PdfWriter mainWriter) throws Exception {
        if (headerRaw == null || headerRaw.isEmpty()) return null;
        CreoleProcessor headerProcessor = new CreoleProcessor(headerRaw);
        CreoleProcessor.DocumentConfig hCfg = headerProcessor.getConfig();
        // Inherit the main document's font and box colour settings so the
        // header matches the body's look.
        hCfg.bodyFontDef                = mainCfg.bodyFontDef;
        hCfg.h1FontDef                  = mainCfg.h1FontDef;
        hCfg.h2FontDef                  = mainCfg.h2FontDef;
        hCfg.h3FontDef                  = mainCfg.h3FontDef;
        hCfg.h4FontDef                  = mainCfg.h4FontDef;
        hCfg.h5FontDef                  = mainCfg.h5FontDef;
        hCfg.h6FontDef                  = mainCfg.h6FontDef;
        hCfg.thFontDef                  = mainCfg.thFontDef;
        hCfg.tdFontDef                  = mainCfg.tdFontDef;
        hCfg.sectionHeaderFontDef       = mainCfg.sectionHeaderFontDef;
        hCfg.boxRoundedBg               = mainCfg.boxRoundedBg;
        hCfg.boxRoundedDarkBg           = mainCfg.boxRoundedDarkBg;
        hCfg.boxRoundedDarkHeaderBg     = mainCfg.boxRoundedDarkHeaderBg;
        hCfg.boxRoundedBorder           = mainCfg.boxRoundedBorder;
        hCfg.boxRoundedDarkBorder       = mainCfg.boxRoundedDarkBorder;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Zero margins and the main page size keep the header's position the same as on a full
        // page.
        Document tempDoc = new Document(pdfPageSize, 0, 0, 0, 0);
        PdfWriter tempWriter = PdfWriter.getInstance(tempDoc, buf);
        tempDoc.open();
        // The header is always rendered as a final pass, since it is built only once.
        processLines(headerProcessor.getLines(), tempDoc, null, hCfg, tempWriter, true,
                     headerProcessor, 1, true,
                     new int[]{0}, new int[]{0}, new int[]{0});
        tempDoc.close();
        // Only the first page is imported, so header markup that overflows one page is dropped.
        PdfReader r = new PdfReader(buf.toByteArray());
        return mainWriter.getImportedPage(r, 1);
    }
    /**
     * Process all markup lines into the document or into the given container cell.
     * Handles: sections, sub-sections, steppers, charts, barcodes, SVGs, code blocks,
     * callouts, tables, lists, banners, page breaks, titles, TOC/image/table lists,
     * headings, fill lines and plain paragraphs.
     */
    private void processLines(String[] lines, Document document, PdfPCell containerCell,
            CreoleProcessor.DocumentConfig cfg, PdfWriter writer, boolean isFinalPass,
            CreoleProcessor processor, int pageCounter, boolean isFirstOnPage, int[] tblIndex, int[] imgIndex,
            int[] tocIndex)
            throws DocumentException {

        // Table fonts, borders and row colours are captured from cfg here and reloaded from cfg
        // after each table flush. cfg is shared with every nested pass. tblIndex, imgIndex and
        // tocIndex are one-element arrays, so nested passes advance the caller's counters.
        // pageCounter and isFirstOnPage are plain copies, so a nested pass cannot change them for
        // its caller.
        String locThFont = cfg.thFontDef, locTdFont = cfg.tdFontDef;
        String locThBorder = cfg.thBorderDef, locTdBorder = cfg.tdBorderDef, locTableBorder = cfg.tableBorderDef;
        String[] locTableBg = cfg.tableRowBackgroundColors;
        boolean titleLogoRendered = false;
        // This is derived from the page size on entry and flipped by the orientation toggle, which
        // uses it to pick the margin order.
        boolean isLandscape = document.getPageSize().getWidth() > document.getPageSize().getHeight();

        boolean inSvg = false;
        boolean inCallout = false;
        String calloutType = "";
        String calloutSize = "";
        List<String> calloutBuffer = new ArrayList<>();

        boolean inCode = false;
        List<String> codeBuffer = new ArrayList<>();

        // The table caption directive sets this, and the next table flush receives it; it is then
        // cleared. A table without a preceding directive is flushed with null.
        CreoleProcessor.TableEntry currentTableMeta = null;
        List<String> tableBuffer = new ArrayList<>();
        List<String> listBuffer = new ArrayList<>();

        // While a section is open, every line goes into sectionBuffer unparsed. A nested pass
        // renders the buffer when the section closes.
        boolean inSection = false;

        boolean inSub = false;
        List<String> subBuffer = new ArrayList<>();
        float subWidth = 100f;
        // The three pending-sub lists run in parallel: index i of each belongs to the same
        // sub-section, so they are always added to and cleared together.
        List<PdfPTable> pendingSubSections = new ArrayList<>();
        List<Float> pendingSubWidths = new ArrayList<>();
        List<PdfPCellEvent> pendingSubEvents = new ArrayList<>();

        List<String> sectionBuffer = new ArrayList<>();

        String sectionStyle = "";
        String sectionHeader = "";
        String sectionHeadingFont = "";
        int sectionHeaderAlign = Element.ALIGN_LEFT;
        float sectionWidth = 100f;
        String sectionIcon = "";
        float sectionHeaderHeight = 0f;
        String sectionCustomBg = "";
        String sectionCustomBorder = "";
        String sectionStatus = "";
        String sectionStatusText = "";
        String sectionTrend = "";
        String sectionStatusColor = "";
        String sectionTrendColor = "";
        float sectionStatusWidth = 0f;
        float sectionStatusTextWidth = 0f;
        float sectionTrendWidth = 0f;
        // -1 means no paddingBottom attribute was given. Because 0 is a valid explicit value, the
        // 4pt default applies only to negative values.
        float sectionPaddingBottom = -1f;

        // These are parallel lists like the pending-sub ones. Sections narrower than 100% wait
        // here so that neighbouring narrow sections can be laid out together.
        List<PdfPTable> pendingSections = new ArrayList<>();
        List<Float> pendingSectionWidths = new ArrayList<>();
        List<PdfPCellEvent> pendingSectionEvents = new ArrayList<>();

        boolean inStepper = false;
        boolean inStep = false;
        // These defaults are restored each time a stepper opens, and attributes on the opening
        // marker override them.
        String stepperStyle = "workflow";
        String stepperFillColor = "";
        String stepperActiveColor = "";
        String stepperTextColor = "";
        List<String[]> stepperSteps = new ArrayList<>(); // [name, icon, body, color]
        // This holds the body lines of the open step. They are joined with newlines and trimmed
        // when the step is stored.
        StringBuilder stepBody = new StringBuilder();
        String currentStepName = "";
        String currentStepIcon = "";
        String currentStepColor = "";

        // Matching uses the trimmed line, but section, sub, stepper and code buffers keep the raw
        // line so its indentation is preserved.
        for (String line : lines) {
            String tLine = line.trim();
            // This is a prefix match on the trimmed line, with an optional leading backslash. Any
            // line that begins with one of these words is dropped here, whatever follows it,
            // before any other branch sees it.
            if (tLine.matches(
                    "^(?:\\\\)?(font_|border_|table_border|table_row|logo_|page_size|page_template|page_rev|image_|http_|watermark|base_color|bg_th|margin_title|margin_content|margin_page|template_title|template_content|html_|content_width|buttonDef|calloutFontDef|doc_version|doc_date|doc_meta_color|doc_author|titleFontDef|titleSubFontDef|authorFontDef|tocHeaderFontDef|tocH1FontDef|tocH2FontDef|tocH3FontDef|timeline|h[1-6]StyleDef|sectionHeaderFontDef|boxRounded|boxOpacity|subSection|td_valign|cellVAlign|template_page|title_align|title_font_def|title_sub_font_def|author_font_def|table_template|toc_|images_title|tables_title|bodyFontDef|thFontDef|tdFontDef|h[1-6]FontDef|pageHeaderHeight|sectionBodyFontDef|sectionContentBg|sectionDarkContentBg|progressEmptyColor).*")) {
                continue; // Skip config/template/control directive lines.
            }
            // Inside a code block every line up to }}} is code, kept untrimmed so its indentation
            // survives, whatever markup it holds.
            if (inCode && !tLine.equals("}}}")) { codeBuffer.add(line); continue; }

            // Handle the section start marker (<<section ...>>), closing any prior section and resetting state.
            if (tLine.startsWith("<<section ")) {
                // A section still open is closed implicitly by the next section marker. This path
                // renders the header text only, without the icon, status dot, status text, trend
                // or repeating header row built by the explicit end marker. Its spacing is fixed,
                // without the page-top reserve.
                if (inSection) {
                    // Implicitly close the previous section before opening a new one.
                    sectionBuffer.add("<</section>>");
                    // The end marker added above goes to the nested pass along with the body. No
                    // section is open there, so it matches the end-of-section branch and does
                    // nothing, unless a stepper is still open, in which case the stepper branches
                    // take it.
                    inSection = false;
                    // Style colours are set first; custom bg and borderColor from the marker then
                    // replace them.
                    String bg = sectionStyle.equals("boxRoundedDark") ? cfg.boxRoundedDarkBg : cfg.boxRoundedBg;

                    String bC = sectionStyle.equals("boxRoundedDark") ? cfg.boxRoundedDarkBorder : cfg.boxRoundedBorder;
                    if (!sectionCustomBg.isEmpty())
                        bg = sectionCustomBg;
                    if (!sectionCustomBorder.isEmpty())
                        bC = sectionCustomBorder;

                    PdfPTable sTable = new PdfPTable(1);
                    sTable.setWidthPercentage(sectionWidth);
                    if (sectionWidth < 100f)
                        sTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                    // Rows may split on the current page instead of moving whole to the next one,
                    // so a long section starts where it is and continues across pages.
                    sTable.setSplitLate(false);
                    sTable.setSplitRows(true);
                    sTable.setSpacingAfter(15f);

                    PdfPCell sCell = new PdfPCell();
                    sCell.setBorder(Rectangle.NO_BORDER);
                    sCell.setPadding(0f);
                    String contentBgStr = sectionStyle.equals("boxRoundedDark") ? cfg.sectionDarkContentBg
                            : cfg.sectionContentBg;
                    // Box fill precedence is custom bg, then the style's content background, then
                    // the style's box background.
                    Color sectionBgColor = contentBgStr.isEmpty() ? parseColor(bg) : parseColor(contentBgStr);
                    if (!sectionCustomBg.isEmpty())
                        sectionBgColor = parseColor(sectionCustomBg);
                    PdfPCellEvent acSectionEvent;
                    if (sectionStyle.equals("boxIconTop")) {
                        // Without a custom bg, the body fill is null and only the border colour is
                        // passed on.
                        Color bodyFill = sectionCustomBg.isEmpty() ? null : parseColor(sectionCustomBg);
                        Color iconBg = parseColor(bC);
                        acSectionEvent = new IconTopCellEvent(parseColor(bC), iconBg, bodyFill, sectionIcon, this);
                        // This 33pt is the same total the explicit end path reaches as 15 + 18.
                        sTable.setSpacingBefore(33f);
                    } else if (sectionStyle.equals("boxLeft")) {
                        Color bodyFill = sectionCustomBg.isEmpty() ? null : parseColor(sectionCustomBg);
                        acSectionEvent = new LeftAccentCellEvent(parseColor(bC), parseColor(bC), bodyFill);
                        sTable.setSpacingBefore(15f);
                    } else {
                        acSectionEvent = new RoundedCellEvent(sectionBgColor, parseColor(bC), cfg.boxOpacity);
                        sTable.setSpacingBefore(15f);
                    }
                    sCell.setCellEvent(acSectionEvent);

                    if (!sectionHeader.isEmpty()) {
                        String headFontDef = sectionHeadingFont.isEmpty() ? cfg.sectionHeaderFontDef : sectionHeadingFont;
                        // Only the dark style has its own header colour. Every other style uses
                        // boxRoundedBg, not the custom bg.
                        Color hdrBg = sectionStyle.equals("boxRoundedDark")
                                ? parseColor(cfg.boxRoundedDarkHeaderBg)
                                : parseColor(cfg.boxRoundedBg);
                        Paragraph hp = new Paragraph();
                        hp.setAlignment(sectionHeaderAlign);
                        applyPdfSpacing(hp, headFontDef);
                        hp.add(parseInlinePdfFormatting(sectionHeader, headFontDef,
                            parseColor(sectionStyle.equals("boxRoundedDark") ? "#ffffff" : "#000000"),
                            processor.inlineImages, cfg, writer));
                        PdfPTable hTable = new PdfPTable(1);
                        hTable.setWidthPercentage(100f);
                        PdfPCell hCell = new PdfPCell(hp);
                        hCell.setBorder(Rectangle.BOTTOM);
                        hCell.setBorderWidthBottom(1f);
                        hCell.setBorderColorBottom(parseColor(bC));
                        hCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        hCell.setUseAscender(true);
                        hCell.setUseDescender(true);
                        // The shape is drawn on the background canvas, under the header text. The
                        // path rounds the two top corners with a 6pt radius and keeps the bottom
                        // corners square, joining the body below. Each curveTo uses the corner
                        // itself as control point.
                        hCell.setCellEvent((cell, position, canvases) -> {
                            PdfContentByte cbg = canvases[PdfPTable.BACKGROUNDCANVAS];
                            float lx = position.getLeft(), ly = position.getBottom();
                            float lw = position.getWidth(), lh = position.getHeight();
                            float cr = 6f;
                            cbg.saveState();
                            cbg.setColorFill(hdrBg);
                            cbg.moveTo(lx, ly);
                            cbg.lineTo(lx, ly + lh - cr);
                            cbg.curveTo(lx, ly + lh, lx + cr, ly + lh);
                            cbg.lineTo(lx + lw - cr, ly + lh);
                            cbg.curveTo(lx + lw, ly + lh, lx + lw, ly + lh - cr);
                            cbg.lineTo(lx + lw, ly);
                            cbg.closePath();
                            cbg.fill();
                            cbg.restoreState();
                        });
                        hCell.setPaddingTop(6f);
                        hCell.setPaddingBottom(8f);
                        hCell.setPaddingLeft(10f);
                        hCell.setPaddingRight(10f);
                        hTable.addCell(hCell);
                        sCell.addElement(hTable);
                    }

                    PdfPTable innerTable = new PdfPTable(1);
                    innerTable.setWidthPercentage(100f);
                    innerTable.setSplitLate(false);
                    innerTable.setSplitRows(true);
                    PdfPCell innerCell = new PdfPCell();
                    innerCell.setBorder(Rectangle.NO_BORDER);
                    innerCell.setPaddingTop(4f);
                    innerCell.setPaddingBottom(4f);
                    innerCell.setPaddingLeft(10f);
                    innerCell.setPaddingRight(10f);

                    // cfg is shared state read by every helper. Section defaults are written into
                    // it for the nested pass and restored right after. Order matters: the generic
                    // section defaults (colour field of the header font, light header fill) go
                    // first, and the dark style then overwrites them.
                    String savedThFont = cfg.thFontDef, savedTdFont = cfg.tdFontDef, savedThBg = cfg.thBgColor;
                    String savedThBorder = cfg.thBorderDef, savedTdBorder = cfg.tdBorderDef,
                            savedTableBorder = cfg.tableBorderDef;
                    // Field 3 of the comma-separated font definition is replaced by a colour
                    // value. Definitions with fewer than four fields are left as they are.
                    String[] thParts = cfg.thFontDef.split(",");
                    if (thParts.length > 3) {
                        thParts[3] = "#000000";
                        cfg.thFontDef = String.join(",", thParts);
                    }
                    cfg.thBgColor = "#f0f0f0";
                    
                    if (sectionStyle.equals("boxRoundedDark")) {
                        cfg.thFontDef = cfg.bodyFontDef;
                        cfg.tdFontDef = cfg.bodyFontDef;
                        cfg.thBgColor = "transparent";
                        cfg.thBorderDef = "0.5,#334155";
                        cfg.tdBorderDef = "0.5,#334155";
                        cfg.tableBorderDef = "0.5,#334155";
                    }

                    float savedSectionWidthPct = cfg.currentSectionWidthPct;
                    cfg.currentSectionWidthPct = sectionWidth;
                    boolean savedInSectionDark = cfg.inSectionDark;
                    cfg.inSectionDark = sectionStyle.equals("boxRoundedDark");
                    String savedBodyForSec = cfg.bodyFontDef;
                    // A section body font applies only when set and non-empty; otherwise sections
                    // use the document body font.
                    if (cfg.sectionBodyFontDef != null && !cfg.sectionBodyFontDef.isEmpty()) {
                        cfg.bodyFontDef = cfg.sectionBodyFontDef;
                    }

                    String savedH1ForSec = cfg.h1FontDef;
                    String savedH2ForSec = cfg.h2FontDef;
                    String savedH3ForSec = cfg.h3FontDef;
                    String savedH4ForSec = cfg.h4FontDef;
                    String savedH5ForSec = cfg.h5FontDef;
                    String savedH6ForSec = cfg.h6FontDef;

                    // The white colour is applied after the section body font is chosen, so it
                    // goes onto whichever body font is in effect. Header and cell fonts are then
                    // set to that white body font, replacing the plain body font assigned above.
                    if (sectionStyle.equals("boxRoundedDark")) {
                        cfg.bodyFontDef = overrideFontColor(cfg.bodyFontDef, "#ffffff");
                        cfg.thFontDef = cfg.bodyFontDef;
                        cfg.tdFontDef = cfg.bodyFontDef;
                        cfg.h1FontDef = overrideFontColor(cfg.h1FontDef, "#ffffff");
                        cfg.h2FontDef = overrideFontColor(cfg.h2FontDef, "#ffffff");
                        cfg.h3FontDef = overrideFontColor(cfg.h3FontDef, "#ffffff");
                        cfg.h4FontDef = overrideFontColor(cfg.h4FontDef, "#ffffff");
                        cfg.h5FontDef = overrideFontColor(cfg.h5FontDef, "#ffffff");
                        cfg.h6FontDef = overrideFontColor(cfg.h6FontDef, "#ffffff");
                    }
                    // The nested pass renders into the section body cell and starts with
                    // isFirstOnPage false. The shared counters keep tables, images and TOC entries
                    // numbered in document order.
                    processLines(sectionBuffer.toArray(new String[0]), document, innerCell, cfg, writer, isFinalPass,
                        processor, pageCounter, false, tblIndex, imgIndex, tocIndex);
                    // Every field overridden above is restored, so the next section or line sees
                    // the outer values.
                    cfg.bodyFontDef = savedBodyForSec;
                    cfg.h1FontDef = savedH1ForSec;
                    cfg.h2FontDef = savedH2ForSec;
                    cfg.h3FontDef = savedH3ForSec;
                    cfg.h4FontDef = savedH4ForSec;
                    cfg.h5FontDef = savedH5ForSec;
                    cfg.h6FontDef = savedH6ForSec;
                    cfg.currentSectionWidthPct = savedSectionWidthPct;
                    cfg.inSectionDark = savedInSectionDark;
                    cfg.thFontDef = savedThFont;
                    cfg.tdFontDef = savedTdFont;
                    cfg.thBgColor = savedThBg;
                    cfg.thBorderDef = savedThBorder;
                    cfg.tdBorderDef = savedTdBorder;
                    cfg.tableBorderDef = savedTableBorder;
                    innerTable.addCell(innerCell);
                    sCell.addElement(innerTable);
                    sTable.addCell(sCell);

                    // Narrow sections are held back so neighbouring narrow sections can share a
                    // row. A full-width section first flushes any waiting ones, so output order
                    // follows the input.
                    if (sectionWidth < 100f) {
                        pendingSections.add(sTable);
                        pendingSectionWidths.add(sectionWidth);
                        pendingSectionEvents.add(acSectionEvent);
                    } else {
                        if (!pendingSections.isEmpty()) {
                            flushPendingSections(pendingSections, pendingSectionWidths, pendingSectionEvents, document,
                                    containerCell);
                            pendingSections.clear();
                            pendingSectionWidths.clear();
                            pendingSectionEvents.clear();
                        }
                        if (containerCell != null)
                            containerCell.addElement(sTable);
                        else
                            document.add(sTable);
                    }
                }
                // A table or list still being collected belongs before the new section. It is
                // flushed first, and the table settings are reloaded from cfg.
                if (!tableBuffer.isEmpty()) {
                    flushPdfTable(tableBuffer, document, containerCell, locThFont, locTdFont, locThBorder, locTdBorder,
                            locTableBorder, locTableBg, currentTableMeta, cfg, writer, isFinalPass,
                            processor.inlineImages, pageCounter, processor);
                    tableBuffer.clear();
                    currentTableMeta = null;
                    locThFont = cfg.thFontDef;
                    locTdFont = cfg.tdFontDef;
                    locThBorder = cfg.thBorderDef;
                    locTdBorder = cfg.tdBorderDef;
                    locTableBorder = cfg.tableBorderDef;
                    locTableBg = cfg.tableRowBackgroundColors;
                }
                if (!listBuffer.isEmpty()) {
                    flushPdfList(listBuffer, document, containerCell, cfg.bodyFontDef, processor.inlineImages, cfg,
                            pageCounter, writer);
                    listBuffer.clear();
                }
                inSection = true;
                sectionBuffer.clear();

                // Reset section configuration defaults parsed out of the marker attributes.
                sectionStyle = "boxRounded";
                sectionHeader = "";
                sectionHeadingFont = "";
                sectionHeaderAlign = Element.ALIGN_LEFT;
                sectionWidth = 100f;
                sectionIcon = "";
                sectionHeaderHeight = 0f;
                sectionCustomBg = "";
                sectionCustomBorder = "";
                sectionStatus = "";
                sectionStatusText = "";
                sectionTrend = "";
                sectionStatusColor = "";
                sectionTrendColor = "";
                sectionStatusWidth = 0f;
                sectionStatusTextWidth = 0f;
                sectionTrendWidth = 0f;
                sectionPaddingBottom = -1f;

                // Free-text values (header, headingFont, icon, statusText) run until the next
                // known key, the closing >> or the line end. For <<section header=Q1 Results
                // width=50>> the header is 'Q1 Results' and the width is 50. A key added to the
                // marker must also be added here, or the text value before it will swallow it.
                String SECTION_KEY_LOOKAHEAD = "style|head(?:er|ing)|headingFont|align|width|icon|headerHeight|bg|borderColor|toc|tocText|status|statusText|statusColor|statusWidth|statusTextWidth|trend|trendColor|trendWidth|paddingBottom";
                Matcher ms = Pattern.compile("style=([a-zA-Z0-9_]+)").matcher(tLine);
                if (ms.find())
                    sectionStyle = ms.group(1);
                // Only integers are read: width=50.5 is taken as 50. The word boundary keeps the
                // match out of longer lowercase keys ending in 'width'.
                Matcher mw = Pattern.compile("\\bwidth=(\\d+)").matcher(tLine);
                if (mw.find())
                    sectionWidth = Float.parseFloat(mw.group(1));
                // Only # followed by three to six hex digits is taken; anything else leaves the
                // style colour in place.
                Matcher mbg = Pattern.compile("bg=(#[a-fA-F0-9]{3,6})").matcher(tLine);
                if (mbg.find())
                    sectionCustomBg = mbg.group(1);
                Matcher mbc = Pattern.compile("borderColor=(#[a-fA-F0-9]{3,6})").matcher(tLine);
                if (mbc.find())
                    sectionCustomBorder = mbc.group(1);

                // 'heading=' cannot match inside 'headingFont=', because the '=' must follow the
                // key directly.
                Matcher mhf = Pattern.compile("headingFont=([^>]+?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)")
                        .matcher(tLine);
                if (mhf.find())
                    sectionHeadingFont = mhf.group(1).trim();
                Matcher mh = Pattern.compile("(?:header|heading)=(.*?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)")
                        .matcher(tLine);
                if (mh.find())
                    sectionHeader = mh.group(1).trim();
                // Only lowercase names match; left is the default already set.
                Matcher ma = Pattern.compile("align=(left|center|right)").matcher(tLine);
                if (ma.find()) {
                    String alignName = ma.group(1).toLowerCase();
                    if (alignName.equals("center"))
                        sectionHeaderAlign = com.lowagie.text.Element.ALIGN_CENTER;
                    else if (alignName.equals("right"))
                        sectionHeaderAlign = com.lowagie.text.Element.ALIGN_RIGHT;
                }
                Matcher mi = Pattern.compile("icon=(\\S+?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)")
                        .matcher(tLine);
                if (mi.find())
                    sectionIcon = mi.group(1).trim();
                Matcher mhh = Pattern.compile("headerHeight=(\\d+)").matcher(tLine);
                if (mhh.find())
                    sectionHeaderHeight = Float.parseFloat(mhh.group(1));
                // Status accepts named colours or hex, case-insensitive, and is stored lowercase.
                // A separate statusColor overrides the dot colour later.
                Matcher mst = Pattern
                        .compile("(?i)\\bstatus=(green|yellow|orange|red|gray|grey|#[a-fA-F0-9]{3,6})\\b")
                        .matcher(tLine);
                if (mst.find())
                    sectionStatus = mst.group(1).trim().toLowerCase();
                Matcher mstt = Pattern
                        .compile("statusText=(.*?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)")
                        .matcher(tLine);
                if (mstt.find())
                    sectionStatusText = mstt.group(1).trim();
                Matcher msc = Pattern.compile("(?i)\\bstatusColor=(#[a-fA-F0-9]{3,6}|[a-zA-Z]+)\\b").matcher(tLine);
                if (msc.find())
                    sectionStatusColor = msc.group(1).trim();
                // trend=none leaves the trend empty, so no arrow is drawn and its column shrinks
                // to 0.5pt.
                Matcher mtr = Pattern.compile("(?i)\\btrend=(up|down|neutral|none)\\b").matcher(tLine);
                if (mtr.find()) {
                    String trendName = mtr.group(1).toLowerCase();
                    if (!trendName.equals("none"))
                        sectionTrend = trendName;
                }
                Matcher mtc = Pattern.compile("(?i)\\btrendColor=(#[a-fA-F0-9]{3,6}|[a-zA-Z]+)\\b").matcher(tLine);
                if (mtc.find())
                    sectionTrendColor = mtc.group(1).trim();
                Matcher msw = Pattern.compile("(?i)\\bstatusWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);
                if (msw.find())
                    sectionStatusWidth = Float.parseFloat(msw.group(1));
                Matcher mstw = Pattern.compile("(?i)\\bstatusTextWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);
                if (mstw.find())
                    sectionStatusTextWidth = Float.parseFloat(mstw.group(1));
                Matcher mtw = Pattern.compile("(?i)\\btrendWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);
                if (mtw.find())
                    sectionTrendWidth = Float.parseFloat(mtw.group(1));
                // paddingBottom=0 is kept as 0; only an absent value stays at -1.
                Matcher mpb = Pattern.compile("(?i)\\bpaddingBottom=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);
                if (mpb.find())
                    sectionPaddingBottom = Float.parseFloat(mpb.group(1));

                // The section's TOC entry is claimed when the marker is read, before any heading
                // inside the section claims its own.
                if (CreoleProcessor.SECTION_TOC.matcher(tLine).find()) {
                    claimTocEntry(isFinalPass, tocIndex, processor, writer, document, null);
                }
            } else {

                // Steppers are recognised only outside sections and sub-sections. Inside them the
                // lines are buffered, and the nested pass handles the stepper.
                if (!inSection && !inSub &&
                        (tLine.startsWith("<<stepper>>") || tLine.startsWith("<<stepper "))) {
                    inStepper = true;
                    stepperStyle = "workflow";
                    stepperFillColor = "";
                    stepperActiveColor = "";
                    stepperTextColor = "";
                    stepperSteps.clear();
                    stepBody.setLength(0);
                    inStep = false;
                    currentStepName = "";
                    currentStepIcon = "";
                    currentStepColor = "";
                    Matcher ms = Pattern.compile("style=([a-zA-Z0-9_-]+)").matcher(tLine);
                    if (ms.find()) stepperStyle = ms.group(1);
                    Matcher mf = Pattern.compile("fill=(#[a-fA-F0-9]{3,6})").matcher(tLine);
                    if (mf.find()) stepperFillColor = mf.group(1);
                    Matcher ma = Pattern.compile("active=(#[a-fA-F0-9]{3,6})").matcher(tLine);
                    if (ma.find()) stepperActiveColor = ma.group(1);
                    Matcher mt = Pattern.compile("textColor=(#[a-fA-F0-9]{3,6})").matcher(tLine);
                    if (mt.find()) stepperTextColor = mt.group(1);
                }
                else if (inStepper && (tLine.startsWith("<<step>>") || tLine.startsWith("<<step "))) {
                    // A new step marker closes the open step first, so an explicit end-of-step
                    // marker is optional.
                    if (inStep) {
                        stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor});
                    }
                    inStep = true;
                    stepBody.setLength(0);
                    currentStepName = "";
                    currentStepIcon = "";
                    currentStepColor = "";
                    // The name runs until an icon= or color= key, the closing >> or the line end,
                    // so names may contain spaces.
                    Matcher mn = Pattern.compile("name=(.*?)(?:\\s+(?:icon|color)=|>>|$)").matcher(tLine);
                    if (mn.find()) currentStepName = mn.group(1).trim();
                    Matcher mi = Pattern.compile("icon=(\\S+?)(?:\\s+(?:name|color)=|\\s*>>|$)").matcher(tLine);
                    if (mi.find()) currentStepIcon = mi.group(1).trim();
                    Matcher mc = Pattern.compile("color=(#[a-fA-F0-9]{3,6})").matcher(tLine);
                    if (mc.find()) currentStepColor = mc.group(1);
                }
                else if (inStepper && tLine.equals("<</step>>")) {
                    if (inStep) {
                        stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor});
                        inStep = false;
                        stepBody.setLength(0);
                    }
                }
                else if (inStepper && tLine.equals("<</stepper>>")) {
                    // Closing the stepper also stores a step left open, then renders every step
                    // collected.
                    if (inStep) {
                        stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor});
                        inStep = false;
                    }
                    inStepper = false;
                    renderPdfStepper(document, containerCell, stepperStyle, stepperFillColor, stepperActiveColor,
                            stepperTextColor, stepperSteps, cfg, writer, processor.inlineImages, pageCounter, processor);
                    stepperSteps.clear();
                }
                else if (inStepper) {
                    // Lines between steps are ignored; lines inside a step keep their untrimmed
                    // form.
                    if (inStep) {
                        if (stepBody.length() > 0) stepBody.append("\n");
                        stepBody.append(line);
                    }
                }
                else if (tLine.equals("<</section>>")) {
                    // An end marker with no open section does nothing. The marker appended on
                    // implicit close also arrives here.
                    if (inSection) {
                        inSection = false;
                        String bg = sectionStyle.equals("boxRoundedDark") ? cfg.boxRoundedDarkBg : cfg.boxRoundedBg;

                        String bC = sectionStyle.equals("boxRoundedDark") ? cfg.boxRoundedDarkBorder : cfg.boxRoundedBorder;
                        if (!sectionCustomBg.isEmpty())
                            bg = sectionCustomBg;
                        if (!sectionCustomBorder.isEmpty())
                            bC = sectionCustomBorder;

                        PdfPTable sTable = new PdfPTable(1);
                        sTable.setWidthPercentage(sectionWidth);

                        if (sectionWidth < 100f)
                            sTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                        sTable.setSplitLate(false);
                        sTable.setSplitRows(true);
                        float baseSpacingBefore;
                        // From page 2 on, the first top-level block on a page gets topReserve
                        // spacing instead of the usual 15pt. Blocks inside a container never get
                        // it here.
                        if (isFirstOnPage && pageCounter >= 2 && containerCell == null) {
                            baseSpacingBefore = topReserve(document);
                            isFirstOnPage = false;
                        } else {
                            baseSpacingBefore = 15f;
                        }
                        sTable.setSpacingAfter(15f);

                        PdfPCell sCell = new PdfPCell();
                        sCell.setBorder(Rectangle.NO_BORDER);
                        sCell.setPadding(0f);

                        String contentBgStr = sectionStyle.equals("boxRoundedDark") ? cfg.sectionDarkContentBg
                                : cfg.sectionContentBg;
                        Color sectionBgColor = contentBgStr.isEmpty() ? parseColor(bg) : parseColor(contentBgStr);
                        if (!sectionCustomBg.isEmpty())
                            sectionBgColor = parseColor(sectionCustomBg);

                        PdfPCellEvent sectionCellEvent;
                        if (sectionStyle.equals("boxIconTop")) {
                            Color bodyFill = sectionCustomBg.isEmpty() ? null : parseColor(sectionCustomBg);
                            Color iconBg = parseColor(bC);
                            sectionCellEvent = new IconTopCellEvent(parseColor(bC), iconBg, bodyFill, sectionIcon, this);
                            // Icon-top boxes get an extra 18pt above them. 15 + 18 = 33pt matches
                            // the implicit-close path.
                            baseSpacingBefore += 18f;
                        } else if (sectionStyle.equals("boxLeft")) {
                            Color bodyFill = sectionCustomBg.isEmpty() ? null : parseColor(sectionCustomBg);
                            sectionCellEvent = new LeftAccentCellEvent(parseColor(bC), parseColor(bC), bodyFill);
                        } else {
                            sectionCellEvent = new RoundedCellEvent(sectionBgColor, parseColor(bC), cfg.boxOpacity);
                        }

                        sCell.setCellEvent(sectionCellEvent);
                        sTable.setSpacingBefore(baseSpacingBefore);

                        PdfPTable combinedTable = new PdfPTable(1);
                        combinedTable.setWidthPercentage(100f);
                        combinedTable.setSplitLate(false);
                        combinedTable.setSplitRows(true);

                        boolean hasStatusIndicators = !sectionStatus.isEmpty() || !sectionStatusText.isEmpty()
                                || !sectionTrend.isEmpty();
                        // When a header is present, row 1 repeats at the top of each page the
                        // section spans after it splits.
                        if (!sectionHeader.isEmpty() || !sectionIcon.isEmpty() || hasStatusIndicators)
                            combinedTable.setHeaderRows(1);

                        if (!sectionHeader.isEmpty() || !sectionIcon.isEmpty() || hasStatusIndicators) {
                            String headingFontDef = sectionHeadingFont.isEmpty() ? cfg.sectionHeaderFontDef
                                    : sectionHeadingFont;
                            // Dark sections shrink the default heading font by 2pt, with a floor
                            // of 9pt: 14 becomes 12 and 10 becomes 9. An explicit headingFont is
                            // left untouched.
                            if (sectionStyle.equals("boxRoundedDark") && sectionHeadingFont.isEmpty()) {
                                String[] hfParts = headingFontDef.split(",");
                                if (hfParts.length > 1) {
                                    float origSize = Float.parseFloat(hfParts[1].trim());
                                    hfParts[1] = String.valueOf(Math.max(9f, origSize - 2f));
                                    headingFontDef = String.join(",", hfParts);
                                }
                            }

                            Color headerBgColor = sectionStyle.equals("boxRoundedDark")
                                    ? parseColor(cfg.boxRoundedDarkHeaderBg)
                                    : parseColor(cfg.boxRoundedBg);

                            Paragraph headerPara = new Paragraph();
                            headerPara.setAlignment(sectionHeaderAlign);
                            headerPara.setLeading(0f, 1.1f);

                            // The icon goes inline in the header except for boxIconTop, whose cell
                            // event receives it instead. Inline images are tried before fetching.
                            if (!sectionIcon.isEmpty() && !sectionStyle.equals("boxIconTop")) {
                                try {
                                    byte[] imgData = processor.inlineImages.get(sectionIcon);
                                    if (imgData == null)
                                        imgData = CreoleProcessor.fetchImage(sectionIcon, cfg);
                                    if (imgData != null) {
                                        Image iconImg = Image.getInstance(imgData);
                                        // With headerHeight h, the icon fits within 1.5h by h -
                                        // 12, so h = 40 gives 60 by 28. Without a header height
                                        // the box is 40 by 24. The chunk sits 2pt low and may
                                        // raise the line height.
                                        float maxH = (sectionHeaderHeight > 0) ? (sectionHeaderHeight - 12f) : 24f;
                                        float maxW = (sectionHeaderHeight > 0) ? (sectionHeaderHeight * 1.5f) : 40f;
                                        iconImg.scaleToFit(maxW, maxH);
                                        headerPara.add(new Chunk(iconImg, 0, -2, true));
                                        headerPara.add(new Chunk("  "));
                                    }
                                } catch (Exception e) {
                                    System.err.println("Warning: Failed to load section icon: " + sectionIcon + " ("
                                            + e.getMessage() + ")");
                                }
                            }
                            if (!sectionHeader.isEmpty()) {
                            headerPara.add(parseInlinePdfFormatting(sectionHeader, headingFontDef,
                                parseColor(sectionStyle.equals("boxRoundedDark") ? "#ffffff" : "#000000"),
                                processor.inlineImages, cfg, writer));
                            }

                            PdfPCell hCell;
                            if (hasStatusIndicators) {
                                hCell = new PdfPCell();
                                // Absent parts get 0.5pt rather than 0. The four-column layout
                                // stays intact while they take almost no room.
                                float dotW = sectionStatus.isEmpty() ? 0.5f
                                        : (sectionStatusWidth > 0 ? sectionStatusWidth : 22f);
                                float trendW = sectionTrend.isEmpty() ? 0.5f
                                        : (sectionTrendWidth > 0 ? sectionTrendWidth : 22f);
                                float statusTextW = sectionStatusText.isEmpty() ? 0.5f
                                        : (sectionStatusTextWidth > 0 ? sectionStatusTextWidth : 90f);

                                float pageContentW = 0f;
                                try {
                                    pageContentW = document.right() - document.left();
                                } catch (Exception ignored) {
                                }
                                // This is the width left for the four columns: the content width
                                // (535pt if it cannot be read) scaled by the section percentage,
                                // less 22pt. Example: 535pt at width 50, with dot, status text and
                                // trend at their defaults, gives 267.5 - 22 = 245.5. The title
                                // then gets 245.5 - 22 - 90 - 22 = 111.5pt, and never less than
                                // 40.
                                float sectionAvailW = (pageContentW > 0 ? pageContentW : 535f)
                                        * (sectionWidth / 100f) - 22f;
                                float titleW = Math.max(40f, sectionAvailW - dotW - trendW - statusTextW);

                                float[] absWidths = { dotW, titleW, statusTextW, trendW };
                                PdfPTable inner = new PdfPTable(absWidths);
                                try {
                                    // Locked total widths make the columns absolute points. If
                                    // that fails, the table falls back to full relative width.
                                    inner.setTotalWidth(absWidths);
                                    inner.setLockedWidth(true);
                                } catch (Exception ignored) {
                                    inner.setWidthPercentage(100f);
                                }
                                inner.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                                inner.getDefaultCell().setPadding(0f);

                                PdfPCell dotCell = new PdfPCell();
                                dotCell.setBorder(Rectangle.NO_BORDER);
                                dotCell.setPadding(0f);
                                dotCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                dotCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                if (!sectionStatus.isEmpty()) {
                                    // statusColor takes precedence over the status value for the
                                    // dot.
                                    Color dotColor = parseColor(
                                            sectionStatusColor.isEmpty() ? sectionStatus : sectionStatusColor);
                                    // The dot is drawn on the line canvas above the fill. Its
                                    // centre is 8pt from the cell's left edge and vertically
                                    // centred, with radius 5, so it fits the default 22pt column.
                                    dotCell.setCellEvent((cell, position, canvases) -> {
                                        PdfContentByte cnv = canvases[PdfPTable.LINECANVAS];
                                        float cxd = position.getLeft() + 8f;
                                        float cyd = (position.getTop() + position.getBottom()) / 2f;
                                        cnv.saveState();
                                        cnv.setColorFill(dotColor);
                                        cnv.circle(cxd, cyd, 5f);
                                        cnv.fill();
                                        cnv.restoreState();
                                    });
                                }
                                inner.addCell(dotCell);

                                PdfPCell titleCell = new PdfPCell();
                                titleCell.setBorder(Rectangle.NO_BORDER);
                                titleCell.setPadding(0f);
                                // The 4pt gap after the dot is added only when a dot is drawn.
                                titleCell.setPaddingLeft(sectionStatus.isEmpty() ? 0f : 4f);
                                titleCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                titleCell.setHorizontalAlignment(sectionHeaderAlign);
                                titleCell.setUseAscender(true);
                                titleCell.setUseDescender(true);
                                titleCell.setPhrase(headerPara);
                                inner.addCell(titleCell);

                                PdfPCell stCell = new PdfPCell();
                                stCell.setBorder(Rectangle.NO_BORDER);
                                stCell.setPadding(0f);
                                stCell.setPaddingRight(6f);
                                stCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                stCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                stCell.setUseAscender(true);
                                stCell.setUseDescender(true);

                                if (!sectionStatusText.isEmpty()) {
                                    String[] hfParts = headingFontDef.split(",");
                                    // Status text uses 80% of the heading size with an 8pt floor:
                                    // 12 gives 9.6 and 9 gives 8. A definition without a size
                                    // field falls back to 12 for the base and is used unchanged.
                                    float baseSize = hfParts.length > 1 ? Float.parseFloat(hfParts[1].trim()) : 12f;
                                    float smallSize = Math.max(8f, baseSize * 0.8f);
                                    if (hfParts.length > 1)
                                        hfParts[1] = String.valueOf(smallSize);
                                    String smallFontDef = String.join(",", hfParts);
                                    Color stColor = parseColor(
                                            sectionStyle.equals("boxRoundedDark") ? "#cbd5e1" : "#475569");
                                    Phrase stPhrase = parseInlinePdfFormatting(sectionStatusText, smallFontDef, stColor,
                                            processor.inlineImages, cfg, writer);
                                    stCell.setPhrase(stPhrase);
                                }
                                inner.addCell(stCell);

                                PdfPCell trCell = new PdfPCell();
                                trCell.setBorder(Rectangle.NO_BORDER);
                                trCell.setPadding(0f);
                                trCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                trCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                                trCell.setUseAscender(true);
                                trCell.setUseDescender(true);
                                if (!sectionTrend.isEmpty()) {
                                    // Only the first letter decides: 'u' means up, 'd' means down,
                                    // anything else is neutral. Each has its own default colour
                                    // unless trendColor is given.
                                    char dir = sectionTrend.charAt(0);
                                    Color tColor = !sectionTrendColor.isEmpty() ? parseColor(sectionTrendColor)
                                            : parseColor(dir == 'u' ? "#ef4444" : (dir == 'd' ? "#10b981" : "#94a3b8"));
                                    String[] hfParts = headingFontDef.split(",");
                                    float baseSize = hfParts.length > 1 ? Float.parseFloat(hfParts[1].trim()) : 12f;
                                    // The arrow needs the writer; without one the trend cell stays
                                    // empty.
                                    if (writer != null) {
                                        Phrase trPhrase = new Phrase();
                                        // The arrow is 1.1 times the heading size, so 12 gives
                                        // 13.2.
                                        trPhrase.add(createPdfArrowChunk(dir, tColor, baseSize * 1.1f, writer));
                                        trCell.setPhrase(trPhrase);
                                    }
                                }
                                inner.addCell(trCell);

                                hCell.addElement(inner);
                            } else {
                                hCell = new PdfPCell(headerPara);
                            }

                            // Styles other than dark, icon-top and left-accent get a 1pt bottom
                            // rule in the border colour.
                            if (!sectionStyle.equals("boxRoundedDark") && !sectionStyle.equals("boxIconTop") && !sectionStyle.equals("boxLeft")) {
                                hCell.setBorder(Rectangle.BOTTOM);
                                hCell.setBorderWidthBottom(1f);
                                hCell.setBorderColorBottom(parseColor(bC));
                            } else {
                                hCell.setBorder(Rectangle.NO_BORDER);
                            }
                            hCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            hCell.setUseAscender(true);
                            hCell.setUseDescender(true);
                            // Icon-top headers get 22pt of top padding. Status headers are
                            // slightly tighter than plain ones.
                            if (sectionStyle.equals("boxIconTop")) {
                                hCell.setPaddingTop(22f);
                                hCell.setPaddingBottom(2f);
                            } else if (hasStatusIndicators) {
                                hCell.setPaddingTop(5f);
                                hCell.setPaddingBottom(6f);
                            } else {
                                hCell.setPaddingTop(6f);
                                hCell.setPaddingBottom(8f);
                            }
                            hCell.setPaddingLeft(10f);
                            hCell.setPaddingRight(10f);
                            // A fixed header height overrides the computed one and also drives the
                            // icon size above.
                            if (sectionHeaderHeight > 0)
                                hCell.setFixedHeight(sectionHeaderHeight);

                            // sectionStyle is reassigned on every marker, so the lambda needs this
                            // effectively final copy.
                            final String sStyleForLambda = sectionStyle;
                            // Icon-top and left-accent boxes get their look from their own cell
                            // events, so the header fill is skipped for them.
                            hCell.setCellEvent((cell, position, canvases) -> {
                                if (sStyleForLambda.equals("boxIconTop") || sStyleForLambda.equals("boxLeft"))
                                    return;
                                PdfContentByte cbg = canvases[PdfPTable.BACKGROUNDCANVAS];
                                float lx = position.getLeft(), ly = position.getBottom();
                                float lw = position.getWidth(), lh = position.getHeight();
                                float cr = 6f;

                                cbg.saveState();
                                cbg.setColorFill(headerBgColor);
                                cbg.moveTo(lx, ly);
                                cbg.lineTo(lx, ly + lh - cr);
                                cbg.curveTo(lx, ly + lh, lx + cr, ly + lh);
                                cbg.lineTo(lx + lw - cr, ly + lh);
                                cbg.curveTo(lx + lw, ly + lh, lx + lw, ly + lh - cr);
                                cbg.lineTo(lx + lw, ly);
                                cbg.closePath();
                                cbg.fill();
                                cbg.restoreState();
                            });
                            combinedTable.addCell(hCell);
                        }

                        PdfPCell innerCell = new PdfPCell();
                        innerCell.setBorder(Rectangle.NO_BORDER);
                        // -1 means unset and falls back to 4pt; an explicit 0 is honoured.
                        float resolvedPaddingBottom = (sectionPaddingBottom >= 0f) ? sectionPaddingBottom : 4f;
                        if (sectionStyle.equals("boxRoundedDark")) {
                            innerCell.setPaddingTop(4f);
                            innerCell.setPaddingBottom(resolvedPaddingBottom);
                            innerCell.setPaddingLeft(10f);
                            // Dark sections have no right padding in the body.
                            innerCell.setPaddingRight(0f);
                        } else if (sectionStyle.equals("boxIconTop")) {
                            innerCell.setPaddingTop(0f);
                            innerCell.setPaddingBottom(resolvedPaddingBottom);
                            innerCell.setPaddingLeft(10f);
                            innerCell.setPaddingRight(10f);
                        } else {
                            innerCell.setPaddingTop(4f);
                            innerCell.setPaddingBottom(resolvedPaddingBottom);
                            innerCell.setPaddingLeft(10f);
                            innerCell.setPaddingRight(10f);
                        }

                        // cfg is overridden and restored here the same way as in the implicit
                        // close.
                        String savedThFont = cfg.thFontDef, savedTdFont = cfg.tdFontDef, savedThBg = cfg.thBgColor;
                        String savedThBorder = cfg.thBorderDef, savedTdBorder = cfg.tdBorderDef,
                                savedTableBorder = cfg.tableBorderDef;
                        String[] thParts = cfg.thFontDef.split(",");
                        if (thParts.length > 3) {
                            thParts[3] = "#000000";
                            cfg.thFontDef = String.join(",", thParts);
                        }
                        cfg.thBgColor = "#f0f0f0";
                        
                        if (sectionStyle.equals("boxRoundedDark")) {
                            cfg.thFontDef = cfg.bodyFontDef;
                            cfg.tdFontDef = cfg.bodyFontDef;
                            cfg.thBgColor = "transparent";
                            cfg.thBorderDef = "0.5,#334155";
                            cfg.tdBorderDef = "0.5,#334155";
                            cfg.tableBorderDef = "0.5,#334155";
                        }

                        float savedSectionWidthPct = cfg.currentSectionWidthPct;
                        cfg.currentSectionWidthPct = sectionWidth;
                        boolean savedInSectionDark = cfg.inSectionDark;
                        cfg.inSectionDark = sectionStyle.equals("boxRoundedDark");
                        String savedBodyForSec = cfg.bodyFontDef;
                        if (cfg.sectionBodyFontDef != null && !cfg.sectionBodyFontDef.isEmpty()) {
                            cfg.bodyFontDef = cfg.sectionBodyFontDef;
                        }
                        
                        String savedH1ForSec = cfg.h1FontDef;
                        String savedH2ForSec = cfg.h2FontDef;
                        String savedH3ForSec = cfg.h3FontDef;
                        String savedH4ForSec = cfg.h4FontDef;
                        String savedH5ForSec = cfg.h5FontDef;
                        String savedH6ForSec = cfg.h6FontDef;

                        if (sectionStyle.equals("boxRoundedDark")) {
                            cfg.bodyFontDef = overrideFontColor(cfg.bodyFontDef, "#ffffff");
                            cfg.thFontDef = cfg.bodyFontDef; // use same font for headers in dark mode
                            cfg.tdFontDef = cfg.bodyFontDef;
                            cfg.h1FontDef = overrideFontColor(cfg.h1FontDef, "#ffffff");
                            cfg.h2FontDef = overrideFontColor(cfg.h2FontDef, "#ffffff");
                            cfg.h3FontDef = overrideFontColor(cfg.h3FontDef, "#ffffff");
                            cfg.h4FontDef = overrideFontColor(cfg.h4FontDef, "#ffffff");
                            cfg.h5FontDef = overrideFontColor(cfg.h5FontDef, "#ffffff");
                            cfg.h6FontDef = overrideFontColor(cfg.h6FontDef, "#ffffff");
                        }
                        processLines(sectionBuffer.toArray(new String[0]), document, innerCell, cfg, writer,
                                isFinalPass, processor, pageCounter, false, tblIndex, imgIndex, tocIndex);
                        cfg.bodyFontDef = savedBodyForSec;
                        cfg.h1FontDef = savedH1ForSec;
                        cfg.h2FontDef = savedH2ForSec;
                        cfg.h3FontDef = savedH3ForSec;
                        cfg.h4FontDef = savedH4ForSec;
                        cfg.h5FontDef = savedH5ForSec;
                        cfg.h6FontDef = savedH6ForSec;
                        cfg.currentSectionWidthPct = savedSectionWidthPct;
                        cfg.inSectionDark = savedInSectionDark;
                        cfg.thFontDef = savedThFont;
                        cfg.tdFontDef = savedTdFont;
                        cfg.thBgColor = savedThBg;
                        cfg.thBorderDef = savedThBorder;
                        cfg.tdBorderDef = savedTdBorder;
                        cfg.tableBorderDef = savedTableBorder;

                        combinedTable.addCell(innerCell);
                        sCell.addElement(combinedTable);
                        sTable.addCell(sCell);

                        // The same queueing rule applies as in the implicit close.
                        if (sectionWidth < 100f) {
                            pendingSections.add(sTable);
                            pendingSectionWidths.add(sectionWidth);
                            pendingSectionEvents.add(sectionCellEvent);
                        } else {
                            if (!pendingSections.isEmpty()) {
                                flushPendingSections(pendingSections, pendingSectionWidths, pendingSectionEvents,
                                        document, containerCell);
                                pendingSections.clear();
                                pendingSectionWidths.clear();
                                pendingSectionEvents.clear();
                            }
                            if (containerCell != null)
                                containerCell.addElement(sTable);
                            else
                                document.add(sTable);
                        }
                        // The buffer is cleared only after rendering, because the nested pass
                        // reads a copy made from it.
                        sectionBuffer.clear();
                    }
                }
                else if (inSection) {
                    // Section body lines are kept raw, including markers of nested blocks, for the
                    // nested pass.
                    sectionBuffer.add(line);
                } else {

                    // Waiting narrow sections stay open across blank lines, spacer lines and
                    // further section markers. Consecutive narrow sections separated by blank
                    // lines therefore still share a row. Any other line flushes them before it is
                    // handled.
                    if (!pendingSections.isEmpty() && !tLine.isEmpty() && !tLine.equals("\\\\") && !tLine.equals("\\")
                            && !tLine.startsWith("<<section ")) {
                        flushPendingSections(pendingSections, pendingSectionWidths, pendingSectionEvents, document,
                                containerCell);
                        pendingSections.clear();
                        pendingSectionWidths.clear();
                        pendingSectionEvents.clear();
                    }

                    // Waiting narrow sub-sections are flushed by any content line other than a sub
                    // marker or spacer while no sub is open. Unlike sections, they are also
                    // flushed by a blank line (next block), so narrow subs must follow each other
                    // directly to share a row.
                    if (!pendingSubSections.isEmpty() && !inSub && !tLine.isEmpty() && !tLine.equals("\\\\")
                            && !tLine.equals("\\")
                            && !tLine.startsWith("<<sub>>") && !tLine.startsWith("<<sub ")
                            && !tLine.equals("<</sub>>")) {
                        flushPendingSubSections(pendingSubSections, pendingSubWidths, pendingSubEvents, document,
                                containerCell);
                        pendingSubSections.clear();
                        pendingSubWidths.clear();
                        pendingSubEvents.clear();
                    }

                    if (!pendingSubSections.isEmpty() && !inSub && tLine.isEmpty()) {
                        flushPendingSubSections(pendingSubSections, pendingSubWidths, pendingSubEvents, document,
                                containerCell);
                        pendingSubSections.clear();
                        pendingSubWidths.clear();
                        pendingSubEvents.clear();
                    }

                    // Like a section marker, a sub marker flushes any table or list still being
                    // collected, so that content renders before the sub.
                    if (tLine.startsWith("<<sub>>") || tLine.startsWith("<<sub ")) {
                        if (!tableBuffer.isEmpty()) {
                            flushPdfTable(tableBuffer, document, containerCell, locThFont, locTdFont, locThBorder,
                                    locTdBorder, locTableBorder, locTableBg, currentTableMeta, cfg, writer, isFinalPass,
                                    processor.inlineImages, pageCounter, processor);
                            tableBuffer.clear();
                            currentTableMeta = null;
                        }
                        if (!listBuffer.isEmpty()) {
                            flushPdfList(listBuffer, document, containerCell, cfg.bodyFontDef, processor.inlineImages,
                                    cfg, pageCounter, writer);
                            listBuffer.clear();
                        }
                        inSub = true;
                        subBuffer.clear();
                        subWidth = 100f;
                        // Only integer widths are read. A width below 100 queues the sub for
                        // side-by-side layout.
                        Matcher msw = Pattern.compile("width=(\\d+)").matcher(tLine);
                        if (msw.find())
                            subWidth = Float.parseFloat(msw.group(1));
                        // As with sections, the TOC entry is claimed when the marker is read.
                        if (CreoleProcessor.SECTION_TOC.matcher(tLine).find()) {
                            claimTocEntry(isFinalPass, tocIndex, processor, writer, document, null);
                        }
                    } else if (tLine.equals("<</sub>>")) {
                        inSub = false;
                        PdfPTable subTable = new PdfPTable(1);
                        subTable.setWidthPercentage(subWidth < 100f ? 100f : 100f);
                        subTable.setSplitLate(false);
                        subTable.setSplitRows(true);
                        subTable.setSpacingBefore(6f);
                        subTable.setSpacingAfter(6f);

                        PdfPCell subCell = new PdfPCell();
                        subCell.setBorder(Rectangle.NO_BORDER);
                        subCell.setPaddingTop(4f);
                        subCell.setPaddingBottom(6f);
                        subCell.setPaddingLeft(8f);
                        subCell.setPaddingRight(8f);

                        // A sub inside a dark section picks the dark sub-section colours through
                        // the flag the section set on cfg.
                        boolean isDarkContext = cfg.inSectionDark;
                        String subBgStr = isDarkContext ? cfg.subSectionDarkBg : cfg.subSectionBg;
                        String subContentBgStr = isDarkContext ? cfg.subSectionDarkContentBg : cfg.subSectionContentBg;
                        // The content background wins when set; otherwise the sub background is
                        // used.
                        String effectiveSubBg = (subContentBgStr != null && !subContentBgStr.isEmpty()) ? subContentBgStr
                                : subBgStr;
                        Color subBgColor = parseColor(effectiveSubBg);

                        // Fill and border use the same colour, so the box shows no separate
                        // outline.
                        PdfPCellEvent subSectionEvent = new RoundedCellEvent(subBgColor, subBgColor, cfg.boxOpacity);

                        subCell.setCellEvent(subSectionEvent);

                        String savedBodyFont = cfg.bodyFontDef;
                        String savedThFont = cfg.thFontDef;
                        String savedTdFont = cfg.tdFontDef;
                        String savedH1Font = cfg.h1FontDef;
                        String savedH2Font = cfg.h2FontDef;
                        String savedH3Font = cfg.h3FontDef;
                        String savedH4Font = cfg.h4FontDef;
                        String savedH5Font = cfg.h5FontDef;
                        String savedH6Font = cfg.h6FontDef;

                        // Body text in subs is 2pt smaller with a floor of 7pt: 10 becomes 8 and 8
                        // becomes 7. When present, fields 4 and 5 are set to 0 and 2.
                        String[] bfParts = cfg.bodyFontDef.split(",");
                        if (bfParts.length > 1) {
                            float origSize = Float.parseFloat(bfParts[1].trim());
                            bfParts[1] = String.valueOf(Math.max(7f, origSize - 2f));
                            if (bfParts.length > 4) bfParts[4] = "0";
                            if (bfParts.length > 5) bfParts[5] = "2";
                            cfg.bodyFontDef = String.join(",", bfParts);
                        }
                        // Each level shrinks by its own step down to its own floor. h1 at 24
                        // becomes 20 and never drops below 10; h6 shrinks by 1 down to 7.
                        cfg.thFontDef = reduceFontSize(cfg.thFontDef, 2f, 7f);
                        cfg.tdFontDef = reduceFontSize(cfg.tdFontDef, 2f, 7f);
                        cfg.h1FontDef = reduceFontSize(cfg.h1FontDef, 4f, 10f);
                        cfg.h2FontDef = reduceFontSize(cfg.h2FontDef, 3f, 10f);
                        cfg.h3FontDef = reduceFontSize(cfg.h3FontDef, 2f, 9f);
                        cfg.h4FontDef = reduceFontSize(cfg.h4FontDef, 2f, 8f);
                        cfg.h5FontDef = reduceFontSize(cfg.h5FontDef, 1f, 8f);
                        cfg.h6FontDef = reduceFontSize(cfg.h6FontDef, 1f, 7f);

                        // Helpers read this flag during the nested pass. It is restored afterwards
                        // so the state of an enclosing sub survives.
                        boolean savedInSubSection = cfg.inSubSection;
                        cfg.inSubSection = true;
                        processLines(subBuffer.toArray(new String[0]), document, subCell, cfg, writer, isFinalPass,
                                processor, pageCounter, false, tblIndex, imgIndex, tocIndex);
                        cfg.inSubSection = savedInSubSection;

                        cfg.bodyFontDef = savedBodyFont;
                        cfg.thFontDef = savedThFont;
                        cfg.tdFontDef = savedTdFont;
                        cfg.h1FontDef = savedH1Font;
                        cfg.h2FontDef = savedH2Font;
                        cfg.h3FontDef = savedH3Font;
                        cfg.h4FontDef = savedH4Font;
                        cfg.h5FontDef = savedH5Font;
                        cfg.h6FontDef = savedH6Font;

                        subTable.addCell(subCell);

                        // Narrow subs wait to share a row. A full-width sub first flushes the
                        // waiting ones to keep input order.
                        if (subWidth < 100f) {
                            pendingSubSections.add(subTable);
                            pendingSubWidths.add(subWidth);
                            pendingSubEvents.add(subSectionEvent);
                        } else {
                            if (!pendingSubSections.isEmpty()) {
                                flushPendingSubSections(pendingSubSections, pendingSubWidths, pendingSubEvents,
                                        document, containerCell);
                                pendingSubSections.clear();
                                pendingSubWidths.clear();
                                pendingSubEvents.clear();
                            }
                            if (containerCell != null)
                                containerCell.addElement(subTable);
                            else
                                document.add(subTable);
                        }
                    }
                    else {
                        if (inSub) {
                            if (tLine.startsWith("<<section ") || tLine.equals("<</section>>")) {

                                inSub = false;

                                PdfPTable subTable = new PdfPTable(1);
                                subTable.setWidthPercentage(100f);
                                subTable.setSplitLate(false);
                                subTable.setSplitRows(true);
                                subTable.setSpacingBefore(6f);
                                subTable.setSpacingAfter(6f);
                                PdfPCell subCell = new PdfPCell();
                                subCell.setBorder(Rectangle.NO_BORDER);
                                subCell.setPaddingTop(4f);
                                subCell.setPaddingBottom(6f);
                                subCell.setPaddingLeft(8f);
                                subCell.setPaddingRight(8f);
                                boolean isDarkCtx = cfg.inSectionDark;
                                String subBgS = isDarkCtx ? cfg.subSectionDarkBg : cfg.subSectionBg;
                                String subCBgS = isDarkCtx ? cfg.subSectionDarkContentBg : cfg.subSectionContentBg;
                                String effSubBg = (subCBgS != null && !subCBgS.isEmpty()) ? subCBgS : subBgS;
                                subCell.setCellEvent(
                                        new RoundedCellEvent(parseColor(effSubBg), parseColor(effSubBg), cfg.boxOpacity));
                                String savedBodyFontAuto = cfg.bodyFontDef;
                                String savedThFontAuto = cfg.thFontDef, savedTdFontAuto = cfg.tdFontDef;
                                cfg.bodyFontDef = reduceFontSize(cfg.bodyFontDef, 2f, 7f);
                                cfg.thFontDef = reduceFontSize(cfg.thFontDef, 2f, 7f);
                                cfg.tdFontDef = reduceFontSize(cfg.tdFontDef, 2f, 7f);
                                boolean savedInSubSection = cfg.inSubSection;
                                cfg.inSubSection = true;
                                processLines(subBuffer.toArray(new String[0]), document, subCell, cfg, writer,
                                        isFinalPass, processor, pageCounter, false, tblIndex, imgIndex, tocIndex);
                                cfg.inSubSection = savedInSubSection;
                                cfg.bodyFontDef = savedBodyFontAuto;
                                cfg.thFontDef = savedThFontAuto;
                                cfg.tdFontDef = savedTdFontAuto;
                                subTable.addCell(subCell);
                                if (containerCell != null)
                                    containerCell.addElement(subTable);
                                else
                                    document.add(subTable);

                            } else {
                                // Lines inside an open sub are collected raw and skip all other
                                // handling until the end marker.
                                subBuffer.add(line);
                                continue;
                            }
                        }

                        // A list item starts with one or more * or # followed by whitespace, so
                        // '**bold**' at the start of a line is not a list item.
                        boolean isListItem = tLine.matches("^[*#]+\\s.*");

                        // Any line not starting with '|', blank lines included, ends the table
                        // being collected. The table is flushed before the line is handled, so
                        // output keeps input order.
                        if (!tLine.startsWith("|") && !tableBuffer.isEmpty()) {
                            flushPdfTable(tableBuffer, document, containerCell, locThFont, locTdFont, locThBorder,
                                    locTdBorder, locTableBorder, locTableBg, currentTableMeta, cfg, writer, isFinalPass,
                                    processor.inlineImages, pageCounter, processor);
                            tableBuffer.clear();
                            currentTableMeta = null;
                            locThFont = cfg.thFontDef;
                            locTdFont = cfg.tdFontDef;
                            locThBorder = cfg.thBorderDef;
                            locTdBorder = cfg.tdBorderDef;
                            locTableBorder = cfg.tableBorderDef;
                            locTableBg = cfg.tableRowBackgroundColors;
                        }

                        // Likewise, any non-list line ends the list being collected.
                        if (!isListItem && !listBuffer.isEmpty()) {
                            flushPdfList(listBuffer, document, containerCell, cfg.bodyFontDef, processor.inlineImages,
                                    cfg, pageCounter, writer);
                            listBuffer.clear();
                        }

                        if (tLine.matches("<<chart=\\d+>>")) {
                            try {
                                // The 8 characters of '<<chart=' and the closing '>>' are skipped,
                                // so '<<chart=3>>' gives 3. An index past the chart list is
                                // ignored. A number too large for int throws and is caught below.
                                int chartIdx = Integer.parseInt(tLine.substring(8, tLine.length() - 2));
                                if (chartIdx < processor.getChartEntries().size()) {
                                    CreoleProcessor.ChartEntry chart = processor.getChartEntries().get(chartIdx);
                                    float chartMaxW = -1f;
                                    // Inside a narrower section, the chart width is limited to
                                    // that share of the content width less 30pt: 515pt at 50%
                                    // gives 227.5pt. Otherwise -1 is passed.
                                    if (cfg.currentSectionWidthPct < 100f) {
                                        float pageW = document.right() - document.left();
                                        chartMaxW = (pageW * cfg.currentSectionWidthPct / 100f) - 30f;
                                    }
                                    Image img = generatePdfChartImage(chart, document, writer, cfg, isFirstOnPage,
                                        pageCounter, processor, chartMaxW);
                                    if (containerCell != null)
                                        containerCell.addElement(img);
                                    else
                                        document.add(img);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cleared even when the chart failed or was skipped.
                            isFirstOnPage = false;
                        } else if (tLine.matches("<<barcode=\\d+>>")) {
                            try {
                                // '<<barcode=' is 10 characters long.
                                int bcIdx = Integer.parseInt(tLine.substring(10, tLine.length() - 2));
                                if (bcIdx < processor.getBarcodeEntries().size()) {
                                    CreoleProcessor.BarcodeEntry bc = processor.getBarcodeEntries().get(bcIdx);
                                    Image img = generatePdfBarcodeImage(bc, writer);
                                    if (img != null) {
                                        PdfPTable wrap = new PdfPTable(1);
                                        wrap.setWidthPercentage(100f);
                                        wrap.setHorizontalAlignment(Element.ALIGN_CENTER);
                                        wrap.setSpacingBefore(isFirstOnPage && pageCounter >= 2 ? topReserve(document) : 8f);
                                        wrap.setSpacingAfter(8f);
                                        PdfPCell imgCell = new PdfPCell(img, false);
                                        imgCell.setBorder(Rectangle.NO_BORDER);
                                        imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                        // Bottom padding is smaller when a caption follows.
                                        imgCell.setPaddingBottom(bc.title.isEmpty() ? 4f : 2f);
                                        wrap.addCell(imgCell);
                                        if (!bc.title.isEmpty()) {
                                            Font capFont = parsePdfFont(cfg.bodyFontDef, com.lowagie.text.Font.NORMAL,
                                                    parseColor("#475569"));
                                            // The caption uses 85% of the body size, at least
                                            // 7.5pt: 10 gives 8.5.
                                            capFont.setSize(Math.max(7.5f, capFont.getSize() * 0.85f));
                                            PdfPCell capCell = new PdfPCell(new Phrase(bc.title, capFont));
                                            capCell.setBorder(Rectangle.NO_BORDER);
                                            capCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                            capCell.setPaddingTop(2f);
                                            wrap.addCell(capCell);
                                        }
                                        if (containerCell != null) containerCell.addElement(wrap);
                                        else document.add(wrap);
                                    }
                                }
                            } catch (Exception e) {
                                System.err.println("Warning: barcode rendering failed (" + e.getMessage() + ").");
                            }
                            isFirstOnPage = false;
                        } else {
                            // An SVG block starts, outside a code block, at a line beginning with an
                            // XML declaration, an SVG doctype or an <svg tag. It runs until a line
                            // containing </svg>, so a one-line SVG opens and closes on the same
                            // line. The markup itself is never drawn; the next image entry's
                            // pre-rendered bytes are used instead.
                            if ((tLine.startsWith("<?xml") || tLine.toLowerCase().startsWith("<!doctype svg")
                                    || tLine.toLowerCase().startsWith("<svg")) && !inSvg && !inCode) {
                                inSvg = true;
                            }
                            if (inSvg) {
                                if (tLine.toLowerCase().contains("</svg>")) {
                                    inSvg = false;
                                    // The SVG takes the next image entry from the shared counter.
                                    // The counter advances whether the bytes rendered or not.
                                    if (imgIndex[0] < processor.getImageEntries().size()) {
                                        CreoleProcessor.ImageEntry entry = processor.getImageEntries().get(imgIndex[0]);
                                        if (entry.imageBytes != null) {
                                            try {
                                                Image img = Image.getInstance(entry.imageBytes);
                                                // The image is scaled to fit the whole content area.
                                                // keepTogether moves the wrapper to the next page
                                                // rather than splitting it.
                                                img.scaleToFit(document.right() - document.left(),
                                                        document.top() - document.bottom());
                                                PdfPTable imgWrapper = new PdfPTable(1);
                                                imgWrapper.setWidthPercentage(100f);
                                                imgWrapper.setKeepTogether(true);
                                                imgWrapper.setSpacingBefore(15f);
                                                imgWrapper.setSpacingAfter(15f);
                                                PdfPCell imgCell = new PdfPCell(img, true);
                                                imgCell.setBorder(PdfPCell.NO_BORDER);
                                                imgCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                                                imgCell.setPadding(0f);
                                                imgWrapper.addCell(imgCell);
                                                if (containerCell != null) containerCell.addElement(imgWrapper); else document.add(imgWrapper);
                                            } catch (Exception e) {
                                                System.err.println("Warning: SVG image could not be loaded (" + e.getMessage() + ").");
                                            }
                                        } else {
                                            // Without bytes, a red placeholder naming the alt text
                                            // is shown instead.
                                            Paragraph err = new Paragraph("[SVG Rendering Error: " + entry.altText + "]",
                                                    new Font(Font.HELVETICA, 10, Font.ITALIC, Color.RED));
                                            err.setAlignment(Paragraph.ALIGN_CENTER);
                                            if (containerCell != null) containerCell.addElement(err); else document.add(err);
                                        }
                                        imgIndex[0]++;
                                    }
                                }

                            } else if (tLine.equals("{{{")) {
                                // Fences must stand alone on their line after trimming.
                                inCode = true;
                                codeBuffer.clear();
                            } else if (tLine.equals("}}}")) {
                                inCode = false;
                                flushPdfCode(codeBuffer, document, containerCell, cfg);
                                codeBuffer.clear();

                            } else if (tLine.matches("(?i)<<(info|note|warning|danger)(\\s+[^>]*)?>>")) {
                                // At callout start the size attribute is optional, and type and
                                // size are stored lowercase: <<Warning size=Small>> gives
                                // 'warning' and 'small'.
                                inCallout = true;
                                Matcher mCal = Pattern
                                        .compile("(?i)<<(info|note|warning|danger)(?:\\s+size=([a-zA-Z0-9.]+))?\\s*>>")
                                        .matcher(tLine);
                                if (mCal.find()) {
                                    calloutType = mCal.group(1).toLowerCase();
                                    calloutSize = mCal.group(2) != null ? mCal.group(2).toLowerCase() : "";
                                } else {
                                    calloutType = tLine.replaceAll("[<>]", "").toLowerCase();
                                    calloutSize = "";
                                }
                                calloutBuffer.clear();

                            } else if (tLine.matches("(?i)<</(info|note|warning|danger)>>")) {
                                // The end marker of any callout type closes the open callout; the
                                // type from the start marker is what gets rendered.
                                inCallout = false;
                                flushPdfCallout(calloutBuffer, document, containerCell, calloutType, calloutSize, cfg,
                                        processor.inlineImages, pageCounter, writer);
                                calloutBuffer.clear();
                                calloutSize = "";
                            } else if (inCallout) {
                                // Callout lines are stored trimmed, unlike code lines.
                                calloutBuffer.add(tLine);
                            } else if (tLine.matches("^(?:\\\\)?table=(.*)") || tLine.matches("^(?:\\\\)?able=(.*)")) {
                                // Table caption directive: the next table takes the next table entry as its metadata.
                                if (tblIndex[0] < processor.getTableEntries().size())
                                    currentTableMeta = processor.getTableEntries().get(tblIndex[0]++);
                            } else if (tLine.startsWith("|")) {
                                // Rows are stored trimmed. A caption directive seen before the
                                // table supplies its metadata at flush time.
                                tableBuffer.add(tLine);
                            } else if (isListItem) {
                                listBuffer.add(tLine);


                            } else if (tLine.startsWith("{{banner=") && tLine.endsWith("}}")) {
                                // Banner syntax is {{banner=image|title|subtitle|colour}},
                                // separated by | or ; with optional spaces around them. The 9
                                // characters of '{{banner=' and the closing '}}' are cut off.
                                // Title and subtitle default to empty, and the text colour to
                                // #ffffff.
                                String[] parts = tLine.substring(9, tLine.length() - 2).split("\\s*[|;]\\s*");
                                String url = parts[0].trim();
                                String titleText = parts.length > 1 ? parts[1].trim() : "";
                                String subText = parts.length > 2 ? parts[2].trim() : "";
                                String color = parts.length > 3 ? parts[3].trim() : "#ffffff";
                                PdfPTable table = new PdfPTable(1);
                                table.setWidthPercentage(100f);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null) {
                                    table.setSpacingBefore(topReserve(document));
                                    isFirstOnPage = false;
                                } else {
                                    table.setSpacingBefore(15f);
                                }
                                table.setSpacingAfter(15f);
                                PdfPCell cell = new PdfPCell();
                                cell.setMinimumHeight(120f);
                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                cell.setBorder(PdfPCell.NO_BORDER);
                                // Only images already present in inlineImages are used. Otherwise
                                // the cell gets the base colour, or #333333 when that is null.
                                byte[] bytes = processor.inlineImages.get(url);
                                if (bytes != null) {
                                    try {
                                        Image img = Image.getInstance(bytes);
                                        cell.setCellEvent((c, pos, canvases) -> {
                                            try {
                                                PdfContentByte cb = canvases[PdfPTable.BACKGROUNDCANVAS];
                                                cb.saveState();

                                                // Cover scaling: the larger of the two ratios makes
                                                // the image fill the cell in both directions, and
                                                // the image is centred. A 1000x500 image in a
                                                // 500x120 cell gives ratios 0.5 and 0.24, so it is
                                                // drawn at 500x250 with its bottom 65pt below the
                                                // cell bottom. Scaling starts from the original size
                                                // each time, so repeated layouts give the same
                                                // result.
                                                float ratio = Math.max(pos.getWidth() / img.getWidth(),
                                                        pos.getHeight() / img.getHeight());
                                                img.scaleAbsolute(img.getWidth() * ratio, img.getHeight() * ratio);
                                                img.setAbsolutePosition(
                                                        pos.getLeft() + (pos.getWidth() - img.getScaledWidth()) / 2,
                                                        pos.getBottom() + (pos.getHeight() - img.getScaledHeight()) / 2);
                                                cb.addImage(img);
                                                cb.restoreState();
                                            } catch (Exception e) {
                                            }
                                        });
                                    } catch (Exception e1) {
                                        cell.setBackgroundColor(
                                                parseColor(cfg.baseColor != null ? cfg.baseColor : "#333333"));
                                    }
                                } else {
                                    cell.setBackgroundColor(parseColor(cfg.baseColor != null ? cfg.baseColor : "#333333"));
                                }
                                Font titleF = parsePdfFont(cfg.h1FontDef, com.lowagie.text.Font.BOLD, parseColor(color));
                                // The banner title is set to 24pt whatever the h1 definition's
                                // size; the subtitle likewise to 14pt.
                                titleF.setSize(24);
                                Paragraph titleP = new Paragraph(sanitizeBasicText(titleText), titleF);
                                titleP.setAlignment(Paragraph.ALIGN_CENTER);
                                cell.addElement(titleP);
                                if (!subText.isEmpty()) {
                                    Font subF = parsePdfFont(cfg.h2FontDef, com.lowagie.text.Font.NORMAL, parseColor(color));
                                    subF.setSize(14);
                                    Paragraph subP = new Paragraph(sanitizeBasicText(subText), subF);
                                    subP.setAlignment(Paragraph.ALIGN_CENTER);
                                    subP.setSpacingBefore(5);
                                    cell.addElement(subP);
                                }
                                table.addCell(cell);
                                if (containerCell != null)
                                    containerCell.addElement(table);
                                else
                                    document.add(table);


                            } else if (tLine.matches("^\\\\?\\?$")) {
                                // When the page is still empty, a near-invisible character is
                                // added first. This keeps the newPage() below from being skipped,
                                // so pageCounter keeps matching the real page. The toggle line is
                                // just '?' with an optional leading backslash.
                                if (isFirstOnPage) {
                                    try {
                                        document.add(new Paragraph(
                                                new Chunk("\u00A0", new Font(Font.HELVETICA, 0.1f, Font.NORMAL, Color.WHITE))));
                                    } catch (DocumentException e) {
                                    }
                                }
                                isLandscape = !isLandscape;
                                // The new size takes effect on the next page, so newPage() must
                                // follow it.
                                document.setPageSize(document.getPageSize().rotate());
                                // marginContentPage must hold four numbers in the order
                                // top,right,bottom,left. In landscape they turn with the page:
                                // '40,20,30,10' gives left 30, right 40, top 10 and bottom 20.
                                String[] cm = cfg.marginContentPage.split(",");
                                float mTop = Float.parseFloat(cm[0].trim());
                                float mRight = Float.parseFloat(cm[1].trim());
                                float mBottom = Float.parseFloat(cm[2].trim());
                                float mLeft = Float.parseFloat(cm[3].trim());
                                if (isLandscape)
                                    document.setMargins(mBottom, mTop, mLeft, mRight);
                                else
                                    document.setMargins(mLeft, mRight, mTop, mBottom);
                                document.newPage();
                                // This updates the local count only; the caller's pageCounter is
                                // unaffected.
                                pageCounter++;
                                isFirstOnPage = true;
                            } else if (tLine.matches("^\\\\?!$")) {
                                // A page break is a line of just '!' with an optional leading
                                // backslash.
                                document.newPage();
                                pageCounter++;
                                isFirstOnPage = true;
                            } else if (tLine.equals("----")) {
                                // The rule is 1pt, light grey, spans the full width and sits 5pt
                                // below the baseline.
                                LineSeparator ls = new LineSeparator(1f, 100f, Color.LIGHT_GRAY, Element.ALIGN_CENTER, -5f);
                                Paragraph hrPara = new Paragraph();
                                hrPara.add(new Chunk(ls));
                                hrPara.setSpacingBefore(10f);
                                hrPara.setSpacingAfter(10f);
                                if (containerCell != null)
                                    containerCell.addElement(hrPara);
                                else
                                    document.add(hrPara);
                            } else if (tLine.matches("^(?:\\\\)?title=(.*)") || tLine.matches("^(?:\\\\)?itle=(.*)")) {
                                // The title logo is preferred, then the general logo. It is added
                                // once per call to this method, even when loading it fails.
                                byte[] titleLogo = processor.cachedTitleLogoBytes != null
                                        ? processor.cachedTitleLogoBytes
                                        : processor.cachedLogoBytes;

                                int align = Paragraph.ALIGN_LEFT;
                                if (cfg.titleAlign.equals("center"))
                                    align = Paragraph.ALIGN_CENTER;
                                else if (cfg.titleAlign.equals("right"))
                                    align = Paragraph.ALIGN_RIGHT;
                                if (titleLogo != null && !titleLogoRendered) {
                                    try {
                                        Image indexLogo = Image.getInstance(titleLogo);
                                        // Max width defaults to 300pt when the configured value is
                                        // not positive.
                                        indexLogo.scaleToFit(cfg.logoTitleMaxWidth > 0 ? cfg.logoTitleMaxWidth : 300f,
                                                cfg.logoTitleMaxHeight);
                                        Paragraph logoPara = new Paragraph();
                                        logoPara.setAlignment(align);
                                        logoPara.setSpacingAfter(20f);
                                        logoPara.add(new Chunk(indexLogo, 0, 0, true));
                                        document.add(logoPara);
                                    } catch (Exception e) {
                                    }
                                    titleLogoRendered = true;
                                }
                                Paragraph p = new Paragraph();
                                p.setAlignment(align);
                                applyPdfSpacing(p, cfg.titleFontDef);
                                float titleSize = parsePdfFont(cfg.titleFontDef, -1, null).getSize();
                                // Leading is 1.05 times the title size, so 28pt gives 29.4.
                                p.setLeading(titleSize * 1.05f);
                                // The title text is everything after the first '='.
                                p.add(parseInlinePdfFormatting(tLine.substring(tLine.indexOf("=") + 1).trim(), cfg.titleFontDef, null, processor.inlineImages, cfg, writer));
                                document.add(p);

                            } else if (tLine.matches("^(?:\\\\)?subtitle=(.*)")
                                    || tLine.matches("^(?:\\\\)?ubtitle=(.*)")) {
                                int align = Paragraph.ALIGN_LEFT;
                                if (cfg.titleAlign.equals("center"))
                                    align = Paragraph.ALIGN_CENTER;
                                else if (cfg.titleAlign.equals("right"))
                                    align = Paragraph.ALIGN_RIGHT;
                                Paragraph p = new Paragraph();
                                p.setAlignment(align);
                                applyPdfSpacing(p, cfg.titleSubFontDef);
                                float subTitleSize = parsePdfFont(cfg.titleSubFontDef, -1, null)
                                        .getSize();
                                p.setLeading(subTitleSize * 1.05f);
                                p.add(parseInlinePdfFormatting(tLine.substring(tLine.indexOf("=") + 1).trim(),
                                        cfg.titleSubFontDef, null, processor.inlineImages, cfg, writer));
                                document.add(p);

                                // Author and version/date lines follow the subtitle, so a document
                                // without a subtitle line shows neither.
                                if (!cfg.docAuthor.isEmpty()) {
                                    Paragraph pA = new Paragraph();
                                    pA.setAlignment(align);
                                    applyPdfSpacing(pA, cfg.authorFontDef);
                                    pA.add(parseInlinePdfFormatting(cfg.docAuthor, cfg.authorFontDef, parseColor(cfg.docMetaColor), processor.inlineImages, cfg, writer));
                                    document.add(pA);
                                }

                                if (!cfg.docVersion.isEmpty() || !cfg.docDate.isEmpty()) {
                                    Paragraph v = new Paragraph();
                                    v.setAlignment(align);
                                    v.setSpacingBefore(30f);
                                    Color metaCol = parseColor(cfg.docMetaColor);
                                    if (!cfg.docVersion.isEmpty()) {
                                        v.add(new Chunk("Version: ", parsePdfFont(cfg.bodyFontDef,
                                                com.lowagie.text.Font.BOLD, metaCol)));
                                        // The version value ends with a newline, so the date
                                        // starts on its own line.
                                        v.add(new Chunk(cfg.docVersion + "\n", parsePdfFont(cfg.bodyFontDef,
                                                com.lowagie.text.Font.NORMAL, metaCol)));
                                    }
                                    if (!cfg.docDate.isEmpty()) {
                                        v.add(new Chunk("Date: ", parsePdfFont(cfg.bodyFontDef,
                                                com.lowagie.text.Font.BOLD, metaCol)));
                                        v.add(new Chunk(cfg.docDate, parsePdfFont(cfg.bodyFontDef,
                                                com.lowagie.text.Font.NORMAL, metaCol)));
                                    }
                                    document.add(v);
                                }
                            } else if (tLine.matches("^(?i)\\\\?toc$")) {
                                // From page 2 on, top-level list headings use a fixed dark colour;
                                // elsewhere null is passed as the colour.
                                Paragraph p = new Paragraph(cfg.tocTitle,
                                        parsePdfFont(cfg.tocHeaderFontDef, -1,
                                                pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null));
                                applyPdfSpacing(p, cfg.tocHeaderFontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                if (containerCell != null)
                                    containerCell.addElement(p);
                                else
                                    document.add(p);
                                // Page numbers come from the entries as recorded in an earlier
                                // pass. The title, dot leader and number each link to the entry's
                                // anchor.
                                for (CreoleProcessor.TocEntry entry : processor.getTocEntries()) {
                                    Paragraph tocLine = new Paragraph();
                                    String tocFontDef = entry.level == 1 ? cfg.tocH1FontDef
                                            : (entry.level == 2 ? cfg.tocH2FontDef : cfg.tocH3FontDef);
                                    applyPdfSpacing(tocLine, tocFontDef);
                                    // The indent is 20pt per level below 1, so level 3 is indented
                                    // 40pt. Levels above 2 all use the h3 TOC font.
                                    tocLine.setIndentationLeft((entry.level - 1) * 20f);
                                    String safeText = sanitizeBasicText(entry.text);
                                    Chunk titleChunk = new Chunk(safeText,
                                            parsePdfFont(tocFontDef, -1,
                                                    pageCounter >= 2 && containerCell == null ? Color.BLACK : null));
                                    titleChunk.setLocalGoto(entry.id);
                                    tocLine.add(titleChunk);
                                    Chunk dotsChunk = new Chunk(new DottedLineSeparator());
                                    dotsChunk.setLocalGoto(entry.id);
                                    tocLine.add(dotsChunk);
                                    Chunk pageChunk = new Chunk(String.valueOf(entry.pageNumber),
                                            parsePdfFont(tocFontDef, -1,
                                                    pageCounter >= 2 && containerCell == null ? Color.BLACK : null));
                                    pageChunk.setLocalGoto(entry.id);
                                    tocLine.add(pageChunk);
                                    if (containerCell != null)
                                        containerCell.addElement(tocLine);
                                    else
                                        document.add(tocLine);
                                }
                            } else if (tLine.matches("^(?i)\\\\?images$")) {
                                Paragraph p = new Paragraph(cfg.imagesTitle,
                                        parsePdfFont(cfg.tocHeaderFontDef, -1,
                                                pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null));
                                applyPdfSpacing(p, cfg.tocHeaderFontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                if (containerCell != null)
                                    containerCell.addElement(p);
                                else
                                    document.add(p);
                                for (CreoleProcessor.ImageEntry entry : processor.getImageEntries()) {
                                    Paragraph imgLine = new Paragraph();
                                    applyPdfSpacing(imgLine, cfg.tocH2FontDef);
                                    // Every lowercase 'n' in the template is replaced by the
                                    // number, so 'Fig. n' becomes 'Fig. 3'.
                                    String safeText = sanitizeBasicText(cfg.imageTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number)) + ": " + entry.altText);
                                    imgLine.add(new Chunk(safeText, parsePdfFont(cfg.tocH2FontDef, -1, pageCounter >= 2 && containerCell == null ? Color.BLACK : null)));
                                    imgLine.add(new Chunk(new DottedLineSeparator()));
                                    imgLine.add(new Chunk(String.valueOf(entry.pageNumber), parsePdfFont(cfg.tocH2FontDef, -1, pageCounter >= 2 && containerCell == null ? Color.BLACK : null)));
                                    if (containerCell != null)
                                        containerCell.addElement(imgLine);
                                    else
                                        document.add(imgLine);
                                }
                            } else if (tLine.matches("^(?i)\\\\?tables$")) {
                                Paragraph p = new Paragraph(cfg.tablesTitle,
                                        parsePdfFont(cfg.tocHeaderFontDef, -1,
                                                pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null));
                                applyPdfSpacing(p, cfg.tocHeaderFontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                if (containerCell != null)
                                    containerCell.addElement(p);
                                else
                                    document.add(p);
                                for (CreoleProcessor.TableEntry entry : processor.getTableEntries()) {
                                    Paragraph tblLine = new Paragraph();
                                    applyPdfSpacing(tblLine, cfg.tocH2FontDef);
                                    // Numbering follows the same template rule as the image list.
                                    String safeText = sanitizeBasicText(cfg.tableTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number)) + ": " + entry.caption);
                                    tblLine.add(new Chunk(safeText, parsePdfFont(cfg.tocH2FontDef, -1, pageCounter >= 2 && containerCell == null ? Color.BLACK : null)));
                                    tblLine.add(new Chunk(new DottedLineSeparator()));
                                    tblLine.add(new Chunk(String.valueOf(entry.pageNumber), parsePdfFont(cfg.tocH2FontDef, -1, pageCounter >= 2 && containerCell == null ? Color.BLACK : null)));
                                    if (containerCell != null)
                                        containerCell.addElement(tblLine);
                                    else
                                        document.add(tblLine);
                                }
                            } else if (tLine.startsWith("======")) {
                                // The heading branches test the longest run of '=' first. A
                                // shorter prefix moved above a longer one would catch deeper
                                // headings, because '==' also starts '======'. Only trailing '='
                                // are stripped, so a line opening with seven '=' lands here with
                                // one '=' left at the start of its text.
                                String headingText = tLine.substring(6).replaceAll("=+$", "").trim();
                                // A no-TOC marker is removed from the text, and the heading then
                                // claims no TOC entry.
                                boolean isNoToc = processor.hasNoTocMarker(headingText);
                                if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                                Paragraph p = new Paragraph();
                                // The TOC entry is claimed with this paragraph before it is styled
                                // or added.
                                if (!isNoToc) claimTocEntry(isFinalPass, tocIndex, processor, writer, document, p);
                                applyPdfSpacing(p, cfg.h6FontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                p.add(parseInlinePdfFormatting(headingText, cfg.h6FontDef, pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null, processor.inlineImages, cfg, writer));
                                renderPdfHeading(p, cfg.h6StyleDef, document, containerCell);
                            } else if (tLine.startsWith("=====")) {
                                String headingText = tLine.substring(5).replaceAll("=+$", "").trim();
                                boolean isNoToc = processor.hasNoTocMarker(headingText);
                                if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                                Paragraph p = new Paragraph();
                                if (!isNoToc) claimTocEntry(isFinalPass, tocIndex, processor, writer, document, p);
                                applyPdfSpacing(p, cfg.h5FontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                p.add(parseInlinePdfFormatting(headingText, cfg.h5FontDef, pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null, processor.inlineImages, cfg, writer));
                                renderPdfHeading(p, cfg.h5StyleDef, document, containerCell);
                            } else if (tLine.startsWith("====")) {
                                String headingText = tLine.substring(4).replaceAll("=+$", "").trim();
                                boolean isNoToc = processor.hasNoTocMarker(headingText);
                                if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                                Paragraph p = new Paragraph();
                                if (!isNoToc) claimTocEntry(isFinalPass, tocIndex, processor, writer, document, p);
                                applyPdfSpacing(p, cfg.h4FontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                p.add(parseInlinePdfFormatting(headingText, cfg.h4FontDef, pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null, processor.inlineImages, cfg, writer));
                                renderPdfHeading(p, cfg.h4StyleDef, document, containerCell);
                            } else if (tLine.startsWith("===")) {
                                String headingText = tLine.substring(3).replaceAll("=+$", "").trim();
                                boolean isNoToc = processor.hasNoTocMarker(headingText);
                                if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                                Paragraph p = new Paragraph();
                                if (!isNoToc) claimTocEntry(isFinalPass, tocIndex, processor, writer, document, p);
                                applyPdfSpacing(p, cfg.h3FontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                p.add(parseInlinePdfFormatting(headingText, cfg.h3FontDef, pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null, processor.inlineImages, cfg, writer));
                                renderPdfHeading(p, cfg.h3StyleDef, document, containerCell);
                            } else if (tLine.startsWith("==")) {
                                String headingText = tLine.substring(2).replaceAll("=+$", "").trim();
                                boolean isNoToc = processor.hasNoTocMarker(headingText);
                                if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                                Paragraph p = new Paragraph();
                                if (!isNoToc) claimTocEntry(isFinalPass, tocIndex, processor, writer, document, p);
                                applyPdfSpacing(p, cfg.h2FontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                p.add(parseInlinePdfFormatting(headingText, cfg.h2FontDef, pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null, processor.inlineImages, cfg, writer));
                                renderPdfHeading(p, cfg.h2StyleDef, document, containerCell);
                            } else if (tLine.startsWith("=")) {
                                // Any other line starting with '=' becomes a level-1 heading;
                                // title and subtitle lines are caught earlier.
                                String headingText = tLine.substring(1).replaceAll("=+$", "").trim();
                                boolean isNoToc = processor.hasNoTocMarker(headingText);
                                if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                                Paragraph p = new Paragraph();
                                if (!isNoToc) claimTocEntry(isFinalPass, tocIndex, processor, writer, document, p);
                                applyPdfSpacing(p, cfg.h1FontDef);
                                if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                    p.setSpacingBefore(topReserve(document));
                                isFirstOnPage = false;
                                p.add(parseInlinePdfFormatting(headingText, cfg.h1FontDef, pageCounter >= 2 && containerCell == null ? parseColor("#0f172a") : null, processor.inlineImages, cfg, writer));
                                renderPdfHeading(p, cfg.h1StyleDef, document, containerCell);
                            } else if (tLine.startsWith("{{") && tLine.endsWith("}}")) {
                                // Image syntax is {{url|caption}} or {{[img=url;width]|caption}}.
                                // '{{[img=chart.png;400]|Sales}}' gives url chart.png, width 400
                                // and caption Sales. Width defaults to 250pt and is capped at the
                                // content width.
                                String[] parts = tLine.substring(2, tLine.length() - 2).split("\\s*[|;]\\s*");
                                java.util.regex.Matcher mUrl = java.util.regex.Pattern.compile("^\\[img=([^\\];]+)(?:;([^\\]]+))?\\]$").matcher(parts[0].trim());
                                String urlToUse = parts[0].trim();
                                float w = 250f;
                                if (mUrl.matches()) {
                                    urlToUse = mUrl.group(1).trim();
                                    if (mUrl.group(2) != null) w = Float.parseFloat(mUrl.group(2).trim());
                                }
                                // The image entry is consumed whenever one remains, even if the
                                // bytes are missing or fail to load. This keeps later images on
                                // their own numbers.
                                if (imgIndex[0] < processor.getImageEntries().size()) {
                                    CreoleProcessor.ImageEntry entry = processor.getImageEntries().get(imgIndex[0]);
                                    // Bytes must already be in inlineImages; nothing is fetched
                                    // here.
                                    byte[] bytes = processor.inlineImages.get(urlToUse);
                                    if (bytes != null) {
                                        try {
                                            Image img = Image.getInstance(bytes);
                                            float maxWidth = document.right() - document.left();
                                            float maxHeight = document.top() - document.bottom();
                                            img.scaleToFit(Math.min(w, maxWidth), maxHeight);
                                            PdfPTable imgWrapper = new PdfPTable(1);
                                            imgWrapper.setWidthPercentage(100f);
                                            imgWrapper.setKeepTogether(true);
                                            if (isFirstOnPage && pageCounter >= 2 && containerCell == null) {
                                                imgWrapper.setSpacingBefore(topReserve(document));
                                                isFirstOnPage = false;
                                            } else {
                                                imgWrapper.setSpacingBefore(15f);
                                            }
                                            imgWrapper.setSpacingAfter(15f);
                                            PdfPCell imgCell = new PdfPCell(img, true);
                                            imgCell.setBorder(PdfPCell.NO_BORDER);
                                            imgCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                                            imgCell.setPadding(0f);
                                            imgWrapper.addCell(imgCell);
                                            if (parts.length > 1) {
                                                // Page numbers are recorded only while isFinalPass
                                                // is false. The final pass prints the numbers
                                                // gathered earlier, so the image list can show pages
                                                // even when it comes before the images. Only
                                                // captioned images record a page.
                                                if (!isFinalPass) entry.pageNumber = writer.getPageNumber();
                                                String caption = sanitizeBasicText(cfg.imageTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number)) + ": " + parts[1].trim());
                                                Paragraph capPara = new Paragraph(caption, new Font(Font.HELVETICA, 10, Font.ITALIC, Color.BLACK));
                                                capPara.setAlignment(Paragraph.ALIGN_CENTER);
                                                PdfPCell capCell = new PdfPCell(capPara);
                                                capCell.setBorder(PdfPCell.NO_BORDER);
                                                capCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                                                capCell.setPaddingTop(5f);
                                                imgWrapper.addCell(capCell);
                                            }
                                            if (containerCell != null)
                                                containerCell.addElement(imgWrapper);
                                            else
                                                document.add(imgWrapper);
                                        } catch (Exception e) {
                                            System.err.println("Warning: image could not be loaded (" + e.getMessage() + ").");
                                        }
                                    }
                                    imgIndex[0]++;
                                }
                                // Cleared even when no image was added.
                                isFirstOnPage = false;
                            } else if (tLine.equals("\\\\") || tLine.equals("\\")) {
                                Paragraph spacer = new Paragraph(" ");
                                // The spacer line uses 0.6 times leading.
                                spacer.setLeading(0f, 0.6f);
                                if (containerCell != null)
                                    containerCell.addElement(spacer);
                                else
                                    document.add(spacer);
                            } else if (!tLine.isEmpty()) {
                                // Fill line syntax is text, then <<__>> with two or more
                                // underscores, then optional text. 'Name: <<____>> (date)' puts
                                // the label at the left, a rule across the middle and '(date)' at
                                // the right edge.
                                java.util.regex.Matcher mFill = java.util.regex.Pattern.compile("(.*?)<<_{2,}>>(.*)").matcher(tLine);
                                if (mFill.matches()) {
                                    String beforeFill = mFill.group(1);
                                    String afterFill = mFill.group(2).trim();
                                    
                                    // Measure plain text to correctly calculate dynamic box sizes
                                    String labelMeasure = beforeFill.replaceAll("\\*\\*", "").replaceAll("//", "").replaceAll("\\[[^\\]]*\\]", "").replaceAll("<[^>]*>", "");
                                    // Markup is removed for measuring only: bold and italic
                                    // markers, bracketed parts and tags.
                                    String afterMeasure = afterFill.replaceAll("\\*\\*", "").replaceAll("//", "").replaceAll("\\[[^\\]]*\\]", "").replaceAll("<[^>]*>", "");

                                    // A single bold marker anywhere makes the whole label measure
                                    // as bold.
                                    boolean labelBold = beforeFill.contains("**");
                                    boolean afterBold = afterFill.contains("**");

                                    float fontSize = parsePdfFont(cfg.bodyFontDef, -1, null).getSize();
                                    float labelTextW = 0;
                                    float afterTextW = 0;
                                    try {
                                        String[] parts = cfg.bodyFontDef.split(",");
                                        String fontName = parts.length > 0 ? parts[0].trim().toLowerCase() : "helvetica";
                                        String basePlain, baseBold;
                                        // Widths come from the standard Type 1 font matching the
                                        // family name, not from the font actually used for the
                                        // label, so they are estimates.
                                        if (fontName.contains("times") || fontName.contains("serif")) {
                                            basePlain = "Times-Roman"; baseBold = "Times-Bold";
                                        } else if (fontName.contains("courier") || fontName.contains("mono")) {
                                            basePlain = "Courier"; baseBold = "Courier-Bold";
                                        } else {
                                            basePlain = "Helvetica"; baseBold = "Helvetica-Bold";
                                        }
                                        BaseFont bfPlain = BaseFont.createFont(basePlain, BaseFont.CP1252, false);
                                        BaseFont bfBold = BaseFont.createFont(baseBold, BaseFont.CP1252, false);
                                        
                                        BaseFont labelBf = labelBold ? bfBold : bfPlain;
                                        BaseFont afterBf = afterBold ? bfBold : bfPlain;
                                        
                                        labelTextW = labelBf.getWidthPoint(labelMeasure, fontSize);
                                        if (!afterMeasure.isEmpty()) {
                                            afterTextW = afterBf.getWidthPoint(afterMeasure, fontSize);
                                        }
                                    } catch (Exception ex) {
                                        // If measuring fails, each character counts as 0.6 of the
                                        // font size: 'Name:' at 10pt gives 30pt.
                                        labelTextW = labelMeasure.length() * fontSize * 0.6f;
                                        afterTextW = afterMeasure.length() * fontSize * 0.6f;
                                    }
                                    // These are final copies for capture by the cell event.
                                    final float labelMeasuredW = labelTextW;
                                    final float afterMeasuredW = afterTextW;
                                    final float lineFontSize = fontSize;

                                    PdfPTable fillTable = new PdfPTable(1);
                                    fillTable.setWidthPercentage(100f);
                                    fillTable.setSpacingBefore(4f); fillTable.setSpacingAfter(4f);
                                    
                                    PdfPCell fillCell = new PdfPCell();
                                    fillCell.setBorder(Rectangle.NO_BORDER); 
                                    fillCell.setPadding(0f);
                                    // The minimum is one line plus 4pt, so the rule and suffix
                                    // drawn near the bottom have room.
                                    fillCell.setMinimumHeight(fontSize + 4f);
                                    fillCell.setNoWrap(true); // Force a single line
                                    
                                    Paragraph inlineP = new Paragraph();
                                    inlineP.setLeading(0f, 1.3f);
                                    // Only the label is added as content; the suffix is drawn by
                                    // the cell event.
                                    if (!beforeFill.isEmpty()) inlineP.add(parseInlinePdfFormatting(beforeFill, cfg.bodyFontDef, pageCounter >= 2 && containerCell == null ? Color.BLACK : null, processor.inlineImages, cfg, writer));
                                    
                                    if (!afterFill.isEmpty()) {} // processed below
                                    
                                    // Add a tiny space before the fill area to make sure label and line aren't overlapping
                                    inlineP.add(new Chunk(" ")); 
                                    
                                    fillCell.addElement(inlineP);

                                    // Draw the fill line and the suffix text from the measured widths
                                    fillCell.setCellEvent((cell, position, canvases) -> {
                                        // Drawing happens on the line canvas after layout, when
                                        // the cell's real width is known.
                                        PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
                                        cb.saveState();
                                        cb.setColorStroke(new Color(100, 116, 139));
                                        cb.setLineWidth(0.6f);

                                        float cellLeft = position.getLeft();
                                        float cellRight = position.getRight();
                                        float cellBottom = position.getBottom();
                                        
                                        // The line starts after the label
                                        float lineStart = cellLeft + labelMeasuredW + (labelMeasuredW > 0 ? 8f : 0f);
                                        
                                        // The line ends before the suffix at the end of the cell
                                        float lineEnd = cellRight - (afterMeasuredW > 0 ? (afterMeasuredW + 8f) : 0f);
                                        
                                        // The rule sits 2pt above the cell bottom. It starts 8pt
                                        // after the label, ends 8pt before the suffix, and is
                                        // skipped when nothing is left between them. In a 500pt
                                        // cell with a 30pt label and a 40pt suffix it runs from 38
                                        // to 452.
                                        float lineY = cellBottom + 2f;
                                        if (lineEnd > lineStart) {
                                            cb.moveTo(lineStart, lineY);
                                            cb.lineTo(lineEnd, lineY);
                                            cb.stroke();
                                        }
                                        
                                        // Draw suffix text if it exists
                                        if (afterMeasuredW > 0 && !afterMeasure.isEmpty()) {
                                            // The suffix is drawn as plain measured text in black,
                                            // right-aligned to the cell edge and 4pt above the
                                            // bottom. Its markup is not rendered.
                                            try {
                                                String[] partsB = cfg.bodyFontDef.split(",");
                                                String fName = partsB.length > 0 ? partsB[0].trim().toLowerCase() : "helvetica";
                                                BaseFont afterBaseFont;
                                                if (fName.contains("times") || fName.contains("serif")) {
                                                    afterBaseFont = BaseFont.createFont(afterBold ? "Times-Bold" : "Times-Roman", BaseFont.CP1252, false);
                                                } else if (fName.contains("courier") || fName.contains("mono")) {
                                                    afterBaseFont = BaseFont.createFont(afterBold ? "Courier-Bold" : "Courier", BaseFont.CP1252, false);
                                                } else {
                                                    afterBaseFont = BaseFont.createFont(afterBold ? "Helvetica-Bold" : "Helvetica", BaseFont.CP1252, false);
                                                }
                                                cb.beginText();
                                                cb.setFontAndSize(afterBaseFont, lineFontSize);
                                                cb.setColorFill(Color.BLACK);
                                                cb.setTextMatrix(cellRight - afterMeasuredW, cellBottom + 4f);
                                                cb.showText(afterMeasure);
                                                cb.endText();
                                            } catch(Exception ex) {}
                                        }
                                        cb.restoreState();
                                    });
                                    
                                    fillTable.addCell(fillCell);
                                    if (containerCell != null) containerCell.addElement(fillTable); else document.add(fillTable);
                                    isFirstOnPage = false;
                                } else {

                                    // A plain paragraph uses 1.3 times leading. From page 2 on,
                                    // top-level text is forced to black.
                                    Paragraph bp = new Paragraph();
                                    bp.setLeading(0f, 1.3f);
                                    applyPdfSpacing(bp, cfg.bodyFontDef);
                                    if (isFirstOnPage && pageCounter >= 2 && containerCell == null)
                                        bp.setSpacingBefore(topReserve(document));
                                    isFirstOnPage = false;
                                    bp.add(parseInlinePdfFormatting(tLine, cfg.bodyFontDef,
                                            pageCounter >= 2 && containerCell == null ? Color.BLACK : null,
                                            processor.inlineImages, cfg, writer));
                                    if (containerCell != null)
                                        containerCell.addElement(bp);
                                    else
                                        document.add(bp);
                                }
                            }
                        }
                    }
                }
            }
        }

        // A sub still open at end of input is rendered with the same font reductions as at an
        // explicit end, always at full width, and only if it collected lines.
        if (inSub && !subBuffer.isEmpty()) {
            PdfPTable subTable = new PdfPTable(1);
            subTable.setWidthPercentage(100f);
            subTable.setSplitLate(false);
            subTable.setSplitRows(true);
            subTable.setSpacingBefore(6f);
            subTable.setSpacingAfter(6f);

            PdfPCell subCell = new PdfPCell();
            subCell.setBorder(Rectangle.NO_BORDER);
            subCell.setPaddingTop(4f);
            subCell.setPaddingBottom(6f);
            subCell.setPaddingLeft(8f);
            subCell.setPaddingRight(8f);

            boolean isDarkCtx = cfg.inSectionDark;
            String subBgS = isDarkCtx ? cfg.subSectionDarkBg : cfg.subSectionBg;
            String subCBgS = isDarkCtx ? cfg.subSectionDarkContentBg : cfg.subSectionContentBg;
            String effSub = (subCBgS != null && !subCBgS.isEmpty()) ? subCBgS : subBgS;

            subCell.setCellEvent(new RoundedCellEvent(parseColor(effSub), parseColor(effSub), cfg.boxOpacity));

            String savedBodyFont = cfg.bodyFontDef, savedThFont = cfg.thFontDef, savedTdFont = cfg.tdFontDef;
            String savedH1Font = cfg.h1FontDef, savedH2Font = cfg.h2FontDef, savedH3Font = cfg.h3FontDef;
            String savedH4Font = cfg.h4FontDef, savedH5Font = cfg.h5FontDef, savedH6Font = cfg.h6FontDef;

            cfg.bodyFontDef = reduceFontSize(cfg.bodyFontDef, 2f, 7f);
            cfg.thFontDef = reduceFontSize(cfg.thFontDef, 2f, 7f);
            cfg.tdFontDef = reduceFontSize(cfg.tdFontDef, 2f, 7f);
            cfg.h1FontDef = reduceFontSize(cfg.h1FontDef, 4f, 10f);
            cfg.h2FontDef = reduceFontSize(cfg.h2FontDef, 3f, 10f);
            cfg.h3FontDef = reduceFontSize(cfg.h3FontDef, 2f, 9f);
            cfg.h4FontDef = reduceFontSize(cfg.h4FontDef, 2f, 8f);
            cfg.h5FontDef = reduceFontSize(cfg.h5FontDef, 1f, 8f);
            cfg.h6FontDef = reduceFontSize(cfg.h6FontDef, 1f, 7f);

            boolean savedInSubSection = cfg.inSubSection;
            cfg.inSubSection = true;
            processLines(subBuffer.toArray(new String[0]), document, subCell, cfg, writer, isFinalPass, processor,
                    pageCounter, false, tblIndex, imgIndex, tocIndex);
            cfg.inSubSection = savedInSubSection;

            cfg.bodyFontDef = savedBodyFont;
            cfg.thFontDef = savedThFont;
            cfg.tdFontDef = savedTdFont;
            cfg.h1FontDef = savedH1Font;
            cfg.h2FontDef = savedH2Font;
            cfg.h3FontDef = savedH3Font;
            cfg.h4FontDef = savedH4Font;
            cfg.h5FontDef = savedH5Font;
            cfg.h6FontDef = savedH6Font;

            subTable.addCell(subCell);
            if (containerCell != null)
                containerCell.addElement(subTable);
            else
                document.add(subTable);
        }

        // Collections still open at the end are flushed in this order: table, list, code block,
        // callout, waiting sections, waiting subs.
        if (!tableBuffer.isEmpty()) {
            flushPdfTable(tableBuffer, document, containerCell, locThFont, locTdFont, locThBorder, locTdBorder,
                    locTableBorder, locTableBg, currentTableMeta, cfg, writer, isFinalPass, processor.inlineImages,
                    pageCounter, processor);
        }
        if (!listBuffer.isEmpty()) {
            flushPdfList(listBuffer, document, containerCell, cfg.bodyFontDef, processor.inlineImages, cfg,
                    pageCounter, writer);
        }
        if (inCode) flushPdfCode(codeBuffer, document, containerCell, cfg);
        if (inCallout) flushPdfCallout(calloutBuffer, document, containerCell, calloutType, calloutSize, cfg,
                processor.inlineImages, pageCounter, writer);
        if (!pendingSections.isEmpty()) {
            flushPendingSections(pendingSections, pendingSectionWidths, pendingSectionEvents, document, containerCell);
            pendingSections.clear();
            pendingSectionWidths.clear();
            pendingSectionEvents.clear();
        }
        if (!pendingSubSections.isEmpty()) {
            flushPendingSubSections(pendingSubSections, pendingSubWidths, pendingSubEvents, document, containerCell);
            pendingSubSections.clear();
            pendingSubWidths.clear();
            pendingSubEvents.clear();
        }
    }
    /**
     * Emits a batch of pending sub-tables either as direct document elements or,
     * when {@code containerCell} is given, nested into that cell.
     *
     * <p>Single table: added directly.
     * <p>Multiple tables: grouped into rows whose width percentages sum to at most
     * 100 %. A row holding one table is added directly; a row holding several tables
     * is laid out side by side in a wrapper table that uses the width percentages as
     * relative column widths.
     */
    private void flushPendingSubSections(
            List<PdfPTable> subs, List<Float> widths, List<PdfPCellEvent> events,
            Document document, PdfPCell containerCell) throws DocumentException {

        // Empty input emits nothing, not even spacing.
        if (subs.isEmpty()) return;

        // Single table: add directly.
        if (subs.size() == 1) {
            // A lone table is emitted with its own spacing and width untouched, unlike tables
            // placed in a wrapper.
            if (containerCell != null) containerCell.addElement(subs.get(0));
            else document.add(subs.get(0));
            return;
        }

        // Group into rows: start a new row whenever adding the current table would
        // push the row's total width above the full row width (with a small tolerance).
        List<List<PdfPTable>> rows         = new ArrayList<>();
        List<List<Float>>     rowWidths    = new ArrayList<>();
        List<List<PdfPCellEvent>> rowEvents = new ArrayList<>();
        List<PdfPTable>        currentRow  = new ArrayList<>();
        List<Float>            currentRowWidths = new ArrayList<>();
        List<PdfPCellEvent>    currentRowEvents = new ArrayList<>();
        float currentRowTotal = 0f;
        final float maxRowWidth = 100f; // full row width in percent

        for (int i = 0; i < subs.size(); i++) {
            // The widths list needs at least subs.size() entries, and none of them may be null,
            // since unboxing a null entry throws.
            float w = widths.get(i);
            // A new row starts only when the current row already holds a table. A table wider than
            // 100 % therefore gets a row of its own and no empty row is ever recorded. The 0.5
            // tolerance keeps rounded thirds such as 33.4 + 33.3 + 33.4 = 100.1 on one row.
            if (!currentRow.isEmpty() && (currentRowTotal + w) > maxRowWidth + 0.5f) {
                rows.add(currentRow);
                rowWidths.add(currentRowWidths);
                rowEvents.add(currentRowEvents);
                currentRow       = new ArrayList<>();
                currentRowWidths = new ArrayList<>();
                currentRowEvents = new ArrayList<>();
                currentRowTotal  = 0f;
            }
            currentRow.add(subs.get(i));
            currentRowWidths.add(w);
            // The events list may be null or shorter than subs. Missing entries become null, which
            // keeps each row's event list index-aligned with its tables.
            currentRowEvents.add(events != null && i < events.size() ? events.get(i) : null);
            currentRowTotal += w;
        }
        // The last row is never closed inside the loop, so it is flushed here.
        if (!currentRow.isEmpty()) {
            rows.add(currentRow);
            rowWidths.add(currentRowWidths);
            rowEvents.add(currentRowEvents);
        }

        for (int rIdx = 0; rIdx < rows.size(); rIdx++) {
            List<PdfPTable> rowSubs        = rows.get(rIdx);
            List<Float>     rowSubWidths   = rowWidths.get(rIdx);
            List<PdfPCellEvent> rowSubEvents = rowEvents.get(rIdx);

            if (rowSubs.size() == 1) {
                // Row has only one table — emit directly.
                if (containerCell != null) containerCell.addElement(rowSubs.get(0));
                else document.add(rowSubs.get(0));
            } else {
                // Multiple tables side by side: wrap in an outer table.
                // The width percentages serve as relative column widths.
                int cols = rowSubs.size();
                float[] colWidths = new float[cols];
                for (int i = 0; i < cols; i++) colWidths[i] = rowSubWidths.get(i);

                // The width percentages act as relative weights, so a row totalling under 100 is
                // stretched to the full width. For example, widths 30 and 50 give columns of 37.5
                // % and 62.5 %.
                PdfPTable wrapper = new PdfPTable(colWidths);
                wrapper.setWidthPercentage(maxRowWidth);
                // Only the first wrapper gets space above. Later rows are separated solely by the
                // previous row's 6 pt spacing after.
                wrapper.setSpacingBefore(rIdx == 0 ? 6f : 0f);
                wrapper.setSpacingAfter(6f);

                for (int i = 0; i < cols; i++) {
                    PdfPTable sub = rowSubs.get(i);
                    PdfPCellEvent evt = rowSubEvents.get(i);
                    // These settings change the caller's table objects. Zero spacing and full
                    // width make each nested table fill its column, so the tops of adjacent
                    // columns line up.
                    sub.setSpacingBefore(0f);
                    sub.setSpacingAfter(0f);
                    sub.setWidthPercentage(100f);
                    // Clear the cell event of the inner table's first cell; the wrapper
                    // cell takes this table's pending event instead.
                    if (sub.getRows() != null && !sub.getRows().isEmpty()) {
                        PdfPRow innerRow = sub.getRow(0);
                        if (innerRow != null
                                && innerRow.getCells().length > 0
                                && innerRow.getCells()[0] != null) {
                            // The cell event is cleared even when this table has no pending event,
                            // so that first-cell event is never drawn in the side-by-side layout.
                            innerRow.getCells()[0].setCellEvent(null);
                        }
                    }
                    PdfPCell wrapCell = new PdfPCell();
                    wrapCell.setBorder(Rectangle.NO_BORDER);
                    wrapCell.setPadding(0f);
                    // 5 pt gap on the right for all columns except the last so
                    // adjacent columns are never flush.
                    wrapCell.setPaddingRight(i < cols - 1 ? 5f : 0f);
                    wrapCell.addElement(sub);
                    if (evt != null) {
                        // Inset the event's drawing area by the same right gap.
                        float gapRight = i < cols - 1 ? 5f : 0f;
                        // The inset equals the right padding, so the event draws only over the
                        // area the nested table occupies. For example, a cell spanning 0–200 pt
                        // has its event drawn over 0–195 pt.
                        if (gapRight > 0f) {
                            wrapCell.setCellEvent(new InsetCellEvent(evt, 0f, gapRight, 0f, 0f));
                        } else {
                            wrapCell.setCellEvent(evt);
                        }
                    }
                    wrapper.addCell(wrapCell);
                }

                if (containerCell != null) containerCell.addElement(wrapper);
                else document.add(wrapper);
            }
        }
    }

    // ── Stepper widget ────────────────────────────────────────────────────────

    /**
     * Renders a horizontal step indicator using a single-row PdfPTable.
     * Each step is a draw-only cell painted by {@link StepperCellEvent}.
     * When at least one step has body text, a separate body table is added
     * beneath the stepper row.
     */
    private void renderPdfStepper(com.lowagie.text.Document document,
                                   PdfPCell containerCell,
                                   String style, String fillColor, String activeColor,
                                   String textColor, java.util.List<String[]> steps,
                                   CreoleProcessor.DocumentConfig cfg,
                                   com.lowagie.text.pdf.PdfWriter writer,
                                   java.util.Map<String, byte[]> inlineImages,
                                   int pageCounter,
                                   CreoleProcessor processor)
            throws DocumentException {

        // With no steps, neither the stepper row nor the body table is added.
        if (steps.isEmpty()) return;

        // fillColor and textColor must be non-null. An empty string selects the built-in default
        // colour.
        Color defaultFill = parseColor(fillColor.isEmpty()  ? "#f2dfc7" : fillColor);
        Color defaultText = parseColor(textColor.isEmpty()  ? "#334155" : textColor);
        // A null style does not match, so the non-workflow look is used.
        boolean isWorkflow = "workflow".equalsIgnoreCase(style);

        // Build a single-row table: one cell per step, painted by StepperCellEvent.
        int n = steps.size();
        // Each cell gets equal width.
        float[] colWidths = new float[n];
        for (int i = 0; i < n; i++) colWidths[i] = 1f;

        PdfPTable stepperTable = new PdfPTable(colWidths);
        stepperTable.setWidthPercentage(100f);
        stepperTable.setSpacingBefore(4f);
        stepperTable.setSpacingAfter(2f);
        stepperTable.setSplitLate(false);

        for (int i = 0; i < n; i++) {
            // Each step array must have at least four entries: name, icon, body and per-step
            // colour. Any entry may be null.
            String[] step = steps.get(i);
            String name         = step[0] != null ? step[0] : "";
            String icon         = step[1] != null ? step[1] : "";
            String perStepColor = step[3] != null ? step[3] : "";
            Color cellBg = perStepColor.isEmpty() ? defaultFill : parseColor(perStepColor);
            boolean isFirst = (i == 0);
            boolean isLast  = (i == n - 1);

            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            // The cell has no content, so the fixed height alone gives the event a 44 pt area to
            // paint.
            cell.setFixedHeight(44f);
            cell.setPadding(0f);

            // All draw work happens inside the cell event.
            cell.setCellEvent(new StepperCellEvent(
                    cellBg, defaultText, isFirst, isLast, isWorkflow,
                    icon, name));

            stepperTable.addCell(cell);
        }

        if (containerCell != null) {
            containerCell.addElement(stepperTable);
        } else {
            document.add(stepperTable);
        }

        // Render step body content only when at least one step has text content.
        boolean anyBody = false;
        for (String[] s : steps) if (s[2] != null && !s[2].isEmpty()) { anyBody = true; break; }

        if (anyBody) {
            // Body row: one cell per step, matching stepper's column layout.
            PdfPTable bodyTable = new PdfPTable(colWidths);
            bodyTable.setWidthPercentage(100f);
            bodyTable.setSpacingBefore(2f);
            bodyTable.setSpacingAfter(8f);

            int stepCount = steps.size();
            for (int sIdx = 0; sIdx < stepCount; sIdx++) {
                String[] step = steps.get(sIdx);
                PdfPCell bCell = new PdfPCell();
                bCell.setBorder(Rectangle.NO_BORDER);
                bCell.setPaddingTop(4f);
                bCell.setPaddingBottom(4f);
                bCell.setPaddingLeft(8f);
                // Every column but the last gets a wider right gap, 16 pt instead of 8 pt, so text
                // in neighbouring columns does not run together.
                bCell.setPaddingRight(sIdx < stepCount - 1 ? 16f : 8f);
                bCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                bCell.setVerticalAlignment(Element.ALIGN_TOP);

                String body = step[2] != null ? step[2] : "";
                if (!body.isEmpty()) {
                    // Both LF and CRLF line endings split into the same lines.
                    String[] bodyLines = body.split("\\r?\\n");
                    try {
                        // processLines appends the Creole-rendered body elements into bCell.
                        int[] tmpTbl = {0}, tmpImg = {0}, tmpToc = {0};
                        // If processLines throws after adding some elements to bCell, the fallback
                        // paragraph is appended after them.
                        processLines(bodyLines, document, bCell, cfg, writer,
                                false, processor, pageCounter, false, tmpTbl, tmpImg, tmpToc);
                    } catch (Exception ex) {
                        // Fallback: plain paragraph if processLines fails.
                        Paragraph bp = new Paragraph();
                        bp.setAlignment(Paragraph.ALIGN_LEFT);
                        // The fallback renders the raw body text inline with Helvetica 10 in the
                        // default text colour.
                        bp.add(parseInlinePdfFormatting(body,
                                "Helvetica,10,normal," + colorToHex(defaultText),
                                defaultText, inlineImages, cfg, writer));
                        bCell.addElement(bp);
                    }
                }
                bodyTable.addCell(bCell);
            }

            if (containerCell != null) {
                containerCell.addElement(bodyTable);
            } else {
                document.add(bodyTable);
            }
        }
    }

    // ── Vector icon drawing helpers ──────────────────────────────────────────

    /** Returns true when the icon name is one of the supported vector silhouettes. */
    private boolean isKnownIcon(String name) {
        if (name == null || name.isEmpty()) return false;
        // Matching ignores case. This list must stay in step with the cases in drawIcon, or a name
        // may be reported as known yet draw nothing.
        switch (name.toLowerCase()) {
            case "glass": case "search": case "magnifier": case "zoom":
            case "wrench": case "tool" : case "tools":
            case "check": case "done": case "ok": case "tick":
            case "cross": case "x": case "error": case "fail":
            case "star": case "heart":
            case "info": case "warn": case "warning": case "alert":
            case "gear": case "settings": case "cog":
            case "flag": case "arrow": case "next":
            case "home": case "mail": case "email":
            case "phone": case "clock": case "time":
            case "lock": case "user": case "person":
            case "circle": case "plus": case "minus":
                return true;
            default: return false;
        }
    }

    /**
     * Draws a simple vector silhouette for the named icon centered at (cx, cy)
     * with the given size, using the supplied color.
     */
    private void drawIcon(com.lowagie.text.pdf.PdfContentByte cb, String name,
            float cx, float cy, float size, java.awt.Color color) {
        // A null name draws nothing. An unknown name also draws nothing, but still passes through
        // the save and restore.
        if (name == null) return;
        float r  = size / 2f;
        // The line width scales with size but never drops below 1.2 pt. For example, size 20 gives
        // 2.0 pt and size 8 gives 1.2 pt.
        float lw = Math.max(1.2f, size * 0.1f);
        // Every colour, width, cap and join change below stays between this saveState and the
        // restoreState at the end, so none of it leaks into the caller's canvas. Keep the two
        // paired.
        cb.saveState();
        cb.setColorStroke(color);
        cb.setColorFill(color);
        cb.setLineWidth(lw);
        cb.setLineCap(com.lowagie.text.pdf.PdfContentByte.LINE_CAP_ROUND);
        cb.setLineJoin(com.lowagie.text.pdf.PdfContentByte.LINE_JOIN_ROUND);
        switch (name.toLowerCase()) {
            case "glass": case "search": case "magnifier": case "zoom": {
                float circR  = r * 0.55f;
                float circCx = cx - r * 0.15f;
                float circCy = cy + r * 0.15f;
                cb.circle(circCx, circCy, circR);
                cb.stroke();
                // The handle starts on the lens rim at −45°, its lower right, and runs to the
                // icon's lower-right corner.
                float angle = (float) Math.toRadians(-45);
                float hx1 = circCx + (float) Math.cos(angle) * circR;
                float hy1 = circCy + (float) Math.sin(angle) * circR;
                float hx2 = cx + r * 0.75f, hy2 = cy - r * 0.75f;
                cb.moveTo(hx1, hy1); cb.lineTo(hx2, hy2); cb.stroke();
                break;
            }
            case "wrench": case "tool": case "tools": {
                float headCx = cx - r * 0.45f, headCy = cy + r * 0.45f, headR = r * 0.45f;
                cb.setLineWidth(lw * 1.2f);
                // The head is a hexagon offset by −30°. Skipping k = 4 and k = 5 leaves out the
                // edges from 210° to 330°, opening the jaw at the bottom.
                for (int k = 0; k < 6; k++) {
                    double a1 = Math.PI / 3 * k - Math.PI / 6;
                    double a2 = Math.PI / 3 * (k + 1) - Math.PI / 6;
                    float x1 = headCx + (float) Math.cos(a1) * headR, y1 = headCy + (float) Math.sin(a1) * headR;
                    float x2 = headCx + (float) Math.cos(a2) * headR, y2 = headCy + (float) Math.sin(a2) * headR;
                    if (k == 4 || k == 5) continue;
                    cb.moveTo(x1, y1); cb.lineTo(x2, y2);
                }
                cb.stroke();
                cb.setLineWidth(lw * 1.8f);
                cb.moveTo(headCx + headR * 0.3f, headCy - headR * 0.3f);
                cb.lineTo(cx + r * 0.75f, cy - r * 0.75f);
                cb.stroke();
                break;
            }
            case "check": case "done": case "ok": case "tick":
                cb.setLineWidth(lw * 1.4f);
                cb.moveTo(cx - r * 0.7f, cy - r * 0.05f);
                cb.lineTo(cx - r * 0.15f, cy - r * 0.55f);
                cb.lineTo(cx + r * 0.75f, cy + r * 0.5f);
                cb.stroke(); break;
            case "cross": case "x": case "error": case "fail":
                cb.setLineWidth(lw * 1.4f);
                cb.moveTo(cx - r * 0.65f, cy - r * 0.65f); cb.lineTo(cx + r * 0.65f, cy + r * 0.65f);
                cb.moveTo(cx - r * 0.65f, cy + r * 0.65f); cb.lineTo(cx + r * 0.65f, cy - r * 0.65f);
                cb.stroke(); break;
            case "star": {
                float outerR = r * 0.85f, innerR = outerR * 0.4f;
                cb.moveTo(cx, cy + outerR);
                // Ten vertices alternate between the outer and inner radius in 36° steps, starting
                // at the top (90°).
                for (int k = 0; k < 10; k++) {
                    double angle = Math.PI / 2 + Math.PI / 5 * k;
                    float rr = (k % 2 == 0) ? outerR : innerR;
                    float px = cx + (float) Math.cos(angle) * rr, py = cy + (float) Math.sin(angle) * rr;
                    if (k == 0) cb.moveTo(px, py); else cb.lineTo(px, py);
                }
                cb.closePath(); cb.fill(); break;
            }
            case "heart": {
                float cr = r * 0.3f, lcx = cx - r * 0.3f, rcx = cx + r * 0.3f, cyTop = cy + r * 0.2f;
                // The two filled circles form the lobes. The triangle below joins them and ends in
                // the point.
                cb.circle(lcx, cyTop, cr); cb.circle(rcx, cyTop, cr); cb.fill();
                cb.moveTo(cx - r * 0.7f, cyTop); cb.lineTo(cx + r * 0.7f, cyTop);
                cb.lineTo(cx, cy - r * 0.75f);   cb.closePath(); cb.fill();
                break;
            }
            case "info": {
                cb.setLineWidth(lw);
                cb.circle(cx, cy, r * 0.8f); cb.stroke();
                cb.circle(cx, cy + r * 0.35f, lw * 0.7f); cb.fill();
                cb.setLineWidth(lw * 1.4f);
                cb.moveTo(cx, cy - r * 0.45f); cb.lineTo(cx, cy + r * 0.1f); cb.stroke();
                break;
            }
            case "warn": case "warning": case "alert": {
                cb.moveTo(cx, cy + r * 0.8f);
                cb.lineTo(cx + r * 0.85f, cy - r * 0.6f);
                cb.lineTo(cx - r * 0.85f, cy - r * 0.6f);
                cb.closePath(); cb.stroke();
                cb.setLineWidth(lw * 1.3f);
                cb.moveTo(cx, cy - r * 0.35f); cb.lineTo(cx, cy + r * 0.25f); cb.stroke();
                cb.circle(cx, cy - r * 0.5f, lw * 0.6f); cb.fill();
                break;
            }
            case "gear": case "settings": case "cog": {
                int teeth = 8;
                float outerR2 = r * 0.85f, innerR2 = r * 0.60f;
                for (int k = 0; k < teeth * 2; k++) {
                    // Sixteen vertices 22.5° apart alternate between the outer and inner radius,
                    // giving eight teeth.
                    double angle = Math.PI * 2 / (teeth * 2) * k;
                    float rr = (k % 2 == 0) ? outerR2 : innerR2;
                    float px = cx + (float) Math.cos(angle) * rr, py = cy + (float) Math.sin(angle) * rr;
                    if (k == 0) cb.moveTo(px, py); else cb.lineTo(px, py);
                }
                cb.closePath(); cb.fill();
                // The hub is painted white rather than cut out, so it shows white whatever lies
                // underneath.
                cb.setColorFill(java.awt.Color.WHITE); cb.circle(cx, cy, r * 0.25f); cb.fill();
                cb.setColorFill(color);
                break;
            }
            case "flag":
                cb.setLineWidth(lw * 1.3f);
                cb.moveTo(cx - r * 0.55f, cy - r * 0.8f); cb.lineTo(cx - r * 0.55f, cy + r * 0.8f); cb.stroke();
                cb.moveTo(cx - r * 0.5f, cy + r * 0.75f); cb.lineTo(cx + r * 0.7f, cy + r * 0.55f);
                cb.lineTo(cx + r * 0.3f, cy + r * 0.25f); cb.lineTo(cx + r * 0.7f, cy - r * 0.05f);
                cb.lineTo(cx - r * 0.5f, cy + r * 0.15f); cb.closePath(); cb.fill();
                break;
            case "arrow": case "next":
                cb.setLineWidth(lw * 1.4f);
                cb.moveTo(cx - r * 0.75f, cy); cb.lineTo(cx + r * 0.75f, cy); cb.stroke();
                cb.moveTo(cx + r * 0.75f, cy); cb.lineTo(cx + r * 0.25f, cy + r * 0.45f);
                cb.lineTo(cx + r * 0.25f, cy - r * 0.45f); cb.closePath(); cb.fill();
                break;
            case "home":
                cb.moveTo(cx, cy + r * 0.75f);
                cb.lineTo(cx + r * 0.8f, cy + r * 0.05f); cb.lineTo(cx + r * 0.6f, cy + r * 0.05f);
                cb.lineTo(cx + r * 0.6f, cy - r * 0.7f);  cb.lineTo(cx - r * 0.6f, cy - r * 0.7f);
                cb.lineTo(cx - r * 0.6f, cy + r * 0.05f); cb.lineTo(cx - r * 0.8f, cy + r * 0.05f);
                cb.closePath(); cb.fill();
                break;
            case "mail": case "email": {
                cb.setLineWidth(lw);
                float envW = r * 1.6f, envH = r * 1.0f;
                cb.rectangle(cx - envW / 2, cy - envH / 2, envW, envH); cb.stroke();
                cb.moveTo(cx - envW / 2, cy + envH / 2);
                cb.lineTo(cx, cy);
                cb.lineTo(cx + envW / 2, cy + envH / 2); cb.stroke();
                break;
            }
            case "phone":
                cb.setLineWidth(lw * 1.3f);
                cb.moveTo(cx - r * 0.6f, cy + r * 0.3f); cb.lineTo(cx - r * 0.3f, cy + r * 0.6f);
                cb.lineTo(cx + r * 0.6f, cy - r * 0.3f); cb.lineTo(cx + r * 0.3f, cy - r * 0.6f);
                cb.closePath(); cb.fill();
                break;
            case "clock": case "time":
                cb.setLineWidth(lw);
                cb.circle(cx, cy, r * 0.85f); cb.stroke();
                cb.setLineWidth(lw * 1.2f);
                cb.moveTo(cx, cy); cb.lineTo(cx, cy + r * 0.55f); cb.stroke();
                cb.moveTo(cx, cy); cb.lineTo(cx + r * 0.4f, cy); cb.stroke();
                break;
            case "lock": {
                cb.setLineWidth(lw * 1.1f);
                float shackleR = r * 0.4f, shackleCy = cy + r * 0.2f;
                // An arc from 0° to 180° within the square around the shackle centre draws the
                // upper half-circle.
                cb.arc(cx - shackleR, shackleCy - shackleR, cx + shackleR, shackleCy + shackleR, 0, 180);
                cb.stroke();
                float bodyW = r * 1.1f, bodyH = r * 0.85f;
                cb.rectangle(cx - bodyW / 2, cy - r * 0.7f, bodyW, bodyH); cb.fill();
                cb.setColorFill(java.awt.Color.WHITE);
                // The keyhole is painted white over the filled body.
                cb.circle(cx, cy - r * 0.25f, lw * 0.7f); cb.fill();
                cb.setColorFill(color);
                break;
            }
            case "user": case "person":
                cb.circle(cx, cy + r * 0.35f, r * 0.30f); cb.fill();
                cb.moveTo(cx - r * 0.7f, cy - r * 0.7f);
                cb.curveTo(cx - r * 0.7f, cy - r * 0.1f, cx + r * 0.7f, cy - r * 0.1f, cx + r * 0.7f, cy - r * 0.7f);
                cb.closePath(); cb.fill();
                break;
            case "circle":
                cb.circle(cx, cy, r * 0.75f); cb.fill(); break;
            case "plus":
                cb.setLineWidth(lw * 1.6f);
                cb.moveTo(cx - r * 0.7f, cy); cb.lineTo(cx + r * 0.7f, cy);
                cb.moveTo(cx, cy - r * 0.7f); cb.lineTo(cx, cy + r * 0.7f); cb.stroke(); break;
            case "minus":
                cb.setLineWidth(lw * 1.6f);
                cb.moveTo(cx - r * 0.7f, cy); cb.lineTo(cx + r * 0.7f, cy); cb.stroke(); break;
            default: break;
        }
        cb.restoreState();
    }
 
 
    /**
     * Alpha is dropped and the digits are lowercase: Color(255, 128, 0) gives "#ff8000".
     */
    private String colorToHex(Color c) { 
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()); 
    } 

    /**
     * Draws one step of a stepper bar: a chevron or rounded rectangle behind the cell, with an
     * optional icon and label centered over it.
     */
    private class StepperCellEvent implements PdfPCellEvent {
        private final Color fill;
        private final Color textColor;
        private final boolean isFirst;
        private final boolean isLast;
        private final boolean chevron;
        private final String icon;   // icon name, or null
        private final String label;

        StepperCellEvent(Color fill, Color textColor, boolean isFirst, boolean isLast, boolean chevron, String icon, String label) {
            this.fill = fill; this.textColor = textColor; this.isFirst = isFirst;
            this.isLast = isLast; this.chevron = chevron; this.icon = icon; this.label = label;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            // The shape goes on the background canvas, under the cell's text, and the label on the
            // text canvas, above everything.
            PdfContentByte cbBg = canvases[PdfPTable.BACKGROUNDCANVAS];
            PdfContentByte cbFg = canvases[PdfPTable.TEXTCANVAS];

            float x = position.getLeft();
            float y = position.getBottom();
            float w = position.getWidth();
            float h = position.getHeight();

            // The arrow depth is half the height, capped at 18pt. A 30pt cell gets a 15pt notch
            // and a 50pt cell gets 18pt.
            float notch = Math.min(h * 0.5f, 18f);
            float gap = 0f; // no inner padding so chevrons touch

            // Draw background polygon/rounded-rect in content layer 1.
            cbBg.saveState();
            cbBg.setColorFill(fill);

            float visualLeft;
            float visualRight;

            if (chevron) {
                float leftFlatX  = x;
                // The first step has a flat left edge and the last a flat right edge. Every other
                // step is cut in on the left and pointed on the right, so with a gap of 0 adjacent
                // steps interlock.
                float leftTipX   = isFirst ? x : x + notch;
                float rightFlatX = isLast  ? x + w : x + w - notch - gap;
                float rightTipX  = isLast  ? x + w : x + w - gap;

                cbBg.moveTo(leftFlatX,     y);          // bottom-left flat
                if (!isFirst) cbBg.lineTo(leftTipX,  y + h / 2f);  // inward tip mid-left
                cbBg.lineTo(leftFlatX,     y + h);      // top-left flat
                cbBg.lineTo(rightFlatX,    y + h);      // top-right flat
                if (!isLast)  cbBg.lineTo(rightTipX, y + h / 2f);  // outward tip mid-right
                cbBg.lineTo(rightFlatX,    y);          // bottom-right flat
                cbBg.closePath();
                cbBg.fill();

                // Center text over the visual body span between arrowheads
                visualLeft  = isFirst ? leftFlatX  : leftTipX;
                visualRight = isLast  ? rightFlatX : rightFlatX;
            } else {
                // The rectangle is inset 2pt on each side with a 4pt corner radius, so
                // neighbouring rounded steps stay apart.
                cbBg.roundRectangle(x + 2f, y + 2f, w - 4f, h - 4f, 4f);
                cbBg.fill();
                visualLeft  = x;
                visualRight = x + w;
            }
            cbBg.restoreState();

            // Draw optional icon left of label, then centered label, in foreground layer.
            cbFg.saveState();
            try {
                float centerX = (visualLeft + visualRight) / 2f;
                float centerY = y + h / 2f;
                float iconSize = 14f;   // square icon side length in points
                float iconGap = 6f;    // gap between icon and label text
                // The font is created on every layout call. The label is measured at the same 11pt
                // used to draw it, so the centering matches.
                BaseFont labelBaseFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
                float labelW = (label != null && !label.isEmpty())
                        ? labelBaseFont.getWidthPoint(label, 11f) : 0f;
                // An icon that isKnownIcon rejects is dropped, and the label is centered alone.
                boolean hasIcon = icon != null && !icon.isEmpty() && isKnownIcon(icon);
                float iconBoxW = hasIcon ? iconSize : 0f;
                // The icon and label are centered as one group. With an icon and a 40pt label,
                // totalW is 14 + 6 + 40 = 60, startX is centerX - 30 and the text starts at startX
                // + 20.
                float totalW = iconBoxW + (hasIcon && labelW > 0 ? iconGap : 0f) + labelW;
                float startX = centerX - totalW / 2f;   // left edge of icon+label group
                // The baseline sits 3.5pt below the middle so the 11pt text looks vertically
                // centered.
                float baselineY = centerY - 3.5f;

                if (hasIcon) {
                    // Draw icon centered in its slot
                    float iconCx = startX + iconSize / 2f;
                    float iconCy = centerY;   // vertical center of cell
                    drawIcon(cbFg, icon, iconCx, iconCy, iconSize, textColor);
                }
                if (label != null && !label.isEmpty()) {
                    cbFg.beginText();
                    cbFg.setFontAndSize(labelBaseFont, 11f);
                    cbFg.setColorFill(textColor);
                    cbFg.setTextMatrix(startX + iconBoxW + (hasIcon ? iconGap : 0f), baselineY);
                    cbFg.showText(label);
                    cbFg.endText();
                }
            } catch (Exception e) {
                // Errors are only logged, so one step that fails to draw does not abort the table.
                // restoreState still runs afterward.
                System.err.println("[stepper] drawing error: " + e.getMessage());
            }
            cbFg.restoreState();
        }
    }

    /**
     * sections, widths and events are parallel lists read by the same index. widths holds
     * percentages of the row.
     */
    private void flushPendingSections(java.util.List<PdfPTable> sections,
                                      java.util.List<Float> widths,
                                      java.util.List<PdfPCellEvent> events,
                                      Document document, PdfPCell containerCell)
            throws DocumentException {
        if (sections.isEmpty()) return;
 
        if (sections.size() == 1) {
            if (containerCell != null) containerCell.addElement(sections.get(0));
            else document.add(sections.get(0));
        } else {
            // Group sections IN ORDER into rows based on baseWidth accumulation up to 100%.
            java.util.List<java.util.List<PdfPTable>> rows = new java.util.ArrayList<>(); 
            java.util.List<java.util.List<Float>> rowWidths = new java.util.ArrayList<>(); 
            java.util.List<java.util.List<PdfPCellEvent>> rowEvents = new java.util.ArrayList<>(); 
 
            java.util.List<PdfPTable> currentRow = new java.util.ArrayList<>();
            java.util.List<Float> currentRowWidths = new java.util.ArrayList<>();
            java.util.List<PdfPCellEvent> currentRowEvents = new java.util.ArrayList<>();
            float currentRowTotal = 0f;
 
            // Wrapping uses 100% as the row capacity, with a small tolerance for rounding.
            float maxRowWidth = 100f;
 
            for (int i = 0; i < sections.size(); i++) {
                float w = widths.get(i);
                // Sections are packed greedily in input order. A section opens a new row when it
                // would push the total past 100.5, so three sections of 33.33 still share a row.
                // Widths 50, 30, 40 give the rows [50, 30] and [40]. The non-empty check puts a
                // section wider than 100 on its own row instead of leaving an empty row before it.
                if (!currentRow.isEmpty() && (currentRowTotal + w > maxRowWidth + 0.5f)) {
                    rows.add(currentRow);
                    rowWidths.add(currentRowWidths);
                    rowEvents.add(currentRowEvents);
                    currentRow = new java.util.ArrayList<>();
                    currentRowWidths = new java.util.ArrayList<>();
                    currentRowEvents = new java.util.ArrayList<>();
                    currentRowTotal = 0f;
                }
                currentRow.add(sections.get(i));
                currentRowWidths.add(w);
                currentRowEvents.add(events.get(i));
                currentRowTotal += w;
            }
            if (!currentRow.isEmpty()) {
                rows.add(currentRow);
                rowWidths.add(currentRowWidths);
                rowEvents.add(currentRowEvents);
            }
 
            for (int rIdx = 0; rIdx < rows.size(); rIdx++) {
                java.util.List<PdfPTable> rowSections = rows.get(rIdx);
                java.util.List<Float> rowSectionWidths = rowWidths.get(rIdx);
                java.util.List<PdfPCellEvent> rowSectionEvents = rowEvents.get(rIdx);
                 
                // A lone section in a row is added as it is: no wrapper is built, its spacing is
                // kept and its entry in events is not applied.
                if (rowSections.size() == 1) {
                    if (containerCell != null) containerCell.addElement(rowSections.get(0));
                    else document.add(rowSections.get(0));
                } else {
                    int cols = rowSections.size();
                    float[] colWidths = new float[cols];
                    for (int i = 0; i < cols; i++) {
                        colWidths[i] = rowSectionWidths.get(i);
                    }
 
                    // Column widths are relative, so a row of 50 and 30 is laid out as 62.5% and
                    // 37.5% of the full width.
                    PdfPTable wrapper = new PdfPTable(colWidths);
                    wrapper.setWidthPercentage(100f);
                    // Only the first row gets space before it. Every row gets 15pt after, which
                    // also separates consecutive rows.
                    wrapper.setSpacingBefore(rIdx == 0 ? 15f : 0f);
                    wrapper.setSpacingAfter(15f);
 
                    for (int i = 0; i < cols; i++) {
                        PdfPTable section = rowSections.get(i);
                        PdfPCellEvent evt = rowSectionEvents.get(i);
                         
                        // These changes, and the event removal below, modify the caller's section
                        // tables in place.
                        section.setSpacingBefore(0f);
                        section.setSpacingAfter(0f);
                        section.setWidthPercentage(100f);
 
                        // Strip CellEvent from inner header cell to prevent double-rendering.
                        if (section.getRows() != null && !section.getRows().isEmpty()) {
                            PdfPRow innerRow = section.getRow(0);
                            if (innerRow != null && innerRow.getCells().length > 0 && innerRow.getCells()[0] != null) {
                                innerRow.getCells()[0].setCellEvent(null);
                            }
                        }
 
                        PdfPCell wrapCell = new PdfPCell();
                        wrapCell.setBorder(PdfPCell.NO_BORDER);
                        wrapCell.setPadding(0f);
                        // A 5pt right padding on every cell but the last forms the gutter between
                        // columns. The event inset below uses the same 5pt.
                        wrapCell.setPaddingRight(i < cols - 1 ? 5f : 0f);
                        wrapCell.addElement(section);
                        if (evt != null) {
                            float gapRight = i < cols - 1 ? 5f : 0f;
                            // Shrink the event's rectangle on the right so it stops before the gap.
                            if (gapRight > 0f) {
                                wrapCell.setCellEvent(new InsetCellEvent(evt, 0f, gapRight, 0f, 0f));
                            } else {
                                wrapCell.setCellEvent(evt);
                            }
                        }
                        wrapper.addCell(wrapCell);
                    }
                     
                    if (containerCell != null) containerCell.addElement(wrapper);
                    else document.add(wrapper);
                }
            }
        }
    }
    /**
     * styleDef is "background,borderWidth,borderColor,position,padding", for example
     * "#eeeeee,2,#336699,left,8". Missing fields fall back to none, 0, black, bottom and 0. A
     * non-numeric width or padding throws NumberFormatException.
     */
    private void renderPdfHeading(Paragraph p, String styleDef, Document document, PdfPCell currentSectionCell) throws DocumentException {
        if (styleDef == null || styleDef.isEmpty() || styleDef.matches("none,0(,.*)?")) {
            // No decoration — add paragraph directly
            if (currentSectionCell != null) currentSectionCell.addElement(p);
            else document.add(p);
            return;
        }

        String[] parts = styleDef.split(",");
        String bg = parts.length > 0 ? parts[0].trim() : "none";
        float bw = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 0f;
        Color bc = parseColor(parts.length > 2 ? parts[2].trim() : "#000000");
        String pos = parts.length > 3 ? parts[3].trim().toLowerCase() : "bottom";
        float pad = parts.length > 4 ? Float.parseFloat(parts[4].trim()) : 0f;

        PdfPTable hTable = new PdfPTable(1);
        hTable.setWidthPercentage(100);
        hTable.setSpacingBefore(p.getSpacingBefore());
        // Spacing moves from the paragraph to the wrapping table so it is not applied twice. Space
        // after defaults to 10pt when the paragraph has none.
        hTable.setSpacingAfter(p.getSpacingAfter() > 0 ? p.getSpacingAfter() : 10f);
        p.setSpacingBefore(0f);
        p.setSpacingAfter(0f);

        PdfPCell hCell = new PdfPCell(p);
        hCell.setBorder(Rectangle.NO_BORDER);

        if (!bg.equals("none") && !bg.equals("transparent")) {
            hCell.setBackgroundColor(parseColor(bg));
        }

        // An unknown position leaves the cell with no border even when a width is given.
        if (bw > 0) {
            if (pos.equals("bottom")) {
                hCell.setBorder(Rectangle.BOTTOM);
                hCell.setBorderWidthBottom(bw);
                hCell.setBorderColorBottom(bc);
            } else if (pos.equals("top")) {
                hCell.setBorder(Rectangle.TOP);
                hCell.setBorderWidthTop(bw);
                hCell.setBorderColorTop(bc);
            } else if (pos.equals("left")) {
                hCell.setBorder(Rectangle.LEFT);
                hCell.setBorderWidthLeft(bw);
                hCell.setBorderColorLeft(bc);
            } else if (pos.equals("right")) {
                hCell.setBorder(Rectangle.RIGHT);
                hCell.setBorderWidthRight(bw);
                hCell.setBorderColorRight(bc);
            } else if (pos.equals("all")) {
                hCell.setBorder(Rectangle.BOX);
                hCell.setBorderWidth(bw);
                hCell.setBorderColor(bc);
            }
        }

        // Left and right rules get 2pt top and bottom padding. An unknown position pads all sides
        // equally.
        if (pad > 0) {
            if (pos.equals("bottom")) {
                hCell.setPaddingBottom(pad);
                hCell.setPaddingTop(0f);
                hCell.setPaddingLeft(0f);
                hCell.setPaddingRight(0f);
            } else if (pos.equals("top")) {
                hCell.setPaddingTop(pad);
                hCell.setPaddingBottom(0f);
                hCell.setPaddingLeft(0f);
                hCell.setPaddingRight(0f);
            } else if (pos.equals("left")) {
                hCell.setPaddingLeft(pad);
                hCell.setPaddingTop(2f);
                hCell.setPaddingBottom(2f);
                hCell.setPaddingRight(0f);
            } else if (pos.equals("right")) {
                hCell.setPaddingRight(pad);
                hCell.setPaddingTop(2f);
                hCell.setPaddingBottom(2f);
                hCell.setPaddingLeft(0f);
            } else {
                hCell.setPadding(pad);
            }
        } else {
            hCell.setPadding(0f);
        }

        hTable.addCell(hCell);

        if (currentSectionCell != null) {
            currentSectionCell.addElement(hTable);
        } else {
            document.add(hTable);
        }
    }

    private void drawPieWedge(PdfTemplate tp, float cx, float cy, float r,
                              float startDeg, float sweepDeg) {
        double startRad = Math.toRadians(startDeg);
        float x1 = cx + r * (float) Math.cos(startRad);
        float y1 = cy + r * (float) Math.sin(startRad);
        // The wedge starts at the center, so closePath adds the second radius.
        tp.moveTo(cx, cy);
        tp.lineTo(x1, y1);

        // Approximate arc with Bezier segments of <=90 deg each
        float remaining = sweepDeg;
        float currentDeg = startDeg;
        // The 0.001 threshold stops the loop on float leftovers from repeated subtraction. A zero
        // sweep draws no curve, leaving only the radius line.
        while (Math.abs(remaining) > 0.001f) {
            float segSweep = Math.abs(remaining) > 90f ? (remaining > 0 ? 90f : -90f) : remaining;
            double a1 = Math.toRadians(currentDeg);
            double a2 = Math.toRadians(currentDeg + segSweep);
            // alpha is the control-point distance, as a fraction of r, that lets one cubic Bezier
            // follow a circular arc. For 90 degrees it is 4/3 * tan(22.5°) ≈ 0.552. Keeping
            // segments at 90 degrees or less keeps the error small, so a 200-degree sweep is drawn
            // as 90, 90 and 20.
            float alpha = (float) (4.0 / 3.0 * Math.tan(Math.toRadians(segSweep) / 4.0));
            float px1 = cx + r * (float) Math.cos(a1);
            float py1 = cy + r * (float) Math.sin(a1);
            float px2 = cx + r * (float) Math.cos(a2);
            float py2 = cy + r * (float) Math.sin(a2);

            // The control points lie on the tangent at each end. A negative sweep gives a negative
            // alpha, which bends the curve clockwise.
            float cp1x = px1 - alpha * r * (float) Math.sin(a1);
            float cp1y = py1 + alpha * r * (float) Math.cos(a1);
            float cp2x = px2 + alpha * r * (float) Math.sin(a2);
            float cp2y = py2 - alpha * r * (float) Math.cos(a2);

            tp.curveTo(cp1x, cp1y, cp2x, cp2y, px2, py2);
            currentDeg += segSweep;
            remaining -= segSweep;
        }

        tp.closePath();
        tp.fill();
    }

    private void drawArcBand(PdfTemplate tp, float cx, float cy,
                             float outerR, float innerR,
                             float startDeg, float sweepDeg) {
        // Ring segment: outer arc and inner arc joined by radial lines.
        double startRad = Math.toRadians(startDeg);
        float outerStartX = cx + outerR * (float) Math.cos(startRad);
        float outerStartY = cy + outerR * (float) Math.sin(startRad);
        tp.moveTo(outerStartX, outerStartY);

        // Outer arc — Bezier approximation from start to end angle.
        drawArcCurves(tp, cx, cy, outerR, startDeg, sweepDeg);

        // Radial line from the outer arc's end to the inner arc's end.
        double endRad = Math.toRadians(startDeg + sweepDeg);
        float innerEndX = cx + innerR * (float) Math.cos(endRad);
        float innerEndY = cy + innerR * (float) Math.sin(endRad);
        tp.lineTo(innerEndX, innerEndY);

        // Inner arc reversed back to start.
        // sweepDeg is signed, so negate it to walk back to start.
        drawArcCurves(tp, cx, cy, innerR, startDeg + sweepDeg, -sweepDeg);

        // The outer arc runs forward and the inner arc backward, so the path is one closed loop
        // and fills as a ring segment rather than a disc.
        tp.closePath();
        tp.fill();
    }

    /**
     * This method emits curves only, with no moveTo. The caller must already have the current
     * point at the arc start, as drawArcBand does.
     */
    private void drawArcCurves(PdfTemplate tp, float cx, float cy, float r,
                               float startDeg, float sweepDeg) {
        float remaining = sweepDeg;
        float currentDeg = startDeg;
        while (Math.abs(remaining) > 0.001f) {
            float segSweep = Math.abs(remaining) > 90f ? (remaining > 0 ? 90f : -90f) : remaining;
            double a1 = Math.toRadians(currentDeg);
            double a2 = Math.toRadians(currentDeg + segSweep);
            float alpha = (float) (4.0 / 3.0 * Math.tan(Math.toRadians(segSweep) / 4.0));

            float px2 = cx + r * (float) Math.cos(a2);
            float py2 = cy + r * (float) Math.sin(a2);
            float px1 = cx + r * (float) Math.cos(a1);
            float py1 = cy + r * (float) Math.sin(a1);

            float cp1x = px1 - alpha * r * (float) Math.sin(a1);
            float cp1y = py1 + alpha * r * (float) Math.cos(a1);
            float cp2x = px2 + alpha * r * (float) Math.sin(a2);
            float cp2y = py2 - alpha * r * (float) Math.cos(a2);

            tp.curveTo(cp1x, cp1y, cp2x, cp2y, px2, py2);
            currentDeg += segSweep;
            remaining -= segSweep;
        }
    }

    private Image generatePdfBarcodeImage(CreoleProcessor.BarcodeEntry entry, PdfWriter writer) {
        try {
            Color fg = parseColor(entry.foreground);
            Color bg = parseColor(entry.background);
            if ("qr".equals(entry.kind)) {
                // The QR side is at least 40pt. The PNG is rendered at four times that size in
                // pixels and then scaled to side points, so the modules stay sharp.
                int side = Math.max(40, entry.size);
                // Alpha is forced to opaque, so only the RGB of the parsed colors is used.
                int fgArgb = 0xFF000000 | (fg.getRGB() & 0x00FFFFFF);
                int bgArgb = 0xFF000000 | (bg.getRGB() & 0x00FFFFFF);
                byte[] pngBytes = CreoleProcessor.generateQrPng(entry.value, side * 4, fgArgb, bgArgb);
                if (pngBytes == null) return null; // no image could be generated
                Image img = Image.getInstance(pngBytes);
                img.scaleAbsolute(side, side);
                return img;
            }
            Barcode barcode = createBarcodeForType(entry.type);
            if (barcode == null) return null; // unrecognized type
            barcode.setCode(entry.value);
            // Bars are at least 20pt tall, and 0.9 is the narrow bar width in points.
            barcode.setBarHeight(Math.max(20f, entry.size));
            barcode.setX(0.9f);
            // A null font leaves out the human-readable text under the bars.
            barcode.setFont(null);
            // The bars stand on a template first filled with the background colour.
            com.lowagie.text.pdf.PdfTemplate tp = writer.getDirectContent().createTemplate(0, 0);
            Rectangle size = barcode.getBarcodeSize();
            tp.setColorFill(bg); tp.rectangle(0, 0, size.getWidth(), size.getHeight()); tp.fill();
            tp.setBoundingBox(barcode.placeBarcode(tp, fg, null));
            return Image.getInstance(tp);
        } catch (Exception e) {
            // Any exception is logged and yields null, the same result as an unknown type or a
            // missing PNG.
            System.err.println("Warning: failed to generate "
                    + ("qr".equals(entry.kind) ? "QR code" : "barcode (type=" + entry.type + ")")
                    + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Matching is case-insensitive. A null or unlisted name gives null. "ean" means EAN-13, the
     * BarcodeEAN default.
     */
    private Barcode createBarcodeForType(String type) {
        if (type == null) return null;
        switch (type.toLowerCase()) {
            case "code128": case "128":        return new Barcode128();
            case "code39":  case "39":         return new Barcode39();
            case "ean13":   case "ean":        return new BarcodeEAN();
            case "ean8":                        { BarcodeEAN ean8 = new BarcodeEAN();
                                                  ean8.setCodeType(Barcode.EAN8);
                                                  return ean8; }
            case "interleaved2of5": case "i2of5": case "i25":
                                               return new BarcodeInter25();
            case "codabar":                     return new BarcodeCodabar();
            case "postnet":                     return new BarcodePostnet();
            default:                            return null;
        }
    }
    // Builds a chart as a PDF template and wraps the result in an image, covering gauge,
    // traffic light, trend, pie and bar charts.
    private Image generatePdfChartImage(CreoleProcessor.ChartEntry chart, Document document, PdfWriter writer, CreoleProcessor.DocumentConfig config, boolean isFirstOnPage, int pageCounter, CreoleProcessor processor, float maxWidth) throws DocumentException {
        // Any type not matched here, including unknown ones, takes the vertical stacked bar
        // layout.
        String type = chart.type.toLowerCase();
        boolean isPie = type.equals("pie") || type.equals("donut") || type.equals("donout");
        boolean isGauge = type.equals("gauge");
        boolean isTrend = type.equals("trend");
        boolean isStacked = type.equals("bar_stacked");
        boolean isGroupedVert = type.equals("bar");
        boolean isHoriz = type.equals("bar_stacked_horizontal") || type.equals("bar_stacked_horizontal_relative");
        boolean isRelative = type.equals("bar_stacked_horizontal_relative");
        boolean isTrafficLight = type.equals("trafficlight");

        float w = maxWidth > 0 ? maxWidth : (document.right() - document.left());
        float h;
        if (isGauge) {
            float gaugeR = (w / 2f) - 10;
            
            // Compute the space needed below the gauge centre for the hub and the value text
            float valueBelowSpace = 0f;
            if (chart.showValue) {
                float estFontSize = chart.fontSize > 0 ? chart.fontSize : Math.min(28f, gaugeR * 0.30f);
                float estHubR = Math.max(3f, gaugeR * 0.08f);
                float hubAndGap = estHubR + 6f;
                
                if (!chart.valueFormatted.isEmpty()) {
                    // A pair of backslash characters and any case of <br>, <br/> or <br /> all act
                    // as line breaks, and the resulting line count sets the reserved height.
                    String[] estLines = chart.valueFormatted.replace("\\\\", "<br>").split("(?i)<br\\s*/?>");
                    valueBelowSpace = hubAndGap + estFontSize + (estLines.length - 1) * (estFontSize * 1.3f) + 3f;
                } else {
                    valueBelowSpace = hubAndGap + estFontSize + 3f;
                }
            }
            
            float baselineY = Math.max(15f, valueBelowSpace);
            h = gaugeR + baselineY + 5f;
            
            // Scale up the vertical height by a quarter.
            h *= 1.25f;
        } else if (isTrafficLight) {
            h = chart.height > 0 ? chart.height : 130;
        } else if (isPie && maxWidth > 0) {
            // A square plot plus 30pt for the legend.
            h = w + 30;
        } else {
            // Keeps the chart's aspect ratio at the available width. For example, 400x300 at w =
            // 500 gives 375, which is then capped to 350 below.
            h = chart.height * (w / chart.width);
        }
        // Gauges and traffic lights size themselves from their content, so only the other charts
        // are capped.
        if (!isGauge && !isTrafficLight && h > 350) h = 350;

        PdfContentByte cb = writer.getDirectContent();
        PdfTemplate tp = cb.createTemplate(w, h);

        // Trend, pie and bar charts overwrite pt from their legend layout; gauges and traffic
        // lights do not use it.
        float pt = 20;
        // Trend charts reserve 55pt at the bottom for x labels rotated by 45 degrees.
        float pb = isTrend ? 55 : 25;
        // Horizontal bars need 120pt on the left for row labels, which are right-aligned 10pt left
        // of the axis.
        float pl = (isPie || isGauge || isTrafficLight) ? 0F : (isHoriz ? 120F : 50F);
        float pr = (isPie || isGauge || isTrafficLight) ? 0F : 10F;

        if (isGauge) {
            float cx = w / 2f;
            
            // Compute the vertical baseline of the gauge centre
            float valueBelowSpace = 0f;
            float estHubR = Math.max(3f, ((w / 2f) - 10.0f) * 0.08f);
            if (chart.showValue) {
                float estFontSize = chart.fontSize > 0 ? chart.fontSize : 28f;
                float hubAndGap = estHubR + 6f;
                if (!chart.valueFormatted.isEmpty()) {
                    String[] estLines = chart.valueFormatted.replace("\\\\", "<br>").split("(?i)<br\\s*/?>");
                    float estLineH = estFontSize * 1.3f;
                    valueBelowSpace = hubAndGap + estFontSize + (estLines.length - 1) * estLineH + 3f;
                } else {
                    valueBelowSpace = hubAndGap + estFontSize + 3f;
                }
            }
            float baselineY = Math.max(20f, valueBelowSpace);
            float cy = baselineY;
            // The radius is bounded by half the width and by the height left above the baseline,
            // so a baseline raised by multi-line value text shrinks the arc rather than pushing it
            // out of the template. With w = 200 and no value shown, h = (90 + 15 + 5) * 1.25 =
            // 137.5, the baseline is 20, and outerR = min(90, 112.5) = 90.
            float outerR = Math.min((w / 2f) - 10.0f, h - baselineY - 5f);
            float thickness = chart.ringWidth > 0 ? chart.ringWidth : outerR * 0.35f;
            float innerR = outerR - thickness;

            float startAngle = 180f;
            double rawTotal = 0;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row == null || row.length == 0) continue;
                rawTotal += row[0];
            }
            // A zero sum becomes 1 so the divisions by total below stay finite.
            if (rawTotal == 0) rawTotal = 1;

            // Allow target values above rawTotal to extend the scale
            double effectiveTarget = chart.targetValue;
            double total = rawTotal;
            double extraLastSegment = 0.0;
            // A target above the data sum stretches the scale up to the target and adds the excess
            // to the last positive segment, so the bands still fill exactly 180 degrees. For
            // example, data 30 and 50 with target 100 give segments 30 and 70 over a total of 100.
            if (effectiveTarget > rawTotal) {
                extraLastSegment = effectiveTarget - rawTotal;
                total = effectiveTarget;
            } else if (effectiveTarget < 0) {
                effectiveTarget = 0;
            }

            int lastSegIdx = -1;
            // Finds the last row with a positive value; only that row absorbs the extension up to
            // the target. If no row is positive, the extension is drawn on no band.
            for (int i = chart.data.size() - 1; i >= 0; i--) {
                double[] row = chart.data.get(i);
                if (row != null && row.length > 0 && row[0] > 0) {
                    lastSegIdx = i;
                    break;
                }
            }

            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row == null || row.length == 0) continue;
                double val = row[0];
                if (val <= 0) continue;

                if (i == lastSegIdx) {
                    val += extraLastSegment;
                }

                // Negative extents sweep clockwise from the left end at 180 degrees toward the
                // right end at 0 degrees, and each band starts where the previous one ended.
                float extent = -((float) val / (float) total) * 180f;
                tp.setColorFill(parseColor(chart.rowColors.get(i % chart.rowColors.size())));
                drawArcBand(tp, cx, cy, outerR, innerR, startAngle, extent);
                startAngle += extent;
            }

            // Draw gauge needle
            Color needleColor = parseColor(chart.valueFontColor);
            // The needle runs from pi at value 0 (left end) to 0 at the full total (right end), so
            // target 50 of total 100 points straight up. Because the target was clamped to 0 and
            // total is at least the target, the needle stays on the half circle.
            double needleAngle = Math.PI - (effectiveTarget / total) * Math.PI;
            float needleTip = outerR - (thickness * 0.10f);
            float tipX = cx + (float) Math.cos(needleAngle) * needleTip;
            float tipY = cy + (float) Math.sin(needleAngle) * needleTip;
            float baseHalf = Math.max(2f, outerR * 0.06f);
            float perpAngle = (float) needleAngle + (float) (Math.PI / 2.0);
            float bx1 = cx + baseHalf * (float) Math.cos(perpAngle);
            float by1 = cy + baseHalf * (float) Math.sin(perpAngle);
            float bx2 = cx - baseHalf * (float) Math.cos(perpAngle);
            float by2 = cy - baseHalf * (float) Math.sin(perpAngle);
            tp.setColorFill(needleColor);
            tp.moveTo(bx1, by1);
            tp.lineTo(tipX, tipY);
            tp.lineTo(bx2, by2);
            tp.closePath();
            tp.fill();

            // Drawn after the needle so the hub covers the needle base; the white inner disc turns
            // the hub into a ring.
            float hubR = Math.max(3f, outerR * 0.08f);
            float hubInnerR = Math.max(1f, hubR * 0.40f);
            tp.setColorFill(needleColor);
            tp.circle(cx, cy, hubR);
            tp.fill();
            tp.setColorFill(Color.WHITE);
            tp.circle(cx, cy, hubInnerR);
            tp.fill();

            if (chart.showValue) {
                float valFontSize = chart.fontSize > 0 ? chart.fontSize : Math.min(28f, innerR * 0.55f);
                // The first value line sits 6pt below the hub and each further line steps down by
                // 1.3 times the font size, matching the space reserved for the baseline.
                float valueY = cy - hubR - 6.0f - valFontSize;
                
                if (!chart.valueFormatted.isEmpty()) {
                    String valText = chart.valueFormatted.replace("\\\\", "<br>");
                    String valFontDef = "Helvetica," + valFontSize + ",normal," + chart.valueFontColor + ",0,0";
                    String[] valLines = valText.split("(?i)<br\\s*/?>");
                    float lineHeight = valFontSize * 1.3f;
                    
                    for (int li = 0; li < valLines.length; li++) {
                        float lineY = valueY - (li * lineHeight);
                        Phrase phrase = parseInlinePdfFormatting(valLines[li].trim(), valFontDef, parseColor(chart.valueFontColor), processor.inlineImages, config, writer);
                        ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, phrase, cx, lineY, 0);
                    }
                } else {
                    Font valFont = new Font(Font.HELVETICA, valFontSize, Font.BOLD, parseColor(chart.valueFontColor));
                    // Without formatted text, the target is shown truncated toward zero to an int.
                    ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)chart.targetValue), valFont), cx, valueY, 0);
                }
            }
        } else if (isTrafficLight) {
            // ── Three aligned vertical stoplights ──
            int n = chart.labels.size();
            // Each label gets one stoplight in its own slot; an empty label list leaves the
            // template blank.
            if (n > 0) {
                float padX = 8f, padY = 6f;
                float slotW = (w - 2f * padX) / n;
                // The housing is at most 45% of its slot and never wider than 50pt. With w = 300
                // and three labels, slotW is about 94.7, housingW about 42.6, lampR about 12.8 and
                // housingH about 101.
                float housingW = Math.min(slotW * 0.45f, 50f);
                float lampR = housingW * 0.30f;
                float gap = lampR * 0.50f;
                float housingPad = lampR * 0.45f;
                float housingH = 2f * housingPad + 6f * lampR + 2f * gap;

                float titleSize = chart.fontSize > 0 ? chart.fontSize : 9.5f;
                float descSize = Math.max(7.5f, titleSize * 0.85f);
                float titleGap = 5f;
                float descGap = 3f;
                float titleBlockH = titleSize * 1.2f;
                float descBlockH = descSize * 1.25f;

                // Recompute content block total to centre vertically if h differs from the estimate.
                float contentH = padY + housingH + titleGap + titleBlockH + descGap + descBlockH + padY;
                // When the content is taller than the requested height, a taller template replaces
                // the first one, which also changes the final image height. This must happen
                // before anything is drawn, since the first template is discarded. For example,
                // with w = 300 and three labels, contentH is about 142.5, above the default of
                // 130.
                if (contentH > h) {
                    h = contentH;
                    tp = cb.createTemplate(w, h);
                }
                // Spare height is split evenly above and below so the block is centred vertically.
                float yOffset = (h > contentH) ? ((h - contentH) / 2f) : 0f;
                float housingTopY = h - yOffset - padY;
                float housingBottomY = housingTopY - housingH;

                // Palette
                Color housingFill = parseColor("#1f2937");
                Color redLit = parseColor("#ef4444");
                Color yellowLit = parseColor("#f59e0b");
                Color greenLit = parseColor("#10b981");
                Color dimRed = mixColor(redLit, housingFill, 0.78f);
                Color dimYellow = mixColor(yellowLit, housingFill, 0.78f);
                Color dimGreen = mixColor(greenLit, housingFill, 0.78f);

                String titleFontDef = "Helvetica," + titleSize + ",bold,#0f172a,0,0";
                String descFontDef = "Helvetica," + descSize + ",normal,#475569,0,0";

                for (int i = 0; i < n; i++) {
                    float slotCx = padX + slotW * (i + 0.5f);
                    float housingLeft = slotCx - housingW / 2f;

                    // Housing
                    tp.setColorFill(housingFill);
                    float cr = Math.min(6f, housingW * 0.18f);
                    tp.roundRectangle(housingLeft, housingBottomY, housingW, housingH, cr);
                    tp.fill();

                    // Determine which lamp is lit (case-insensitive). Anything blank / "off" renders all dim.
                    String state = chart.labels.get(i) == null ? "" : chart.labels.get(i).trim().toLowerCase();
                    // Only "red", "yellow" or "amber", and "green" light a lamp. "off", "none",
                    // "dark", blank and any other text leave all three lamps dim.
                    boolean lampOn = !state.equals("off") && !state.equals("none") && !state.equals("dark") && !state.isEmpty();
                    Color cTop = (lampOn && state.equals("red")) ? redLit : dimRed;
                    Color cMid = (lampOn && (state.equals("yellow") || state.equals("amber"))) ? yellowLit : dimYellow;
                    Color cBot = (lampOn && state.equals("green")) ? greenLit : dimGreen;

                    float topLampY = housingTopY - housingPad - lampR;
                    float midLampY = topLampY - 2f * lampR - gap;
                    float botLampY = midLampY - 2f * lampR - gap;

                    tp.setColorFill(cTop);
                    tp.circle(slotCx, topLampY, lampR);
                    tp.fill();
                    tp.setColorFill(cMid);
                    tp.circle(slotCx, midLampY, lampR);
                    tp.fill();
                    tp.setColorFill(cBot);
                    tp.circle(slotCx, botLampY, lampR);
                    tp.fill();

                    // Title under the housing
                    String titleText = i < chart.cellTitles.size() ? chart.cellTitles.get(i) : "";
                    if (titleText != null && !titleText.isEmpty()) {
                        // Placing the baseline 0.7 of a font size below the gap puts the top of
                        // the text near the gap.
                        float titleY = housingBottomY - titleGap - titleSize * 0.7f;
                        Phrase tp2 = parseInlinePdfFormatting(titleText, titleFontDef, parseColor("#0f172a"), processor.inlineImages, config, writer);
                        ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, tp2, slotCx, titleY, 0);
                    }

                    // Description (single line)
                    String descText = i < chart.cellDescriptions.size() ? chart.cellDescriptions.get(i) : "";
                    if (descText != null && !descText.isEmpty()) {
                        // Collapse line breaks to a single line for the description.
                        String firstLine = descText.replace("\\\\", " ").replaceAll("(?i)<br\\s*/?>", " ").trim();
                        if (!firstLine.isEmpty()) {
                            float descY = housingBottomY - titleGap - titleBlockH - descGap - descSize * 0.7f;
                            Phrase dp = parseInlinePdfFormatting(firstLine, descFontDef, parseColor("#475569"), processor.inlineImages, config, writer);
                            ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, dp, slotCx, descY, 0);
                        }
                    }
                }
            }
        } else if (isTrend) {
            List<String> legNames = chart.seriesNames;
            Font legendFont = new Font(Font.HELVETICA, 8f, Font.NORMAL, parseColor("#475569"));
            // The legend width is an estimate of 4.5pt per character, plus 13pt for the swatch and
            // 15pt spacing. It only centres the first row; items that would pass w - 10 start a
            // new row 15pt lower.
            float totalLegW = 0; for (String name : legNames) totalLegW += 13f + name.length() * 4.5f + 15;
            float legX = (w / 2f) - (totalLegW / 2f); if (legX < 10f) legX = 10f; float legY = h - 15f;
            for (int i = 0; i < legNames.size(); i++) {
                float itemW = 13f + legNames.get(i).length() * 4.5f + 15f; if (legX + itemW > w - 10) { legX = 10f; legY -= 15f; }
                tp.setColorFill(parseColor(chart.seriesColors.get(i))); tp.roundRectangle(legX, legY, 8f, 8f, 1.5f); tp.fill();
                ColumnText.showTextAligned(tp, Element.ALIGN_LEFT, new Phrase(legNames.get(i), legendFont), legX + 12f, legY, 0); legX += itemW;
            }
            // The top padding is recomputed from the lowest legend row, so the plot always starts
            // below however many rows the legend wrapped into.
            pt = h - legY + 25f; float plotH = h - pt - pb; float plotW = w - pl - pr;
            float scaleY = (float) (plotH / chart.maxVal);
            float trendFontSize = chart.fontSize > 0 ? chart.fontSize : 8f;
            Font axisFont = new Font(Font.HELVETICA, trendFontSize, Font.NORMAL, parseColor("#64748b"));
            Font labelFont = new Font(Font.HELVETICA, trendFontSize, Font.BOLD, parseColor("#334155"));
            tp.setLineWidth(0.5f); tp.setLineDash(3f, 3f); tp.setColorStroke(parseColor("#e2e8f0"));
            for (int i = 0; i <= chart.tickCount; i++) {
                float tickVal = (float) (i * chart.tickStep); float y = pb + (tickVal * scaleY); tp.moveTo(pl, y); tp.lineTo(pl + plotW, y); tp.stroke();
                ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(String.valueOf((int)tickVal), axisFont), pl - 5f, y - 3f, 0);
            }
            tp.setLineDash(0f); tp.setLineWidth(1.5f); tp.setColorStroke(parseColor("#94a3b8")); tp.moveTo(pl, pb); tp.lineTo(pl + plotW, pb); tp.stroke(); tp.moveTo(pl, pb); tp.lineTo(pl, pb + plotH); tp.stroke();
            // Points span the full plot width; a single row lands on the y axis because the
            // divisor falls back to 1.
            float stepX = plotW / (chart.data.size() > 1 ? chart.data.size() - 1 : 1);
            for (int j = 0; j < chart.seriesNames.size(); j++) {
                tp.setColorStroke(parseColor(chart.seriesColors.get(j))); tp.setLineWidth(2f); boolean firstPoint = true;
                for (int i = 0; i < chart.data.size(); i++) {
                    double[] row = chart.data.get(i);
                    // Rows with no value for this series are skipped, so the line joins the
                    // neighbouring points across the gap.
                    if (row != null && j < row.length) {
                        float x = pl + (i * stepX); float y = pb + (float) (row[j] * scaleY);
                        if (firstPoint) { tp.moveTo(x, y); firstPoint = false; } else { tp.lineTo(x, y); }
                    }
                }
                tp.stroke(); tp.setColorFill(parseColor(chart.seriesColors.get(j)));
                for (int i = 0; i < chart.data.size(); i++) {
                    double[] row = chart.data.get(i);
                    if (row != null && j < row.length) {
                        float x = pl + (i * stepX); float y = pb + (float) (row[j] * scaleY);
                        tp.circle(x, y, 3f); tp.fill();
                        // X labels are drawn once, during the first series, and only for rows that
                        // hold a value for it.
                        if (j == 0) ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(chart.labels.get(i), labelFont), x - 5f, pb - 15f, 45f);
                    }
                }
            }
        } else if (isPie) {
            // PDF: Legend rows wrap across the top of the chart
            List<String> legNames = chart.labels;
            float pieFontSize = chart.fontSize > 0 ? chart.fontSize : 8f;
            Font legendFont = new Font(Font.HELVETICA, pieFontSize, Font.NORMAL, parseColor("#475569"));
            float totalLegW = 0;
            float legSq = pieFontSize;
            for (String name : legNames) totalLegW += (legSq + 5f + name.length() * (pieFontSize * 0.55f) + 12f);
            float legX = (w / 2f) - (totalLegW / 2f);
            if (legX < 5f) legX = 5f;
            float legY = h - 12f;
            for (int i = 0; i < legNames.size(); i++) {
                float itemW = legSq + 5f + legNames.get(i).length() * (pieFontSize * 0.55f) + 12f;
                if (legX + itemW > w - 5f) { legX = 5f; legY -= (pieFontSize + 4f); }
                tp.setColorFill(parseColor(chart.rowColors.get(i % chart.rowColors.size())));
                tp.roundRectangle(legX, legY, legSq, legSq, 1.5f); tp.fill();
                ColumnText.showTextAligned(tp, Element.ALIGN_LEFT, new Phrase(legNames.get(i), legendFont), legX + legSq + 3f, legY, 0);
                legX += itemW;
            }
            pt = h - legY + 15f; float plotH = h - pt - pb;
            // The radius has a floor of 20pt regardless of the plot size.
            float cx = w / 2f; float cy = pb + plotH / 2f; float outerR = Math.min(w, plotH) / 2f - 10f; if (outerR < 20f) outerR = 20f;
            // A given ring width is capped at 60% of the radius; the default is 40%.
            float thickness = chart.ringWidth > 0 ? Math.min(chart.ringWidth, outerR * 0.6f) : outerR * 0.4f;
            float innerR = Math.max(1f, outerR - thickness);
            // 90 degrees is 12 o'clock, and negative extents run clockwise from there.
            float startAngle = 90f; double total = 0; for (int i = 0; i < chart.data.size(); i++) { double[] row = chart.data.get(i); if (row != null && row.length > 0) total += row[0]; }
            if (total == 0) total = 1; 
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i); if (row == null || row.length == 0) continue; float val = (float) row[0]; if (val <= 0) continue;
                float extent = -(val / (float) total) * 360f; tp.setColorFill(parseColor(chart.rowColors.get(i % chart.rowColors.size())));
                drawPieWedge(tp, cx, cy, outerR, startAngle, extent); startAngle += extent;
            }
            // The "don" prefix covers both "donut" and "donout"; the hole is a white disc painted
            // over the wedges.
            if (type.startsWith("don")) { tp.setColorFill(Color.WHITE); tp.circle(cx, cy, innerR); tp.fill(); }
            // PDF: White bold labels
            Font valFont = new Font(Font.HELVETICA, chart.fontSize > 0 ? chart.fontSize : 8f, Font.BOLD, Color.WHITE);
            // Labels are drawn in a second pass so they lie on top of every wedge and of the donut
            // hole. This loop must skip the same rows as the wedge loop to keep the angles
            // aligned.
            startAngle = 90f;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i); if (row == null || row.length == 0) continue; float val = (float) row[0]; if (val <= 0) continue;
                float extent = -(val / (float) total) * 360f;
                // Only slices wider than 10 degrees, about 2.8% of the total, get a label.
                if (chart.showLabels && Math.abs(extent) > 10f) {
                    // Donut labels sit in the middle of the ring; pie labels sit at 65% of the
                    // radius.
                    float labelR = type.startsWith("don") ? (outerR - thickness / 2f) : outerR * 0.65f;
                    double rad = Math.toRadians(startAngle + extent / 2f);
                    float txtX = cx + (float) Math.cos(rad) * labelR; float txtY = cy + (float) Math.sin(rad) * labelR;
                    ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)val), valFont), txtX, txtY - 3f, 0);
                }
                startAngle += extent;
            }
        } else {
            List<String> legNames = chart.seriesNames;
            Font legendFont = new Font(Font.HELVETICA, 8f, Font.NORMAL, parseColor("#475569"));
            float totalLegW = 0; for (String name : legNames) totalLegW += 13f + name.length() * 4.5f + 15f;
            float legX = (w / 2f) - (totalLegW / 2f); if (legX < 10f) legX = 10f; float legY = h - 15f;
            for (int i = 0; i < legNames.size(); i++) {
                float itemW = 13f + legNames.get(i).length() * 4.5f + 15f; if (legX + itemW > w - 10) { legX = 10f; legY -= 15f; }
                tp.setColorFill(parseColor(chart.seriesColors.get(i))); tp.roundRectangle(legX, legY, 8f, 8f, 1.5f); tp.fill();
                ColumnText.showTextAligned(tp, Element.ALIGN_LEFT, new Phrase(legNames.get(i), legendFont), legX + 12f, legY, 0); legX += itemW;
            }
            pt = h - legY + 15f; float plotH = h - pt - pb; float plotW = w - pl - pr;
            float chartFontSize = chart.fontSize > 0 ? chart.fontSize : 8f;
            Font axisFont = new Font(Font.HELVETICA, chartFontSize, Font.NORMAL, parseColor("#64748b"));
            Font labelFont = new Font(Font.HELVETICA, chartFontSize + 1f, Font.BOLD, parseColor("#334155"));
            // PDF: White bold labels
            Font valFont = new Font(Font.HELVETICA, chartFontSize, Font.BOLD, Color.WHITE);
            Font valFontDark = new Font(Font.HELVETICA, chartFontSize, Font.BOLD, parseColor("#333333"));
            if (isHoriz) {
                float scaleX = (float) (plotW / chart.maxVal);
                tp.setLineWidth(0.5f); tp.setLineDash(3f, 3f); tp.setColorStroke(parseColor("#e2e8f0"));
                for (int i = 0; i <= chart.tickCount; i++) {
                    float tickVal = (float) (i * chart.tickStep); float x = pl + (tickVal * scaleX); tp.moveTo(x, pb); tp.lineTo(x, pb + plotH); tp.stroke();
                    String tLabel = isRelative ? (int)tickVal + "%" : formatNumber((long)tickVal); 
                    ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(tLabel, axisFont), x, pb - 12f, 0);
                }
                tp.setLineDash(0f); tp.setLineWidth(1.5f); tp.setColorStroke(parseColor("#94a3b8")); tp.moveTo(pl, pb); tp.lineTo(pl, pb + plotH); tp.stroke();
                // Rows run top to bottom, with row 0 in the top band, and bars take 60% of each
                // row height.
                float rowH = plotH / chart.data.size(); float barH = rowH * 0.6f;
                for (int i = 0; i < chart.data.size(); i++) {
                    float y = pb + plotH - ((i + 1) * rowH) + (rowH - barH) / 2f;
                    ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(chart.labels.get(i), labelFont), pl - 10f, y + barH / 2f - 3f, 0);
                    float currentX = pl; double rowTotal = 0; double[] rowArr = chart.data.get(i); if (rowArr == null) rowArr = new double[0];
                    // In relative mode each row is scaled to its own sum so its bars fill the plot
                    // width; values 1 and 3 give 25% and 75%. A zero sum becomes 1.
                    if(isRelative) { for(int j=0; j<chart.seriesNames.size(); j++) { if(j < rowArr.length) rowTotal += rowArr[j]; } if(rowTotal == 0) rowTotal = 1; }
                    for (int j = 0; j < chart.seriesNames.size(); j++) {
                        if (j >= rowArr.length) continue; float val = (float) rowArr[j]; if (val <= 0) continue; 
                        float barW; String labelText;
                        if (isRelative) { double pct = (val / rowTotal) * 100.0; barW = (float)((pct / 100.0) * plotW); labelText = Math.round(pct) + "%"; } 
                        else { barW = val * scaleX; labelText = formatNumber((long)val); }
                        tp.setColorFill(parseColor(chart.seriesColors.get(j))); tp.rectangle(currentX, y, barW, barH); tp.fill();
                        // Labels appear only on segments wider than 15pt.
                        if (chart.showLabels && barW > 15f) ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(labelText, valFont), currentX + barW / 2f, y + barH / 2f - 3f, 0);
                        currentX += barW;
                    }
                }
            } else {
                // Grouped bars stand side by side, so they scale to chart.maxSingleVal; stacked
                // bars use chart.maxVal.
                float scaleY = (float) (plotH / (isGroupedVert ? chart.maxSingleVal : chart.maxVal));
                tp.setLineWidth(0.5f); tp.setLineDash(3f, 3f); tp.setColorStroke(parseColor("#e2e8f0"));
                for (int i = 0; i <= chart.tickCount; i++) {
                    float tickVal = (float) (i * chart.tickStep); float y = pb + (tickVal * scaleY); tp.moveTo(pl, y); tp.lineTo(pl + plotW, y); tp.stroke();
                    ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(String.valueOf((int)tickVal), axisFont), pl - 5f, y - 3f, 0);
                }
                tp.setLineDash(0f); tp.setLineWidth(1.5f); tp.setColorStroke(parseColor("#94a3b8")); tp.moveTo(pl, pb); tp.lineTo(pl + plotW, pb); tp.stroke(); tp.moveTo(pl, pb); tp.lineTo(pl, pb + plotH); tp.stroke();
                float groupW = plotW / chart.data.size();
                for (int i = 0; i < chart.data.size(); i++) {
                    float groupX = pl + (i * groupW); ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(chart.labels.get(i), axisFont), groupX + groupW / 2f, pb - 15f, 0);
                    if (isGroupedVert) {
                        // Series share 80% of the group width with a 10% margin on each side, and
                        // each bar is drawn 1pt narrower to leave a gap.
                        float barW = (groupW * 0.8f) / chart.seriesNames.size(); float startX = groupX + groupW * 0.1f; double[] rowA = chart.data.get(i); if (rowA == null) rowA = new double[0];
                        for (int j = 0; j < chart.seriesNames.size(); j++) {
                            if (j >= rowA.length) continue; float val = (float) rowA[j]; if (val <= 0) continue; float barH = val * scaleY; float x = startX + (j * barW);
                            tp.setColorFill(parseColor(chart.seriesColors.get(j))); tp.rectangle(x, pb, barW - 1f, barH); tp.fill();
                            if (chart.showLabels) ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)val), valFontDark), x + barW / 2f, pb + barH + 2f, 0);
                        }
                    } else {
                        // Stacked bars take 60% of the group, centred, and each segment starts at
                        // the top of the previous one. Labels go inside a segment only when it is
                        // taller than 12pt.
                        float barW = groupW * 0.6f; float startX = groupX + groupW * 0.2f; float currentY = pb; double[] rowB = chart.data.get(i); if (rowB == null) rowB = new double[0];
                        for (int j = 0; j < chart.seriesNames.size(); j++) {
                            if (j >= rowB.length) continue; float val = (float) rowB[j]; if (val <= 0) continue; float barH = val * scaleY;
                            tp.setColorFill(parseColor(chart.seriesColors.get(j))); tp.rectangle(startX, currentY, barW, barH); tp.fill();
                            if (chart.showLabels && barH > 12f) ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)val), valFont), startX + barW / 2f, currentY + barH / 2f - 3f, 0);
                            currentY += barH;
                        }
                    }
                }
            }
        }
        Image img = Image.getInstance(tp);
        // From page 2 onward, the first image on a page takes its spacing from topReserve instead
        // of the fixed 15pt.
        if (isFirstOnPage && pageCounter >= 2) img.setSpacingBefore(topReserve(document)); else img.setSpacingBefore(15f);
        // Traffic lights get no spacing after them.
        img.setSpacingAfter(isTrafficLight ? 0f : 15f); return img;
    }
// config: "font, size, style, color, spacingBefore, spacingAfter"
private Font parsePdfFont(String configStr, int styleOverride, Color colorOverride) {
    if (configStr==null||configStr.isEmpty())
        return new Font(Font.HELVETICA,11,styleOverride!=-1 ? styleOverride : Font.NORMAL,colorOverride!=null ? colorOverride : Color.BLACK);
    // Fields are positional: font, size, style, colour, spacingBefore, spacingAfter. A non-numeric
    // size throws NumberFormatException.
    String[] p=configStr.split(",");
    int style=Font.NORMAL;
    if (p.length>2) {
        String s=p[2].trim().toLowerCase();
        if (s.contains("bold"))  style|=Font.BOLD;
        if (s.contains("italic")) style|=Font.ITALIC;
    }
    // A styleOverride other than -1 replaces the parsed style entirely instead of being combined
    // with it.
    if (styleOverride!=-1) style=styleOverride;
    Color color=Color.BLACK;
    if (p.length>3) color=parseColor(p[3]);
    if (colorOverride!=null) color=colorOverride;
    String fontName=p[0].trim().toLowerCase();
    float size=p.length>1 ? Float.parseFloat(p[1].trim()) : 11f;
    // Unrecognised font names fall back to Helvetica.
    int fontFamily=Font.HELVETICA;
    if (fontName.contains("times")) fontFamily=Font.TIMES_ROMAN;
    else if (fontName.contains("courier")) fontFamily=Font.COURIER;
    return new Font(fontFamily,size,style,color);
}
/**
 * Claims the TOC entry at tocIndex[0] and advances that shared counter, so both passes must reach
 * headings in the same order for entries to line up. Once every entry is claimed, further calls do
 * nothing and the counter stays put.
 */
private void claimTocEntry(boolean isFinalPass, int[] tocIndex, CreoleProcessor processor, PdfWriter writer, Document document, Paragraph headingAnchor) {
    if (tocIndex[0]>=processor.getTocEntries().size())
        return;
    CreoleProcessor.TocEntry entry=processor.getTocEntries().get(tocIndex[0]);
    if (isFinalPass) {
        // The destination needs visible content to attach to, so a 1pt white space is used to keep
        // the anchor practically invisible.
        Font tinyFont=new Font(Font.HELVETICA,1,Font.NORMAL,Color.WHITE);
        Chunk anchor=new Chunk(" ",tinyFont);
        anchor.setLocalDestination(entry.id);
        // Attaching to the heading puts the link target on the heading itself; otherwise a
        // standalone paragraph is added.
        if (headingAnchor!=null)
            headingAnchor.add(anchor);
        else
            try {
                Paragraph p=new Paragraph();
                // Leading of 1 and zero spacing keep the anchor-only paragraph from pushing the
                // following content down.
                p.setLeading(1f);
                p.setSpacingBefore(0f);
                p.setSpacingAfter(0f);
                p.add(anchor);
                document.add(p);
            }
            catch (DocumentException ignored) {
            }
    }
    else
        entry.pageNumber=writer.getPageNumber();
    tocIndex[0]++;
}
private void applyPdfSpacing(Paragraph p, String configStr) {
    if (configStr==null||configStr.isEmpty()) return;
    // Only the fifth and sixth fields are read here. Missing fields leave the paragraph's spacing
    // unchanged.
    String[] parts=configStr.split(",");
    if (parts.length>4) p.setSpacingBefore(Float.parseFloat(parts[4].trim()));
    if (parts.length>5) p.setSpacingAfter(Float.parseFloat(parts[5].trim()));
}
/**
 * Linear RGB mix - {@code ratio} 0 keeps {@code base}, 1 fully {@code alpha}.
 */
private Color mixColor(Color base, Color alpha, float ratio) {
    // Ratios outside 0..1 are clamped. For example, white mixed with black at 0.25 gives 255*0.75
    // = 191.25, rounded to 191 per channel.
    float a=Math.max(0f, Math.min(1f, ratio));
    int r=Math.round(base.getRed()   *(1f-a)+alpha.getRed()  *a);
    int g=Math.round(base.getGreen() *(1f-a)+alpha.getGreen()*a);
    int b=Math.round(base.getBlue()  *(1f-a)+alpha.getBlue() *a);
    return new Color(Math.max(0,Math.min(255,r)),Math.max(0,Math.min(255,g)),Math.max(0,Math.min(255,b)));
}
// accepts hex values (e.g. "#ff0066") as well as named colour and status tokens
private Color resolveTagColor(String spec) {
    if (spec==null||spec.isEmpty()) return new Color(148,163,184);
    String s=spec.trim();
    if (s.startsWith("#")) return parseColor(s);
    // Whitespace, underscores and hyphens are removed, so "In Progress", "in_progress" and
    // "in-progress" all match "inprogress".
    switch (s.toLowerCase().replaceAll("[\\s_-]","")) {
        case "green":
            return new Color(16,185,129);
        case "yellow":
            return new Color(245,158,11);
        case "red":
            return new Color(239,68,68);
        case "grey":
        case "gray":
            return new Color(148,163,184);
        case "blue":
            return new Color(59,130,246);
        case "orange":
            return new Color(249,115,22);
        case "purple":
        case "violet":
            return new Color(139,92,246);
        case "pink":
        case "magenta":
            return new Color(236,72,153);
        case "teal":
        case "cyan":
            return new Color(20,184,166);
        case "slate":
            return new Color(100,116,139);
        case "white":
            return new Color(255,255,255);
        case "black":
            return new Color(15,23,42);
        case "open":
            return new Color(148,163,184);
        case "inprogress":
        case "progress":
        case "ongoing":
            return new Color(59,130,246);
        case "completed":
        case "complete":
        case "done":
        case "resolved":
        case "success":
        case "active":
            return new Color(16,185,129);
        case "warning":
        case "pending":
        case "waiting":
            return new Color(245,158,11);
        case "danger":
        case "critical":
        case "error":
        case "failed":
        case "fail":
        case "blocked":
        case "rejected":
            return new Color(239,68,68);
        case "info":
        case "information":
            return new Color(59,130,246);
        case "note":
        case "neutral":
        case "inactive":
        case "disabled":
            return new Color(148,163,184);
        case "review":
        case "draft":
            return new Color(168,85,247);
        case "bronze":
            return new Color(205,127,50);
        case "lime":
            return new Color(132,204,22);
        case "aqua":
            return new Color(34,211,238);
        case "silver":
            return new Color(192,192,192);
        case "brown":
            return new Color(120,81,52);
        case "cranberry":
            return new Color(159,24,83);
        case "peach":
            return new Color(255,178,130);
        case "marigold":
            return new Color(255,167,38);
        case "lightgreen":
            return new Color(167,243,208);
        case "darkgreen":
            return new Color(6,95,70);
        case "lightblue":
            return new Color(147,197,253);
        case "darkblue":
            return new Color(30,64,175);
        case "lavender":
            return new Color(196,181,253);
        case "plum":
            return new Color(142,68,173);
        case "lightgrey":
        case "lightgray":
            return new Color(209,213,219);
        case "darkgrey":
        case "darkgray":
            return new Color(75,85,99);
        // Unknown names get the same grey as an empty spec.
        default:
            return new Color(148,163,184);
    }
}
/**
 * Resolves a size keyword to an absolute fontSize.
 *
 * @param value    the keyword string: "xs", "s", "m", "md", "l", "lg", "xl", "xxl", "2xl", or a number (parsed as points)
 * @param baseSize the current tag fontSize used as the "m" (medium) baseline
 * @return the computed fontSize in points, or -1 if value is null/empty or not recognised
 */
private float resolveSizeKeyword(String value, float baseSize) {
    if (value==null||value.isEmpty()) return -1;
    String v=value.trim().toLowerCase();
    switch (v) {
        case "xs":
            // The floor keeps small text legible: with a base of 8, 8*0.7 = 5.6 becomes 6.
            return Math.max(6f,baseSize*0.7f);
        case "s":
            return Math.max(7f,baseSize*0.85f);
        case "m":
        case "md":
        case "medium":
        case "default":
            return baseSize;
        case "l":
        case "lg":
        case "large":
            // For example, a base of 12 gives 15.
            return baseSize*1.25f;
        case "xl":
            return baseSize*1.5f;
        case "xxl":
        case "2xl":
            return baseSize*2f;
        default:
            // Any other value is tried as a point size. Unparseable text yields -1.
            try { return Float.parseFloat(v); } catch (Exception e) { return -1; }
    }
}
    /**
     * Converts one line of the inline markup into a Phrase of styled Chunks. Code spans and
     * progress bars are rewritten first, then HTML and shorthand tags become bracket tokens, and
     * one tokenizer pass emits each token and the plain text between tokens. `writer` may be null;
     * trend arrows then become blank space.
     */
    private Phrase parseInlinePdfFormatting(String text, String fontDef, Color colorOverride, Map<String, byte[]> localImages, CreoleProcessor.DocumentConfig config, PdfWriter writer) {
        Phrase p = new Phrase();
        Font baseFont = parsePdfFont(fontDef, -1, colorOverride);
        
        text = sanitizeBasicText(text);
        // All line breaks, tabs and non-breaking spaces collapse to single spaces, so only an
        // explicit <br> produces a new line in the output.
        text = text.replace("\u00A0", " ").replaceAll("[\\r\\n\\t]+", " ").replaceAll(" +", " ").trim();

        // Code spans are wrapped in U+E001 markers, with < and > escaped, so the tag-stripping
        // rewrites further down cannot alter their contents. An unpaired backtick is left as
        // literal text.
        Matcher mCode = Pattern.compile("`(.*?)`").matcher(text);
        StringBuffer sbCode = new StringBuffer();
        while (mCode.find()) {
            String escaped = mCode.group(1).replace("<", "&lt;").replace(">", "&gt;");
            mCode.appendReplacement(sbCode, Matcher.quoteReplacement("\uE001" + escaped + "\uE001"));
        }
        mCode.appendTail(sbCode);
        text = sbCode.toString();

        // An empty value (for example "value= ]") counts as 0. A run of digits beyond the int
        // range makes parseInt throw.
        Matcher mProg = Pattern.compile("(?i)\\[progress\\s+color=(#[a-fA-F0-9]{3,6})\\s+value=(\\d*)\\s*\\]").matcher(text);
        StringBuffer sbProg = new StringBuffer();
        // The unfilled part of the bar takes its colour from the section context: sub-section or
        // not, dark or not.
        String emptyColor = config.inSubSection ? (config.inSectionDark ? config.progressEmptyColorDarkSub : config.progressEmptyColorSub) : (config.inSectionDark ? config.progressEmptyColorDark : config.progressEmptyColor);
        while (mProg.find()) {
            String c = mProg.group(1);
            String valStr = mProg.group(2);
            int val = (valStr != null && !valStr.isEmpty()) ? Integer.parseInt(valStr) : 0;
            // Ten squares are drawn, rounded to the nearest tenth and clamped. For example,
            // value=47 gives 5 filled and 5 empty, and value=150 gives 10 filled.
            int filled = Math.min(10, Math.max(0, Math.round(val / 10f)));
            StringBuilder bar = new StringBuilder();
            bar.append("[color=").append(c).append("]");
            for (int k = 0; k < filled; k++) bar.append("■");
            bar.append("[/color][color=").append(emptyColor).append("]");
            for (int k = filled; k < 10; k++) bar.append("■");
            bar.append("[/color]");
            mProg.appendReplacement(sbProg, Matcher.quoteReplacement(bar.toString()));
        }
        mProg.appendTail(sbProg);
        text = sbProg.toString();

        // Table layout markers such as <TL>, <c2>, <r3>, <bg=...> and bare <5> are dropped from
        // inline text.
        text = text.replaceAll("(?i)<([tT][LCR]|c\\d+|r\\d+|bg=[^>]+|col=[^>]+|status=[^>]+|\\d+)>", "");
        // Only simple, non-nested HTML pairs are mapped, because each replacement matches the
        // nearest closing tag.
        text = text.replaceAll("(?i)<b\\b[^>]*>(.*?)</b>", "**$1**").replaceAll("(?i)<strong[^>]*>(.*?)</strong>", "**$1**").replaceAll("(?i)<i[^>]*>(.*?)</i>", "//$1//").replaceAll("(?i)<em[^>]*>(.*?)</em>", "//$1//").replaceAll("(?i)<br\\s*/?>", "<br>");
        // Status names become [c=...] tokens, which are drawn as a filled dot in that colour.
        text = text.replaceAll("(?i)\\[status=green\\]", "[c=#10b981]").replaceAll("(?i)\\[status=yellow\\]", "[c=#f59e0b]").replaceAll("(?i)\\[status=orange\\]", "[c=#f97316]").replaceAll("(?i)\\[status=red\\]", "[c=#ef4444]").replaceAll("(?i)\\[status=gray\\]", "[c=#94a3b8]");
        // Up maps to red and down to green. [trend=none] is removed together with the whitespace
        // that follows it.
        text = text.replaceAll("(?i)\\[trend=up\\]\\s*", "[t=#ef4444:u]").replaceAll("(?i)\\[trend=down\\]\\s*", "[t=#10b981:d]").replaceAll("(?i)\\[trend=neutral\\]\\s*", "[t=#94a3b8:n]").replaceAll("(?i)\\[trend=none\\]\\s*", "");

        // Code spans come first in the alternation, so their contents are never tokenized. The
        // lookbehinds stop "//" right after http: or https: from toggling italics.
        Matcher m = Pattern.compile("(\uE001.*?\uE001|\\[c=#[a-fA-F0-9]{3,6}\\]\\s*|\\[t=#[a-fA-F0-9]{3,6}:[udn]\\]\\s*|■|⬤|🟢|🟡|🟠|🔴|\\*\\*|(?<!https:)(?<!http:)//|\\[color=#[a-fA-F0-9]{3,6}\\]|\\[/color\\]|(?i)\\[tag=(?:#[a-fA-F0-9]{3,6}|[a-zA-Z][a-zA-Z0-9_]*)\\]|(?i)\\[/tag\\]|(?i)\\[font=[^\\]]+\\]|(?i)\\[/font\\]|(?i)\\[size=[a-zA-Z0-9.]+\\]|(?i)\\[/size\\]|<br>|\\[[xX]\\]|\\[ \\]|\\[icon=[a-zA-Z0-9_,]+\\]\\s*|\\[img=[^\\];]+(?:;[^\\]]+)?\\]|\\[\\[.*?\\]\\]\\]?|\\{\\{.*?\\}\\})").matcher(text);
        int lastEnd = 0;
        // Text between tokens is styled from these flags as they stand when the next token is
        // reached.
        boolean isBold = false; boolean isItalic = false; Color currentColor = colorOverride;
        Color tagBgColor = null; Color tagFgColor = null;
        
        Stack<String> fontStack = new Stack<>();
        Stack<Color> fontColorStack = new Stack<>();
        String activeFontFamily = null;
        float activeFontSize = -1;
        boolean activeBold = false, activeItalic = false, activeUnderline = false;
        float activeSizeOverride = -1f;

        while (m.find()) {
            if (m.start() > lastEnd) { 
                int style = Font.NORMAL; 
                if (isBold || activeBold) style |= Font.BOLD; 
                if (isItalic || activeItalic) style |= Font.ITALIC;
                if (activeUnderline) style |= Font.UNDERLINE;
                
                // Inside [tag=...], the tag's foreground colour replaces the current colour and
                // the text is always bold.
                Color effectiveColor = tagBgColor != null ? tagFgColor : currentColor;
                if (tagBgColor != null) style |= Font.BOLD;

                Font f;
                if (activeFontFamily != null || activeFontSize > 0 || activeSizeOverride > 0) {
                    String[] baseParts = fontDef.split(",");
                    String family = activeFontFamily != null ? activeFontFamily : (baseParts.length > 0 ? baseParts[0].trim() : "Helvetica");
                    // Size precedence: [size=] first, then [font size=], then the second field of
                    // fontDef, then 11. A non-numeric second field makes parseFloat throw.
                    float size = activeSizeOverride > 0 ? activeSizeOverride : (activeFontSize > 0 ? activeFontSize : (baseParts.length > 1 ? Float.parseFloat(baseParts[1].trim()) : 11f));
                    f = parsePdfFont(family + "," + size, style, effectiveColor);
                } else {
                    f = parsePdfFont(fontDef, style, effectiveColor);
                }
                
                Chunk segChunk = new Chunk(text.substring(lastEnd, m.start()), f);
                if (tagBgColor != null) {
                    String bgHex = String.format("%02x%02x%02x", tagBgColor.getRed(), tagBgColor.getGreen(), tagBgColor.getBlue());
                    String fgHex = String.format("%02x%02x%02x", tagFgColor.getRed(), tagFgColor.getGreen(), tagFgColor.getBlue());
                    // The tag colours travel on the chunk as six-digit lowercase hex, for example
                    // "tag:ffffff,000000".
                    segChunk.setGenericTag("tag:" + bgHex + "," + fgHex);
                }
                p.add(segChunk); 
            }
            String match = m.group();
            
            if (match.startsWith("\uE001") && match.endsWith("\uE001")) { 
                // Undo the escaping that only protected code spans from the tag rewrites above
                String codeText = match.substring(1, match.length()-1).replace("&lt;", "<").replace("&gt;", ">"); 
                // Code is set one point below the base size, but never below 6.
                Font codeFont = new Font(Font.NORMAL, Math.max(6, baseFont.getSize() - 1), Font.NORMAL, parseColor("#d63384")); 
                Chunk c = new Chunk(" " + codeText + " ", codeFont); c.setBackground(parseColor(config.codeBgColor), 2f, 2f, 2f, 2f); 
                p.add(c); 
            }
            else if (match.equals("**")) isBold = !isBold; else if (match.equals("//")) isItalic = !isItalic; 
            else if (match.startsWith("[color=")) currentColor = parseColor(match.substring(7, match.indexOf(']')));
            else if (match.equals("[/color]")) currentColor = colorOverride;
            else if (match.toLowerCase().startsWith("[tag=")) { String tagSpec = match.substring(5, match.indexOf(']')).trim(); Color base = resolveTagColor(tagSpec); tagBgColor = mixColor(base, Color.WHITE, 0.80f); tagFgColor = mixColor(base, Color.BLACK, 0.20f); }
            else if (match.equalsIgnoreCase("[/tag]")) { tagBgColor = null; tagFgColor = null; }
            else if (match.toLowerCase().startsWith("[font=")) {
                // The font state is saved as a five-field string. The family can never contain a
                // comma, because the parameters are split on commas, so the split(",", 5) on
                // restore stays aligned. The colour is kept on a parallel stack that is pushed and
                // popped together with it.
                fontStack.push((activeFontFamily!=null?activeFontFamily:"") + "," + activeFontSize + "," + activeBold + "," + activeItalic + "," + activeUnderline);
                fontColorStack.push(currentColor);
                
                String params = match.substring(6, match.length()-1); 
                String[] pArray = params.split(",");
                for (String param : pArray) {
                    param = param.trim();
                    String pl = param.toLowerCase();
                    if (pl.startsWith("size=")) {
                        String sizeVal = param.substring(5).trim();
                        float resolved = resolveSizeKeyword(sizeVal, baseFont.getSize());
                        if (resolved > 0) activeFontSize = resolved;
                    } else if (pl.startsWith("color=")) {
                        currentColor = parseColor(param.substring(6).trim());
                    } else if (pl.startsWith("bold=")) {
                        activeBold = Boolean.parseBoolean(param.substring(5).trim());
                    } else if (pl.startsWith("italic=")) {
                        activeItalic = Boolean.parseBoolean(param.substring(7).trim());
                    } else if (pl.startsWith("underlined=") || pl.startsWith("underline=")) {
                        activeBold |= false;
                        activeUnderline = Boolean.parseBoolean(param.substring(param.indexOf('=') + 1).trim());
                    } else if (!param.isEmpty() && !pl.contains("=")) {
                        activeFontFamily = param;
                    }
                }
            }
            else if (match.equalsIgnoreCase("[/font]")) {
                // An unmatched [/font] resets everything to the defaults instead of failing.
                if (!fontStack.isEmpty()) {
                    String prev = fontStack.pop();
                    String[] parts = prev.split(",", 5);
                    activeFontFamily = parts[0].isEmpty() ? null : parts[0];
                    activeFontSize = Float.parseFloat(parts[1]);
                    activeBold = Boolean.parseBoolean(parts[2]);
                    activeItalic = Boolean.parseBoolean(parts[3]);
                    activeUnderline = Boolean.parseBoolean(parts[4]);
                    currentColor = fontColorStack.pop();
                } else {
                    activeFontFamily = null; activeFontSize = -1f; activeBold = false; activeItalic = false; activeUnderline = false;
                    currentColor = colorOverride;
                }
            }
            else if (match.toLowerCase().startsWith("[size=")) {
                // [size=] is a single override and is not stacked, so any [/size] clears it
                // whatever the nesting.
                String sizeVal = match.substring(6, match.length()-1).trim();
                float resolved = resolveSizeKeyword(sizeVal, baseFont.getSize());
                // Sizes that resolve to zero or less are ignored and the previous size stays in
                // effect.
                if (resolved > 0) activeSizeOverride = resolved;
            }
            else if (match.equalsIgnoreCase("[/size]")) activeSizeOverride = -1f;
            else if (match.equals("<br>")) p.add(Chunk.NEWLINE); 
            else if (match.equals("■")) { Color c = currentColor != null ? currentColor : Color.BLACK; Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize() * 0.7f, Font.NORMAL, c); p.add(new Chunk("n", f)); }
            else if (match.startsWith("[c=")) { Color c = parseColor(match.substring(3, match.indexOf(']'))); Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize(), Font.NORMAL, c); p.add(new Chunk("l", f)); p.add(new Chunk(" ", parsePdfFont(fontDef, -1, currentColor))); }
            else if (match.startsWith("[t=")) { String colorStr = match.substring(3, match.indexOf(':')); char dir = match.charAt(match.indexOf(':') + 1); Color c = parseColor(colorStr); float size = parsePdfFont(fontDef, -1, null).getSize(); if (writer != null) { p.add(createPdfArrowChunk(dir, c, size, writer)); p.add(new Chunk(" ", parsePdfFont(fontDef, -1, currentColor))); } else { p.add(new Chunk("  ", parsePdfFont(fontDef, -1, currentColor))); } }
            else if (match.toLowerCase().startsWith("[icon=")) {
                float size = parsePdfFont(fontDef, -1, null).getSize();
                // The whole token is searched for "mail" first, then "phone". Any other icon name,
                // including a comma list without either word, draws the user figure.
                if (match.toLowerCase().contains("mail")) {
                    Font f = new Font(Font.ZAPFDINGBATS, size, Font.NORMAL, currentColor != null ? currentColor : Color.DARK_GRAY);
                    p.add(new Chunk(") ", f));
                } else if (match.toLowerCase().contains("phone")) {
                    Font f = new Font(Font.ZAPFDINGBATS, size, Font.NORMAL, currentColor != null ? currentColor : Color.DARK_GRAY);
                    p.add(new Chunk("% ", f));
                } else {
                    // User icon: head and shoulders as vector drawing
                    Color iconCol = currentColor != null ? currentColor : Color.DARK_GRAY;
                    Chunk userIcon = new Chunk(new VerticalPositionMark() {
                        @Override public void draw(PdfContentByte cb, float llx, float lly, float urx, float ury, float y) {
                            cb.saveState();
                            cb.setColorFill(iconCol);
                            // For size 10, the figure is centred 4 units right of llx. The head
                            // circle has radius 1.8 and sits 5.5 units above y, and the shoulders
                            // span 3 units either side.
                            float x = llx + size * 0.4f;
                            float cy = y + size * 0.2f;
                            // Head
                            cb.circle(x, cy + size * 0.35f, size * 0.18f);
                            cb.fill();
                            // Shoulders
                            cb.moveTo(x - size * 0.3f, cy - size * 0.1f);
                            cb.curveTo(x - size * 0.3f, cy + size * 0.2f, x + size * 0.3f, cy + size * 0.2f, x + size * 0.3f, cy - size * 0.1f);
                            cb.fill();
                            cb.restoreState();
                        }
                    });
                    p.add(userIcon);
                    // These spaces give the drawn figure horizontal room in the line.
                    p.add(new Chunk("   ", parsePdfFont(fontDef, -1, currentColor)));
                }
            }
            else if (match.equalsIgnoreCase("[x]")) { Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize(), Font.NORMAL, currentColor != null ? currentColor : Color.BLACK); p.add(new Chunk("4", f)); }
            else if (match.equals("[ ]")) { Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize(), Font.NORMAL, Color.GRAY); p.add(new Chunk("o", f)); }
            else if (match.startsWith("[img=")) { String inner = match.substring(5, match.length()-1).trim(); String[] imgParts = inner.split(";"); String u = imgParts[0].trim(); byte[] bytes = localImages.get(u); if (bytes != null) { try { float imgW = (imgParts.length > 1) ? Float.parseFloat(imgParts[1].trim()) : 200f; Image img = Image.getInstance(bytes); img.scaleToFit(imgW, imgW); p.add(new Chunk(img, 0, 0, true)); } catch(Exception e) {} } } 
            else if (match.startsWith("{{") && match.endsWith("}}")) { String[] parts = match.substring(2, match.length()-2).split("\\s*[\\|;]\\s*"); String u = parts[0].trim(); byte[] bytes = localImages.get(u); if (bytes != null) { try { Image img = Image.getInstance(bytes); img.scaleToFit(200f, 200f); p.add(new Chunk(img, 0, 0, true)); } catch(Exception e) {} } }
            else if (match.startsWith("[[")) {
                String inner = match.substring(2, match.length()-2).trim();
                // The link body is split on | or ; outside brackets into url, display text and
                // optional parameters, so an [img=url;width] display stays whole. The display text
                // defaults to the url.
                String[] parts = inner.split("\\s*[\\|;]\\s*(?![^\\[]*\\])");
                String url = parts[0].trim(); String linkText = parts.length > 1 ? parts[1].trim() : url; String params = parts.length > 2 ? parts[2].trim() : "";
                // An unknown button key maps to itself, which has no comma, so it falls back to
                // the "default" definition or the built-in one. Outlined buttons get a white
                // background. A button sits on its own line, and the leading newline is added only
                // when the phrase already has content.
                if (params.startsWith("btn=")) { String btnKey = params.substring(4).trim(); String val = config.buttonDefs.getOrDefault(btnKey, btnKey); if (!val.contains(",")) val = config.buttonDefs.getOrDefault("default", "#333333,#ffffff,medium,4,solid"); String[] btnParts = val.split(","); String bg = btnParts.length > 0 ? btnParts[0].trim() : "#000000"; String fg = btnParts.length > 1 ? btnParts[1].trim() : "#ffffff"; String sizeStr = btnParts.length > 2 ? btnParts[2].trim().toLowerCase() : "medium"; String styleBtn = btnParts.length > 4 ? btnParts[4].trim().toLowerCase() : "solid"; float fontSize = 12f; float padH = 6f; float padV = 6f; if (sizeStr.equals("xsmall")) { fontSize = 8f; padH = 3f; padV = 3f; } else if (sizeStr.equals("small")) { fontSize = 10f; padH = 4f; padV = 4f; } else if (sizeStr.equals("medium")) { fontSize = 12f; padH = 6f; padV = 6f; } else if (sizeStr.equals("large")) { fontSize = 14f; padH = 8f; padV = 8f; } Font btnFont = parsePdfFont(fontDef, Font.BOLD, parseColor(fg)); btnFont.setSize(fontSize); Chunk c = new Chunk("  " + linkText + "  ", btnFont); c.setBackground(parseColor(styleBtn.equals("outlined") ? "#ffffff" : bg), padH, padV, padH, padV); c.setAnchor(url); if (!p.isEmpty()) p.add(Chunk.NEWLINE); p.add(c); p.add(Chunk.NEWLINE); } 
                else if (linkText.startsWith("[img=") && linkText.endsWith("]")) { String innerImg = linkText.substring(5, linkText.length()-1).trim(); String[] imgParts = innerImg.split(";"); String u = imgParts[0].trim(); byte[] bytes = localImages.get(u); if (bytes != null) { try { float imgW = (imgParts.length > 1) ? Float.parseFloat(imgParts[1].trim()) : 200f; Image img = Image.getInstance(bytes); img.scaleToFit(imgW, imgW); Chunk c = new Chunk(img, 0, 0, true); c.setAnchor(url); p.add(c); } catch(Exception e) {} } }
                else { int linkStyle = Font.NORMAL; if (isBold) linkStyle |= Font.BOLD; if (isItalic) linkStyle |= Font.ITALIC; Color linkColor = currentColor != null ? currentColor : Color.BLACK; Font linkFont = parsePdfFont(fontDef, linkStyle, linkColor); linkFont.setStyle(linkFont.getStyle() | Font.UNDERLINE); Chunk c = new Chunk(linkText, linkFont); c.setAnchor(url); p.add(c); }
            }
            // Every token is consumed even when it adds no chunk, so its markup never appears as
            // text.
            lastEnd = m.end();
        }
        
        // Trailing text after the last token gets the same styling as the in-loop segment. Keep
        // both copies in step.
        if (lastEnd < text.length()) { 
            int style = Font.NORMAL; 
            if (isBold || activeBold) style |= Font.BOLD; 
            if (isItalic || activeItalic) style |= Font.ITALIC;
            if (activeUnderline) style |= Font.UNDERLINE;
            
            Color effectiveColor = tagBgColor != null ? tagFgColor : currentColor;
            if (tagBgColor != null) style |= Font.BOLD;

            Font f;
            if (activeFontFamily != null || activeFontSize > 0 || activeSizeOverride > 0) {
                String[] baseParts = fontDef.split(",");
                String family = activeFontFamily != null ? activeFontFamily : (baseParts.length > 0 ? baseParts[0].trim() : "Helvetica");
                float size = activeSizeOverride > 0 ? activeSizeOverride : (activeFontSize > 0 ? activeFontSize : (baseParts.length > 1 ? Float.parseFloat(baseParts[1].trim()) : 11f));
                f = parsePdfFont(family + "," + size, style, effectiveColor);
            } else {
                f = parsePdfFont(fontDef, style, effectiveColor);
            }
            
            Chunk segChunk = new Chunk(text.substring(lastEnd), f);
            if (tagBgColor != null) {
                String bgHex = String.format("%02x%02x%02x", tagBgColor.getRed(), tagBgColor.getGreen(), tagBgColor.getBlue());
                String fgHex = String.format("%02x%02x%02x", tagFgColor.getRed(), tagFgColor.getGreen(), tagFgColor.getBlue());
                segChunk.setGenericTag("tag:" + bgHex + "," + fgHex);
            }
            p.add(segChunk); 
        }
        return p;
    }
    /**
     * Renders a code block as a one-cell full-width table in a 9 pt Courier font. Each buffer
     * entry becomes one line, and every line passes through sanitizeBasicText first.
     */
    private void flushPdfCode(List<String> buffer, Document document, PdfPCell currentSectionCell,
            CreoleProcessor.DocumentConfig cfg) throws DocumentException {
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingBefore(10f);
        table.setSpacingAfter(10f);
        Font codeFont = new Font(Font.COURIER, 9, Font.NORMAL, parseColor("#333333"));
        Phrase phrase = new Phrase();
        for (int i = 0; i < buffer.size(); i++) {
            String safeLine = sanitizeBasicText(buffer.get(i));
            phrase.add(new Chunk(safeLine, codeFont));
            // A newline goes only between lines, so the block never ends with an empty line.
            if (i < buffer.size() - 1)
                phrase.add(Chunk.NEWLINE);
        }
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBackgroundColor(parseColor(cfg.codeBgColor));
        cell.setBorderColor(parseColor("#dddddd"));
        cell.setPadding(10f);
        table.addCell(cell);
        // Inside an open section the table nests in that section's cell; otherwise it goes
        // straight into the document. The other flush methods follow the same rule.
        if (currentSectionCell != null)
            currentSectionCell.addElement(table);
        else
            document.add(table);
    }

    /**
     * Renders a callout as a two-column table (icon column to text column is 1:20). Any type other
     * than note, warning or danger falls back to the info colours and the "i" icon.
     */
    private void flushPdfCallout(List<String> buffer, Document document, PdfPCell currentSectionCell, String type,
            String size, CreoleProcessor.DocumentConfig cfg, Map<String, byte[]> inlineImages, int pageCounter,
            com.lowagie.text.pdf.PdfWriter writer) throws DocumentException {
        String bg = cfg.infoBg;
        String fg = cfg.infoColor;
        String icon = "i";
        if (type.equals("note")) {
            bg = cfg.noteBg;
            fg = cfg.noteColor;
            icon = "!";
        } else if (type.equals("warning")) {
            bg = cfg.warningBg;
            fg = cfg.warningColor;
            icon = "!!";
        } else if (type.equals("danger")) {
            bg = cfg.dangerBg;
            fg = cfg.dangerColor;
            icon = "X";
        }

        // Basisgröße aus der globalen Callout-Schriftart ermitteln
        float baseFont = parsePdfFont(cfg.calloutFontDef, -1, null).getSize();
        float finalFontSize;
        float padScale;
        float spaceScale;

        // Size keywords scale font, padding and spacing together. With a base size of 10, "l"
        // gives 12.5 pt text, 13 pt padding and 18 pt spacing above and below.
        if (size != null && !size.isEmpty()) {
            switch (size.toLowerCase()) {
                case "xs":
                    finalFontSize = baseFont * 0.7f;
                    padScale = 0.5f;
                    spaceScale = 0.4f;
                    break;
                case "s":
                    finalFontSize = baseFont * 0.85f;
                    padScale = 0.7f;
                    spaceScale = 0.6f;
                    break;
                case "m":
                case "md":
                case "medium":
                case "default":
                    finalFontSize = baseFont;
                    padScale = 1.0f;
                    spaceScale = 1.0f;
                    break;
                case "l":
                case "lg":
                case "large":
                    finalFontSize = baseFont * 1.25f;
                    padScale = 1.3f;
                    spaceScale = 1.2f;
                    break;
                case "xl":
                    finalFontSize = baseFont * 1.5f;
                    padScale = 1.6f;
                    spaceScale = 1.4f;
                    break;
                case "xxl":
                case "2xl":
                    finalFontSize = baseFont * 2.0f;
                    padScale = 2.0f;
                    spaceScale = 1.6f;
                    break;
                default:
                    // Any other value is read as an absolute point size with unscaled padding. A
                    // value that cannot be parsed falls back to the base size.
                    try {
                        finalFontSize = Float.parseFloat(size);
                        padScale = 1.0f;
                        spaceScale = 1.0f;
                    } catch (Exception e) {
                        finalFontSize = baseFont;
                        padScale = 1.0f;
                        spaceScale = 1.0f;
                    }
                    break;
            }
        } else {
            finalFontSize = baseFont;
            padScale = 1.0f;
            spaceScale = 1.0f;
        }

        // Finalen FontDef-String bauen (Name, Größe, restliche Angaben)
        String[] cfParts = cfg.calloutFontDef.split(",");
        StringBuilder calloutFontDef = new StringBuilder();
        calloutFontDef.append(cfParts.length > 0 ? cfParts[0].trim() : "Helvetica").append(",")
                .append(finalFontSize);
        for (int k = 2; k < cfParts.length; k++) {
            calloutFontDef.append(",").append(cfParts[k].trim());
        }
        String resolvedFontDef = calloutFontDef.toString();

        parsePdfFont(resolvedFontDef, -1, parseColor(fg));

        // The font leading (line height). Consistent for wrapped and unwrapped text,
        // irrespective of default framework rules.
        final float leading = finalFontSize * 1.4f;

        // Icon und Text in zwei Zellen aufteilen
        PdfPTable table = new PdfPTable(new float[] { 1f, 20f });
        table.setWidthPercentage(100);
        table.setSpacingBefore(15f * spaceScale);
        table.setSpacingAfter(15f * spaceScale);

        // Icon Zelle: Relative Schriftart (1.1-mal größer als der Text), fett und mittig
        Font iconFont = new Font(Font.HELVETICA, finalFontSize * 1.1f, Font.BOLD, parseColor(fg));
        PdfPCell iconCell = new PdfPCell();
        iconCell.setBorder(Rectangle.NO_BORDER);
        iconCell.setBorderWidthLeft(3f);
        iconCell.setBorderColorLeft(parseColor(fg));
        Color calloutBg = parseColor(bg);
        // Both cells fill their full rectangle, padding included, with the same colour, so the
        // icon and the text read as one shaded box.
        iconCell.setCellEvent((cell, position, canvases) -> {
            PdfContentByte cbg = canvases[PdfPTable.BACKGROUNDCANVAS];
            cbg.saveState();
            cbg.setColorFill(calloutBg);
            cbg.rectangle(position.getLeft(), position.getBottom(), position.getWidth(), position.getHeight());
            cbg.fill();
            cbg.restoreState();
        });
        float calloutPad = 10f * padScale;
        iconCell.setPaddingTop(calloutPad);
        iconCell.setPaddingBottom(calloutPad);
        iconCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        iconCell.setUseAscender(true);
        iconCell.setUseDescender(true);
        Paragraph iconPara = new Paragraph(icon, iconFont);
        iconPara.setAlignment(Element.ALIGN_CENTER);
        iconPara.setLeading(leading);
        iconCell.addElement(iconPara);
        table.addCell(iconCell);

        // Text-Zelle
        PdfPCell textCell = new PdfPCell();
        textCell.setBorder(Rectangle.NO_BORDER);
        textCell.setCellEvent((cell, position, canvases) -> {
            PdfContentByte cbg = canvases[PdfPTable.BACKGROUNDCANVAS];
            cbg.saveState();
            cbg.setColorFill(calloutBg);
            cbg.rectangle(position.getLeft(), position.getBottom(), position.getWidth(), position.getHeight());
            cbg.fill();
            cbg.restoreState();
        });
        textCell.setPaddingTop(calloutPad);
        textCell.setPaddingBottom(calloutPad);
        textCell.setPaddingRight(calloutPad);
        textCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        textCell.setUseAscender(true);
        textCell.setUseDescender(true);

        // Format each callout line with consistent leading
        for (int i = 0; i < buffer.size(); i++) {
            Paragraph p = new Paragraph();
            p.setLeading(leading);
            p.setSpacingBefore(0f);
            p.setSpacingAfter(0f);
            // From the second page counter on, callout text is forced to black instead of the
            // callout colour.
            p.add(parseInlinePdfFormatting(buffer.get(i), resolvedFontDef,
                    pageCounter >= 2 ? Color.BLACK : parseColor(fg), inlineImages, cfg,
                    writer));
            textCell.addElement(p);
        }
        table.addCell(textCell);

        if (currentSectionCell != null)
            currentSectionCell.addElement(table);
        else
            document.add(table);
    }

    /**
     * Builds nested lists from lines prefixed with '*' (bullets) or '#' (numbers). The count of
     * leading markers is the depth, and the last marker decides the type.
     */
    private void flushPdfList(List<String> listBuffer, Document document, PdfPCell currentSectionCell, String fontDef,
            Map<String, byte[]> inlineImages, CreoleProcessor.DocumentConfig cfg, int pageCounter, PdfWriter writer)
            throws DocumentException {
        List<Element> listElements = new ArrayList<>();
        Stack<com.lowagie.text.List> listStack = new Stack<>();
        int currentLevel = 0;
        int[] counters = new int[10];

        Font baseListFont = parsePdfFont(fontDef, -1,
                (pageCounter >= 2 && currentSectionCell == null) ? Color.BLACK : null);

        for (String item : listBuffer) {
            int level = 0;
            char type = item.charAt(0);
            while (level < item.length() && (item.charAt(level) == '*' || item.charAt(level) == '#')) {
                type = item.charAt(level);
                level++;
            }
            String content = item.substring(level).trim();

            // Counters only track the current path through the tree. Entering deeper levels resets
            // those new levels, and returning upward resets everything below the target level.
            // Example: "#a", "##b", "##c", "#d" are numbered 1., 1.1., 1.2., 2.
            if (level > currentLevel) {
                for (int i = currentLevel; i < level; i++) {
                    counters[i] = 0;
                }
            } else if (level < currentLevel) {
                for (int i = level; i < counters.length; i++) {
                    counters[i] = 0;
                }
            }

            // Every level opened here takes the current item's marker type. A nested list is added
            // to its parent, so only top-level lists are collected for output.
            while (currentLevel < level) {
                com.lowagie.text.List newList;
                if (type == '#')
                    newList = new com.lowagie.text.List(true, 20f);
                else {
                    newList = new com.lowagie.text.List(false, 20f);
                    newList.setListSymbol(new Chunk("\u2022  ", baseListFont));
                }
                if (!listStack.isEmpty())
                    listStack.peek().add(newList);
                else
                    listElements.add(newList);
                listStack.push(newList);
                currentLevel++;
            }
            while (currentLevel > level) {
                listStack.pop();
                currentLevel--;
            }

            ListItem li = new ListItem(parseInlinePdfFormatting(content, fontDef,
                    (pageCounter >= 2 && currentSectionCell == null) ? Color.BLACK : null,
                    inlineImages, cfg, writer));
            // The numeric symbol is replaced with the full path, so nested items read "1.2. "
            // rather than restarting at "1.".
            if (type == '#') {
                counters[level - 1]++;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < level; i++) {
                    sb.append(counters[i]).append(".");
                }
                li.setListSymbol(new Chunk(sb.toString() + " ", baseListFont));
            }
            if (!listStack.isEmpty())
                listStack.peek().add(li);
        }
        for (Element e : listElements) {
            if (currentSectionCell != null)
                currentSectionCell.addElement(e);
            else
                document.add(e);
        }
    }
    private void flushPdfTable(List<String> tableBuffer, Document document, PdfPCell currentSectionCell, String locThFont, String locTdFont, String locThBorder, String locTdBorder, String locTableBorder, String[] locTableBg, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig cfg, PdfWriter writer, boolean isFinalPass, Map<String, byte[]> inlineImages, int pageCounter, CreoleProcessor processor) throws DocumentException {
        if (tableBuffer.isEmpty()) return;
        if (meta != null && meta.isTimeline) {
            flushPdfTimeline(tableBuffer, document, currentSectionCell, locThFont, locTdFont, meta, cfg, writer, isFinalPass, inlineImages, pageCounter);
            return;
        }
        if (meta != null && !isFinalPass) meta.pageNumber = writer.getPageNumber();
        int maxCols = 0;
        for (String row : tableBuffer) {
            int colsInRow = 0;
            String[] cells = CreoleProcessor.splitTableRow(row);
            for (int i = 1; i < cells.length; i++) {
                String cell = cells[i].trim();
                int cspan = 1;
                // Strip the header marker and leading option tags to read the colspan; inline HTML tags end the scan
                if (cell.startsWith("=")) { cell = cell.substring(1).trim(); }
                while (cell.startsWith("<") && !cell.startsWith("<<")) {
                    int endIdx = cell.indexOf('>');
                    if (endIdx == -1) break;
                    String innerTag = cell.substring(1, endIdx).trim();
                    if (innerTag.matches("^(?i)(/?b|/?i|/?strong|/?em|/?br|/?span|/?img|/?a|/?h[1-6]|/?p|/?ul|/?ol|/?li|/?div)(\\s.*)?$")) break;
                    for (String tag : innerTag.split(",")) {
                        if (tag.trim().toLowerCase().matches("c\\d+")) cspan = Integer.parseInt(tag.trim().substring(1));
                    }
                    cell = cell.substring(endIdx + 1).trim();
                }
                colsInRow += cspan;
            }
            maxCols = Math.max(maxCols, colsInRow);
        }
        if (maxCols == 0) return;
        PdfPTable table = new PdfPTable(maxCols);
        if (!tableBuffer.isEmpty()) {
            String firstRow = tableBuffer.get(0);
            if (firstRow.contains("|=")) table.setHeaderRows(1);
        }
        boolean isTight = meta != null && (meta.compact || meta.tight);
        table.setSpacingBefore(isTight ? 4f : 15f);
        table.setSpacingAfter(isTight ? 4f : 15f);
        if (meta != null) {
            table.setWidthPercentage(meta.widthPct);
            if (meta.alignment.equals("left")) table.setHorizontalAlignment(Element.ALIGN_LEFT);
            else if (meta.alignment.equals("right")) table.setHorizontalAlignment(Element.ALIGN_RIGHT);
        } else { table.setWidthPercentage(100f); }
        float[] colWidths = new float[maxCols];
        boolean hasSpecificWidths = false;
        for (String row : tableBuffer) {
            int currentColumn = 0;
            String[] cells = CreoleProcessor.splitTableRow(row);
            for (int i = 1; i < cells.length; i++) {
                String content = cells[i].trim();
                int colspan = 1;
                float cellWidth = 0;
                // Read colspan and percentage width options such as <c2> or <10> from leading option tags
                if (content.startsWith("=")) { content = content.substring(1).trim(); }
                while (content.startsWith("<") && !content.startsWith("<<")) {
                    int endIdx = content.indexOf('>');
                    if (endIdx == -1) break;
                    String innerTag = content.substring(1, endIdx).trim();
                    if (innerTag.matches("^(?i)(/?b|/?i|/?strong|/?em|/?br|/?span|/?img|/?a|/?h[1-6]|/?p|/?ul|/?ol|/?li|/?div)(\\s.*)?$")) break;
                    for (String tag : innerTag.split(",")) {
                        tag = tag.trim();
                        if (tag.toLowerCase().matches("c\\d+")) colspan = Integer.parseInt(tag.substring(1));
                        else if (tag.matches("\\d+")) cellWidth = Float.parseFloat(tag);
                    }
                    content = content.substring(endIdx + 1).trim();
                }
                if (colspan == 1 && cellWidth > 0) {
                    if (currentColumn < maxCols) { colWidths[currentColumn] = cellWidth; hasSpecificWidths = true; }
                }
                currentColumn += colspan;
            }
        }
        if (hasSpecificWidths) {
            float totalDeclared = 0;
            int unassignedCols = 0;
            for (float w : colWidths) { if (w > 0) totalDeclared += w; else unassignedCols++; }
            float remaining = Math.max(1f, 100f - totalDeclared);
            float fallbackWidth = unassignedCols > 0 ? remaining / unassignedCols : 1f;
            for (int i = 0; i < maxCols; i++) if (colWidths[i] <= 0) colWidths[i] = fallbackWidth;
            table.setWidths(colWidths);
        }
        float thBorderW = Float.parseFloat(locThBorder.split(",")[0]);
        Color thBorderC = parseColor(locThBorder.split(",")[1]);
        float tdBorderW = Float.parseFloat(locTdBorder.split(",")[0]);
        Color tdBorderC = parseColor(locTdBorder.split(",")[1]);
        int dataRowIdx = 0;
        for (int rowIdx = 0; rowIdx < tableBuffer.size(); rowIdx++) {
            boolean hasHeader = tableBuffer.get(rowIdx).contains("|=");
            if (!hasHeader) dataRowIdx++;
            String[] cells = CreoleProcessor.splitTableRow(tableBuffer.get(rowIdx));
            for (int i = 1; i < cells.length; i++) {
                String content = cells[i].trim();
                int colspan = 1, rowspan = 1, alignment = Element.ALIGN_LEFT;
                boolean isHeader = content.startsWith("=");
                if (isHeader) content = content.substring(1).trim();
                String bgOverride = null, colOverride = null, statusPrefix = null;
                String vAlignStr = (meta != null && meta.vAlign != null) ? meta.vAlign : cfg.cellVAlign;
                while (content.startsWith("<") && !content.startsWith("<<")) {
                    int endIdx = content.indexOf('>');
                    if (endIdx == -1) break;
                    String innerTag = content.substring(1, endIdx).trim();
                    if (innerTag.matches("^(?i)(/?b|/?i|/?strong|/?em|/?br|/?span|/?img|/?a|/?h[1-6]|/?p|/?ul|/?ol|/?li|/?div)(\\s.*)?$")) break;
                    for (String tag : innerTag.split(",")) {
                        tag = tag.trim();
                        if (tag.toLowerCase().startsWith("col=")) colOverride = tag.substring(4);
                        else if (tag.toLowerCase().startsWith("bg=")) bgOverride = tag.substring(3);
                        else if (tag.toLowerCase().matches("c\\d+")) colspan = Integer.parseInt(tag.substring(1));
                        else if (tag.toLowerCase().matches("r\\d+")) rowspan = Integer.parseInt(tag.substring(1));
                        else if (tag.toLowerCase().matches("t[lcr]")) {
                            String alignKey = tag.substring(1).toUpperCase();
                            if (alignKey.equals("C")) alignment = Element.ALIGN_CENTER;
                            else if (alignKey.equals("R")) alignment = Element.ALIGN_RIGHT;
                        } else if (tag.toLowerCase().matches("v[tmb]")) {
                            String va = tag.substring(1).toUpperCase();
                            if (va.equals("T")) vAlignStr = "top";
                            else if (va.equals("M")) vAlignStr = "middle";
                            else if (va.equals("B")) vAlignStr = "bottom";
                        }
                    }
                    content = content.substring(endIdx + 1).trim();
                }
                String cellBgStr = isHeader ? cfg.thBgColor : (locTableBg.length > 0 ? locTableBg[Math.max(0, dataRowIdx - 1) % locTableBg.length] : "#ffffff");
                if (bgOverride != null) cellBgStr = bgOverride;
                String fontDef = isHeader ? locThFont : locTdFont;
                if (meta != null && meta.compact) fontDef = makeCompactFont(fontDef, false);
                if (meta != null && meta.isHeatmap) fontDef = makeCompactFont(fontDef, true);
                PdfPCell pdfCell = new PdfPCell();
                pdfCell.setColspan(colspan);
                pdfCell.setRowspan(rowspan);
                if (vAlignStr.equals("top")) pdfCell.setVerticalAlignment(Element.ALIGN_TOP);
                else if (vAlignStr.equals("bottom")) pdfCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                else pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                pdfCell.setUseAscender(true);
                pdfCell.setUseDescender(true);
                float pt = isHeader ? 7f : 5f;
                float pb = isHeader ? 7f : 5f;
                if (meta != null && meta.compact) { pt = 4f; pb = 4f; }
                if (meta != null && meta.tight) { pt = 4f; pb = 2f; }
                pdfCell.setPaddingTop(pt);
                pdfCell.setPaddingBottom(pb);
                if (meta != null && meta.isHeatmap && !isHeader) pdfCell.setMinimumHeight(60f);
                String[] lines = content.split("(?i)<br\\s*/?>");
                Color overrideColor = (colOverride != null) ? parseColor(colOverride) : null;
                // Body cells outside a section cell default to black text from the second page on, unless a color is given
                if (overrideColor == null && !isHeader && pageCounter >= 2 && currentSectionCell == null) {
                    overrideColor = Color.BLACK;
                }
                for (int j = 0; j < lines.length; j++) {
                    String line = lines[j].trim();
                    Matcher mC = Pattern.compile("<<chart=(\\d+)>>").matcher(line);
                    if (mC.find()) {
                        int cIdx = Integer.parseInt(mC.group(1));
                        // Size the chart from the document content width so it fits within its cell
                        float pageW = document.right() - document.left();
                        // Get approximate cell width for this column (fall back to page if not declared)
                        float cellPct = 100f;
                        if (hasSpecificWidths) {
                            // find this cell's column index by counting colspans of earlier cells
                            int colIdx = 0;
                            String[] prevCells = CreoleProcessor.splitTableRow(tableBuffer.get(rowIdx));
                            for (int ci = 1; ci < i; ci++) {
                                String pc = prevCells[ci].trim();
                                if (pc.startsWith("=")) pc = pc.substring(1).trim();
                                int cs = 1;
                                while (pc.startsWith("<") && !pc.startsWith("<<")) {
                                    int ei = pc.indexOf('>');
                                    if (ei == -1) break;
                                    for (String t : pc.substring(1, ei).split(","))
                                        if (t.trim().toLowerCase().matches("c\\d+")) cs = Integer.parseInt(t.trim().substring(1));
                                    pc = pc.substring(ei+1).trim();
                                }
                                colIdx += cs;
                            }
                            if (colIdx < colWidths.length && colWidths[colIdx] > 0) cellPct = colWidths[colIdx];
                        }
                        float cellW = (pageW * cellPct / 100f) - 20f; // subtract cell padding
                        if (cIdx < processor.getChartEntries().size()) {
                            Image chartImg = generatePdfChartImage(processor.getChartEntries().get(cIdx), document, writer, cfg, false, pageCounter, processor, cellW);
                            chartImg.setSpacingBefore(0f);
                            chartImg.setSpacingAfter(0f);
                            chartImg.scaleToFit(cellW, chartImg.getHeight());
                            pdfCell.addElement(chartImg);
                        }
                        line = line.replace(mC.group(0), "").trim();
                    }
                    // <<barcode=N>> embedding in PDF table cell
                    Matcher mBc = Pattern.compile("<<barcode=(\\d+)>>").matcher(line);
                    if (mBc.find()) {
                        int bIdx = Integer.parseInt(mBc.group(1));
                        if (bIdx < processor.getBarcodeEntries().size()) {
                            CreoleProcessor.BarcodeEntry bc = processor.getBarcodeEntries().get(bIdx);
                            Image bcImg = generatePdfBarcodeImage(bc, writer);
                            if (bcImg != null) {
                                bcImg.setAlignment(Element.ALIGN_CENTER);
                                pdfCell.addElement(bcImg);
                                if (!bc.title.isEmpty()) {
                                    Font capFont = parsePdfFont(fontDef, 0, parseColor("#475569"));
                                    capFont.setSize(Math.max(7.5f, capFont.getSize() * 0.85f));
                                    Paragraph cap = new Paragraph(bc.title, capFont);
                                    cap.setAlignment(Element.ALIGN_CENTER);
                                    cap.setSpacingBefore(2f);
                                    pdfCell.addElement(cap);
                                }
                            }
                        }
                        line = line.replace(mBc.group(0), "").trim();
                    }
                    if (line.startsWith("* ")) {
                        com.lowagie.text.List bulletList = new com.lowagie.text.List(false, 10f);
                        Font bulletFont = parsePdfFont(fontDef, -1, overrideColor);
                        bulletList.setListSymbol(new Chunk("\u2022  ", bulletFont));
                        while (j < lines.length && lines[j].trim().startsWith("* ")) {
                            String itemText = lines[j].trim().substring(2).trim();
                            ListItem li = new ListItem(parseInlinePdfFormatting(itemText, fontDef, overrideColor, inlineImages, cfg, writer));
                            li.setLeading(0, 1.3f);
                            bulletList.add(li);
                            j++;
                        }
                        j--;
                        pdfCell.addElement(bulletList);
                    } else if (!line.isEmpty()) {
                        Paragraph p = new Paragraph();
                        p.setAlignment(alignment);
                        p.setSpacingBefore(j == 0 ? pt : 0);
                        p.setSpacingAfter(j == lines.length - 1 ? pb : 0);
                        p.setLeading(0, 1.3f);
                        p.add(parseInlinePdfFormatting(line, fontDef, overrideColor, inlineImages, cfg, writer));
                        pdfCell.addElement(p);
                    } else if (j > 0 && j < lines.length - 1) {
                        Paragraph blank = new Paragraph(" ", parsePdfFont(fontDef, -1, overrideColor));
                        blank.setLeading(0, 1.3f);
                        pdfCell.addElement(blank);
                    }
                }
                if (cellBgStr != null && !cellBgStr.isEmpty() && !cellBgStr.equals("#ffffff")) {
                    pdfCell.setBackgroundColor(parseColor(cellBgStr));
                }
                pdfCell.setBorder(Rectangle.NO_BORDER);
                boolean noBorders = (meta != null && meta.noBorders);
                if (!noBorders) {
                    if (isHeader && thBorderW > 0) {
                        pdfCell.setBorderWidthTop(thBorderW);
                        pdfCell.setBorderWidthBottom(thBorderW);
                        pdfCell.setBorderColorTop(thBorderC);
                        pdfCell.setBorderColorBottom(thBorderC);
                    } else if (!isHeader && tdBorderW > 0) {
                        // Body cells of a noPrefix table inside a section cell get no separators
                        if (meta == null || !meta.noPrefix || currentSectionCell == null) {
                            pdfCell.setBorderWidthTop(tdBorderW);
                            pdfCell.setBorderWidthBottom(tdBorderW);
                            pdfCell.setBorderColorTop(tdBorderC);
                            pdfCell.setBorderColorBottom(tdBorderC);
                        }
                    }
                }
                table.addCell(pdfCell);
            }
        }
        if (meta != null && meta.caption != null && !meta.caption.trim().isEmpty()) {
            Paragraph p = new Paragraph(
                meta.noPrefix ? sanitizeBasicText(meta.caption) : sanitizeBasicText(cfg.tableTemplate.replaceAll("\\bn\\b", String.valueOf(meta.number)) + ": " + meta.caption), 
                FontFactory.getFont("Helvetica-Oblique", BaseFont.CP1252, false, 10)
            );
            p.setAlignment(Element.ALIGN_CENTER);
            PdfPCell capCell = new PdfPCell(p);
            capCell.setColspan(maxCols);
            capCell.setBorder(Rectangle.NO_BORDER);
            capCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            capCell.setPaddingTop(8f);
            capCell.setPaddingBottom(15f);
            table.addCell(capCell);
        }
        if (currentSectionCell != null) currentSectionCell.addElement(table); else document.add(table);
    }
    /**
     * Renders buffered timeline rows as a three-column table (date, dot, content) and adds it to
     * the open section cell if there is one, otherwise to the document. Does nothing for an empty
     * buffer.
     */
    private void flushPdfTimeline(List<String> tableBuffer, Document document, PdfPCell currentSectionCell, String locThFont, String locTdFont, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig cfg, PdfWriter writer, boolean isFinalPass, Map<String, byte[]> inlineImages, int pageCounter) throws DocumentException {
        if (tableBuffer.isEmpty()) return;
        // Records the page the table starts on only on passes other than the final one, so the
        // final pass leaves the stored number unchanged.
        if (meta != null && !isFinalPass) meta.pageNumber = writer.getPageNumber();
        boolean compact = meta != null && meta.compact;
        // Compact tables are drawn entirely by the chevron layout; nothing below runs for them.
        if (compact) { flushPdfTimelineCompact(tableBuffer, document, currentSectionCell, cfg, writer, inlineImages, pageCounter); return; }
        // Relative widths 2 : 0.5 : 7.5 give 20%, 5% and 75% of the page width.
        PdfPTable t = new PdfPTable(new float[]{ 2.0f, 0.5f, 7.5f });
        t.setWidthPercentage(100); t.setSpacingBefore(10); t.setSpacingAfter(20); String currentPhase = "";
        for (String row : tableBuffer) {
            // Rows containing "|=" are header rows and are skipped, as are rows with fewer than 3
            // cells.
            if (row.contains("|=")) continue; String[] cells = CreoleProcessor.splitTableRow(row); if (cells.length < 3) continue;
            String rawPhase, date, title, resp, status;
            // Six or more cells map to phase, date, title, assignee and status. Four or five cells
            // map to phase, title and status. Three cells map to phase and title only. Status
            // keeps its [status=...] tag here because the dot colour is read from it below.
            if (cells.length >= 6) { rawPhase = cells[1].trim(); date = cells[2].trim().replaceAll("(?i)\\[status=[^\\]]+\\]", "").replaceAll("<[^>]*>", ""); title = cells[3].trim(); resp = cells[4].trim().replaceAll("(?i)\\[status=[^\\]]+\\]", "").replaceAll("<[^>]*>", ""); status = cells[5].trim().replaceAll("<[^>]*>", ""); }
            else if (cells.length >= 4) { rawPhase = cells[1].trim(); date = ""; title = cells[2].trim(); resp = ""; status = cells[3].trim().replaceAll("<[^>]*>", ""); }
            else { rawPhase = cells[1].trim(); date = ""; title = cells[2].trim(); resp = ""; status = ""; }
            // A phase header row is emitted only when the phase differs from the previous row's,
            // so consecutive rows with the same phase share one header.
            if (!rawPhase.equals(currentPhase)) {
                // Text before ";;" is shown on the left of the header, and text after it on the
                // right.
                String[] phaseParts = rawPhase.split(";;"); PdfPCell pCell = new PdfPCell(); pCell.setColspan(3); pCell.setBorder(com.lowagie.text.Rectangle.BOTTOM);
                // Outside a section cell, from the second page on, the header is drawn in black
                // instead of the configured base colour.
                pCell.setBorderColorBottom(pageCounter >= 2 && currentSectionCell == null ? Color.BLACK : parseColor(cfg.baseColor)); pCell.setBorderWidthBottom(1.5f); pCell.setPaddingTop(15); pCell.setPaddingBottom(5);
                PdfPTable headerTable = new PdfPTable(2); headerTable.setWidthPercentage(100); PdfPCell leftCell = new PdfPCell(); leftCell.setBorder(com.lowagie.text.Rectangle.NO_BORDER); leftCell.setHorizontalAlignment(com.lowagie.text.Element.ALIGN_LEFT);
                Paragraph leftPara = new Paragraph(); leftPara.add(parseInlinePdfFormatting(phaseParts[0].trim().replaceAll("\\*\\*", ""), cfg.timelinePhaseFontDef, pageCounter >= 2 && currentSectionCell == null ? Color.BLACK : parseColor(cfg.baseColor), inlineImages, cfg, writer)); leftCell.addElement(leftPara); headerTable.addCell(leftCell);
                PdfPCell rightCell = new PdfPCell(); rightCell.setBorder(com.lowagie.text.Rectangle.NO_BORDER); rightCell.setHorizontalAlignment(com.lowagie.text.Element.ALIGN_RIGHT); rightCell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_MIDDLE);
                if (phaseParts.length > 1) { Paragraph rightPara = new Paragraph(); rightPara.setAlignment(com.lowagie.text.Element.ALIGN_RIGHT); rightPara.add(parseInlinePdfFormatting(phaseParts[1].trim(), cfg.bodyFontDef, pageCounter >= 2 && currentSectionCell == null ? Color.BLACK : parseColor(cfg.baseColor), inlineImages, cfg, writer)); rightCell.addElement(rightPara); } headerTable.addCell(rightCell);
                pCell.addElement(headerTable); t.addCell(pCell); currentPhase = rawPhase;
            }
            Color dotColor = Color.LIGHT_GRAY;
            // The first matching group wins, in the order green, amber, orange, red. A status
            // matching none of them keeps the light grey dot.
            if (status.toLowerCase().contains("done") || status.toLowerCase().contains("active") || status.toLowerCase().contains("status=green") || status.toLowerCase().contains("completed") || status.toLowerCase().contains("resolved")) dotColor = new Color(16, 185, 129);
            else if (status.toLowerCase().contains("progress") || status.toLowerCase().contains("monitored") || status.toLowerCase().contains("status=yellow") || status.toLowerCase().contains("analyzing")) dotColor = new Color(245, 158, 11);
            else if (status.toLowerCase().contains("warning") || status.toLowerCase().contains("testing") || status.toLowerCase().contains("forwarded") || status.toLowerCase().contains("status=orange") || status.toLowerCase().contains("risk") || status.toLowerCase().contains("open")) dotColor = new Color(249, 115, 22);
            else if (status.toLowerCase().contains("error") || status.toLowerCase().contains("fail") || status.toLowerCase().contains("overdue") || status.toLowerCase().contains("blocked") || status.toLowerCase().contains("status=red") || status.toLowerCase().contains("new")) dotColor = new Color(239, 68, 68);
            // Tags and coloured-circle symbols are stripped only after the colour has been chosen,
            // because the colour is read from them.
            status = status.replaceAll("(?i)\\[status=[^\\]]+\\]", "").replaceAll("(?i)<status=[^>]+>", "").replaceAll("[\uD83D\uDFE2\uD83D\uDFE1\uD83D\uDFE0\uD83D\uDD34\u26AA\u2B24]", "").trim();
            PdfPCell dCell = new PdfPCell(new Phrase(date, parsePdfFont(cfg.timelineDateFontDef, -1, null))); dCell.setBorder(com.lowagie.text.Rectangle.NO_BORDER); dCell.setHorizontalAlignment(com.lowagie.text.Element.ALIGN_RIGHT); dCell.setPaddingTop(10); dCell.setPaddingRight(10); t.addCell(dCell);
            // The lambda needs an effectively final copy of the colour.
            PdfPCell dotCell = new PdfPCell(); Color finalDotColor = dotColor; dotCell.setCellEvent((cell, position, canvases) -> {
                // The line spans the full cell height so that the dots of consecutive rows are
                // joined by one unbroken vertical line. The dot sits 15 pt below the cell top with
                // a 4 pt radius.
                PdfContentByte cb = canvases[PdfPTable.LINECANVAS]; cb.saveState(); cb.setColorStroke(new Color(180, 180, 180)); cb.setLineWidth(1.5f); cb.moveTo(position.getLeft() + position.getWidth()/2, position.getTop()); cb.lineTo(position.getLeft() + position.getWidth()/2, position.getBottom()); cb.stroke();
                cb.setColorFill(finalDotColor); cb.circle(position.getLeft() + position.getWidth()/2, position.getTop() - 15, 4); cb.fill(); cb.restoreState(); });
            dotCell.setBorder(com.lowagie.text.Rectangle.NO_BORDER); t.addCell(dotCell);
            PdfPCell cCell = new PdfPCell(); cCell.setBorder(com.lowagie.text.Rectangle.NO_BORDER); cCell.setPaddingTop(8); cCell.setPaddingBottom(15); cCell.setPaddingLeft(10);
            // The title is wrapped in ** so it is rendered bold through the inline formatter.
            Paragraph titleP = new Paragraph(); titleP.setLeading(0, 1.2f); titleP.add(parseInlinePdfFormatting("**" + title + "**", cfg.timelineTitleFontDef, pageCounter >= 2 && currentSectionCell == null ? Color.BLACK : null, inlineImages, cfg, writer)); cCell.addElement(titleP);
            Paragraph respP = new Paragraph("Assignee: " + resp + "  |  Status: ", parsePdfFont(cfg.timelineMetaFontDef, -1, null));
            // The status text uses the same colour as its dot.
            respP.add(new Chunk(status, new Font(Font.HELVETICA, 9, Font.BOLD, finalDotColor)));
            respP.setSpacingBefore(3); cCell.addElement(respP); t.addCell(cCell);
        }
        if (currentSectionCell != null) currentSectionCell.addElement(t); else document.add(t);
    }

    /**
     * Compact timeline: each row becomes a coloured chevron label, a title and a description. The
     * chevrons are linked by a vertical connector.
     */
    private void flushPdfTimelineCompact(List<String> tableBuffer, Document document, PdfPCell currentSectionCell, CreoleProcessor.DocumentConfig cfg, PdfWriter writer, Map<String, byte[]> inlineImages, int pageCounter) throws DocumentException {
        // Column widths: skinny label chevron | title | description
        PdfPTable outer = new PdfPTable(new float[]{0.15f, 0.20f, 0.65f});
        outer.setWidthPercentage(100);
        outer.setSpacingBefore(8); outer.setSpacingAfter(12);
        // Rows may break across pages instead of being pushed whole to the next page.
        outer.setSplitLate(false); outer.setSplitRows(true);
        // Parse all rows first to know total count
        List<String[]> rows = new ArrayList<>();
        for (String row : tableBuffer) {
            if (row.contains("|=")) continue;
            String[] cells = CreoleProcessor.splitTableRow(row); if (cells.length < 3) continue;
            String label, title, description, status;
            // The description repeats the title, prefixed by the date and an em dash when a date
            // is present. The fifth cell is not used.
            if (cells.length >= 6) { label = cells[1].trim(); String date = cells[2].trim(); title = cells[3].trim(); description = date.isEmpty() ? title : date + " \u2014 " + title; status = cells[5].trim().replaceAll("<[^>]*>", ""); }
            else if (cells.length >= 4) { label = cells[1].trim(); title = cells[2].trim(); description = cells[2].trim(); description = ""; status = cells[3].trim().replaceAll("<[^>]*>", ""); }
            else { label = cells[1].trim(); title = cells[2].trim(); description = ""; status = ""; }
            String customColor = "";
            // An optional leading "(#hex)" on the label sets the chevron colour. For example,
            // "(#3b82f6) Plan" gives colour "#3b82f6" and label "Plan".
            Matcher mLabelColor = Pattern.compile("^\\((#[a-fA-F0-9]{3,6})\\)\\s*").matcher(label);
            if (mLabelColor.find()) { customColor = mLabelColor.group(1); label = label.substring(mLabelColor.end()).trim(); }
            rows.add(new String[]{label, title, description, status, customColor});
        }
        // All rows are parsed first so that each row knows whether it is last and what colour the
        // next row has.
        int total = rows.size();
        int idx = 0;
        for (String[] r : rows) {
            String label = r[0], title = r[1], description = r[2], status = r[3];
            String customColor = r.length > 4 ? r[4] : "";
            // Determine color (custom override or from status)
            Color[] palette = { new Color(245,158,11), new Color(100,116,139), new Color(217,70,239), new Color(139,92,246), new Color(20,184,166), new Color(59,130,246) };
            String sLow = status.toLowerCase();
            Color chevColor;
            // A custom colour overrides the status. Here "forwarded" counts as amber. Unmatched
            // statuses cycle through the palette by row index, so row 7 takes palette[1].
            if (!customColor.isEmpty()) {
                chevColor = parseColor(customColor);
            } else if (sLow.contains("done") || sLow.contains("active") || sLow.contains("completed") || sLow.contains("resolved") || sLow.contains("status=green")) chevColor = new Color(16,185,129);
            else if (sLow.contains("progress") || sLow.contains("monitored") || sLow.contains("analyzing") || sLow.contains("forwarded") || sLow.contains("status=yellow")) chevColor = new Color(245,158,11);
            else if (sLow.contains("warning") || sLow.contains("testing") || sLow.contains("risk") || sLow.contains("open") || sLow.contains("status=orange")) chevColor = new Color(249,115,22);
            else if (sLow.contains("error") || sLow.contains("fail") || sLow.contains("overdue") || sLow.contains("blocked") || sLow.contains("new") || sLow.contains("status=red")) chevColor = new Color(239,68,68);
            else chevColor = palette[idx % palette.length];
            // ── Chevron/Arrow label cell (first column) ────────────────────────
            // The cell event draws a vertical connector through the chevron centre:
            // the upper half in this row's colour (except for the first row) and
            // the lower half in the next row's colour (except for the last row),
            // then the filled chevron with its label on top.
            String labelClean = label.replaceAll(";;.*","").replaceAll("\\*\\*","");
            Color finalChevColor = chevColor;
            String finalLabel = labelClean;
            final boolean isFirst = (idx == 0);
            final boolean isLast  = (idx == total-1);
            // Peek at next row's colour/status (same priority as above)
            Color nextChevColor;
            // This must repeat the priority above exactly, or the lower half of the connector will
            // not match the next chevron.
            if (idx+1 < total) {
                String[] nextRow = rows.get(idx+1);
                String nextStatus = nextRow[3];
                String nextCustomColor = nextRow.length > 4 ? nextRow[4] : "";
                String nLow = nextStatus.toLowerCase();
                Color nc;
                if (!nextCustomColor.isEmpty()) {
                    nc = parseColor(nextCustomColor);
                } else if (nLow.contains("done") || nLow.contains("active") || nLow.contains("completed") || nLow.contains("resolved") || nLow.contains("status=green")) nc = new Color(16,185,129);
                else if (nLow.contains("progress") || nLow.contains("monitored") || nLow.contains("analyzing") || nLow.contains("forwarded") || nLow.contains("status=yellow")) nc = new Color(245,158,11);
                else if (nLow.contains("warning") || nLow.contains("testing") || nLow.contains("risk") || nLow.contains("open") || nLow.contains("status=orange")) nc = new Color(249,115,22);
                else if (nLow.contains("error") || nLow.contains("fail") || nLow.contains("overdue") || nLow.contains("blocked") || nLow.contains("new") || nLow.contains("status=red")) nc = new Color(239,68,68);
                else nc = palette[(idx+1) % palette.length];
                nextChevColor = nc;
            } else {
                // This value is not drawn, because the last row suppresses the lower connector
                // half.
                nextChevColor = chevColor; // last chevron – same colour
            }
            PdfPCell chevCell = new PdfPCell();
            // With a 50 pt cell and a 30 pt chevron, the chevron runs from 10 pt to 40 pt above
            // the cell bottom.
            chevCell.setBorder(Rectangle.NO_BORDER); chevCell.setPadding(0); chevCell.setFixedHeight(50f);
            chevCell.setCellEvent((cell, position, canvases) -> {
                PdfContentByte cbBg = canvases[PdfPTable.BACKGROUNDCANVAS];
                PdfContentByte cbFg = canvases[PdfPTable.TEXTCANVAS];
                float x = position.getLeft(), y = position.getBottom();
                float w = position.getWidth(), h = position.getHeight();
                float chevHeight = 30f;
                // Chevron Background Path
                float chevTop = y + (h + chevHeight) / 2f;
                float chevBottom = y + (h - chevHeight) / 2f;
                float chevLeft = x + 8f;
                float chevTipX = x + w - 4f;
                // Setting the plateau back by half the chevron height gives 45-degree tip edges:
                // 15 pt back for a 30 pt chevron.
                float chevPlateauX = chevTipX - (chevHeight / 2f);
                float chevCenterX = (chevLeft + chevTipX) / 2f;
                cbBg.saveState();
                cbBg.setLineWidth(2f);
                // Connectors are drawn before the fill on the same background canvas, so the
                // chevron covers where they meet in the middle.
                if (!isFirst) { cbBg.setColorStroke(finalChevColor); cbBg.moveTo(chevCenterX, y+h); cbBg.lineTo(chevCenterX, y+h/2); cbBg.stroke(); }
                if (!isLast) { cbBg.setColorStroke(nextChevColor); cbBg.moveTo(chevCenterX, y+h/2); cbBg.lineTo(chevCenterX, y); cbBg.stroke(); }
                cbBg.restoreState();
                cbBg.saveState();
                cbBg.setColorFill(finalChevColor);
                cbBg.moveTo(chevLeft, chevTop);
                cbBg.lineTo(chevPlateauX, chevTop);
                cbBg.lineTo(chevTipX, y + h/2);
                cbBg.lineTo(chevPlateauX, chevBottom);
                cbBg.lineTo(chevLeft, chevBottom);
                cbBg.closePath();
                cbBg.fill();
                cbBg.restoreState();
                // Derive Font specifically as BaseFont for Direct Content layer, and center it INSIDE chevron body.
                cbFg.saveState();
                // Any failure while creating the font or drawing the text is swallowed. The
                // chevron is still drawn, but without a label.
                try {
                    BaseFont labelFont = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);
                    float fontSize = 11f;
                    float textW = labelFont.getWidthPoint(finalLabel, fontSize);
                    // The label is centred between the left edge and the plateau, not the tip. The
                    // 3.5 pt drop roughly centres 11 pt text vertically.
                    float tx = chevLeft + ((chevPlateauX - chevLeft - textW) / 2f);
                    float ty = y + h/2 - 3.5f;
                    cbFg.beginText();
                    cbFg.setFontAndSize(labelFont, fontSize);
                    cbFg.setColorFill(Color.WHITE);
                    cbFg.setTextMatrix(tx, ty);
                    cbFg.showText(finalLabel);
                    cbFg.endText();
                } catch (Exception e) {}
                cbFg.restoreState();
            });
            // The cell holds only a blank paragraph; everything visible in it comes from the cell
            // event.
            Paragraph chevPlaceholder = new Paragraph(" ", parsePdfFont(cfg.bodyFontDef, -1, null));
            chevCell.addElement(chevPlaceholder);
            outer.addCell(chevCell);
            // ── Title cell ─────────────────────────────────────────────────────
            PdfPCell titleCell = new PdfPCell();
            titleCell.setBorder(Rectangle.NO_BORDER); titleCell.setPaddingTop(4); titleCell.setPaddingBottom(4); titleCell.setPaddingLeft(12); titleCell.setPaddingRight(6);
            titleCell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_MIDDLE);
            Paragraph titlePara = new Paragraph(); titlePara.setLeading(0, 1.1f);
            titlePara.add(parseInlinePdfFormatting(title, cfg.timelinePhaseFontDef, new Color(15,23,42), inlineImages, cfg, writer));
            titleCell.addElement(titlePara); outer.addCell(titleCell);
            // ── Description cell ───────────────────────────────────────────────
            PdfPCell descCell = new PdfPCell();
            descCell.setBorder(Rectangle.NO_BORDER); descCell.setPaddingTop(4); descCell.setPaddingBottom(4); descCell.setPaddingLeft(6); descCell.setPaddingRight(6);
            descCell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_MIDDLE);
            Paragraph descPara = new Paragraph(); descPara.setLeading(0, 1.1f);
            if (!description.isEmpty()) descPara.add(parseInlinePdfFormatting(description, cfg.bodyFontDef, null, inlineImages, cfg, writer));
            else descPara.add(new Chunk(" "));
            descCell.addElement(descPara); outer.addCell(descCell);
            // idx advances only here, because the first/last checks and the palette fallback read
            // it for the current row.
            idx++;
        }
        if (currentSectionCell != null) currentSectionCell.addElement(outer); else document.add(outer);
    }

    /**
     * Draws a small arrow as an inline image: 'u' points up, 'd' down, 'n' right. Any other
     * character gives an empty template. Any exception yields an empty chunk.
     */
    private Chunk createPdfArrowChunk(char dir, Color color, float size, PdfWriter writer) {
        try {
            // For size 10 the template is 7 × 10 pt. The arrow is drawn 8 pt tall with a 1 pt
            // bottom margin. The head is 2.8 pt deep and 5.6 pt wide, and the stroke is 1.2 pt.
            float w = size * 0.7f; float h = size * 0.8f; PdfContentByte cb = writer.getDirectContent(); PdfTemplate tp = cb.createTemplate(w, h + 2);
            tp.setColorFill(color); tp.setColorStroke(color); tp.setLineWidth(size * 0.12f);
            float cx = w / 2; float cy = 1; float arrowH = h * 0.35f; float arrowW = w * 0.8f;
            if (dir == 'u') { tp.moveTo(cx, cy); tp.lineTo(cx, cy + h - arrowH); tp.stroke(); tp.moveTo(cx, cy + h); tp.lineTo(cx - arrowW/2, cy + h - arrowH); tp.lineTo(cx + arrowW/2, cy + h - arrowH); tp.fill(); }
            else if (dir == 'd') { tp.moveTo(cx, cy + h); tp.lineTo(cx, cy + arrowH); tp.stroke(); tp.moveTo(cx, cy); tp.lineTo(cx - arrowW/2, cy + arrowH); tp.lineTo(cx + arrowW/2, cy + arrowH); tp.fill(); }
            else if (dir == 'n') { tp.moveTo(0, cy + h/2); tp.lineTo(w, cy + h/2); tp.stroke(); tp.moveTo(w, cy + h/2); tp.lineTo(w - arrowH, cy + h/2 + (arrowW/2)); tp.lineTo(w - arrowH, cy + h/2 - (arrowW/2)); tp.fill(); }
            // Zero offsets with changeLeading false keep the arrow from altering the line's
            // leading.
            Image img = Image.getInstance(tp); img.setSpacingBefore(0); img.setSpacingAfter(0); return new Chunk(img, 0, 0, false);
        } catch (Exception e) { return new Chunk(""); }
    }
}
