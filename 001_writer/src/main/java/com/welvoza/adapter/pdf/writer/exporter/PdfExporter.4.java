package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PdfExporter {

    /**
     * Wraps a {@link PdfPCellEvent} and passes it a cell position shrunk on each side
     * by the given point amounts.
     */
    private static class InsetCellEvent implements PdfPCellEvent {
        private final PdfPCellEvent inner;
        private final float leftInset;
        private final float rightInset;
        private final float topInset;
        private final float bottomInset;

        InsetCellEvent(PdfPCellEvent inner, float leftInset, float rightInset,
                       float topInset, float bottomInset) {
            this.inner = inner;
            this.leftInset = leftInset;
            this.rightInset = rightInset;
            this.topInset = topInset;
            this.bottomInset = bottomInset;
        }

        @Override
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            // The Rectangle arguments are lower-left x, lower-left y, upper-right x and
            // upper-right y. Each inset moves its edge inward; for example, a right edge at 100
            // with rightInset 5 becomes 95.
            Rectangle insetPos = new Rectangle(
                position.getLeft()   + leftInset,
                position.getBottom() + bottomInset,
                position.getRight()  - rightInset,
                position.getTop()    - topInset);
            // The inner event receives the original cell and canvases; only the position rectangle
            // changes.
            inner.cellLayout(cell, insetPos, canvases);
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

}
