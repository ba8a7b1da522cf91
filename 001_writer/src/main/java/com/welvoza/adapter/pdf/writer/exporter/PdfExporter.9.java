package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class PdfExporter {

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
            PdfContentByte cbg = canvases[PdfPTable.LINECANVAS];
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
            PdfContentByte cbg = canvases[PdfPTable.LINECANVAS];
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
}
