package com.welvoza.adapter.pdf.writer.exporter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlExporter {

    // Walks the document lines and emits the body markup for sections, sub-sections,
    // headings, callouts, lists, tables, code blocks, steppers and title pages.
    private String generateRawBodyContent(CreoleProcessor processor, CreoleProcessor.DocumentConfig config) {
        StringBuilder html = new StringBuilder(); 
        
        int tocIndex = 0, imgIndex = 0, tblIndex = 0, pageCounter = 1;
        boolean isFirstOnPage = true, isLandscape = false;
        
        boolean inCallout = false; String calloutType = ""; String calloutSize = ""; List<String> calloutBuffer = new ArrayList<>();
        boolean inCode = false; List<String> codeBuffer = new ArrayList<>();
        
        CreoleProcessor.TableEntry currentTableMeta = null;
        List<String> tableBuffer = new ArrayList<>();
        List<String> listBuffer = new ArrayList<>();
        
        String locThFont = config.thFontDef, locTdFont = config.tdFontDef, locThBorder = config.thBorderDef, locTdBorder = config.tdBorderDef, locTableBorder = config.tableBorderDef; String[] locTableBg = config.tableRowBackgroundColors;
        
        String titleMarg = config.marginTitlePage.replaceAll(",", "px ") + "px";
        boolean titleLogoRendered = false;
        boolean inSection = false;
        boolean inSectionDarkPadding = false;
        boolean inDarkSection = false;  // tracks dark section body for column context detection
        boolean inSub = false;
        boolean lastSubWasPartial = false; // tracks partial-width <<sub>> for float cleanup
        // Saved body font for section scoping — restored on <</section>>
        String savedBodyFontForSection = "";
        // Saved font defs for dark section scoping — restored on <</section>>
        // boxRoundedDark brightens all text/heading config values to #ffffff for its duration.
        // Without these, a subsequent section in the same document would inherit the white fonts.
        String savedThFontForSection = "";
        String savedTdFontForSection = "";
        String savedH1FontForSection = "";
        String savedH2FontForSection = "";
        String savedH3FontForSection = "";
        String savedH4FontForSection = "";
        String savedH5FontForSection = "";
        String savedH6FontForSection = "";
        
        // Stepper buffer state
        boolean inStepper = false;
        boolean inStep = false;
        String stepperStyle = "workflow";
        String stepperFillColor = "";
        String stepperActiveColor = "";
        String stepperTextColor = "";   // <<stepper textColor=#HEX>> override
        List<String[]> stepperSteps = new ArrayList<>(); // Holds [Name, Icon, Body, Color]
        StringBuilder stepBody = new StringBuilder();
        String currentStepName = "", currentStepIcon = "", currentStepColor = "";

        for (String line : processor.getLines()) {
            String tLine = line.trim();
            
            if (tLine.matches("^(?:\\\\)?(font_|border_|table_border|table_row|logo_|page_|image_|http_|watermark|base_color|bg_th|margin_title_page|margin_content_page|template_title_page|template_content_page|template_page|html_|content_width|buttonDef|calloutFontDef|doc_version|doc_date|doc_meta_color|doc_author|titleFontDef|titleSubFontDef|authorFontDef|tocHeaderFontDef|tocH1FontDef|tocH2FontDef|tocH3FontDef|timeline|h[1-6]StyleDef).*") || tLine.matches("^(?:\\\\)?margin_page=(.*)")) continue;

            // --- STEPPER BUFFERING LOGIC ---
if (tLine.startsWith("<<stepper>>") || tLine.startsWith("<<stepper ")) {
    inStepper = true; stepperStyle = "workflow"; stepperFillColor = ""; stepperActiveColor = ""; stepperTextColor = "";
    stepperSteps.clear(); stepBody.setLength(0); inStep = false; currentStepName = ""; currentStepIcon = ""; currentStepColor = "";
    Matcher ms = Pattern.compile("style=([a-zA-Z0-9_-]+)").matcher(tLine); if (ms.find()) stepperStyle = ms.group(1);
    Matcher mf = Pattern.compile("fill=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mf.find()) stepperFillColor = mf.group(1);
    Matcher ma = Pattern.compile("active=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (ma.find()) stepperActiveColor = ma.group(1);
    Matcher mt = Pattern.compile("textColor=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mt.find()) stepperTextColor = mt.group(1);
    continue;
} else if (inStepper && (tLine.startsWith("<<step>>") || tLine.startsWith("<<step "))) {
    if (inStep) stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor});
    inStep = true; stepBody.setLength(0); currentStepName = ""; currentStepIcon = ""; currentStepColor = "";
    Matcher mn = Pattern.compile("name=(.*?)(?:\\s+(?:icon|color)=|>>|$)").matcher(tLine); if (mn.find()) currentStepName = mn.group(1).trim();
    Matcher mi = Pattern.compile("icon=(\\S+?)(?:\\s+(?:name|color)=|\\s*>>|$)").matcher(tLine); if (mi.find()) currentStepIcon = mi.group(1).trim();
    Matcher mc = Pattern.compile("color=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mc.find()) currentStepColor = mc.group(1);
    continue;
} else if (inStepper && tLine.equals("<</step>>")) {
    if (inStep) { stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor}); inStep = false; stepBody.setLength(0); }
    continue;
} else if (inStepper && tLine.equals("<</stepper>>")) {
    if (inStep) { stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor}); inStep = false; }
    inStepper = false;
    renderHtmlStepper(html, stepperStyle, stepperFillColor, stepperActiveColor, stepperTextColor, stepperSteps, config);
    stepperSteps.clear(); continue;
} else if (inStepper) {
    if (inStep) { if (stepBody.length() > 0) stepBody.append("\n"); stepBody.append(line); }
    continue;
}

            if (tLine.startsWith("<<section ")) {
                if (inSection) {
                    if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
                    if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                    if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                    if (inSectionDarkPadding) { html.append("</div>\n"); inSectionDarkPadding = false; }
                    html.append("</div>\n"); inSection = false; config.inSectionDark = false; inDarkSection = false;
                    // Restore fonts after implicitly closing unclosed section
                    if (!savedBodyFontForSection.isEmpty()) { config.bodyFontDef = savedBodyFontForSection; savedBodyFontForSection = ""; }
                    if (!savedThFontForSection.isEmpty()) { config.thFontDef = savedThFontForSection; savedThFontForSection = ""; }
                    if (!savedTdFontForSection.isEmpty()) { config.tdFontDef = savedTdFontForSection; savedTdFontForSection = ""; }
                    if (!savedH1FontForSection.isEmpty()) { config.h1FontDef = savedH1FontForSection; savedH1FontForSection = ""; }
                    if (!savedH2FontForSection.isEmpty()) { config.h2FontDef = savedH2FontForSection; savedH2FontForSection = ""; }
                    if (!savedH3FontForSection.isEmpty()) { config.h3FontDef = savedH3FontForSection; savedH3FontForSection = ""; }
                    if (!savedH4FontForSection.isEmpty()) { config.h4FontDef = savedH4FontForSection; savedH4FontForSection = ""; }
                    if (!savedH5FontForSection.isEmpty()) { config.h5FontDef = savedH5FontForSection; savedH5FontForSection = ""; }
                    if (!savedH6FontForSection.isEmpty()) { config.h6FontDef = savedH6FontForSection; savedH6FontForSection = ""; }
                    // Propagate restored fonts to local loop variables so subsequent flushes
                    // use the outer document fonts instead of the brightened dark-mode values
                    locThFont = config.thFontDef; locTdFont = config.tdFontDef;
                }
                if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }

                inSection = true;
                // Save parent body font; apply section bodyFontDef if set.
                savedBodyFontForSection = config.bodyFontDef;

                if (config.sectionBodyFontDef != null && !config.sectionBodyFontDef.isEmpty())
                    config.bodyFontDef = config.sectionBodyFontDef;

                String style = "boxRounded", header = "", headingFont = "", headerAlign = "left", sectionIcon = "", sectionHeaderHeight = "";
                // Status/trend indicator attributes
                String sectionStatus = "", sectionStatusText = "", sectionTrend = "";
                String sectionStatusColor = "", sectionTrendColor = "";
                // Optional column width attributes — omit for natural size
                float sectionStatusWidth = 0, sectionStatusTextWidth = 0, sectionTrendWidth = 0;
                // Header-to-content spacing. -1 = section default (no inline padding override).
                float sectionPaddingBottom = -1;
                // Canonical key list for header-translator lookahead (single source of truth — no inline dupes below).
                final String SECTION_KEY_LOOKAHEAD = "style|head(?:er|ing)|headingFont|align|width|icon|headerHeight|bg|borderColor|toc|tocText|status|statusText|statusColor|statusWidth|statusTextWidth|trend|trendColor|trendWidth|paddingBottom";
                Matcher ms = Pattern.compile("style=([a-zA-Z0-9_]+)").matcher(tLine); if (ms.find()) style = ms.group(1);
                config.inSectionDark = style.equals("boxRoundedDark");
                // boxRoundedDark: brighten ALL text/heading fonts to white so every element
                // (lists, paragraphs, table cells, all heading levels) is readable on the dark bg.
                if (style.equals("boxRoundedDark")) {
                    savedThFontForSection = config.thFontDef;
                    savedTdFontForSection = config.tdFontDef;
                    savedH1FontForSection = config.h1FontDef; savedH2FontForSection = config.h2FontDef;
                    savedH3FontForSection = config.h3FontDef; savedH4FontForSection = config.h4FontDef;
                    savedH5FontForSection = config.h5FontDef; savedH6FontForSection = config.h6FontDef;
                    // Apply same whiteness algorithm to body/th/td so everything is readable
                    config.bodyFontDef = overrideFontColor(config.bodyFontDef, "#ffffff");
                    config.thFontDef   = overrideFontColor(config.thFontDef,   "#ffffff");
                    config.tdFontDef   = overrideFontColor(config.tdFontDef,   "#ffffff");
                    config.h1FontDef   = overrideFontColor(config.h1FontDef,   "#ffffff");
                    config.h2FontDef   = overrideFontColor(config.h2FontDef,   "#ffffff");
                    config.h3FontDef   = overrideFontColor(config.h3FontDef,   "#ffffff");
                    config.h4FontDef   = overrideFontColor(config.h4FontDef,   "#ffffff");
                    config.h5FontDef   = overrideFontColor(config.h5FontDef,   "#ffffff");
                    config.h6FontDef   = overrideFontColor(config.h6FontDef,   "#ffffff");
                    // Propagate to locals so flushHtmlTable calls inside the section use white fonts
                    locThFont = config.thFontDef; locTdFont = config.tdFontDef;
                }
                Matcher mhf = Pattern.compile("headingFont=([^>]+?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mhf.find()) headingFont = mhf.group(1).trim();
                Matcher mh = Pattern.compile("(?:header|heading)=(.*?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mh.find()) header = mh.group(1).trim();
                Matcher ma = Pattern.compile("align=(left|center|right)").matcher(tLine); if (ma.find()) headerAlign = ma.group(1).toLowerCase();
                String sectionWidthStr = "100"; Matcher mw = Pattern.compile("\\bwidth=(\\d+)").matcher(tLine); if (mw.find()) sectionWidthStr = mw.group(1);
                Matcher mi = Pattern.compile("icon=(\\S+?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mi.find()) sectionIcon = mi.group(1).trim();
                Matcher mhh = Pattern.compile("headerHeight=(\\d+)").matcher(tLine); if (mhh.find()) sectionHeaderHeight = mhh.group(1);

                // Optional inline color overrides for bg/border (must be parsed BEFORE the style dispatch)
                String customBg = "", customBorder = "";
                Matcher mbg = Pattern.compile("bg=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mbg.find()) customBg = mbg.group(1);
                Matcher mbc = Pattern.compile("borderColor=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mbc.find()) customBorder = mbc.group(1);

                // Status/trend indicator attributes.
                // Word-bounded regexes keep statusText=/statusColor= from being read as status=.
                Matcher mst  = Pattern.compile("(?i)\\bstatus=(green|yellow|orange|red|gray|grey|#[a-fA-F0-9]{3,6})\\b").matcher(tLine); if (mst.find()) sectionStatus = mst.group(1).trim().toLowerCase();
                Matcher mstt = Pattern.compile("statusText=(.*?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mstt.find()) sectionStatusText = mstt.group(1).trim();
                Matcher msc  = Pattern.compile("(?i)\\bstatusColor=(#[a-fA-F0-9]{3,6}|[a-zA-Z]+)\\b").matcher(tLine); if (msc.find()) sectionStatusColor = msc.group(1).trim();
                Matcher mtr  = Pattern.compile("(?i)\\btrend=(up|down|neutral|none)\\b").matcher(tLine); if (mtr.find()) { String t = mtr.group(1).toLowerCase(); if (!t.equals("none")) sectionTrend = t; }
                Matcher mtc  = Pattern.compile("(?i)\\btrendColor=(#[a-fA-F0-9]{3,6}|[a-zA-Z]+)\\b").matcher(tLine); if (mtc.find()) sectionTrendColor = mtc.group(1).trim();
                Matcher msw  = Pattern.compile("(?i)\\bstatusWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);     if (msw.find())  sectionStatusWidth     = Float.parseFloat(msw.group(1));
                Matcher mstw = Pattern.compile("(?i)\\bstatusTextWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine); if (mstw.find()) sectionStatusTextWidth = Float.parseFloat(mstw.group(1));
                Matcher mtw  = Pattern.compile("(?i)\\btrendWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);      if (mtw.find())  sectionTrendWidth      = Float.parseFloat(mtw.group(1));
                Matcher mpb  = Pattern.compile("(?i)\\bpaddingBottom=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);   if (mpb.find())  sectionPaddingBottom   = Float.parseFloat(mpb.group(1));
                boolean hasStatusIndicators = !sectionStatus.isEmpty() || !sectionStatusText.isEmpty() || !sectionTrend.isEmpty();

                String bg = style.equals("boxRoundedDark") ? config.boxRoundedDarkBg : config.boxRoundedBg;
                String bC = style.equals("boxRoundedDark") ? config.boxRoundedDarkBorder : config.boxRoundedBorder;

                // Apply custom color overrides
                if (!customBg.isEmpty()) bg = customBg;
                if (!customBorder.isEmpty()) bC = customBorder;

                String headingFontDef = headingFont.isEmpty() ? config.sectionHeaderFontDef : headingFont;

                // Dark section heading: keep the configured heading font, but shrink its size
                // by 2pt (not below 9pt) so large headings don't dominate the box
                if (style.equals("boxRoundedDark") && headingFont.isEmpty()) {
                    String[] hfParts = headingFontDef.split(",");
                    if (hfParts.length > 1) {
                        float origSize = Float.parseFloat(hfParts[1].trim());
                        hfParts[1] = String.valueOf(Math.max(9, origSize - 2));
                        headingFontDef = String.join(",", hfParts);
                    }
                }

                String padding = style.equals("boxRoundedDark") ? "0" : "15px";

                // paddingBottom overrides the bottom padding for non-dark styles
                if (sectionPaddingBottom >= 0 && !style.equals("boxRoundedDark")) {
                    int bottomPx = Math.round(sectionPaddingBottom * 1.333f);
                    padding = "15px 15px " + bottomPx + "px 15px";
                }

                // Width/display logic for partial-width sections
                boolean isPartialWidth = !sectionWidthStr.equals("100");
                String marginStyle = isPartialWidth ? "margin: 5px 1% 5px 0;" : "margin: 20px 0;";
                String displayStyle = isPartialWidth ? "display: inline-block; vertical-align: top;" : "display: block;";

                String widthCss = isPartialWidth ? "calc(" + sectionWidthStr + "% - 1%)" : "100%";

                // --- Icon box layouts ---
                if (style.equals("boxIconTop")) {
                    String bodyBg = customBg.isEmpty() ? "transparent" : customBg;
                    marginStyle = isPartialWidth ? "margin: 28px 1% 5px 0;" : "margin: 28px 0 20px 0;";
                    html.append("<div style='position: relative; background: ").append(bodyBg).append("; border-radius: 8px; border: 1px solid ").append(bC).append("; border-top: 4px solid ").append(bC).append("; padding: 20px 15px 15px 15px; ").append(marginStyle).append(" width: ").append(widthCss).append("; box-sizing: border-box; ").append(displayStyle).append("'>\n");
                    if (!sectionIcon.isEmpty()) {
                        html.append("<div style='position: absolute; top: -18px; left: 50%; transform: translateX(-50%); ")
                            .append("width: 36px; height: 36px; border-radius: 50%; background-color: ").append(bC).append("; ")
                            .append("display: flex; align-items: center; justify-content: center;'>");
                        if (sectionIcon.startsWith("http://") || sectionIcon.startsWith("https://") || sectionIcon.contains("/")) {
                            html.append("<img src='").append(escapeMarkupText(sectionIcon)).append("' style='width: 22px; height: 22px;' alt='icon'>");
                        } else {
                            html.append("<span style='color:white;font-size:18pt;line-height:1;'>").append(stepperIconGlyphFor(sectionIcon)).append("</span>");
                        }
                        html.append("</div>\n");
                    }
                    if (!header.isEmpty()) html.append("<div style='").append(buildCssFontReadable(headingFontDef)).append("; text-align: ").append(headerAlign).append("; margin-bottom: 10px;'>").append(parseInlineHtml(header, config)).append("</div>\n");
                    inSectionDarkPadding = false; inDarkSection = false;

                } else if (style.equals("boxLeft")) {
                    String bodyBg = customBg.isEmpty() ? "transparent" : customBg;
                    html.append("<div style='background: ").append(bodyBg).append("; border-radius: 8px; border: 1px solid ").append(bC).append("; border-left: 5px solid ").append(bg).append("; padding: 15px; ").append(marginStyle).append(" width: ").append(widthCss).append("; box-sizing: border-box; ").append(displayStyle).append("'>\n");
                    if (!header.isEmpty()) html.append("<div style='").append(buildCssFontReadable(headingFontDef)).append("; text-align: ").append(headerAlign).append("; margin-bottom: 10px;'>").append(parseInlineHtml(header, config)).append("</div>\n");
                    inSectionDarkPadding = false; inDarkSection = false;

                } else {
                    html.append("<div style='background-color: ").append(bg).append("; border-radius: 8px; border: 1px solid ").append(bC).append("; padding: ").append(padding).append("; ").append(marginStyle).append(" width: ").append(widthCss).append("; box-sizing: border-box; ").append(displayStyle).append("'>\n");
                    if (!header.isEmpty() || !sectionIcon.isEmpty() || hasStatusIndicators) {
                        // Flex layout: gives icon + status + heading + status-text col + trend col a row.
                        // align-items: center aligns the row vertically when headerHeight pads out the bar.
                        // Headings containing a table get a marker class.
                        String headerBg = style.equals("boxRoundedDark") ? config.boxRoundedDarkHeaderBg : "";
                        String bgStyle = headerBg.isEmpty() ? "" : "background-color: " + headerBg + "; ";
                        String heightStyle = sectionHeaderHeight.isEmpty() ? "" : "min-height: " + sectionHeaderHeight + "px; ";
                        boolean headingHasTable = (header != null && header.toLowerCase().contains("<table"));
                        // Use 8px top/bottom padding so dot+icon+text+status-text+trend align visually.
                        // When a custom headerHeight is set it adds extra space via min-height.
                        String headerPadding = "8px 10px 8px 10px";
                        html.append("<div style='").append(bgStyle).append(heightStyle).append("display: flex; align-items: center; gap: 8px; line-height: 1.2; ")
                            .append("text-align: ").append(headerAlign).append("; border-bottom: 1px solid ").append(bC).append("; padding: ").append(headerPadding).append("; margin-bottom: 0; border-radius: 7px 7px 0 0;'>");
                        // Optional status dot (leftmost)
                        if (!sectionStatus.isEmpty()) {
                            String dotHex = resolveTagColorHex(sectionStatusColor.isEmpty() ? sectionStatus : sectionStatusColor);
                            if (sectionStatusWidth > 0) {
                                int dotSlotPx = Math.round(sectionStatusWidth * 1.333f);
                                html.append("<span style='display: inline-flex; align-items: center; justify-content: center; width: ").append(dotSlotPx).append("px;'>");
                            } else {
                                html.append("<span style='display: inline-flex; align-items: center;'>");
                            }
                            html.append("<span style='display: inline-block; width: 10px; height: 10px; border-radius: 50%; background: ").append(dotHex).append(";'></span></span>");
                        }
                        // Optional icon
                        if (!sectionIcon.isEmpty()) {
                            String imgH = sectionHeaderHeight.isEmpty() ? "28" : String.valueOf(Integer.parseInt(sectionHeaderHeight) - 16);
                            html.append("<img src='").append(escapeMarkupText(sectionIcon)).append("' style='max-height: ").append(imgH).append("px;' alt='icon'>");
                        }
                        // Heading text — flex:1 so it fills remaining space, table renders inside
                        html.append("<span").append(headingHasTable ? " class='section-heading-with-table'" : "")
                            .append(" style='flex: 1; min-width: 0; ")
                            .append(style.equals("boxRoundedDark") ? buildCssFont(headingFontDef) : buildCssFontReadable(headingFontDef))
                            .append("'>").append(header.isEmpty() ? "" : parseInlineHtml(header, config)).append("</span>");
                        // Status text — optional fixed width, right-aligned
                        if (!sectionStatusText.isEmpty()) {
                            String stWidth = sectionStatusTextWidth > 0
                                ? "width: " + Math.round(sectionStatusTextWidth * 1.333f) + "px; text-align: right; "
                                : "";
                            String stColor = style.equals("boxRoundedDark") ? "#cbd5e1" : "#475569";
                            html.append("<span style='").append(stWidth).append("font-size: 0.8em; color: ").append(stColor)
                                .append("; white-space: nowrap; ").append("overflow: hidden; text-overflow: ellipsis;'>")
                                .append(parseInlineHtml(sectionStatusText, config)).append("</span>");
                        }
                        // Trend arrow (rightmost) — ▲/▼/◆
                        if (!sectionTrend.isEmpty()) {
                            char dir = sectionTrend.charAt(0); // u/d/n
                            String trHex = !sectionTrendColor.isEmpty() ? resolveTagColorHex(sectionTrendColor)
                                : (dir == 'u') ? "#ef4444" : (dir == 'd') ? "#10b981" : "#94a3b8";
                            String glyph = (dir == 'u') ? "▲" : (dir == 'd') ? "▼" : "◆";
                            String trWidth = sectionTrendWidth > 0 ? "width: " + Math.round(sectionTrendWidth * 1.333f) + "px; " : "";
                            html.append("<span style='").append(trWidth).append("display: inline-flex; align-items: center; justify-content: flex-end; ")
                                .append("color: ").append(trHex).append("; font-size: 0.95em;'>").append(glyph).append("</span>");
                        }
                        html.append("</div>\n");
                        if (style.equals("boxRoundedDark")) {
                            String darkContentBg = config.sectionDarkContentBg.isEmpty() ? "" : "background-color: " + config.sectionDarkContentBg + "; ";
                            html.append("<div style='padding-left: 10px; color: #ffffff; ").append(darkContentBg).append("'>\n");
                            inSectionDarkPadding = true;
                            inDarkSection = true;
                        } else {
                            inDarkSection = false;
                            if (!config.sectionContentBg.isEmpty()) {
                                html.append("<div style='background-color: ").append(config.sectionContentBg).append("; padding: 0; border-radius: 0 0 7px 7px;'>\n");
                                inSectionDarkPadding = true;
                            } else {
                                inSectionDarkPadding = false;
                            }
                        }
                    }
                }
                
            } else if (tLine.equals("<</section>>")) {
                if (inSection) {
                    if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
                    if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                    if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                    inSection = false; config.inSectionDark = false; inDarkSection = false;
                    // Restore the fonts saved when the section opened
                    if (!savedBodyFontForSection.isEmpty()) { config.bodyFontDef = savedBodyFontForSection; savedBodyFontForSection = ""; }
                    if (!savedThFontForSection.isEmpty()) { config.thFontDef = savedThFontForSection; savedThFontForSection = ""; }
                    if (!savedTdFontForSection.isEmpty()) { config.tdFontDef = savedTdFontForSection; savedTdFontForSection = ""; }
                    if (!savedH1FontForSection.isEmpty()) { config.h1FontDef = savedH1FontForSection; savedH1FontForSection = ""; }
                    if (!savedH2FontForSection.isEmpty()) { config.h2FontDef = savedH2FontForSection; savedH2FontForSection = ""; }
                    if (!savedH3FontForSection.isEmpty()) { config.h3FontDef = savedH3FontForSection; savedH3FontForSection = ""; }
                    if (!savedH4FontForSection.isEmpty()) { config.h4FontDef = savedH4FontForSection; savedH4FontForSection = ""; }
                    if (!savedH5FontForSection.isEmpty()) { config.h5FontDef = savedH5FontForSection; savedH5FontForSection = ""; }
                    if (!savedH6FontForSection.isEmpty()) { config.h6FontDef = savedH6FontForSection; savedH6FontForSection = ""; }
                    // Propagate restored table fonts to locals
                    locThFont = config.thFontDef; locTdFont = config.tdFontDef;
                    if (inSectionDarkPadding) { html.append("</div>\n"); inSectionDarkPadding = false; }
                    html.append("</div>\n");
                }
                
            } else if (tLine.startsWith("<<sub>>") || tLine.startsWith("<<sub ")) {
                if (inSub) html.append("</div>\n");
                inSub = true; config.inSubSection = true;

                // Optional width attribute (percent) — partial width creates side-by-side group
                String subWidthStr = "100";
                Matcher mSubW = Pattern.compile("width=(\\d+)").matcher(tLine);
                if (mSubW.find()) subWidthStr = mSubW.group(1);

                // Context-aware style: dark variants inside a dark section
                boolean darkCtx = inSection && inDarkSection;
                // Prefer the sub-section content bg when set, otherwise the sub-section bg
                String subBg          = darkCtx ? config.subSectionDarkBg        : config.subSectionBg;
                String subContentBg   = darkCtx ? config.subSectionDarkContentBg : config.subSectionContentBg;
                String effectiveBg    = (subContentBg != null && !subContentBg.isEmpty()) ? subContentBg : subBg;
                String subColor       = darkCtx ? "#c8d0dc" : "#475569";

                boolean subPartial = !subWidthStr.equals("100");
                lastSubWasPartial  = subPartial;
                String subMargin  = subPartial ? "margin: 6px 1% 6px 0;" : "margin: 6px 0;";
                String subDisplay = subPartial ? "display: inline-block; vertical-align: top;" : "display: block;";
                String subWidthCss = subPartial ? "calc(" + subWidthStr + "% - 1%)" : "100%";

                html.append("<div style='background-color: ").append(effectiveBg).append("; border-radius: 4px; padding: 8px 10px 12px 10px; ").append(subMargin).append(" width: ").append(subWidthCss).append("; box-sizing: border-box; ").append(subDisplay).append(" font-size: 0.85em; color: ").append(subColor).append(";'>\n");

            } else if (tLine.equals("<</sub>>")) {
                inSub = false; config.inSubSection = false; html.append("</div>\n");

            } else if (tLine.isEmpty() && !inSub && lastSubWasPartial) {
                // Blank line outside a sub-block after partial sub → clear floats
                html.append("<div style='clear: both; width: 100%; line-height: 0;'></div>\n");
                lastSubWasPartial = false;

            } else if (tLine.matches("<<chart=\\d+>>")) {
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                int chartIdx = Integer.parseInt(tLine.substring(8, tLine.length() - 2));
                if (chartIdx < processor.getChartEntries().size()) flushHtmlChart(processor.getChartEntries().get(chartIdx), html, config);
                isFirstOnPage = false;

            } else if (tLine.matches("<<barcode=\\d+>>")) {
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                int bcIdx = Integer.parseInt(tLine.substring(10, tLine.length() - 2));
                if (bcIdx < processor.getBarcodeEntries().size()) flushHtmlBarcode(processor.getBarcodeEntries().get(bcIdx), html);
                isFirstOnPage = false;

            } else if (tLine.equals("{{{")) {
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                inCode = true; codeBuffer.clear();
            } else if (tLine.equals("}}}")) {
                inCode = false; flushHtmlCode(codeBuffer, html, config); codeBuffer.clear();
            } else if (inCode) {
                codeBuffer.add(line);
            } else if (tLine.matches("(?i)<<(info|note|warning|danger)(\\s+[^>]*)?>>")) {
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                inCallout = true;
                Matcher mCal = Pattern.compile("(?i)<<(info|note|warning|danger)(?:\\s+size=([a-zA-Z0-9.]+))?\\s*>>").matcher(tLine);
                if (mCal.find()) { calloutType = mCal.group(1).toLowerCase(); calloutSize = mCal.group(2) != null ? mCal.group(2).toLowerCase() : ""; }
                else { calloutType = tLine.replaceAll("[<>]", "").toLowerCase(); calloutSize = ""; }
                calloutBuffer.clear();
            } else if (tLine.matches("(?i)<</(info|note|warning|danger)>>")) {
                inCallout = false; flushHtmlCallout(calloutBuffer, html, calloutType, calloutSize, config); calloutBuffer.clear(); calloutSize = "";
            } else if (inCallout) {
                calloutBuffer.add(tLine); 
            } else {
                boolean isListItem = tLine.matches("^[*#]+\\s.*");
                if (!tLine.startsWith("|") && !tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!isListItem && !listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }

                if (tLine.matches("^(?:\\\\)?table=(.*)") || tLine.matches("^(?:\\\\)?able=(.*)")) {
                    // A table= line picks up the next table entry as metadata for the following table
                    if (tblIndex < processor.getTableEntries().size()) currentTableMeta = processor.getTableEntries().get(tblIndex++);
                    continue;
                }

                if (tLine.startsWith("|")) tableBuffer.add(tLine);
                else if (isListItem) listBuffer.add(tLine);
                
                else if (tLine.startsWith("{{banner=") && tLine.endsWith("}}")) {
                    String[] parts = tLine.substring(9, tLine.length() - 2).split("\\s*[|;]\\s*");
                    String url = parts[0].trim(); String bannerTitle = parts.length > 1 ? parts[1].trim() : ""; String bannerSub = parts.length > 2 ? parts[2].trim() : ""; String color = parts.length > 3 ? parts[3].trim() : "#ffffff";
                    config.getContentWidthPx();
                    String styleForce = ""; if (pageCounter >= 2 && !inSection) styleForce = "color: #0f172a !important; ";
                    if (isFirstOnPage && pageCounter >= 2 && !inSection) { styleForce += "margin-top: 100px; "; isFirstOnPage = false; }

                    html.append("<table width='100%' border='0' cellspacing='0' cellpadding='0' style='margin-bottom: 20px; ").append(styleForce).append("'><tr>");
                    html.append("<td class='banner-td' background='").append(escapeMarkupText(url)).append("' bgcolor='").append(config.baseColor != null ? config.baseColor : "#333333").append("' height='220' valign='middle' align='center' style='background-position: center center; background-size: cover; border-radius: 6px;'>");
                    html.append("");
                    html.append("<div><h1 style='color:").append(escapeMarkupText(color)).append("; font-family:Arial, sans-serif; margin:0; font-size: 32px; text-shadow: 0px 2px 4px rgba(0,0,0,0.8); border:none;'>").append(parseInlineHtml(bannerTitle, config)).append("</h1>");
                    if (!bannerSub.isEmpty()) html.append("<p style='color:").append(escapeMarkupText(color)).append("; font-family:Arial, sans-serif; margin-top:10px; font-size: 16px; text-shadow: 0px 2px 4px rgba(0,0,0,0.8); opacity: 0.9;'>").append(parseInlineHtml(bannerSub, config)).append("</p>");
                    html.append("</div></td></tr></table>\n");
                }
                else if (tLine.matches("^\\\\?\\?$")) { isLandscape = !isLandscape; html.append("<div class='").append(isLandscape ? "page-break landscape" : "page-break").append("'></div>\n"); pageCounter++; isFirstOnPage = true; }
                else if (tLine.matches("^\\\\?!$")) { html.append("<div class='page-break'></div>\n"); pageCounter++; isFirstOnPage = true; }
                else if (tLine.equals("----")) html.append("<hr style='border: 0; border-bottom: 1px solid #ccc; margin: 15px 0;'>\n");
                
                else if (tLine.matches("^(?:\\\\)?title=(.*)") || tLine.matches("^(?:\\\\)?itle=(.*)")) {
                    html.append("<div style='padding: ").append(titleMarg).append(";'>\n");
                    String displayLogoUrl = (config.logoTitleUrl != null && !config.logoTitleUrl.isEmpty()) ? config.logoTitleUrl : config.logoUrl;
                    if (displayLogoUrl != null && !titleLogoRendered) {
                        String align = config.logoTitlePos.toLowerCase().contains("left") ? "left" : (config.logoTitlePos.toLowerCase().contains("right") ? "right" : "center");
                        String marginCss = config.logoTitleMargin.replaceAll(",", "px ") + "px";
                        String maxWCss = config.logoTitleMaxWidth > 0 ? "max-width: " + config.logoTitleMaxWidth + "px; " : "";
                        html.append("<div class='no-print' style='text-align: ").append(align).append("; margin: ").append(marginCss).append(";'>");
                        html.append("<img src='").append(escapeMarkupText(displayLogoUrl)).append("' style='max-height: ").append(config.logoTitleMaxHeight).append("px; ").append(maxWCss).append("width: auto;'></div>\n");
                        titleLogoRendered = true;
                    }
                    html.append("<h1 style='text-align: ").append(config.titleAlign).append("; border:none; ").append(buildCssFontReadable(config.titleFontDef)).append("'>").append(escapeMarkupText(tLine.substring(tLine.indexOf("=") + 1).trim())).append("</h1>\n");
                } 
                
                else if (tLine.matches("^(?:\\\\)?subtitle=(.*)") || tLine.matches("^(?:\\\\)?ubtitle=(.*)")) {
                    html.append("<p style='text-align: ").append(config.titleAlign).append("; ").append(buildCssFontReadable(config.titleSubFontDef)).append("'>").append(escapeMarkupText(tLine.substring(tLine.indexOf("=") + 1).trim())).append("</p>\n");
                    if (!config.docAuthor.isEmpty()) {
                        String authorStyle = buildCssFont(config.authorFontDef);
                        if (config.docMetaColor != null && !config.docMetaColor.isEmpty()) authorStyle = authorStyle.replaceAll("color:.*?;", "color: " + config.docMetaColor + ";");
                        html.append("<p style='text-align: ").append(config.titleAlign).append("; ").append(authorStyle).append("'>").append(parseInlineHtml(config.docAuthor, config)).append("</p>\n");
                    }
                    if (!config.docVersion.isEmpty() || !config.docDate.isEmpty()) {
                        html.append("<div style='text-align: ").append(config.titleAlign).append("; margin-top: 30px; font-size: 14pt; color: ").append(config.docMetaColor).append(";'>");
                        if (!config.docVersion.isEmpty()) html.append("<strong>Version:</strong> ").append(config.docVersion).append("<br>");
                        if (!config.docDate.isEmpty()) html.append("<strong>Date:</strong> ").append(config.docDate);
                        html.append("</div>\n");
                    }
                    html.append("</div>\n");
                }
                
                else if (tLine.matches("^(?i)\\\\?toc$")) {
                    String addStyle = ""; if (pageCounter >= 2 && !inSection) addStyle = "color: #0f172a;"; if (isFirstOnPage && pageCounter >= 2 && !inSection) { addStyle += " padding-top: 100px;"; }
                    html.append("<h1 style='").append(buildCssFont(config.tocHeaderFontDef)).append(" ").append(addStyle).append("'>").append(config.tocTitle).append("</h1><ul style='padding-left:0; margin-left:0;'>\n");
                    isFirstOnPage = false;
                    for (CreoleProcessor.TocEntry entry : processor.getTocEntries()) {
                        String fontDef = entry.level == 1 ? config.tocH1FontDef : (entry.level == 2 ? config.tocH2FontDef : config.tocH3FontDef);
                        String fontCss = buildCssFont(fontDef); if (pageCounter >= 2) fontCss += " color: #0f172a !important;";
                        int indent = (entry.level - 1) * 20; html.append("<li style='list-style: none; margin-left: ").append(indent).append("px; ").append(fontCss).append("'><a href='#").append(entry.id).append("'>").append(entry.text).append("</a></li>\n");
                    } html.append("</ul>\n"); 
                }
                
                else if (tLine.matches("^(?i)\\\\?images$")) {
                    String addStyle = ""; if (pageCounter >= 2 && !inSection) addStyle = "color: #0f172a;"; if (isFirstOnPage && pageCounter >= 2 && !inSection) { addStyle += " padding-top: 100px;"; }
                    html.append("<h1 style='").append(buildCssFont(config.tocHeaderFontDef)).append(" ").append(addStyle).append("'>").append(config.imagesTitle).append("</h1><ul style='padding-left:0; margin-left:0;'>\n");
                    isFirstOnPage = false;
                    for (CreoleProcessor.ImageEntry entry : processor.getImageEntries()) {
                        String fontCss = buildCssFont(config.tocH2FontDef); if (pageCounter >= 2) fontCss += " color: #0f172a !important;";
                        html.append("<li style='list-style: none; ").append(fontCss).append("'>").append(config.imageTemplate.replace("n", String.valueOf(entry.number))).append(": ").append(entry.altText).append("</li>\n");
                    } html.append("</ul>\n"); 
                }
                else if (tLine.matches("^(?i)\\\\?tables$")) {
                    String addStyle = ""; if (pageCounter >= 2 && !inSection) addStyle = "color: #0f172a;"; if (isFirstOnPage && pageCounter >= 2 && !inSection) { addStyle += " padding-top: 100px;"; }
                    html.append("<h1 style='").append(buildCssFont(config.tocHeaderFontDef)).append(" ").append(addStyle).append("'>").append(config.tablesTitle).append("</h1><ul style='padding-left:0; margin-left:0;'>\n");
                    isFirstOnPage = false;
                    for (CreoleProcessor.TableEntry entry : processor.getTableEntries()) {
                        String fontCss = buildCssFont(config.tocH2FontDef); if (pageCounter >= 2) fontCss += " color: #0f172a !important;";
                        html.append("<li style='list-style: none; ").append(fontCss).append("'>").append(config.tableTemplate.replace("n", String.valueOf(entry.number))).append(": ").append(entry.caption).append("</li>\n");
                    } html.append("</ul>\n"); 
                }
                
                else if (tLine.startsWith("======")) { 
                    String headingText = tLine.substring(6).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h6StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h6 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h6>\n");
                }
                else if (tLine.startsWith("=====")) {
                    String headingText = tLine.substring(5).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h5StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h5 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h5>\n");
                }
                else if (tLine.startsWith("====")) {
                    String headingText = tLine.substring(4).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h4StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h4 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h4>\n");
                }
                else if (tLine.startsWith("===")) {
                    String headingText = tLine.substring(3).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h3StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h3 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h3>\n");
                }
                else if (tLine.startsWith("==")) {
                    String headingText = tLine.substring(2).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h2StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h2 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h2>\n");
                }
                else if (tLine.startsWith("=")) {
                    String headingText = tLine.substring(1).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h1StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h1 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h1>\n");
                }
                
                else if (tLine.startsWith("{{") && tLine.endsWith("}}")) {
                    String[] parts = tLine.substring(2, tLine.length() - 2).split("\\s*[|;]\\s*"); Matcher mUrl = Pattern.compile("^\\[img=([^\\];]+)(?:;([^\\]]+))?\\]$").matcher(parts[0].trim());
                    String urlToUse = parts[0].trim(); String wCss = "250px";
                    if (mUrl.matches()) { urlToUse = mUrl.group(1).trim(); if (mUrl.group(2) != null) wCss = mUrl.group(2).trim() + "px"; }
                    String styleForce = ""; if (isFirstOnPage && pageCounter >= 2 && !inSection) styleForce = "margin-top: 100px; ";
                    html.append("<div class='center' style='").append(styleForce).append("'><img src='").append(escapeMarkupText(urlToUse)).append("' style='max-width:100%; width:").append(escapeMarkupText(wCss)).append(";' alt='").append(escapeMarkupText(parts.length>1?parts[1].trim():"")).append("'></div>\n");
                    isFirstOnPage = false; if(parts.length>1) { imgIndex++; html.append("<div class='caption'>").append(config.imageTemplate.replace("n", String.valueOf(imgIndex))).append(": ").append(escapeMarkupText(parts[1].trim())).append("</div>\n"); } else { imgIndex++; }
                }
                else if (tLine.equals("\\\\") || tLine.equals("\\")) { html.append("<br>\n"); } 
                else if (!tLine.isEmpty()) { 
                        String styleForce = ""; if (pageCounter >= 2 && !inSection) styleForce = "color: #000000 !important; "; if (isFirstOnPage && pageCounter >= 2 && !inSection) { styleForce += "margin-top: 100px; "; } isFirstOnPage = false; 
                        Matcher mFill = Pattern.compile("(.*?)<<_{2,}>>(.*)").matcher(tLine);
                        if (mFill.matches()) {
                            String beforeFill = mFill.group(1);
                            String afterFill = mFill.group(2).trim();
                            html.append("<div style='display: flex; align-items: flex-end; gap: 6px; margin: 6px 0; ").append(buildCssFont(config.bodyFontDef)).append(" ").append(styleForce).append("'>");
                            if (!beforeFill.isEmpty()) html.append("<span style='flex: 0 0 auto; white-space: nowrap;'>").append(parseInlineHtml(beforeFill, config)).append("</span>");
                            html.append("<span style='flex: 1 1 auto; border-bottom: 1px solid #64748b; min-height: 1.2em;'>&nbsp;</span>");
                            if (!afterFill.isEmpty()) html.append("<span style='flex: 0 0 auto; white-space: nowrap;'>").append(parseInlineHtml(afterFill, config)).append("</span>");
                            html.append("</div>\n");
                        } else {
                            html.append("<p style='").append(buildCssFont(config.bodyFontDef)).append(" ").append(styleForce).append("'>").append(parseInlineHtml(tLine, config)).append("</p>\n");
                        }
                }
            }
        }
        if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
        if (!tableBuffer.isEmpty()) flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor);
        if (!listBuffer.isEmpty()) flushHtmlList(listBuffer, html, config);
        return html.toString();
    }

    private static String escapeMarkupText(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    
}
