package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.VerticalPositionMark;

import java.awt.Color;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfExporter {

    /**
     * Converts one line of the inline markup into a Phrase of styled Chunks. Code spans and
     * progress bars are rewritten first, then HTML and shorthand tags become bracket tokens, and
     * one tokenizer pass emits each token and the plain text between tokens. `writer` may be null;
     * trend arrows then become blank space.
     */
    private Phrase parseInlinePdfFormatting(String text, String fontDef, Color colorOverride, Map<String, byte[]> localImages, CreoleProcessor.DocumentConfig config, PdfWriter writer) {
        Phrase p = new Phrase();
        Font baseFont = parsePdfFont(fontDef, -1, colorOverride);
        
        text = sanitizeBasicText(text);
        // All line breaks, tabs and non-breaking spaces collapse to single spaces, so only an
        // explicit <br> produces a new line in the output.
        text = text.replace("\u00A0", " ").replaceAll("[\\r\\n\\t]+", " ").replaceAll(" +", " ").trim();

        // Code spans are wrapped in U+E001 markers, with < and > escaped, so the tag-stripping
        // rewrites further down cannot alter their contents. An unpaired backtick is left as
        // literal text.
        Matcher mCode = Pattern.compile("`(.*?)`").matcher(text);
        StringBuffer sbCode = new StringBuffer();
        while (mCode.find()) {
            String escaped = mCode.group(1).replace("<", "&lt;").replace(">", "&gt;");
            mCode.appendReplacement(sbCode, Matcher.quoteReplacement("\uE001" + escaped + "\uE001"));
        }
        mCode.appendTail(sbCode);
        text = sbCode.toString();

        // An empty value (for example "value= ]") counts as 0. A run of digits beyond the int
        // range makes parseInt throw.
        Matcher mProg = Pattern.compile("(?i)\\[progress\\s+color=(#[a-fA-F0-9]{3,6})\\s+value=(\\d*)\\s*\\]").matcher(text);
        StringBuffer sbProg = new StringBuffer();
        // The unfilled part of the bar takes its colour from the section context: sub-section or
        // not, dark or not.
        String emptyColor = config.inSubSection ? (config.inSectionDark ? config.progressEmptyColorDarkSub : config.progressEmptyColorSub) : (config.inSectionDark ? config.progressEmptyColorDark : config.progressEmptyColor);
        while (mProg.find()) {
            String c = mProg.group(1);
            String valStr = mProg.group(2);
            int val = (valStr != null && !valStr.isEmpty()) ? Integer.parseInt(valStr) : 0;
            // Ten squares are drawn, rounded to the nearest tenth and clamped. For example,
            // value=47 gives 5 filled and 5 empty, and value=150 gives 10 filled.
            int filled = Math.min(10, Math.max(0, Math.round(val / 10f)));
            StringBuilder bar = new StringBuilder();
            bar.append("[color=").append(c).append("]");
            for (int k = 0; k < filled; k++) bar.append("■");
            bar.append("[/color][color=").append(emptyColor).append("]");
            for (int k = filled; k < 10; k++) bar.append("■");
            bar.append("[/color]");
            mProg.appendReplacement(sbProg, Matcher.quoteReplacement(bar.toString()));
        }
        mProg.appendTail(sbProg);
        text = sbProg.toString();

        // Table layout markers such as <TL>, <c2>, <r3>, <bg=...> and bare <5> are dropped from
        // inline text.
        text = text.replaceAll("(?i)<([tT][LCR]|c\\d+|r\\d+|bg=[^>]+|col=[^>]+|status=[^>]+|\\d+)>", "");
        // Only simple, non-nested HTML pairs are mapped, because each replacement matches the
        // nearest closing tag.
        text = text.replaceAll("(?i)<b[^>]*>(.*?)</b>", "**$1**").replaceAll("(?i)<strong[^>]*>(.*?)</strong>", "**$1**").replaceAll("(?i)<i[^>]*>(.*?)</i>", "//$1//").replaceAll("(?i)<em[^>]*>(.*?)</em>", "//$1//").replaceAll("(?i)<br\\s*/?>", "<br>");
        // Status names become [c=...] tokens, which are drawn as a filled dot in that colour.
        text = text.replaceAll("(?i)\\[status=green\\]", "[c=#10b981]").replaceAll("(?i)\\[status=yellow\\]", "[c=#f59e0b]").replaceAll("(?i)\\[status=orange\\]", "[c=#f97316]").replaceAll("(?i)\\[status=red\\]", "[c=#ef4444]").replaceAll("(?i)\\[status=gray\\]", "[c=#94a3b8]");
        // Up maps to red and down to green. [trend=none] is removed together with the whitespace
        // that follows it.
        text = text.replaceAll("(?i)\\[trend=up\\]\\s*", "[t=#ef4444:u]").replaceAll("(?i)\\[trend=down\\]\\s*", "[t=#10b981:d]").replaceAll("(?i)\\[trend=neutral\\]\\s*", "[t=#94a3b8:n]").replaceAll("(?i)\\[trend=none\\]\\s*", "");

        // Code spans come first in the alternation, so their contents are never tokenized. The
        // lookbehinds stop "//" right after http: or https: from toggling italics.
        Matcher m = Pattern.compile("(\uE001.*?\uE001|\\[c=#[a-fA-F0-9]{3,6}\\]\\s*|\\[t=#[a-fA-F0-9]{3,6}:[udn]\\]\\s*|■|⬤|🟢|🟡|🟠|🔴|\\*\\*|(?<!https:)(?<!http:)//|\\[color=#[a-fA-F0-9]{3,6}\\]|\\[/color\\]|(?i)\\[tag=(?:#[a-fA-F0-9]{3,6}|[a-zA-Z][a-zA-Z0-9_]*)\\]|(?i)\\[/tag\\]|(?i)\\[font=[^\\]]+\\]|(?i)\\[/font\\]|(?i)\\[size=[a-zA-Z0-9.]+\\]|(?i)\\[/size\\]|<br>|\\[[xX]\\]|\\[ \\]|\\[icon=[a-zA-Z0-9_,]+\\]\\s*|\\[img=[^\\];]+(?:;[^\\]]+)?\\]|\\[\\[.*?\\]\\]|\\{\\{.*?\\}\\})").matcher(text);
        int lastEnd = 0;
        // Text between tokens is styled from these flags as they stand when the next token is
        // reached.
        boolean isBold = false; boolean isItalic = false; Color currentColor = colorOverride;
        Color tagBgColor = null; Color tagFgColor = null;
        
        Stack<String> fontStack = new Stack<>();
        Stack<Color> fontColorStack = new Stack<>();
        String activeFontFamily = null;
        float activeFontSize = -1;
        boolean activeBold = false, activeItalic = false, activeUnderline = false;
        float activeSizeOverride = -1f;

        while (m.find()) {
            if (m.start() > lastEnd) { 
                int style = Font.NORMAL; 
                if (isBold || activeBold) style |= Font.BOLD; 
                if (isItalic || activeItalic) style |= Font.ITALIC;
                if (activeUnderline) style |= Font.UNDERLINE;
                
                // Inside [tag=...], the tag's foreground colour replaces the current colour and
                // the text is always bold.
                Color effectiveColor = tagBgColor != null ? tagFgColor : currentColor;
                if (tagBgColor != null) style |= Font.BOLD;

                Font f;
                if (activeFontFamily != null || activeFontSize > 0 || activeSizeOverride > 0) {
                    String[] baseParts = fontDef.split(",");
                    String family = activeFontFamily != null ? activeFontFamily : (baseParts.length > 0 ? baseParts[0].trim() : "Helvetica");
                    // Size precedence: [size=] first, then [font size=], then the second field of
                    // fontDef, then 11. A non-numeric second field makes parseFloat throw.
                    float size = activeSizeOverride > 0 ? activeSizeOverride : (activeFontSize > 0 ? activeFontSize : (baseParts.length > 1 ? Float.parseFloat(baseParts[1].trim()) : 11f));
                    f = parsePdfFont(family + "," + size, style, effectiveColor);
                } else {
                    f = parsePdfFont(fontDef, style, effectiveColor);
                }
                
                Chunk segChunk = new Chunk(text.substring(lastEnd, m.start()), f);
                if (tagBgColor != null) {
                    String bgHex = String.format("%02x%02x%02x", tagBgColor.getRed(), tagBgColor.getGreen(), tagBgColor.getBlue());
                    String fgHex = String.format("%02x%02x%02x", tagFgColor.getRed(), tagFgColor.getGreen(), tagFgColor.getBlue());
                    // The tag colours travel on the chunk as six-digit lowercase hex, for example
                    // "tag:ffffff,000000".
                    segChunk.setGenericTag("tag:" + bgHex + "," + fgHex);
                }
                p.add(segChunk); 
            }
            String match = m.group();
            
            if (match.startsWith("\uE001") && match.endsWith("\uE001")) { 
                // Undo the escaping that only protected code spans from the tag rewrites above
                String codeText = match.substring(1, match.length()-1).replace("&lt;", "<").replace("&gt;", ">"); 
                // Code is set one point below the base size, but never below 6.
                Font codeFont = new Font(Font.NORMAL, Math.max(6, baseFont.getSize() - 1), Font.NORMAL, parseColor("#d63384")); 
                Chunk c = new Chunk(" " + codeText + " ", codeFont); c.setBackground(parseColor(config.codeBgColor), 2f, 2f, 2f, 2f); 
                p.add(c); 
            }
            else if (match.equals("**")) isBold = !isBold; else if (match.equals("//")) isItalic = !isItalic; 
            else if (match.startsWith("[color=")) currentColor = parseColor(match.substring(7, match.indexOf(']')));
            else if (match.equals("[/color]")) currentColor = colorOverride;
            else if (match.toLowerCase().startsWith("[tag=")) { String tagSpec = match.substring(5, match.indexOf(']')).trim(); Color base = resolveTagColor(tagSpec); tagBgColor = mixColor(base, Color.WHITE, 0.80f); tagFgColor = mixColor(base, Color.BLACK, 0.20f); }
            else if (match.equalsIgnoreCase("[/tag]")) { tagBgColor = null; tagFgColor = null; }
            else if (match.toLowerCase().startsWith("[font=")) {
                // The font state is saved as a five-field string. The family can never contain a
                // comma, because the parameters are split on commas, so the split(",", 5) on
                // restore stays aligned. The colour is kept on a parallel stack that is pushed and
                // popped together with it.
                fontStack.push((activeFontFamily!=null?activeFontFamily:"") + "," + activeFontSize + "," + activeBold + "," + activeItalic + "," + activeUnderline);
                fontColorStack.push(currentColor);
                
                String params = match.substring(6, match.length()-1); 
                String[] pArray = params.split(",");
                for (String param : pArray) {
                    param = param.trim();
                    String pl = param.toLowerCase();
                    if (pl.startsWith("size=")) {
                        String sizeVal = param.substring(5).trim();
                        float resolved = resolveSizeKeyword(sizeVal, baseFont.getSize());
                        if (resolved > 0) activeFontSize = resolved;
                    } else if (pl.startsWith("color=")) {
                        currentColor = parseColor(param.substring(6).trim());
                    } else if (pl.startsWith("bold=")) {
                        activeBold = Boolean.parseBoolean(param.substring(5).trim());
                    } else if (pl.startsWith("italic=")) {
                        activeItalic = Boolean.parseBoolean(param.substring(7).trim());
                    } else if (pl.startsWith("underlined=") || pl.startsWith("underline=")) {
                        activeBold |= false;
                        activeUnderline = Boolean.parseBoolean(param.substring(param.indexOf('=') + 1).trim());
                    } else if (!param.isEmpty() && !pl.contains("=")) {
                        activeFontFamily = param;
                    }
                }
            }
            else if (match.equalsIgnoreCase("[/font]")) {
                // An unmatched [/font] resets everything to the defaults instead of failing.
                if (!fontStack.isEmpty()) {
                    String prev = fontStack.pop();
                    String[] parts = prev.split(",", 5);
                    activeFontFamily = parts[0].isEmpty() ? null : parts[0];
                    activeFontSize = Float.parseFloat(parts[1]);
                    activeBold = Boolean.parseBoolean(parts[2]);
                    activeItalic = Boolean.parseBoolean(parts[3]);
                    activeUnderline = Boolean.parseBoolean(parts[4]);
                    currentColor = fontColorStack.pop();
                } else {
                    activeFontFamily = null; activeFontSize = -1f; activeBold = false; activeItalic = false; activeUnderline = false;
                    currentColor = colorOverride;
                }
            }
            else if (match.toLowerCase().startsWith("[size=")) {
                // [size=] is a single override and is not stacked, so any [/size] clears it
                // whatever the nesting.
                String sizeVal = match.substring(6, match.length()-1).trim();
                float resolved = resolveSizeKeyword(sizeVal, baseFont.getSize());
                // Sizes that resolve to zero or less are ignored and the previous size stays in
                // effect.
                if (resolved > 0) activeSizeOverride = resolved;
            }
            else if (match.equalsIgnoreCase("[/size]")) activeSizeOverride = -1f;
            else if (match.equals("<br>")) p.add(Chunk.NEWLINE); 
            else if (match.equals("■")) { Color c = currentColor != null ? currentColor : Color.BLACK; Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize() * 0.7f, Font.NORMAL, c); p.add(new Chunk("n", f)); }
            else if (match.startsWith("[c=")) { Color c = parseColor(match.substring(3, match.indexOf(']'))); Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize(), Font.NORMAL, c); p.add(new Chunk("l", f)); p.add(new Chunk(" ", parsePdfFont(fontDef, -1, currentColor))); }
            else if (match.startsWith("[t=")) { String colorStr = match.substring(3, match.indexOf(':')); char dir = match.charAt(match.indexOf(':') + 1); Color c = parseColor(colorStr); float size = parsePdfFont(fontDef, -1, null).getSize(); if (writer != null) { p.add(createPdfArrowChunk(dir, c, size, writer)); p.add(new Chunk(" ", parsePdfFont(fontDef, -1, currentColor))); } else { p.add(new Chunk("  ", parsePdfFont(fontDef, -1, currentColor))); } }
            else if (match.toLowerCase().startsWith("[icon=")) {
                float size = parsePdfFont(fontDef, -1, null).getSize();
                // The whole token is searched for "mail" first, then "phone". Any other icon name,
                // including a comma list without either word, draws the user figure.
                if (match.toLowerCase().contains("mail")) {
                    Font f = new Font(Font.ZAPFDINGBATS, size, Font.NORMAL, currentColor != null ? currentColor : Color.DARK_GRAY);
                    p.add(new Chunk(") ", f));
                } else if (match.toLowerCase().contains("phone")) {
                    Font f = new Font(Font.ZAPFDINGBATS, size, Font.NORMAL, currentColor != null ? currentColor : Color.DARK_GRAY);
                    p.add(new Chunk("% ", f));
                } else {
                    // User icon: head and shoulders as vector drawing
                    Color iconCol = currentColor != null ? currentColor : Color.DARK_GRAY;
                    Chunk userIcon = new Chunk(new VerticalPositionMark() {
                        @Override public void draw(PdfContentByte cb, float llx, float lly, float urx, float ury, float y) {
                            cb.saveState();
                            cb.setColorFill(iconCol);
                            // For size 10, the figure is centred 4 units right of llx. The head
                            // circle has radius 1.8 and sits 5.5 units above y, and the shoulders
                            // span 3 units either side.
                            float x = llx + size * 0.4f;
                            float cy = y + size * 0.2f;
                            // Head
                            cb.circle(x, cy + size * 0.35f, size * 0.18f);
                            cb.fill();
                            // Shoulders
                            cb.moveTo(x - size * 0.3f, cy - size * 0.1f);
                            cb.curveTo(x - size * 0.3f, cy + size * 0.2f, x + size * 0.3f, cy + size * 0.2f, x + size * 0.3f, cy - size * 0.1f);
                            cb.fill();
                            cb.restoreState();
                        }
                    });
                    p.add(userIcon);
                    // These spaces give the drawn figure horizontal room in the line.
                    p.add(new Chunk("   ", parsePdfFont(fontDef, -1, currentColor)));
                }
            }
            else if (match.equalsIgnoreCase("[x]")) { Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize(), Font.NORMAL, currentColor != null ? currentColor : Color.BLACK); p.add(new Chunk("4", f)); }
            else if (match.equals("[ ]")) { Font f = new Font(Font.ZAPFDINGBATS, parsePdfFont(fontDef, -1, null).getSize(), Font.NORMAL, Color.GRAY); p.add(new Chunk("o", f)); }
            else if (match.startsWith("[img=")) { String inner = match.substring(5, match.length()-1).trim(); String[] imgParts = inner.split(";"); String u = imgParts[0].trim(); float imgW = (imgParts.length > 1) ? Float.parseFloat(imgParts[1].trim()) : 200f; byte[] bytes = localImages.get(u); if (bytes != null) { try { Image img = Image.getInstance(bytes); img.scaleToFit(imgW, imgW); p.add(new Chunk(img, 0, 0, true)); } catch(Exception e) {} } } 
            else if (match.startsWith("{{") && match.endsWith("}}")) { String[] parts = match.substring(2, match.length()-2).split("\\s*[\\|;]\\s*"); String u = parts[0].trim(); byte[] bytes = localImages.get(u); if (bytes != null) { try { Image img = Image.getInstance(bytes); img.scaleToFit(200f, 200f); p.add(new Chunk(img, 0, 0, true)); } catch(Exception e) {} } }
            else if (match.startsWith("[[")) {
                String inner = match.substring(2, match.length()-2).trim();
                // The link body is split on | or ; into url, display text and optional parameters.
                // The display text defaults to the url.
                String[] parts = inner.split("\\s*[\\|;]\\s*");
                String url = parts[0].trim(); String linkText = parts.length > 1 ? parts[1].trim() : url; String params = parts.length > 2 ? parts[2].trim() : "";
                // An unknown button key maps to itself, which has no comma, so it falls back to
                // the "default" definition or the built-in one. Outlined buttons get a white
                // background. A button sits on its own line, and the leading newline is added only
                // when the phrase already has content.
                if (params.startsWith("btn=")) { String btnKey = params.substring(4).trim(); String val = config.buttonDefs.getOrDefault(btnKey, btnKey); if (!val.contains(",")) val = config.buttonDefs.getOrDefault("default", "#333333,#ffffff,medium,4,solid"); String[] btnParts = val.split(","); String bg = btnParts.length > 0 ? btnParts[0].trim() : "#000000"; String fg = btnParts.length > 1 ? btnParts[1].trim() : "#ffffff"; String sizeStr = btnParts.length > 2 ? btnParts[2].trim().toLowerCase() : "medium"; String styleBtn = btnParts.length > 4 ? btnParts[4].trim().toLowerCase() : "solid"; float fontSize = 12f; float padH = 6f; float padV = 6f; if (sizeStr.equals("xsmall")) { fontSize = 8f; padH = 3f; padV = 3f; } else if (sizeStr.equals("small")) { fontSize = 10f; padH = 4f; padV = 4f; } else if (sizeStr.equals("medium")) { fontSize = 12f; padH = 6f; padV = 6f; } else if (sizeStr.equals("large")) { fontSize = 14f; padH = 8f; padV = 8f; } Font btnFont = parsePdfFont(fontDef, Font.BOLD, parseColor(fg)); btnFont.setSize(fontSize); Chunk c = new Chunk("  " + linkText + "  ", btnFont); c.setBackground(parseColor(styleBtn.equals("outlined") ? "#ffffff" : bg), padH, padV, padH, padV); c.setAnchor(url); if (!p.isEmpty()) p.add(Chunk.NEWLINE); p.add(c); p.add(Chunk.NEWLINE); } 
                else if (linkText.startsWith("[img=") && linkText.endsWith("]")) { String innerImg = linkText.substring(5, linkText.length()-1).trim(); String[] imgParts = innerImg.split(";"); String u = imgParts[0].trim(); float imgW = (imgParts.length > 1) ? Float.parseFloat(imgParts[1].trim()) : 200f; byte[] bytes = localImages.get(u); if (bytes != null) { try { Image img = Image.getInstance(bytes); img.scaleToFit(imgW, imgW); Chunk c = new Chunk(img, 0, 0, true); c.setAnchor(url); p.add(c); } catch(Exception e) {} } }
                else { int linkStyle = Font.NORMAL; if (isBold) linkStyle |= Font.BOLD; if (isItalic) linkStyle |= Font.ITALIC; Color linkColor = currentColor != null ? currentColor : Color.BLACK; Font linkFont = parsePdfFont(fontDef, linkStyle, linkColor); linkFont.setStyle(linkFont.getStyle() | Font.UNDERLINE); Chunk c = new Chunk(linkText, linkFont); c.setAnchor(url); p.add(c); }
            }
            // Every token is consumed even when it adds no chunk, so its markup never appears as
            // text.
            lastEnd = m.end();
        }
        
        // Trailing text after the last token gets the same styling as the in-loop segment. Keep
        // both copies in step.
        if (lastEnd < text.length()) { 
            int style = Font.NORMAL; 
            if (isBold || activeBold) style |= Font.BOLD; 
            if (isItalic || activeItalic) style |= Font.ITALIC;
            if (activeUnderline) style |= Font.UNDERLINE;
            
            Color effectiveColor = tagBgColor != null ? tagFgColor : currentColor;
            if (tagBgColor != null) style |= Font.BOLD;

            Font f;
            if (activeFontFamily != null || activeFontSize > 0 || activeSizeOverride > 0) {
                String[] baseParts = fontDef.split(",");
                String family = activeFontFamily != null ? activeFontFamily : (baseParts.length > 0 ? baseParts[0].trim() : "Helvetica");
                float size = activeSizeOverride > 0 ? activeSizeOverride : (activeFontSize > 0 ? activeFontSize : (baseParts.length > 1 ? Float.parseFloat(baseParts[1].trim()) : 11f));
                f = parsePdfFont(family + "," + size, style, effectiveColor);
            } else {
                f = parsePdfFont(fontDef, style, effectiveColor);
            }
            
            Chunk segChunk = new Chunk(text.substring(lastEnd), f);
            if (tagBgColor != null) {
                String bgHex = String.format("%02x%02x%02x", tagBgColor.getRed(), tagBgColor.getGreen(), tagBgColor.getBlue());
                String fgHex = String.format("%02x%02x%02x", tagFgColor.getRed(), tagFgColor.getGreen(), tagFgColor.getBlue());
                segChunk.setGenericTag("tag:" + bgHex + "," + fgHex);
            }
            p.add(segChunk); 
        }
        return p;
    }

}
