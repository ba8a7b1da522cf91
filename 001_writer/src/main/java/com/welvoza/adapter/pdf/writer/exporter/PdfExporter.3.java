package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.DottedLineSeparator;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfExporter {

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
                    "^(?:\\\\)?(font_|border_|table_border|table_row|logo_|page_size|page_template|page_rev|image_|http_|watermark|base_color|bg_th|margin_title|margin_content|margin_page|template_title|template_content|html_|content_width|buttonDef|calloutFontDef|doc_version|doc_date|doc_meta_color|doc_author|titleFontDef|titleSubFontDef|authorFontDef|tocHeaderFontDef|tocH1FontDef|tocH2FontDef|tocH3FontDef|timeline|h[1-6]StyleDef|sectionHeaderFontDef|boxRounded|boxOpacity|subSection|td_valign|cellVAlign).*")) {
                continue; // Skip config/template/control directive lines.
            }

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
                    String savedThBorder2 = cfg.thBorderDef, savedTdBorder2 = cfg.tdBorderDef,
                            savedTableBorder2 = cfg.tableBorderDef;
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

                    float savedSWP = cfg.currentSectionWidthPct;
                    cfg.currentSectionWidthPct = sectionWidth;
                    boolean savedISD = cfg.inSectionDark;
                    cfg.inSectionDark = sectionStyle.equals("boxRoundedDark");
                    String savedBodyForSecAC = cfg.bodyFontDef;
                    // A section body font applies only when set and non-empty; otherwise sections
                    // use the document body font.
                    if (cfg.sectionBodyFontDef != null && !cfg.sectionBodyFontDef.isEmpty()) {
                        cfg.bodyFontDef = cfg.sectionBodyFontDef;
                    }

                    String savedH1ForSecAC = cfg.h1FontDef;
                    String savedH2ForSecAC = cfg.h2FontDef;
                    String savedH3ForSecAC = cfg.h3FontDef;
                    String savedH4ForSecAC = cfg.h4FontDef;
                    String savedH5ForSecAC = cfg.h5FontDef;
                    String savedH6ForSecAC = cfg.h6FontDef;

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
                    cfg.bodyFontDef = savedBodyForSecAC;
                    cfg.h1FontDef = savedH1ForSecAC;
                    cfg.h2FontDef = savedH2ForSecAC;
                    cfg.h3FontDef = savedH3ForSecAC;
                    cfg.h4FontDef = savedH4ForSecAC;
                    cfg.h5FontDef = savedH5ForSecAC;
                    cfg.h6FontDef = savedH6ForSecAC;
                    cfg.currentSectionWidthPct = savedSWP;
                    cfg.inSectionDark = savedISD;
                    cfg.thFontDef = savedThFont;
                    cfg.tdFontDef = savedTdFont;
                    cfg.thBgColor = savedThBg;
                    cfg.thBorderDef = savedThBorder2;
                    cfg.tdBorderDef = savedTdBorder2;
                    cfg.tableBorderDef = savedTableBorder2;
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
                if (Pattern.compile("(?i)\\btoc=h[1-6]\\b").matcher(tLine).find()) {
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
                        if (Pattern.compile("(?i)\\btoc=h[1-6]\\b").matcher(tLine).find()) {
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
                                boolean savedISubA = cfg.inSubSection;
                                cfg.inSubSection = true;
                                processLines(subBuffer.toArray(new String[0]), document, subCell, cfg, writer,
                                        isFinalPass, processor, pageCounter, false, tblIndex, imgIndex, tocIndex);
                                cfg.inSubSection = savedISubA;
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
                            // An SVG block starts at a line beginning with an XML declaration, an
                            // SVG doctype or an <svg tag. It runs until a line containing </svg>,
                            // so a one-line SVG opens and closes on the same line. The markup
                            // itself is never drawn; the next image entry's pre-rendered bytes are
                            // used instead.
                            if ((tLine.startsWith("<?xml") || tLine.toLowerCase().startsWith("<!doctype svg")
                                    || tLine.toLowerCase().startsWith("<svg")) && !inSvg) {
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
                                                document.add(imgWrapper);
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            // Without bytes, a red placeholder naming the alt text
                                            // is shown instead.
                                            Paragraph err = new Paragraph("[SVG Rendering Error: " + entry.altText + "]",
                                                    new Font(Font.HELVETICA, 10, Font.ITALIC, Color.RED));
                                            err.setAlignment(Paragraph.ALIGN_CENTER);
                                            document.add(err);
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

                            } else if (inCode) {
                                // Code lines are kept untrimmed so their indentation survives.
                                codeBuffer.add(line);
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
                                    String safeText = sanitizeBasicText(cfg.imageTemplate.replace("n", String.valueOf(entry.number)) + ": " + entry.altText);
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
                                    String safeText = sanitizeBasicText(cfg.tableTemplate.replace("n", String.valueOf(entry.number)) + ": " + entry.caption);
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
                                                String caption = sanitizeBasicText(cfg.imageTemplate.replace("n", String.valueOf(entry.number)) + ": " + parts[1].trim());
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
                                        BaseFont bfPlain = BaseFont.createFont(basePlain, "Cp1252", false);
                                        BaseFont bfBold = BaseFont.createFont(baseBold, "Cp1252", false);
                                        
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
                                                    afterBaseFont = BaseFont.createFont(afterBold ? "Times-Bold" : "Times-Roman", "Cp1252", false);
                                                } else if (fName.contains("courier") || fName.contains("mono")) {
                                                    afterBaseFont = BaseFont.createFont(afterBold ? "Courier-Bold" : "Courier", "Cp1252", false);
                                                } else {
                                                    afterBaseFont = BaseFont.createFont(afterBold ? "Helvetica-Bold" : "Helvetica", "Cp1252", false);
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

            String savedBF = cfg.bodyFontDef, savedTF = cfg.thFontDef, savedDF = cfg.tdFontDef;
            String savedH1F = cfg.h1FontDef, savedH2F = cfg.h2FontDef, savedH3F = cfg.h3FontDef;
            String savedH4F = cfg.h4FontDef, savedH5F = cfg.h5FontDef, savedH6F = cfg.h6FontDef;

            cfg.bodyFontDef = reduceFontSize(cfg.bodyFontDef, 2f, 7f);
            cfg.thFontDef = reduceFontSize(cfg.thFontDef, 2f, 7f);
            cfg.tdFontDef = reduceFontSize(cfg.tdFontDef, 2f, 7f);
            cfg.h1FontDef = reduceFontSize(cfg.h1FontDef, 4f, 10f);
            cfg.h2FontDef = reduceFontSize(cfg.h2FontDef, 3f, 10f);
            cfg.h3FontDef = reduceFontSize(cfg.h3FontDef, 2f, 9f);
            cfg.h4FontDef = reduceFontSize(cfg.h4FontDef, 2f, 8f);
            cfg.h5FontDef = reduceFontSize(cfg.h5FontDef, 1f, 8f);
            cfg.h6FontDef = reduceFontSize(cfg.h6FontDef, 1f, 7f);

            boolean savedISubEnd = cfg.inSubSection;
            cfg.inSubSection = true;
            processLines(subBuffer.toArray(new String[0]), document, subCell, cfg, writer, isFinalPass, processor,
                    pageCounter, false, tblIndex, imgIndex, tocIndex);
            cfg.inSubSection = savedISubEnd;

            cfg.bodyFontDef = savedBF;
            cfg.thFontDef = savedTF;
            cfg.tdFontDef = savedDF;
            cfg.h1FontDef = savedH1F;
            cfg.h2FontDef = savedH2F;
            cfg.h3FontDef = savedH3F;
            cfg.h4FontDef = savedH4F;
            cfg.h5FontDef = savedH5F;
            cfg.h6FontDef = savedH6F;

            subTable.addCell(subCell);
            if (containerCell != null)
                containerCell.addElement(subTable);
            else
                document.add(subTable);
        }

        // Collections still open at the end are flushed in this order: table, list, waiting
        // sections, waiting subs.
        if (!tableBuffer.isEmpty()) {
            flushPdfTable(tableBuffer, document, containerCell, locThFont, locTdFont, locThBorder, locTdBorder,
                    locTableBorder, locTableBg, currentTableMeta, cfg, writer, isFinalPass, processor.inlineImages,
                    pageCounter, processor);
        }
        if (!listBuffer.isEmpty()) {
            flushPdfList(listBuffer, document, containerCell, cfg.bodyFontDef, processor.inlineImages, cfg,
                    pageCounter, writer);
        }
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
}
