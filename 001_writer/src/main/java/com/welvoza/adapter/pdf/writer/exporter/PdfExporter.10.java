package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfExporter {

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
                        Image chartImg = generatePdfChartImage(processor.getChartEntries().get(cIdx), document, writer, cfg, false, pageCounter, processor, cellW);
                        chartImg.setSpacingBefore(0f);
                        chartImg.setSpacingAfter(0f);
                        chartImg.scaleToFit(cellW, chartImg.getHeight());
                        pdfCell.addElement(chartImg);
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
                meta.noPrefix ? sanitizeBasicText(meta.caption) : sanitizeBasicText(cfg.tableTemplate.replace("n", String.valueOf(meta.number)) + ": " + meta.caption), 
                FontFactory.getFont("Helvetica-Oblique", "Cp1252", false, 10)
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
}
