package com.welvoza.adapter.pdf.writer.exporter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlExporter {

    private String escapeHtml(String s) {
        if (s == null) return "";
        // '&' is replaced first so the '&' inside the entities added by the later replacements is
        // not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void flushHtmlCode(List<String> buffer, StringBuilder html, CreoleProcessor.DocumentConfig cfg) {
        // Inline background color from the document config
        html.append("<div style='background-color: ").append(cfg.codeBgColor)
                .append("; padding: 15px; border-radius: 4px; font-family: monospace; font-size: 0.9em; white-space: pre-wrap; margin: 15px 0;'>");
        for(String l : buffer) {
            // Only '<' and '>' are replaced here. Whitespace is kept by pre-wrap, and each
            // buffered line ends with a newline.
            html.append(l.replace("<", "&lt;").replace(">", "&gt;")).append("\n");
        }
        html.append("</div>\n");
    }

    // Renders a callout box as an HTML <div> with a colored left-border accent and an icon.
    // The optional size scales font size, padding and margin; a plain number is taken as a px font size.
    private void flushHtmlCallout(List<String> buffer, StringBuilder html, String type, String size, CreoleProcessor.DocumentConfig cfg) {
        // Any type other than note, warning or danger renders with the info colors and icon.
        String bg = cfg.infoBg, fg = cfg.infoColor, icon = "i";
        if (type.equals("note"))       { bg = cfg.noteBg; fg = cfg.noteColor; icon = "!"; }
        else if (type.equals("warning")) { bg = cfg.warningBg; fg = cfg.warningColor; icon = "!!"; }
        else if (type.equals("danger"))  { bg = cfg.dangerBg; fg = cfg.dangerColor; icon = "X"; }

        String fontSizeCss = "";
        String padCss = "10px 15px";
        String marginCss = "15px 0";
        if (size != null && !size.isEmpty()) {
            switch (size.toLowerCase()) {
                case "xs": fontSizeCss = "0.7em"; padCss = "5px 10px"; marginCss = "6px 0"; break;
                case "s":  fontSizeCss = "0.85em"; padCss = "7px 12px"; marginCss = "9px 0"; break;
                case "l": case "lg": case "large":
                    fontSizeCss = "1.25em"; padCss = "13px 18px"; marginCss = "18px 0"; break;
                case "xl": fontSizeCss = "1.5em"; padCss = "16px 22px"; marginCss = "22px 0"; break;
                case "xxl": case "2xl": fontSizeCss = "2em"; padCss = "20px 28px"; marginCss = "26px 0"; break;
                case "m": case "md": case "medium": case "default":
                    fontSizeCss = "1em"; padCss = "10px 15px"; marginCss = "15px 0"; break;
                default:
                    try {
                        float f = Float.parseFloat(size);
                        // A plain number becomes px through Float's string form, so "12" yields
                        // "12.0px". Padding and margin keep their medium defaults.
                        fontSizeCss = f + "px";
                    } catch(Exception e) {
                        // not a number: keep the default size
                    }
            }
        }
        // An empty or unparseable size emits no font-size at all, while "m" and its aliases emit
        // an explicit 1em.
        String fontStyle = fontSizeCss.isEmpty() ? "" : "font-size: " + fontSizeCss + "; ";

        html.append("<div style='background-color: ").append(bg).append("; border-left: 4px solid ").append(fg)
                .append("; border-radius: 4px; padding: ").append(padCss).append("; margin: ").append(marginCss).append(";")
                .append(" display: flex; align-items: flex-start; ").append(fontStyle).append("'>\n");
        html.append("<div style='min-width: 24px; font-weight: bold; font-size: 1.1em; color: ").append(fg).append("; margin-top: 1px;'>").append(icon).append("</div>\n");
        html.append("<div style='flex-grow: 1; color: ").append(fg).append("; ").append(buildCssFont(cfg.calloutFontDef)).append("'>\n");

        for(String line : buffer) {
            // Each buffered line gets its own <br>, so source line breaks stay visible inside the
            // callout.
            html.append(parseInlineHtml(line, cfg)).append("<br>\n");
        }
        html.append("</div></div>\n");
    }

    // Renders '*' and '#' list items as nested HTML lists; '#' items get hierarchical numbers (1.2.3.)
    private void flushHtmlList(List<String> listBuffer, StringBuilder html, CreoleProcessor.DocumentConfig cfg) {
        int[] counters = new int[10];
        int currentLevel = 0;
        for (String item : listBuffer) {
            int level = 0; char type = item.charAt(0);
            // The list type comes from the last marker character, so an item written "*#" is
            // numbered and "#*" is not.
            while (level < item.length() && (item.charAt(level) == '*' || item.charAt(level) == '#')) { type = item.charAt(level); level++; }
            String content = parseInlineHtml(item.substring(level).trim(), cfg);
            // Going deeper zeroes the newly opened levels. Going back up zeroes every level below
            // the target but keeps the target's own counter, so the next item at that level
            // continues the count.
            if (level > currentLevel) for (int i = currentLevel; i < level; i++) counters[i] = 0;
            else if (level < currentLevel) for (int i = level; i < counters.length; i++) counters[i] = 0;
            // The bullet-free style is chosen by the item that opens the level, because '#' items
            // print their own number in a span.
            while (currentLevel < level) { html.append(type == '#' ? "<ul style='list-style-type:none; padding-left:20px;'>\n" : "<ul>\n"); currentLevel++; }
            while (currentLevel > level) { html.append("</ul>\n"); currentLevel--; }
            String prefix = "";
            if (type == '#') {
                // Numbers join every level's counter, so the items "#", "##", "##", "#", "##" are
                // numbered 1., 1.1., 1.2., 2., 2.1.
                counters[level - 1]++; StringBuilder sb = new StringBuilder();
                for (int i = 0; i < level; i++) sb.append(counters[i]).append(".");
                prefix = "<span style='font-weight:bold; margin-right:8px;'>" + sb.toString() + "</span>";
            }
            html.append("<li>").append(prefix).append(content).append("</li>\n");
        }
        while (currentLevel > 0) { html.append("</ul>\n"); currentLevel--; }
    }

    // Renders a timeline table as HTML/CSS, grouped by phase
    private void flushHtmlTimeline(List<String> tableBuffer, StringBuilder html, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig config) {
        // A null meta falls back to the full timeline.
        boolean compact = meta != null && meta.compact;
        if (compact) {
            flushHtmlTimelineCompact(tableBuffer, html, config);
            return;
        }
        html.append("<div class='timeline' style='margin: 20px 0; font-family: Arial, sans-serif;'>");
        String currentPhase = "";

        for(String row : tableBuffer) {
            if(row.contains("|=")) continue; // Skip header rows

            String[] cells = CreoleProcessor.splitTableRow(row);
            if(cells.length < 3) continue;

            String rawPhase, date, title, resp, status;

            // 5-Column Structure: Phase, Date, Deliverable, Role, Status
            if (cells.length >= 6) {
                rawPhase = cells[1].trim();
                // Date, assignee and status lose all tags after inline parsing, while the title
                // keeps its markup.
                date     = parseInlineHtml(cells[2].trim(), config).replaceAll("<[^>]*>", ""); // Strip HTML for simple dates
                title    = parseInlineHtml(cells[3].trim(), config);
                resp     = parseInlineHtml(cells[4].trim(), config).replaceAll("<[^>]*>", "");
                status   = parseInlineHtml(cells[5].trim(), config).replaceAll("<[^>]*>", "");
            } else if (cells.length >= 4) {
                // 3-Column Structure: Phase, Deliverable, Status
                rawPhase = cells[1].trim(); date = ""; title = parseInlineHtml(cells[2].trim(), config); resp = "";
                status   = parseInlineHtml(cells[3].trim(), config).replaceAll("<[^>]*>", "");
            } else {
                // 2-Column Structure: Phase, Deliverable
                rawPhase = cells[1].trim(); date = ""; title = parseInlineHtml(cells[2].trim(), config); resp = ""; status = "";
            }

            // Map the status to a semantic color
            String color = "#cbd5e1"; // Default Gray
            // The first matching group wins, in green, yellow, orange, red order. Matches are
            // case-insensitive substrings, so a status containing both "done" and "error" is
            // green.
            if (status.contains("🟢") || status.toLowerCase().contains("done") || status.toLowerCase().contains("active") || status.toLowerCase().contains("status=green") || status.toLowerCase().contains("completed")) color = "#10b981";
            else if (status.contains("🟡") || status.toLowerCase().contains("progress") || status.toLowerCase().contains("monitored") || status.toLowerCase().contains("status=yellow") || status.toLowerCase().contains("analyzing") || status.toLowerCase().contains("forwarded")) color = "#f59e0b";
            else if (status.contains("🟠") || status.toLowerCase().contains("warning") || status.toLowerCase().contains("testing") || status.toLowerCase().contains("open")) color = "#f97316";
            else if (status.contains("🔴") || status.toLowerCase().contains("error") || status.toLowerCase().contains("fail") || status.toLowerCase().contains("overdue") || status.toLowerCase().contains("blocked") || status.toLowerCase().contains("status=red") || status.toLowerCase().contains("new")) color = "#ef4444";

            // Remove the status tag so it is not rendered as literal text
            status = status.replaceAll("(?i)<status=[^>]+>", "").trim();

            // A header is written only when the phase differs from the previous kept row. Rows
            // sharing a phase must therefore be adjacent, or the phase header repeats.
            if (!rawPhase.equals(currentPhase)) {
                // Text after ";;" is shown right-aligned in the phase header. Only the left part
                // has "**" removed before inline parsing.
                String[] phaseParts = rawPhase.split(";;");
                String pLeft = parseInlineHtml(phaseParts[0].trim().replaceAll("\\*\\*",""), config); // Strip bold markup
                String pRight = phaseParts.length > 1 ? parseInlineHtml(phaseParts[1].trim(), config) : "";

                html.append("<div style='").append(buildCssFont(config.timelinePhaseFontDef)).append("; border-bottom: 2px solid ").append(config.baseColor != null ? config.baseColor : "#ccc").append("; padding-bottom: 5px; margin-bottom: 15px; display: flex; justify-content: space-between; align-items: center;'>")
                        .append("<span>").append(pLeft).append("</span>")
                        .append("<span style='font-size: 0.9em; font-weight: normal;'>").append(pRight).append("</span>")
                        .append("</div>");
                currentPhase = rawPhase;
            }

            html.append("<div style='display: flex; margin-bottom: 15px;'>")
                    .append("<div style='width: 100px; text-align: right; padding-right: 15px; ").append(buildCssFont(config.timelineDateFontDef)).append("; padding-top: 2px;'>").append(date).append("</div>")
                    .append("<div style='display: flex; flex-direction: column; align-items: center; margin-right: 15px;'>")
                    .append("<div style='width: 12px; height: 12px; border-radius: 50%; background-color: ").append(color).append("; z-index: 1;'></div>")
                    .append("<div style='width: 2px; flex-grow: 1; background-color: #e2e8f0; margin-top: 4px;'></div>")
                    .append("</div>")
                    .append("<div style='flex-grow: 1; padding-bottom: 15px;'>")
                    .append("<div style='").append(buildCssFont(config.timelineTitleFontDef)).append(";'>").append(title).append("</div>")
                    .append("<div style='").append(buildCssFont(config.timelineMetaFontDef)).append(";'>Assignee: ").append(resp).append(" &nbsp;|&nbsp; Status: <span style='color: ").append(color).append("; font-weight: bold;'>").append(status.replaceAll("🟢|🟡|🟠|🔴|⚪|⬤","").trim()).append("</span></div>")
                    .append("</div>")
                    .append("</div>");
        }
        html.append("</div>");
    }

    // Compact HTML timeline: one horizontal row per entry with an arrow-shaped label
    // (per-row color), title, description, and a thin vertical line running the full row height.
    private void flushHtmlTimelineCompact(List<String> tableBuffer, StringBuilder html, CreoleProcessor.DocumentConfig config) {
        String[] palette = {"#f59e0b", "#64748b", "#d946ef", "#8b5cf6", "#14b8a6", "#3b82f6"};

        // Pass 1: parse rows (colors are derived per row from the status,
        // same semantics as the default timeline mode)
        List<String[]> rows = new ArrayList<>(); // {label, title, description, statusForColor, customColor}
        for (String row : tableBuffer) {
            if (row.contains("|=")) continue;
            String[] cells = CreoleProcessor.splitTableRow(row);
            if (cells.length < 3) continue;

            String label, title, description, status;
            if (cells.length >= 6) {
                label = cells[1].trim();
                String date = parseInlineHtml(cells[2].trim(), config).replaceAll("<[^>]*>", "");
                title = parseInlineHtml(cells[3].trim(), config);
                // With five columns the description repeats the title after the date, e.g. "Q1 —
                // Kickoff". Without a date it is the title alone.
                description = (date.isEmpty() ? "" : date + " — ") + title;
                status = parseInlineHtml(cells[5].trim(), config).replaceAll("<[^>]*>", "");
            } else if (cells.length >= 4) {
                label = cells[1].trim();
                title = parseInlineHtml(cells[2].trim(), config);
                description = "";
                status = parseInlineHtml(cells[3].trim(), config).replaceAll("<[^>]*>", "");
            } else {
                label = cells[1].trim();
                title = parseInlineHtml(cells[2].trim(), config);
                description = "";
                status = "";
            }
            // Per-row explicit color, written directly in the Phase column in
            // brackets, e.g. "(#339FFF) Requirements" — takes priority over any
            // status-based/palette-cycled color.
            String customColor = "";
            // The color must open the label, with three to six hex digits. "(#339FFF)
            // Requirements" gives the color #339FFF and the label "Requirements".
            Matcher mLabelColor =
                    Pattern.compile("^\\((#[a-fA-F0-9]{3,6})\\)\\s*").matcher(label);
            if (mLabelColor.find()) {
                customColor = mLabelColor.group(1);
                label = label.substring(mLabelColor.end()).trim();
            }
            rows.add(new String[] {label, title, description, status, customColor});
        }

        int total = rows.size();
        html.append("<div style='margin: 12px 0; font-family: Arial, sans-serif; position: relative;'>\n");

        for (int idx = 0; idx < total; idx++) {
            String[] r = rows.get(idx);
            String label = r[0], title = r[1], description = r[2], status = r[3];
            String customColor = r.length > 4 ? r[4] : "";
            // Strip the ";;" suffix and bold markup from the label
            String labelClean = label.replaceAll(";;.*", "").replaceAll("\\*\\*", "");

            String color;
            String sLow = status.toLowerCase();
            // An explicit per-row color (parsed above) always wins over any
            // status-based color.
            if (!customColor.isEmpty()) {
                color = customColor;
            } else if (sLow.contains("done") || sLow.contains("active") || sLow.contains("completed") || sLow.contains("resolved") || status.contains("🟢") || sLow.contains("status=green")) {
                color = "#10b981"; // Emerald
            } else if (sLow.contains("progress") || sLow.contains("monitored") || sLow.contains("analyzing") || sLow.contains("forwarded") || status.contains("🟡") || sLow.contains("status=yellow")) {
                color = "#f59e0b"; // Amber
            } else if (sLow.contains("warning") || sLow.contains("testing") || sLow.contains("open") || status.contains("🟠") || sLow.contains("status=orange")) {
                color = "#f97316"; // Orange
            } else if (sLow.contains("error") || sLow.contains("fail") || sLow.contains("overdue") || sLow.contains("blocked") || sLow.contains("new") || status.contains("🔴") || sLow.contains("status=red")) {
                color = "#ef4444"; // Red
            } else {
                // The palette index counts kept rows only, since skipped header and short rows
                // never enter rows. The seventh row reuses the first color.
                color = palette[idx % palette.length];
            }

            // The last row gets neither the dashed separator nor the dot at its lower-right
            // corner.
            boolean isLast = idx == total - 1;

            html.append("<div style='display: flex; align-items: stretch; position: relative; min-height: 60px;'>\n");

            // --- Label column (arrow-shaped label with a continuous vertical line behind it) ---
            html.append("<div style='flex: 0 0 18%; position: relative; display: flex; align-items: center;'>\n")
                    .append("<div style='position: absolute; left: 50%; top: 0; bottom: 0; width: 2px; ")
                    .append("transform: translateX(-50%); background-color: ").append(color).append("; z-index: 0;'></div>\n")
                    // The label is indented 8px on the left and drawn above the line
                    .append("<div style='position: relative; z-index: 1; margin-left: 8px; height: 30px; flex: 1; ")
                    .append("background-color: ").append(color).append("; ")
                    .append("clip-path: polygon(0% 0%, calc(100% - 15px) 0%, 100% 50%, calc(100% - 15px) 100%, 0% 100%); ")
                    .append("display: flex; align-items: center; justify-content: center; ")
                    .append("padding: 0 18px 0 4px; box-sizing: border-box; ")
                    .append("color: white; font-weight: 700; font-size: 11pt;'>")
                    .append(parseInlineHtml(labelClean, config))
                    .append("</div>\n")
                    .append("</div>\n");

            // --- Title column ---
            html.append("<div style='flex: 0 0 22%; padding: 12px; display: flex; align-items: center; ")
                    .append("font-weight: 700; color: #0f172a; font-size: 11pt; box-sizing: border-box;'>")
                    .append(title)
                    .append("</div>\n");

            // --- Description column ---
            html.append("<div style='flex: 1; padding: 12px; display: flex; align-items: center; ")
                    .append("box-sizing: border-box; position: relative;");
            if (!isLast) html.append(" border-bottom: 1px dashed #e2e8f0;");
            // A non-breaking space keeps an empty description cell from collapsing.
            html.append("'>").append(description.isEmpty() ? "&nbsp;" : description);
            if (!isLast) {
                html.append("<span style='position: absolute; right: -2px; bottom: -4px; width: 6px; height: 6px; border-radius: 50%; background-color: #cbd5e1;'></span>");
            }
            html.append("</div>\n");

            html.append("</div>\n");
        }

        html.append("</div>\n");
    }

    // Renders parsed stepper steps ({label, icon, body, color}) as an HTML flex row
    // of step cells, with an optional body line beneath each step.
    private void renderHtmlStepper(StringBuilder html, String style, String fillColor, String activeColor,
                                   String textColor, List<String[]> steps, CreoleProcessor.DocumentConfig config) {
        // An empty step list writes nothing, not even the wrapper.
        if (steps.isEmpty()) return;
        // fillColor and textColor must be non-null, because an empty string selects the default
        // colors.
        String fill = fillColor.isEmpty() ? "#f2dfc7" : fillColor;
        String text = textColor.isEmpty() ? "#334155" : textColor;
        boolean isWorkflow = "workflow".equalsIgnoreCase(style);
        int n = steps.size();

        // --- Step header row: one flex cell per step ---
        html.append("<div style='display:flex;gap:3px;margin:8px 0 4px 0;width:100%;'>\n");
        for (int i = 0; i < n; i++) {
            String[] s = steps.get(i);
            // A step's own color, if present and non-empty, overrides the shared fill.
            String bg = s[3] != null && !s[3].isEmpty() ? s[3] : fill;
            // Arrow shapes apply only to the "workflow" style. Every other style gets rounded
            // rectangles.
            String clip = isWorkflow ? stepperClipPathFor(i == 0, i == n - 1) : "";
            html.append("<div style='flex:1;background:").append(bg)
                .append(";height:44px;display:flex;align-items:center;justify-content:center;color:")
                .append(text).append(";font-weight:bold;box-sizing:border-box;padding:0 8px;");
            // A single workflow step gets "none" and so falls back to rounded corners.
            if (!clip.isEmpty() && !clip.equals("none")) {
                html.append("clip-path:").append(clip).append(";");
            } else {
                html.append("border-radius:4px;");
            }
            html.append("'>");
            String iconGlyph = stepperIconGlyphFor(s[1]);
            if (!iconGlyph.isEmpty()) {
                html.append("<span style='margin-right:6px;font-size:14pt;'>").append(iconGlyph).append("</span>");
            }
            // The label is escaped, not inline-parsed, so markup in it shows literally. The body
            // below is inline-parsed.
            html.append(s[0] != null ? escapeHtml(s[0]) : "").append("</div>\n");
        }
        html.append("</div>\n");

        // --- Body row: optional description beneath each step, only if any step has one ---
        boolean anyBody = false;
        // The body row is emitted only if at least one step has a body.
        for (String[] s : steps) if (s[2] != null && !s[2].isEmpty()) { anyBody = true; break; }
        if (anyBody) {
            html.append("<div style='display:flex;gap:3px;margin:2px 0 8px 0;width:100%;'>\n");
            // Every step gets a body cell, even an empty one, so the cells stay under their
            // headers.
            for (String[] s : steps) {
                html.append("<div style='flex:1;text-align:center;font-size:9pt;color:")
                    .append(text).append(";padding:0 4px;box-sizing:border-box;'>");
                if (s[2] != null && !s[2].isEmpty()) html.append(parseInlineHtml(s[2], config));
                html.append("</div>\n");
            }
            html.append("</div>\n");
        }
    }

    // Arrow-shaped clip path (15px depth): the first step has no notch, the last no point.
    private String stepperClipPathFor(boolean isFirst, boolean isLast) {
        if (isFirst && isLast) return "none";
        if (isFirst) return "polygon(0% 0%, calc(100% - 15px) 0%, 100% 50%, calc(100% - 15px) 100%, 0% 100%)";
        if (isLast) return "polygon(0% 0%, 100% 0%, 100% 100%, 0% 100%, 15px 50%)";
        return "polygon(0% 0%, calc(100% - 15px) 0%, 100% 50%, calc(100% - 15px) 100%, 0% 100%, 15px 50%)";
    }

    /**
     * Lookup is case-insensitive, and several aliases share one glyph. The result is an HTML
     * character reference. An unknown or empty name yields "", and the caller then omits the icon
     * span.
     */
    private String stepperIconGlyphFor(String name) {
        if (name == null || name.isEmpty()) return "";
        switch (name.toLowerCase()) {
            case "glass": case "search": case "magnifier": case "zoom": return "&#8981;";
            case "wrench": case "tool": case "tools": return "&#9874;";
            case "check": case "done": case "ok": case "tick": return "&#10003;";
            case "star": return "&#9733;";
            case "heart": return "&#9829;";
            case "info": return "&#8505;";
            case "warn": case "warning": case "alert": return "&#9888;";
            case "gear": case "settings": case "cog": return "&#9881;";
            case "flag": return "&#9873;";
            case "cross": case "x": case "error": case "fail": return "&#10007;";
            case "arrow": case "next": return "&#10140;";
            case "home": return "&#8962;";
            case "mail": case "email": return "&#9993;";
            case "phone": return "&#9742;";
            case "lock": return "&#128274;";
            case "user": case "person": return "&#9786;";
            default: return "";
        }
    }

}
