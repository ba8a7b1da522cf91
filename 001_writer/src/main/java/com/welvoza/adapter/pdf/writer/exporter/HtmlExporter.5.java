package com.welvoza.adapter.pdf.writer.exporter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlExporter {

    private void flushHtmlTrafficLight(CreoleProcessor.ChartEntry chart, StringBuilder html, CreoleProcessor.DocumentConfig config) {
        int n = chart.labels.size();
        if (n == 0) return;
        String litRed = "#ef4444", dimRed = "#5a2424";
        String litYel = "#f59e0b", dimYel = "#5a4014";
        String litGrn = "#10b981", dimGrn = "#1c4239";
        String housingBg = "#1f2937";

        html.append("<div style='display: flex; gap: 14px; justify-content: center; flex-wrap: wrap; margin: 16px 0 0 0;'>\n");
        for (int i = 0; i < n; i++) {
            String state = (chart.labels.get(i) == null) ? "" : chart.labels.get(i).trim().toLowerCase();
            String redBg = state.equals("red") ? litRed : dimRed;
            String yelBg = (state.equals("yellow") || state.equals("amber")) ? litYel : dimYel;
            String grnBg = state.equals("green") ? litGrn : dimGrn;

            String title = i < chart.cellTitles.size() ? chart.cellTitles.get(i) : "";
            String desc  = i < chart.cellDescriptions.size() ? chart.cellDescriptions.get(i) : "";
            // Creole-Zeilenumbrüche (\\) und <br> durch Leerzeichen ersetzen
            String descSingle = (desc == null) ? "" : desc.replace("\\\\", " ").replaceAll("(?i)<br\\s*/?>", " ").trim();
            String titleHtml = (title == null) ? "" : parseInlineHtml(title, config);
            String descHtml  = descSingle.isEmpty() ? "" : parseInlineHtml(descSingle, config);

            html.append("  <div style='flex: 0 1 140px; min-width: 90px; text-align: center;'>\n");
            html.append("    <div style='display: inline-flex; flex-direction: column; gap: 5px; padding: 6px; ")
                .append("background: ").append(housingBg).append("; border-radius: 8px;'>\n");
            html.append("      <span style='display:block; width:14px; height:14px; border-radius:50%; background:" )
                .append(redBg).append(";'></span>\n");
            html.append("      <span style='display:block; width:14px; height:14px; border-radius:50%; background:" )
                .append(yelBg).append(";'></span>\n");
            html.append("      <span style='display:block; width:14px; height:14px; border-radius:50%; background:" )
                .append(grnBg).append(";'></span>\n");
            html.append("    </div>\n");

            // HTML-Bold Titel (knapp unter Ampel)
            if (!titleHtml.isEmpty()) {
                html.append("    <div style='margin-top: 5px; font-family: Helvetica, Arial, sans-serif; ")
                    .append("font-size: 10pt; font-weight: bold; color: #0f172a; ")
                    .append("white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>")
                    .append(titleHtml).append("</div>\n");
            }

            // Beschreibung mit HTML-Inline-Formatierungen
            if (!descHtml.isEmpty()) {
                html.append("    <div style='margin-top: 1px; font-family: Helvetica, Arial, sans-serif; ")
                    .append("font-size: 8.5pt; color: #475569; ")
                    .append("white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>")
                    .append(descHtml).append("</div>\n");
            }

            html.append("  </div>\n");
        }
        html.append("</div>\n");
    }

    // =========================================================================================
    // HELFER: STYLING & PARSER
    // =========================================================================================

    /**
     * Überschreibt die Farbe in einer Font-String-Definition.
     * Format: Family, Size, Style, Color, MarginTop, MarginBot
     * Beispiel: overrideFontColor("Arial,12,normal,#000000", "#ff0000") -> "Arial,12,normal,#ff0000"
     */
    private String overrideFontColor(String fontDef, String hexColor) {
        if (fontDef == null || fontDef.isEmpty()) return fontDef;
        String[] parts = fontDef.split(",");
        if (parts.length < 4) return fontDef;
        
        // Index 3 ist die Farbe (Family, Size, Style, Color...)
        parts[3] = hexColor;
        
        return String.join(",", parts);
    }

    /**
     * Wandelt einen Font-String "Family, Size, Style, Color, Top, Bot" in CSS um.
     */
    private String buildCssFont(String configStr) {
        if (configStr == null || configStr.isEmpty()) return "font-family: Arial, sans-serif; font-size: 11pt; color: #000000;";
        String[] p = configStr.split(",");
        if (p.length < 2) return "font-family: Arial, sans-serif; font-size: 11pt; color: #000000;";

        String fontFam = p[0].trim();
        if (fontFam.equals("Times-Roman")) fontFam = "\"Times New Roman\", Times, serif";
        
        String weight = (p.length > 2 && p[2].trim().equalsIgnoreCase("bold")) ? "bold" : "normal";
        String style = (p.length > 2 && p[2].trim().equalsIgnoreCase("italic")) ? "italic" : "normal";
        String color = p.length > 3 ? p[3].trim() : "#000000";
        
        // Margin Werte sauber extrahieren (falls vorhanden)
        String mt = p.length > 4 ? p[4].trim() : "0";
        String mb = p.length > 5 ? p[5].trim() : "0";

        return String.format("font-family: %s; font-size: %spt; font-weight: %s; font-style: %s; color: %s; margin-top: %spx; margin-bottom: %spx;", 
            fontFam, p[1].trim(), weight, style, color, mt, mb);
    }

    /**
     * Wandelt Font-Angaben in CSS um, ersetzt aber helle Textfarben (Luma > 0,7)
     * durch das dunkle #0f172a, damit der Text lesbar bleibt.
     */
    private String buildCssFontReadable(String configStr) {
        String css = buildCssFont(configStr);
        if (configStr == null) return css;
        String[] p = configStr.split(",");
        if (p.length < 4) return css;
        String color = p[3].trim();
        if (color.startsWith("#") && (color.length() == 7 || color.length() == 4)) {
            try {
                // Auf #rrggbb normalisieren
                String hex = color.length() == 4
                    ? "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3)
                    : color;
                int r = Integer.parseInt(hex.substring(1, 3), 16);
                int g = Integer.parseInt(hex.substring(3, 5), 16);
                int b = Integer.parseInt(hex.substring(5, 7), 16);
                double lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
                if (lum > 0.7) {
                    // Farbwert in CSS ersetzen (color: ...;)
                    css = css.replaceAll("color:\\s*[^;]+;", "color: #0f172a;");
                }
            } catch (Exception ignored) { /* fehlerhafte Farbe -> keine Anpassung */ }
        }
        return css;
    }

    /**
     * Löst einen Farbnamen, ein Status-Schlüsselwort oder einen Hex-Wert in einen Hex-Farbwert auf.
     */
    private String resolveTagColorHex(String spec) {
        if (spec == null || spec.isEmpty()) return "#94a3b8";
        String s = spec.trim();
        if (s.startsWith("#")) return s;

        // Unterstützt: case-insensitive + Normalisierung (Leerzeichen, Bindestrich, Unterstrich)
        String key = s.toLowerCase().replaceAll("[\\s_-]", "");
        switch (key) {
            // Basis
            case "green": return "#10b981";
            case "yellow": return "#f59e0b";
            case "red": return "#ef4444";
            case "grey": case "gray": return "#94a3b8";
            case "blue": return "#3b82f6";
            case "orange": return "#f97316";
            case "purple": case "violet": return "#8b5cf6";
            case "pink": case "magenta": return "#ec4899";
            case "teal": case "cyan": return "#14b8a6";
            case "slate": return "#64748b";
            case "white": return "#ffffff";
            case "black": return "#0f172a";

            // Semantisch / Status
            case "open": return "#94a3b8";
            case "inprogress": case "progress": case "ongoing": return "#3b82f6";
            case "completed": case "complete": case "done": case "resolved": case "success": case "active": return "#10b981";
            case "warning": case "pending": case "waiting": return "#f59e0b";
            case "danger": case "critical": case "error": case "failed": case "fail": case "blocked": case "rejected": return "#ef4444";
            case "info": case "information": return "#3b82f6";
            case "note": case "neutral": case "inactive": case "disabled": return "#94a3b8";
            case "review": case "draft": return "#a855f7";

            // Extra Farben
            case "bronze": return "#cd7f32";
            case "lime": return "#84cc16";
            case "aqua": return "#22d3ee";
            case "silver": return "#c0c0c0";
            case "brown": return "#785134";
            case "cranberry": return "#9f1853";
            case "peach": return "#ffb282";
            case "marigold": return "#ffa726";
            case "lightgreen": return "#a7f3d0";
            case "darkgreen": return "#065f46";
            case "lightblue": return "#93c5fd";
            case "darkblue": return "#1e40af";
            case "lavender": return "#c4b5fd";
            case "plum": return "#8e44ad";
            case "lightgrey": case "lightgray": return "#d1d5db";
            case "darkgrey": case "darkgray": return "#4b5563";

            default: return "#94a3b8";
        }
    }

    private String resolveSizeKeywordCss(String value) {
        // Gibt einen gültigen CSS font-size Wert zurück (z. B. "12.0px" oder "1.25em") oder null
        if (value == null || value.isEmpty()) return null;
        String v = value.trim().toLowerCase();
        switch (v) {
            case "xs": return "0.7em";
            case "s": return "0.85em";
            case "m": case "md": case "medium": case "default": return "1em";
            case "l": case "lg": case "large": return "1.25em";
            case "xl": return "1.5em";
            case "xxl": case "2xl": return "2em";
            default:
                // Numerische Größe wird als px interpretiert
                try {
                    float f = Float.parseFloat(v);
                    return f + "px";
                } catch (Exception e) {
                    return null; // ungültig -> ignorieren
                }
        }
    }

    private String parseInlineHtml(String text, CreoleProcessor.DocumentConfig config) {
        if (text == null) return "";
        text = text.replace("\u00A0", " ").replaceAll("[\\r\\n\\t]+", " ").replaceAll(" +", " ").trim();
        // Icons immer zu Emojis übersetzen (user / mail / phone)
        text = text.replaceAll("(?i)\\[icon=user[^\\]]*\\]", "&#128100;");
        text = text.replaceAll("(?i)\\[icon=mail[^\\]]*\\]", "&#9993;");
        text = text.replaceAll("(?i)\\[icon=phone[^\\]]*\\]", "&#128222;");
        // Inline Code `...` -> <code> mit escapten spitzen Klammern
        Matcher mCode = Pattern.compile("`(.*?)`").matcher(text);
        StringBuffer sbCode = new StringBuffer();
        while(mCode.find()) {
            String escaped = mCode.group(1).replace("<", "&lt;").replace(">", "&gt;");
            mCode.appendReplacement(sbCode,
                Matcher.quoteReplacement("<code style='font-family: Consolas, monospace; background-color: " + config.codeBgColor + "; padding: 2px 4px; border-radius: 3px; font-size: 0.9em; color: #d63384;'>" + escaped + "</code>")
            );
        }
        mCode.appendTail(sbCode);
        text = sbCode.toString();

        // [progress color=#rrggbb value=0..100] -> Fortschrittsbalken, Leerfarbe abhängig vom Abschnitt
        Matcher mProg = Pattern.compile("(?i)\\[progress\\s+color=(#[a-fA-F0-9]{3,6})\\s+value=(\\d*)\\s*\\]").matcher(text);
        StringBuffer sbProg = new StringBuffer();
        String emptyC = (config.inSubSection && config.inSectionDark) ? config.progressEmptyColorDarkSub : (config.inSubSection ? config.progressEmptyColorSub : (config.inSectionDark ? config.progressEmptyColorDark : config.progressEmptyColor));
        while(mProg.find()) {
            String c = mProg.group(1);
            String valStr = mProg.group(2);
            int val = (valStr != null && !valStr.isEmpty()) ? Math.min(100, Math.max(0, Integer.parseInt(valStr))) : 0;
            String bar = "<div style='display:inline-block; width:60px; height:8px; background-color:" + emptyC + "; border-radius:4px; overflow:hidden; vertical-align:middle;'><div style='width: " + val + "%; height:100%; background-color:" + c + ";'></div></div>";
            mProg.appendReplacement(sbProg, Matcher.quoteReplacement(bar));
        }
        mProg.appendTail(sbProg);
        text = sbProg.toString();
        text = text.replaceAll("(?i)<([tT][LCR]|[vV][TMB]|c\\d+|r\\d+|bg=[^>]+|col=[^>]+|status=[^>]+|\\d+)>", "");
        text = text.replaceAll("(?i)<b[^>]*>(.*?)</b>", "**$1**")
                   .replaceAll("(?i)<strong[^>]*>(.*?)</strong>", "**$1**")
                   .replaceAll("(?i)<i[^>]*>(.*?)</i>", "//$1//")
                   .replaceAll("(?i)<em[^>]*>(.*?)</em>", "//$1//")
                   .replaceAll("(?i)<br\\s*/?>", "<br>")
                   .replaceAll("\\*\\*(.*?)\\*\\*", "<strong>$1</strong>")
                   .replaceAll("(?<!https:)(?<!http:)//(.*?)//", "<em>$1</em>")
                   .replaceAll("\\[color=(#[A-Fa-f0-9]{3,6})\\](.*?)\\[/color\\]", "<span style='color:$1'>$2</span>")
                   .replace("<br>", "<br/>");

        // Tag Styling: [tag=#ff0000]...[/tag] or [tag=DarkBlue]...[/tag] / [tag=green]...[/tag]
        // Erzeugt einen dezenten Badge in der aufgehellten Tag-Farbe
        Pattern tagPat = Pattern.compile("(?i)\\[tag=(#[A-Fa-f0-9]{3,6}|[a-zA-Z][a-zA-Z0-9_]*)\\](.*?)\\[/tag\\]");
        Matcher tagM = tagPat.matcher(text);
        StringBuffer sbTag = new StringBuffer();
        while(tagM.find()) {
            String spec = tagM.group(1);
            String content = tagM.group(2);
            String hex = resolveTagColorHex(spec);
            // Kurzform #rgb auf #rrggbb erweitern
            if (hex.length() == 4) {
                hex = "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3);
            }
            // Parse RGB
            int r = Integer.parseInt(hex.substring(1, 3), 16);
            int g = Integer.parseInt(hex.substring(3, 5), 16);
            int b = Integer.parseInt(hex.substring(5, 7), 16);
            
            // 20% Farbanteil, Rest Richtung Weiß für sehr subtilen Hintergrund
            int bgR = Math.round(r * 0.2f + 204f);
            int bgG = Math.round(g * 0.2f + 204f);
            int bgB = Math.round(b * 0.2f + 204f);
            
            // Text etwas dunkler für Lesbarkeit
            int fgR = Math.round(r * 0.8f);
            int fgG = Math.round(g * 0.8f);
            int fgB = Math.round(b * 0.8f);
            
            String bgHex = String.format("#%02x%02x%02x", bgR, bgG, bgB);
            String fgHex = String.format("#%02x%02x%02x", fgR, fgG, fgB);
            
            // Kein Rahmen; Padding 2px oben/unten, 10px links/rechts
            String pill = "<span style='display:inline-block; padding: 2px 10px; border-radius: 999px; background-color: " + bgHex + "; color: " + fgHex + "; font-weight: 600; font-size: 0.85em; letter-spacing: 0.2px; vertical-align: baseline;'>" + content + "</span>";
            tagM.appendReplacement(sbTag, Matcher.quoteReplacement(pill));
        }
        tagM.appendTail(sbTag);
        text = sbTag.toString();

        // [font=Family,size=17,color=red,bold=true,underlined=true] ... [/font]
        Pattern fontPat = Pattern.compile("(?i)\\[font=([^\\]]+)\\]");
        Matcher fontM = fontPat.matcher(text);
        StringBuffer sbFont = new StringBuffer();
        while(fontM.find()) {
            String params = fontM.group(1);
            StringBuilder css = new StringBuilder();
            for(String param : params.split(",")) {
                param = param.trim();
                String pl = param.toLowerCase();
                if (pl.startsWith("size=")) {
                    String sv = param.substring(5).trim();
                    String resolved = resolveSizeKeywordCss(sv);
                    if (resolved != null) css.append("font-size:").append(resolved).append(";");
                    // ungültige Größe wird ignoriert
                }
                else if(pl.startsWith("color=")) css.append("color:").append(param.substring(6).trim()).append(";");
                else if(pl.startsWith("bold=") && pl.endsWith("true")) css.append("font-weight:bold;");
                else if(pl.startsWith("italic=") && pl.endsWith("true")) css.append("font-style:italic;");
                else if((pl.startsWith("underlined=") || pl.startsWith("underline=")) && pl.endsWith("true")) css.append("text-decoration:underline;");
                else if(!param.isEmpty() && !pl.contains("=")) css.append("font-family:").append(param).append(";");
            }
            fontM.appendReplacement(sbFont, Matcher.quoteReplacement("<span style='" + css + "'>"));
        }
        fontM.appendTail(sbFont);
        text = sbFont.toString();
        text = text.replaceAll("(?i)\\[/font\\]", "</span>");

        // Eigenständige [size=...] Tags -> span mit font-size, geschlossen durch [/size]
        Pattern sizePat = Pattern.compile("(?i)\\[size=([a-zA-Z0-9.]+)\\]");
        Matcher sizeM = sizePat.matcher(text);
        StringBuffer sbSize = new StringBuffer();
        while(sizeM.find()) {
            String sv = sizeM.group(1);
            String resolved = resolveSizeKeywordCss(sv);
            String span = (resolved != null) ? "<span style='font-size:" + resolved + ";'>" : "<span>";
            sizeM.appendReplacement(sbSize, Matcher.quoteReplacement(span));
        }
        sizeM.appendTail(sbSize);
        text = sbSize.toString();
        text = text.replaceAll("(?i)\\[/size\\]", "</span>");

        // Boolean-Icons
        // [x] → ☑ (grau-dunkel), [ ] → ☐ (grau-hell)
        text = text.replaceAll("(?i)\\[x\\]", "<span style='font-family: \"Arial Unicode MS\", \"Segoe UI Symbol\", sans-serif; font-size: 1.2em; color: #333;'>&#9745;</span>");
        text = text.replace("[ ]", "<span style='font-family: \"Arial Unicode MS\", \"Segoe UI Symbol\", sans-serif; font-size: 1.2em; color: #666;'>&#9744;</span>");

        // Status-Icons als farbige Punkte
        // [status=green], [status=yellow], [status=orange], [status=red], [status=gray]
        text = text.replaceAll("(?i)\\[status=green\\]", "<span style='color:#10b981;'>&#11044;</span>");
        text = text.replaceAll("(?i)\\[status=yellow\\]", "<span style='color:#f59e0b;'>&#11044;</span>");
        text = text.replaceAll("(?i)\\[status=orange\\]", "<span style='color:#f97316;'>&#11044;</span>");
        text = text.replaceAll("(?i)\\[status=red\\]", "<span style='color:#ef4444;'>&#11044;</span>");
        text = text.replaceAll("(?i)\\[status=gray\\]", "<span style='color:#94a3b8;'>&#11044;</span>");

        // Trend-Icons
        // [trend=up] → ↑ , [trend=down] → ↓ , [trend=neutral] → →
        text = text.replaceAll("(?i)\\[trend=up\\]\\s*", "<span style='color:#ef4444; font-weight:bold;'>&#8593;&thinsp;</span>");
        text = text.replaceAll("(?i)\\[trend=down\\]\\s*", "<span style='color:#10b981; font-weight:bold;'>&#8595;&thinsp;</span>");
        text = text.replaceAll("(?i)\\[trend=neutral\\]\\s*", "<span style='color:#94a3b8; font-weight:bold;'>&#8594;&thinsp;</span>");
        // [trend=none] entfernt
        text = text.replaceAll("(?i)\\[trend=none\\]\\s*", "");

        Matcher mb = Pattern.compile("\\[\\[(.*?)\\s*[|;]\\s*(.*?)\\s*[|;]\\s*btn=(.*?)\\]\\]").matcher(text);
        StringBuffer sb = new StringBuffer();
        while(mb.find()) {
            String url = mb.group(1).trim(); String linkText = mb.group(2).trim(); String btnKey = mb.group(3).trim();
            String val = config.buttonDefs.getOrDefault(btnKey, btnKey); 
            if (!val.contains(",")) val = config.buttonDefs.getOrDefault("default", "#333333,#ffffff,14,4,solid");
            String[] parts = val.split(",");
            String bg = parts.length > 0 ? parts[0].trim() : "#333333";
            String fg = parts.length > 1 ? parts[1].trim() : "#ffffff";
            String sizeStr = parts.length > 2 ? parts[2].trim().toLowerCase() : "medium";
            String radius = parts.length > 3 ? parts[3].trim() : "4";
            String style = parts.length > 4 ? parts[4].trim().toLowerCase() : "solid";
            
            String fontSize = "14";
            String padding = "12px 24px";
            if (sizeStr.equals("xsmall")) { fontSize = "10"; padding = "4px 8px"; }
            else if (sizeStr.equals("small")) { fontSize = "12"; padding = "8px 16px"; }
            else if (sizeStr.equals("medium")) { fontSize = "14"; padding = "12px 24px"; }
            else if (sizeStr.equals("large")) { fontSize = "16"; padding = "16px 32px"; }
            else { fontSize = sizeStr; padding = "12px 24px"; }
            
            String renderBg = style.equals("outlined") ? "transparent" : bg;
            String renderBorder = style.equals("outlined") ? fg : bg;
            String renderColor = style.equals("outlined") ? fg : fg;
            
            String replacement = "<div style='margin: 15px 0;'><table border='0' cellspacing='0' cellpadding='0' style='display:inline-block;'><tr><td align='center' bgcolor='" + renderBg + "' style='border-radius: " + radius + "px; border: 2px solid " + renderBorder + ";'><a href='" + url + "' target='_blank' style='font-size: " + fontSize + "px; font-family: Arial, sans-serif; color: " + renderColor + "; text-decoration: none; padding: " + padding + "; border-radius: " + radius + "px; display: inline-block; font-weight: bold;'>" + linkText + "</a></td></tr></table></div>";
            mb.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        mb.appendTail(sb); text = sb.toString();

        // [[URL | [img=URL;Breite]]] -> verlinktes Bild
        Matcher mLinkImg = Pattern.compile("\\[\\[(.*?)\\s*[|;]\\s*\\[img=([^\\];]+)(?:;([^\\]]+))?\\]\\s*\\]\\]").matcher(text);
        StringBuffer sbLinkImg = new StringBuffer();
        while(mLinkImg.find()) {
            String linkUrl = mLinkImg.group(1).trim(); String imgUrl = mLinkImg.group(2).trim(); String w = mLinkImg.group(3);
            String wCss = (w != null && !w.trim().isEmpty()) ? w.trim() + "px" : "250px";
            mLinkImg.appendReplacement(sbLinkImg, Matcher.quoteReplacement("<a href='" + linkUrl + "' target='_blank'><img src='" + imgUrl + "' style='max-width: 100%; width: " + wCss + "; height: auto; border-radius: 6px; display: inline-block; vertical-align: middle; margin: 10px 0; border: none;'></a>"));
        }
        mLinkImg.appendTail(sbLinkImg); text = sbLinkImg.toString();

        text = text.replaceAll("\\[\\[(.*?)\\s*[|;]\\s*(.*?)\\]\\]", "<a href='$1' target='_blank' style='color: #0284c7; text-decoration: underline;'>$2</a>");
        text = text.replaceAll("\\[\\[([^\\]]+)\\]\\]", "<a href='$1' target='_blank' style='color: #0284c7; text-decoration: underline;'>$1</a>");

        Matcher mImg = Pattern.compile("\\[img=([^\\];]+)(?:;([^\\]]+))?\\]").matcher(text);
        StringBuffer sbImg = new StringBuffer();
        while(mImg.find()) {
            String url = mImg.group(1).trim(); String w = mImg.group(2); 
            String wCss = (w != null && !w.trim().isEmpty()) ? w.trim() + "px" : "250px";
            mImg.appendReplacement(sbImg, Matcher.quoteReplacement("<img src='" + url + "' style='max-width: 100%; width: " + wCss + "; height: auto; border-radius: 6px; display: inline-block; vertical-align: middle; margin: 10px 0;'>"));
        }
        mImg.appendTail(sbImg); text = sbImg.toString();

        return text;
    }
}
