package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfExporter {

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
            chevCell.setBorder(0); chevCell.setPadding(0); chevCell.setFixedHeight(50f);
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
            titleCell.setBorder(0); titleCell.setPaddingTop(4); titleCell.setPaddingBottom(4); titleCell.setPaddingLeft(12); titleCell.setPaddingRight(6);
            titleCell.setVerticalAlignment(com.lowagie.text.Element.ALIGN_MIDDLE);
            Paragraph titlePara = new Paragraph(); titlePara.setLeading(0, 1.1f);
            titlePara.add(parseInlinePdfFormatting(title, cfg.timelinePhaseFontDef, new Color(15,23,42), inlineImages, cfg, writer));
            titleCell.addElement(titlePara); outer.addCell(titleCell);
            // ── Description cell ───────────────────────────────────────────────
            PdfPCell descCell = new PdfPCell();
            descCell.setBorder(0); descCell.setPaddingTop(4); descCell.setPaddingBottom(4); descCell.setPaddingLeft(6); descCell.setPaddingRight(6);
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
