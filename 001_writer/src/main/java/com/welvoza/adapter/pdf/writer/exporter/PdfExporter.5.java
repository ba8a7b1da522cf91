package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeCodabar;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePostnet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;

public class PdfExporter {

    /**
     * Delegates to another cell event with the cell rectangle shrunk by the given insets in
     * points. Left and bottom move inward by adding, right and top by subtracting.
     */
    private static class InsetCellEvent implements com.lowagie.text.pdf.PdfPCellEvent {
        private final com.lowagie.text.pdf.PdfPCellEvent inner;
        private final float leftInset, rightInset, topInset, bottomInset;

        InsetCellEvent(com.lowagie.text.pdf.PdfPCellEvent inner,
                       float leftInset, float rightInset, float topInset, float bottomInset) {
            this.inner = inner; this.leftInset = leftInset; this.rightInset = rightInset;
            this.topInset = topInset; this.bottomInset = bottomInset;               
        }

        @Override
        public void cellLayout(com.lowagie.text.pdf.PdfPCell cell, com.lowagie.text.Rectangle position,
                               com.lowagie.text.pdf.PdfContentByte[] canvases) { 
            com.lowagie.text.Rectangle insetPos = new com.lowagie.text.Rectangle( 
                    position.getLeft() + leftInset, position.getBottom() + bottomInset, 
                    position.getRight() - rightInset, position.getTop() - topInset); 
            inner.cellLayout(cell, insetPos, canvases); 
        } 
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
            // Index 1 is the table background canvas and index 3 the text canvas. This keeps the
            // shape under the cell's text and the label above everything.
            PdfContentByte cbBg = canvases[1];
            PdfContentByte cbFg = canvases[3];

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
        if (styleDef == null || styleDef.isEmpty() || styleDef.startsWith("none,0")) {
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
            return barcode.createImageWithBarcode(writer.getDirectContent(), fg, bg);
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

}
