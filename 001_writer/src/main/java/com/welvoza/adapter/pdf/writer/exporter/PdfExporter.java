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
        /**
         * This must be the overlay's height: the overlay is placed at page height minus this
         * value, so its top meets the page's top edge in portrait.
         */
        public float pageHeaderTemplateHeight = 0;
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
                    float pgH = ps.getHeight();
                    // In landscape the same offset moves the rotated overlay along x instead.
                    float ty  = pgH - pageHeaderTemplateHeight;
                    if (landscape) {
                        canvas.addTemplate(pageHeaderTemplate, 0, -1, 1, 0, ty, pageHeaderTemplate.getWidth());
                    } else {
                        canvas.addTemplate(pageHeaderTemplate, 0, ty);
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

            PdfContentByte cb = canvases[1]; // background layer, below the table text

            // 1. Translucent background fill
            cb.saveState();
            // Opacity is set inside its own saved state, so the border is drawn fully opaque after
            // restoreState. Index 1 is the table's background canvas, below the cell text.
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
     * <p>Rendered on layer {@code canvases[1]} (below the table text, same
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

            PdfContentByte cb = canvases[1]; // same layer as RoundedCellEvent: below text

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
     * <p>Draws on {@code canvases[1]} (below table content):</p>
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
            PdfContentByte cb = canvases[1]; // same layer as LeftAccentCellEvent / RoundedCellEvent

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
            // Failures in either pass are only printed, and the method returns normally.
            e.printStackTrace();
        }
    }

}
