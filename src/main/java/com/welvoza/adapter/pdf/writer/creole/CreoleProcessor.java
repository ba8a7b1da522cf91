/*
 * Prepares Creole text for rendering and produces cleaned lines, a DocumentConfig, and lists of
 * headings, figures and tables. The constructor does all the work in a fixed order. First
 * cleanCreole normalizes the text and merges its lines. Config keys are then read from
 * <<metadata>> blocks and after that from every remaining line. Referenced images are fetched into
 * inlineImages, {{html ... html}} blocks are rewritten as Creole, and parseContentAndHeaders fills
 * the entry lists and derives colors from base_color. Afterwards the getters only expose this
 * state and nothing recomputes it.
 */
package com.welvoza.adapter.pdf.writer.creole;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

public class CreoleProcessor {

    // ==========================================
    // INTERNAL CONFIG CLASSES
    // ==========================================
    public static class DocumentConfig {
        // --- LAYOUT VARIABLES ---
        public String baseColor = null;
        /**
         * Only "small" and "large" change the width; any other value, including this default, maps
         * to 800 in getContentWidthPx.
         */
        public String contentWidth = "medium";
        public String pageSize = "A4";
        /**
         * Four comma-separated numbers, stored as text; this class never parses them.
         */
        public String marginTitlePage = "50,50,50,50";
        public String marginContentPage = "50,50,50,50";
        
        // --- TEMPLATES ---
        public String templateTitlePage = "";
        public String templateContentPage = "";
        public String htmlTemplateType = "html_page"; 
        public String htmlTemplateFile = "";

        // --- NETWORK ---
        public String logoUrl = null;
        public String logoTitleUrl = null;
        public String logoPos = "header_right"; 
        /**
         * If logo_max_height or logo_header_padding_top is not an integer, the previous number is
         * kept.
         */
        public int logoMaxHeight = 60;
        public int logoHeaderPaddingTop = 20; 
        
        public int logoTitleMaxHeight = 150;
        public int logoTitleMaxWidth = 0;
        public String logoTitlePos = "center"; 
        public String logoTitleMargin = "0,0,20,0";

        public String pageTemplate = "Page n of m";
        public String imageTemplate = "Exhibit n";
        public String tableTemplate = "Table n";
        public String title = "";
        public String subtitle = "";
        public String pageRev = "";
        
        /**
         * fetchImage sends these verbatim as the Authorization and Cookie headers; an empty string
         * means the header is not sent.
         */
        public String httpAuth = "";   
        public String httpCookie = ""; 
        public String watermark = "";
        
        public String tocTitle = "Table of Contents";
        public String imagesTitle = "List of Figures";
        public String tablesTitle = "List of Tables";

        /**
         * The fourth comma-separated field of each font definition is a color;
         * replaceColorInFontDef rewrites only that field when base_color is set.
         */
        public String h1FontDef = "Times-Roman,24,bold,#003366,16,8";
        public String h2FontDef = "Times-Roman,18,bold,#004080,12,4";
        public String h3FontDef = "Times-Roman,16,bold,#000000,10,2";
        public String h4FontDef = "Times-Roman,14,bold,#333333,10,2";
        public String h5FontDef = "Times-Roman,12,bold,#555555,8,2";
        public String h6FontDef = "Times-Roman,11,bold,#777777,6,2";
        public String bodyFontDef = "Times-Roman,11,normal,#000000,0,4";
        /**
         * Null stands for "same as bodyFontDef"; the constructor fills it only after all config
         * lines are read, so an explicit setting anywhere wins.
         */
        public String calloutFontDef = null; 
        public String tocFontH1Def = "Times-Roman,14,bold,#000000,10,2";
        public String tocFontH2Def = "Times-Roman,11,italic,#555555,2,2";   
        /**
         * Null until parseContentAndHeaders copies h1FontDef into it, which happens before the
         * base_color recoloring.
         */
        public String tocHeaderFontDef = null;

        public String thFontDef = "Times-Roman,11,bold,#000000,0,0";
        public String tdFontDef = "Times-Roman,11,normal,#000000,0,0";
        public String thBgColor = "#f8f9fa";
        /**
         * Set by bg_th so that a base_color does not overwrite thBgColor.
         */
        public boolean customThBg = false; 
        
        public String thBorderDef = "1.5,#003366"; 
        public String tdBorderDef = "0.5,#cccccc"; 
        /**
         * table_row_background_colors replaces this, and a parseable base_color replaces it again
         * with white plus a light tint.
         */
        public String[] tableRowBackgroundColors = {"#ffffff"};
        
        public String tableBorderDef = "0,#000000"; 

        public String infoColor = "#31708f";
        public String infoBg = "#d9edf7";
        public String noteColor = "#777777";
        public String noteBg = "#f9f9f9";
        public String warningColor = "#8a6d3b";
        public String warningBg = "#fcf8e3";
        public String dangerColor = "#a94442";
        public String dangerBg = "#f2dede";
        
        public String codeBgColor = "#f4f4f4"; 

        public Map<String, String> buttonDefs = new HashMap<>();

        public DocumentConfig() {
            // The "default" entry exists from construction; a buttonDef_default line overwrites
            // it, and other buttonDef_<name> lines add entries.
            buttonDefs.put("default", "#333333,#ffffff,14,4");
        }
        
        // Getters
        public String getTitle() { return title; }
        public String getSubtitle() { return subtitle; }
        public String getPageRev() { return pageRev; } 
        public String getLogoUrl() { return logoUrl; }
        public String getLogoTitleUrl() { return logoTitleUrl; }
        public String getWatermark() { return watermark; }
        /**
         * For example, "LARGE" gives "1000", while "medium" and "huge" both give "800".
         */
        public String getContentWidthPx() {
            if ("small".equalsIgnoreCase(contentWidth)) { return "600"; }
            if ("large".equalsIgnoreCase(contentWidth)) { return "1000"; }
            return "800";
        }
    }

    public static class TocEntry {
        /**
         * pageNumber starts at 999 and nothing in this class changes it; id is "sec-" plus the
         * heading's position among all headings, counted from 1.
         */
        public String text; public int level; public int pageNumber = 999; public String id;
        public TocEntry(String text, int level, String id) { this.text = text; this.level = level; this.id = id; }
    }

    public static class ImageEntry {
        /**
         * imageBytes stays null when fetching or rasterizing fails.
         */
        public String altText; public int number; public int pageNumber = 999; public byte[] imageBytes; 
        public ImageEntry(String altText, int number) { this.altText = altText; this.number = number; }
    }

    public static class TableEntry {
        public String caption; public int widthPct; public String alignment; public int number; public int pageNumber = 999;
        public boolean noPrefix = false; 
        public boolean compact = false;
        
        /**
         * Flags are matched case-insensitively by substring, so "No_Prefix,compact" sets both
         * booleans.
         */
        public TableEntry(String caption, int widthPct, String alignment, int number, String flags) { 
            this.caption = caption; this.widthPct = widthPct; this.alignment = alignment; this.number = number;
            if (flags != null && !flags.isEmpty()) {
                String f = flags.toLowerCase();
                if (f.contains("no_prefix")) this.noPrefix = true;
                if (f.contains("compact")) this.compact = true; // Parse compact flag
            }
        }
    }

    /**
     * Assigned once, near the end of the constructor, from the text after cleaning, metadata
     * removal and HTML conversion.
     */
    private String[] lines;
    private DocumentConfig config = new DocumentConfig();
    private List<TocEntry> tocEntries;
    private List<ImageEntry> imageEntries;
    private List<TableEntry> tableEntries;
    /**
     * Null when no logo URL is configured or the fetch fails.
     */
    public byte[] cachedLogoBytes; 
    public byte[] cachedTitleLogoBytes;
    /**
     * Keyed by the trimmed URL text as written in the source; a URL whose fetch failed has no key.
     */
    public Map<String, byte[]> inlineImages = new HashMap<>();

    public CreoleProcessor(String creoleText) {
        creoleText = cleanCreole(creoleText);
        
        // The pattern is non-greedy and spans lines, so each <<metadata>> ... <</metadata>> pair
        // is captured separately; all of them are then cut from the text.
        Pattern metaPattern = Pattern.compile("(?s)<<metadata>>(.*?)<</metadata>>");
        Matcher metaMatcher = metaPattern.matcher(creoleText);
        StringBuilder metaConfigData = new StringBuilder();
        while (metaMatcher.find()) { metaConfigData.append(metaMatcher.group(1)).append("\n"); }
        creoleText = metaMatcher.replaceAll(""); 
        
        // Metadata lines are applied before body lines, so a key repeated in the body wins. Body
        // lines with keys that parseConfigLine does not know change nothing, which is why every
        // line can be passed through.
        for (String line : metaConfigData.toString().split("\n")) { parseConfigLine(line.trim()); }
        for (String line : creoleText.split("\n")) { parseConfigLine(line.trim()); }
        
        if (config.calloutFontDef == null) config.calloutFontDef = config.bodyFontDef;

        // Each distinct URL is fetched once. A failure is logged here but stays silent for the two
        // patterns below; either way the URL is simply absent from inlineImages.
        Matcher imgM = Pattern.compile("\\[img=(.*?)\\]").matcher(creoleText);
        while (imgM.find()) {
            String url = imgM.group(1).trim();
            if (!inlineImages.containsKey(url)) {
                try { inlineImages.put(url, fetchImage(url, config)); } catch (Exception e) { System.err.println("WARN: Could not fetch " + url); }
            }
        }
        
        // Matches {{url}}, {{url|alt}} and {{url;alt}} but not {{html or {{banner=;
        // "{{chart.png|Sales}}" yields "chart.png".
        Matcher imgM2 = Pattern.compile("\\{\\{(?!html)(?!banner=)([^|;]+?)(?:[|;].*?)?\\}\\}").matcher(creoleText);
        while (imgM2.find()) {
            String url = imgM2.group(1).trim();
            if (!inlineImages.containsKey(url)) {
                try { inlineImages.put(url, fetchImage(url, config)); } catch (Exception e) {}
            }
        }
        
        // A banner URL is taken only when a | or ; follows it.
        Matcher banM = Pattern.compile("\\{\\{banner=(.*?)[|;]").matcher(creoleText);
        while (banM.find()) {
            String url = banM.group(1).trim();
            if (!inlineImages.containsKey(url)) {
                try { inlineImages.put(url, fetchImage(url, config)); } catch (Exception e) {}
            }
        }

        // HTML blocks are converted after cleanCreole has run, so the lines this produces are
        // never merged into paragraphs.
        creoleText = convertHtmlToCreole(creoleText);

        this.lines = creoleText.split("\n");
        tocEntries = new ArrayList<>();
        imageEntries = new ArrayList<>();
        tableEntries = new ArrayList<>();
        
        parseContentAndHeaders();
    }

    private String cleanCreole(String text) {
        if (text == null) return "";
        
        // An <img src="a.png"> anywhere, including inside HTML blocks, becomes "{{a.png | Inline
        // Image}}" so the image patterns later pick it up.
        text = text.replaceAll("(?i)<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", "{{$1 | Inline Image}}");
        // A single backslash goes with the s's after it; a Creole line break \\ stays for the <br> below.
        text = text.replaceAll("(?i)(?<!\\\\)\\\\(?!\\\\)s*", ""); 
        text = text.replace("\\\\", "<br>");       
        // NFC composes a base letter and a combining accent into one code point. The next line
        // then turns non-breaking spaces into plain spaces and drops soft hyphens and zero-width
        // spaces.
        text = Normalizer.normalize(text, Normalizer.Form.NFC);
        text = text.replace("\u00A0", " "); text = text.replace("\u00AD", ""); text = text.replace("\u200B", "");
        
        // Only the marker lines themselves go; the content between them stays.
        text = text.replaceAll("(?i)<<grc_dynamisch>>\r?\n?", "");
        text = text.replaceAll("(?i)<</grc_dynamisch>>\r?\n?", "");

        // The text is rebuilt as logical lines. Consecutive plain lines become one paragraph line,
        // while code, HTML and SVG blocks pass through line by line.
        String[] rawLines = text.split("\r?\n");
        List<String> mergedLines = new ArrayList<>();
        
        StringBuilder currentBlock = new StringBuilder();
        boolean inCode = false;
        boolean inHtml = false;
        boolean inSvg = false;

        for (String line : rawLines) {
            String tLine = line.trim();
            
            // The flags are set before the end checks below, so a block that opens and closes on
            // one line, such as "{{{x}}}", is copied and closed in the same iteration.
            if (!inCode && tLine.startsWith("{{{")) inCode = true;
            if (!inHtml && tLine.startsWith("{{html")) inHtml = true;
            if (!inSvg && (tLine.startsWith("<?xml") || tLine.toLowerCase().startsWith("<!doctype svg") || tLine.toLowerCase().startsWith("<svg"))) inSvg = true;

            if (inCode || inHtml || inSvg) {
                if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); }
                // The raw line is added rather than the trimmed one, so indentation inside these
                // blocks survives; only trailing whitespace is cut.
                mergedLines.add(line.replaceAll("\\s+$", "")); 
                if (inCode && tLine.endsWith("}}}")) inCode = false;
                if (inHtml && tLine.endsWith("html}}")) inHtml = false;
                if (inSvg && tLine.toLowerCase().contains("</svg>")) inSvg = false;
                continue;
            }

            // A blank line ends the current paragraph and is itself kept as an empty line.
            if (tLine.isEmpty()) { 
                if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); }
                mergedLines.add(""); 
                continue; 
            }
            
            // 1. AUTO ESCAPE MAP
            if (!tLine.startsWith("\\") && !tLine.startsWith("{{") && !tLine.startsWith("<") && !tLine.startsWith("|")) {
                
                // These rules put back the first letter of config keys that arrive without it, for
                // example "ubtitle=Draft" becomes "subtitle=Draft". Lines starting with \, {{, <
                // or | are never touched.
                tLine = tLine.replaceAll("^(?i)(itle=|able=|able_border=|able_row_background_colors=|able_template=|oc$|oc=|oc_title=|oc_header_font=|oc_font_h1=|oc_font_h2=|emplate_title_page=|emplate_content_page=|hFontDef=|dFontDef=|mages$)", "t$1");
                tLine = tLine.replaceAll("^(?i)(ase_color=|g_th=|odyFontDef=|order_th=|order_td=|uttonDef_)", "b$1");
                tLine = tLine.replaceAll("^(?i)(ubtitle=)", "s$1");
                tLine = tLine.replaceAll("^(?i)(ont_th=|ont_td=|ont_callout=)", "f$1");

                // A recognized key line, with or without a value, and a bare ! or ? get a leading
                // backslash. That makes them standalone below, so they are never joined into a
                // paragraph; parseConfigLine strips the backslash again.
                if (tLine.matches("^(?i)(title|subtitle|table|table_border|table_row_background_colors|table_template|toc_title|toc_header_font|toc_font_h1|toc_font_h2|template_title_page|template_content_page|thFontDef|tdFontDef|base_color|bg_th|bodyFontDef|border_th|border_td|buttonDef_[a-zA-Z0-9_]+|font_th|font_td|font_callout|content_width|html_template_type|html_template_file|http_auth|http_cookie|logo_url|logo_title_url|page_size|margin_title_page|margin_content_page|watermark|page_rev|logo_pos|logo_max_height|logo_header_padding_top|logo_title_max_height|logo_title_max_width|logo_title_pos|logo_title_margin|page_template|image_template|images_title|tables_title|h1FontDef|h2FontDef|h3FontDef|h4FontDef|h5FontDef|h6FontDef)(=.*)?$") || tLine.equals("!") || tLine.equals("?")) {
                    tLine = "\\" + tLine;
                }
            }

            // Standalone lines go out alone, and list items and table rows start a new block.
            // Anything else is appended to the current block with a space, so "* one" followed by
            // "more" gives "* one more".
            boolean isStandalone = tLine.matches("^(----|<<.*>>|<</.*>>|\\\\.*|\\{\\{.*\\}\\}|={1,6}.*|toc|images|tables|!|\\?)$");
            boolean isBlockStart = tLine.matches("^([*#]+\\s.*|\\|.*)$");
            
            if (isStandalone) {
                if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); }
                mergedLines.add(tLine);
            } else if (isBlockStart) {
                if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); }
                currentBlock.append(tLine);
            } else {
                if (currentBlock.length() > 0) { currentBlock.append(" ").append(tLine); } 
                else { currentBlock.append(tLine); }
            }
        }
        
        // The last block has no blank line after it to end it, so it is added here.
        if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); }
        return String.join("\n", mergedLines);
    }

    private void parseConfigLine(String line) {
        String tLine = line.trim();
        // Undoes the escape that cleanCreole adds to config lines.
        if (tLine.startsWith("\\")) tLine = tLine.substring(1); 
        String key = tLine, val = "";
        int eqIdx = tLine.indexOf("=");
        // Without '=' the whole line is the key and the value is empty, so a bare "watermark" line
        // sets an empty watermark.
        if (eqIdx != -1) { key = tLine.substring(0, eqIdx).trim(); val = tLine.substring(eqIdx + 1).trim(); }

        // Keys are compared case-sensitively. An unknown key changes nothing, and a numeric key
        // whose value is not an integer keeps its previous number.
        if (key.equals("content_width")) { config.contentWidth = val.toLowerCase(); }
        else if (key.equals("html_template_type")) { config.htmlTemplateType = val.toLowerCase(); }
        else if (key.equals("html_template_file")) { config.htmlTemplateFile = val; }
        else if (key.equals("http_auth")) config.httpAuth = val; 
        else if (key.equals("http_cookie")) config.httpCookie = val; 
        else if (key.equals("logo_url")) config.logoUrl = val;
        else if (key.equals("logo_title_url")) config.logoTitleUrl = val;
        else if (key.equals("page_size")) config.pageSize = val.toUpperCase();
        else if (key.equals("margin_title_page")) config.marginTitlePage = val;
        else if (key.equals("margin_content_page")) config.marginContentPage = val;
        else if (key.equals("template_title_page")) config.templateTitlePage = val;
        else if (key.equals("template_content_page")) config.templateContentPage = val;
        else if (key.equals("base_color")) config.baseColor = val;
        else if (key.equals("watermark")) config.watermark = val;
        else if (key.equals("title")) config.title = val;
        else if (key.equals("subtitle")) config.subtitle = val;
        else if (key.equals("page_rev")) config.pageRev = val;
        else if (key.equals("logo_pos")) config.logoPos = val.toLowerCase(); 
        else if (key.equals("logo_max_height")) { try { config.logoMaxHeight = Integer.parseInt(val); } catch(Exception e){} }
        else if (key.equals("logo_header_padding_top")) { try { config.logoHeaderPaddingTop = Integer.parseInt(val); } catch(Exception e){} }
        else if (key.equals("logo_title_max_height")) { try { config.logoTitleMaxHeight = Integer.parseInt(val); } catch(Exception e){} }
        else if (key.equals("logo_title_max_width")) { try { config.logoTitleMaxWidth = Integer.parseInt(val); } catch(Exception e){} }
        else if (key.equals("logo_title_pos")) { config.logoTitlePos = val; }
        else if (key.equals("logo_title_margin")) { config.logoTitleMargin = val; } // PARSE LOGO MARGIN
        else if (key.equals("page_template")) config.pageTemplate = val;
        else if (key.equals("image_template")) config.imageTemplate = val;
        else if (key.equals("table_template")) config.tableTemplate = val;
        else if (key.equals("toc_title")) config.tocTitle = val;
        else if (key.equals("images_title")) config.imagesTitle = val;
        else if (key.equals("tables_title")) config.tablesTitle = val;
        else if (key.equals("h1FontDef")) config.h1FontDef = val;
        else if (key.equals("h2FontDef")) config.h2FontDef = val;
        else if (key.equals("h3FontDef")) config.h3FontDef = val;
        else if (key.equals("h4FontDef")) config.h4FontDef = val;
        else if (key.equals("h5FontDef")) config.h5FontDef = val;
        else if (key.equals("h6FontDef")) config.h6FontDef = val;
        else if (key.equals("bodyFontDef")) config.bodyFontDef = val;
        else if (key.equals("calloutFontDef") || key.equals("font_callout")) config.calloutFontDef = val;
        else if (key.equals("toc_header_font")) config.tocHeaderFontDef = val;
        else if (key.equals("toc_font_h1")) config.tocFontH1Def = val;
        else if (key.equals("toc_font_h2")) config.tocFontH2Def = val;
        else if (key.equals("thFontDef") || key.equals("font_th")) config.thFontDef = val;
        else if (key.equals("tdFontDef") || key.equals("font_td")) config.tdFontDef = val;
        else if (key.equals("border_th")) config.thBorderDef = val;
        else if (key.equals("border_td")) config.tdBorderDef = val;
        else if (key.equals("table_border")) config.tableBorderDef = val;
        else if (key.equals("bg_th")) { config.thBgColor = val; config.customThBg = true; }
        else if (key.equals("table_row_background_colors")) {
            // "#fff, #eee" becomes {"#fff", "#eee"}; an empty value gives a single empty string.
            String[] colors = val.split(",");
            for (int i = 0; i < colors.length; i++) colors[i] = colors[i].trim();
            config.tableRowBackgroundColors = colors;
        }
        else if (key.startsWith("buttonDef_")) config.buttonDefs.put(key.substring(10).trim(), val);
    }

    private String convertHtmlToCreole(String text) {
        // The pattern is non-greedy, so each {{html ... html}} pair is handled on its own. Text
        // between blocks is copied unchanged by appendReplacement and appendTail.
        Pattern p = Pattern.compile("(?s)\\{\\{html(.*?)html\\}\\}");
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            String htmlBlock = m.group(1);
            htmlBlock = htmlBlock.replaceAll("(?is)<script.*?>.*?</script>", "");
            htmlBlock = htmlBlock.replaceAll("(?is)<style.*?>.*?</style>", "");
            htmlBlock = htmlBlock.replaceAll("(?is)<iframe.*?>.*?</iframe>", "");

            // Collapsing all whitespace removes the source's own line breaks; the rules below
            // insert the newlines that Creole needs.
            htmlBlock = htmlBlock.replace("&nbsp;", " ").replace("\u00A0", " ").replaceAll("\\s+", " ");
            
            // With the two lines after this one, "<tr><th>A</th><td>1</td></tr>" becomes "\n|= A |
            // 1 |\n".
            htmlBlock = htmlBlock.replaceAll("(?i)<tr[^>]*>", "\n").replaceAll("(?i)</tr>", "|\n");
            // The \b keeps <thead> from matching.
            htmlBlock = htmlBlock.replaceAll("(?i)<th\\b[^>]*>", "|= ").replaceAll("(?i)</th>", " ");
            htmlBlock = htmlBlock.replaceAll("(?i)<td[^>]*>", "| ").replaceAll("(?i)</td>", " ");

            // Each heading is put on its own line so that parseContentAndHeaders sees it at the
            // start of a line.
            htmlBlock = htmlBlock.replaceAll("(?i)<h1[^>]*>(.*?)</h1>", "\n= $1\n");
            htmlBlock = htmlBlock.replaceAll("(?i)<h2[^>]*>(.*?)</h2>", "\n== $1\n");
            htmlBlock = htmlBlock.replaceAll("(?i)<h3[^>]*>(.*?)</h3>", "\n=== $1\n");
            htmlBlock = htmlBlock.replaceAll("(?i)<h4[^>]*>(.*?)</h4>", "\n==== $1\n");
            htmlBlock = htmlBlock.replaceAll("(?i)<h5[^>]*>(.*?)</h5>", "\n===== $1\n");
            htmlBlock = htmlBlock.replaceAll("(?i)<h6[^>]*>(.*?)</h6>", "\n====== $1\n");

            // The \b keeps <br> and <body> from being read as bold.
            htmlBlock = htmlBlock.replaceAll("(?i)<b\\b[^>]*>(.*?)</b>", "**$1**");
            htmlBlock = htmlBlock.replaceAll("(?i)<strong[^>]*>(.*?)</strong>", "**$1**");
            htmlBlock = htmlBlock.replaceAll("(?i)<i[^>]*>(.*?)</i>", "//$1//");
            htmlBlock = htmlBlock.replaceAll("(?i)<em[^>]*>(.*?)</em>", "//$1//");

            // Each item becomes a new "* " line; the surrounding <ul> or <ol> tags are removed by
            // the generic strip below.
            htmlBlock = htmlBlock.replaceAll("(?i)<li[^>]*>(.*?)</li>", "\n* $1");
            // Only a span whose style begins with color: and a 3- to 6-digit hex value becomes a
            // color tag; other spans just lose their tags below.
            htmlBlock = htmlBlock.replaceAll("(?i)<span[^>]*style=[\"']color:\\s*(#[0-9a-fA-F]{3,6})[\"'][^>]*>(.*?)</span>", "[color=$1]$2[/color]");

            // Keep line breaks as placeholders so the generic tag strip does not remove them
            htmlBlock = htmlBlock.replaceAll("(?i)<br\\s*/?>", "[[BR]]");
            // Every remaining tag is dropped and its inner text kept.
            htmlBlock = htmlBlock.replaceAll("(?i)<[^>]+>", ""); 
            htmlBlock = htmlBlock.trim();
            
            // Restore the line breaks as <br>
            htmlBlock = htmlBlock.replace("[[BR]]", "<br>");

            // quoteReplacement stops $ and \ in the converted text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(htmlBlock));
        }
        
        m.appendTail(sb);
        return sb.toString();
    }

    private void parseContentAndHeaders() {
        // All three counters start at 1 and count in document order, giving the numbers of
        // headings, figures and tables.
        int tocCounter = 1, imgCounter = 1, tblCounter = 1;
        boolean inSvg = false;
        StringBuilder svgBuffer = new StringBuilder();
        
        // A failed fetch leaves the cached bytes null and nothing else changes.
        if (config.logoUrl != null && !config.logoUrl.isEmpty()) { try { cachedLogoBytes = fetchImage(config.logoUrl, config); } catch (Exception e) {} }
        if (config.logoTitleUrl != null && !config.logoTitleUrl.isEmpty()) { try { cachedTitleLogoBytes = fetchImage(config.logoTitleUrl, config); } catch (Exception e) {} }

        // This is filled before the base_color step so that the recoloring below reaches it too.
        if (config.tocHeaderFontDef == null) config.tocHeaderFontDef = config.h1FontDef;

        // Process the fully merged lines
        for (String line : lines) {
            String tLine = line.trim();
            
            if (!tLine.isEmpty() && !tLine.startsWith("{{html") && !tLine.startsWith("<") && tLine.startsWith("<<")) {
                // no-op
            }
            
            // The first line of an SVG, XML declaration or SVG doctype opens a buffer that
            // collects trimmed lines until one contains </svg>.
            if ((tLine.startsWith("<?xml") || tLine.toLowerCase().startsWith("<!doctype svg") || tLine.toLowerCase().startsWith("<svg")) && !inSvg) {
                inSvg = true; svgBuffer.setLength(0);
            }
            
            if (inSvg) {
                svgBuffer.append(tLine).append("\n");
                if (tLine.toLowerCase().contains("</svg>")) {
                    inSvg = false;
                    ImageEntry entry = new ImageEntry("Rendered Vector Graphic", imgCounter++);
                    // The DOCTYPE is removed and &nbsp; becomes &#160; because SVG is parsed as
                    // XML, and XML predefines only five named entities.
                    String safeSvg = svgBuffer.toString().replaceAll("(?is)<!DOCTYPE[^>]*>", "").replace("&nbsp;", "&#160;");
                    try { entry.imageBytes = rasterizeSvgBytes(safeSvg.getBytes("UTF-8")); } catch (Exception e) {}
                    // The entry is added even when rasterizing fails, so later figures keep their
                    // numbers.
                    imageEntries.add(entry);
                }
            } 
            else if (tLine.startsWith("======")) { tocEntries.add(new TocEntry(tLine.substring(6).replaceAll("=+$","").trim(), 6, "sec-"+(tocCounter++))); }
            else if (tLine.startsWith("=====")) { tocEntries.add(new TocEntry(tLine.substring(5).replaceAll("=+$","").trim(), 5, "sec-"+(tocCounter++))); }
            else if (tLine.startsWith("====")) { tocEntries.add(new TocEntry(tLine.substring(4).replaceAll("=+$","").trim(), 4, "sec-"+(tocCounter++))); }
            else if (tLine.startsWith("===")) { tocEntries.add(new TocEntry(tLine.substring(3).replaceAll("=+$","").trim(), 3, "sec-"+(tocCounter++))); }
            else if (tLine.startsWith("==")) { tocEntries.add(new TocEntry(tLine.substring(2).replaceAll("=+$","").trim(), 2, "sec-"+(tocCounter++))); }
            else if (tLine.startsWith("=")) { tocEntries.add(new TocEntry(tLine.substring(1).replaceAll("=+$","").trim(), 1, "sec-"+(tocCounter++))); }
            else if (tLine.matches("^(?:\\\\)?table=(.*)")) {
                // "table=Costs|50%|left|compact" gives caption "Costs", width 50, alignment "left"
                // and flags "compact".
                String val = tLine.substring(tLine.indexOf("=")+1); String[] parts = val.split("\\|");
                String flags = parts.length > 3 ? parts[3].trim() : "";
                // An empty width means 100 and a missing alignment means "center". A width that is
                // not a number after removing % makes Integer.parseInt throw out of the
                // constructor.
                tableEntries.add(new TableEntry(parts[0].trim(), parts.length>1 && !parts[1].replace("%", "").trim().isEmpty()?Integer.parseInt(parts[1].replace("%", "").trim()):100, parts.length>2?parts[2].trim().toLowerCase():"center", tblCounter++, flags));
            }
            else if (tLine.startsWith("{{") && tLine.endsWith("}}") && !tLine.startsWith("{{banner=")) {
                // "{{logo.png|Company logo}}" gives the source "logo.png" and the alt text
                // "Company logo"; without a second part the alt text is "Referenced Object".
                String[] parts = tLine.substring(2, tLine.length()-2).split("[|;]");
                ImageEntry entry = new ImageEntry(parts.length>1 ? parts[1].trim() : "Referenced Object", imgCounter++);
                try { entry.imageBytes = fetchImage(parts[0].trim(), config); } catch (Exception e) {}
                imageEntries.add(entry);
            }
        }

        // Color.decode runs before any field is changed, so an unparseable base_color such as
        // "blue" is caught with all defaults left intact.
        if (config.baseColor != null && !config.baseColor.isEmpty()) {
            try {
                Color bc = Color.decode(config.baseColor);
                
                config.h1FontDef = replaceColorInFontDef(config.h1FontDef, config.baseColor);
                config.tocHeaderFontDef = replaceColorInFontDef(config.tocHeaderFontDef, config.baseColor);

                // For #003366 (0,51,102) at 0.20 the result is (51,92,133), which is "#335c85";
                // higher fractions give paler colors for the deeper headings.
                String h2Hex = lightenHex(bc, 0.20); 
                String h3Hex = lightenHex(bc, 0.40); 
                String h4Hex = lightenHex(bc, 0.60); 
                config.h2FontDef = replaceColorInFontDef(config.h2FontDef, h2Hex);
                config.h3FontDef = replaceColorInFontDef(config.h3FontDef, h3Hex);
                config.h4FontDef = replaceColorInFontDef(config.h4FontDef, h4Hex);

                // Only the width is kept, so "1.5,#003366" with base "#aa0000" becomes
                // "1.5,#aa0000".
                String[] thBorderParts = config.thBorderDef.split(",");
                config.thBorderDef = thBorderParts[0] + "," + config.baseColor;

                // An explicit bg_th keeps its color.
                if (!config.customThBg) { config.thBgColor = lightenHex(bc, 0.85); } 
                // Any table_row_background_colors setting is overwritten here.
                config.tableRowBackgroundColors = new String[]{"#ffffff", lightenHex(bc, 0.96)};

                config.infoColor = config.baseColor;
                config.infoBg = lightenHex(bc, 0.92);
            } catch (Exception e) { }
        }
    }
    
    /**
     * A definition with fewer than four fields comes back unchanged.
     */
    private String replaceColorInFontDef(String def, String hexColor) {
        String[] parts = def.split(",");
        if (parts.length >= 4) { parts[3] = hexColor; }
        return String.join(",", parts);
    }
    
    /**
     * Each channel moves the given fraction of its distance toward 255. A fraction of 0 keeps the
     * color, 1 gives white, and the clamp keeps values outside 0 to 1 within byte range.
     */
    private String lightenHex(Color color, double fraction) {
        int r = (int) Math.round(color.getRed() + (255 - color.getRed()) * fraction);
        int g = (int) Math.round(color.getGreen() + (255 - color.getGreen()) * fraction);
        int b = (int) Math.round(color.getBlue() + (255 - color.getBlue()) * fraction);
        return String.format("#%02x%02x%02x", Math.min(255, Math.max(0, r)), Math.min(255, Math.max(0, g)), Math.min(255, Math.max(0, b)));
    }

    /**
     * A name starting with "http", ignoring case, is downloaded; anything else is read as a local
     * file. The bytes are then turned into PNG where the format allows.
     */
    public static byte[] fetchImage(String urlString, DocumentConfig config) throws Exception {
        byte[] data;
        if (!urlString.toLowerCase().startsWith("http")) {
            // A local image is read only from inside the working directory.
            java.nio.file.Path base = Paths.get("").toAbsolutePath().normalize();
            // normalize removes ".." segments before the startsWith test, so "../x.png" resolves
            // outside the base directory and is refused.
            java.nio.file.Path file = base.resolve(urlString).normalize();
            if (!file.startsWith(base)) throw new java.io.IOException("Image path outside the working directory: " + urlString);
            data = Files.readAllBytes(file);
        } else {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/*;q=0.8");
            if (!config.httpAuth.isEmpty()) conn.setRequestProperty("Authorization", config.httpAuth);
            if (!config.httpCookie.isEmpty()) conn.setRequestProperty("Cookie", config.httpCookie);
            // Eight seconds each for connecting and for reading.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int status = conn.getResponseCode();
            // Only one 301, 302 or 303 redirect is followed; a second redirect status fails the
            // 200 check below.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
                String newUrlStr = conn.getHeaderField("Location");
                conn.disconnect();
                // Resolving against the old URL lets a relative Location header work.
                URL target = new URL(url, newUrlStr);
                // The credentials go only to the same protocol, host and port.
                boolean sameOrigin = target.getProtocol().equals(url.getProtocol()) && target.getHost().equalsIgnoreCase(url.getHost()) && target.getPort() == url.getPort();
                url = target;
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (sameOrigin && !config.httpAuth.isEmpty()) conn.setRequestProperty("Authorization", config.httpAuth);
                if (sameOrigin && !config.httpCookie.isEmpty()) conn.setRequestProperty("Cookie", config.httpCookie);
                status = conn.getResponseCode();
            }
            
            // Any status other than 200 becomes an exception, which the callers in this class
            // catch and treat as no image.
            if (status != HttpURLConnection.HTTP_OK) throw new Exception("HTTP Status " + status);
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) { out.write(buffer, 0, bytesRead); }
                data = out.toByteArray();
            } finally {
                conn.disconnect(); 
            }
        }
        
        // A ".svg" ending or SVG-looking content is rasterized to PNG; rasterizeSvgBytes returns
        // null on failure, so the result can be null.
        if (urlString.toLowerCase().endsWith(".svg") || isSvgContent(data)) { 
            data = rasterizeSvgBytes(data); 
        } else {
            try {
                // ImageIO returns null for formats it cannot decode. In that case, and if
                // re-encoding throws, the original bytes are returned unchanged.
                BufferedImage bimg = ImageIO.read(new ByteArrayInputStream(data));
                if (bimg != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(bimg, "png", baos);
                    data = baos.toByteArray();
                }
            } catch (Exception e) {}
        }
        return data;
    }

    private static boolean isSvgContent(byte[] data) {
        // Only the first 100 bytes are checked, decoded with the platform charset; any data with
        // an XML declaration counts, not just SVG.
        String start = new String(data, 0, Math.min(data.length, 100)).toLowerCase();
        return start.contains("<svg") || start.contains("<?xml");
    }

    /**
     * Any failure returns null instead of throwing.
     */
    private static byte[] rasterizeSvgBytes(byte[] svgData) {
        try {
            PNGTranscoder transcoder = new PNGTranscoder();
            // The output width is capped at 2400 pixels.
            transcoder.addTranscodingHint(PNGTranscoder.KEY_MAX_WIDTH, 2400f);
            TranscoderInput input = new TranscoderInput(new ByteArrayInputStream(svgData));
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            TranscoderOutput output = new TranscoderOutput(ostream);
            transcoder.transcode(input, output);
            ostream.flush();
            return ostream.toByteArray();
        } catch (Exception e) { return null; }
    }
    
    /**
     * Removes bold and italic markers, color tags and inline image tags, so "**Big**
     * [color=#f00]red[/color]" becomes "Big red".
     */
    public String stripFormatting(String text) {
        return text.replaceAll("\\*\\*", "").replaceAll("//", "").replaceAll("\\[color=.*?\\]", "").replaceAll("\\[/color\\]", "").replaceAll("\\[img=.*?\\]", "");
    }

    /**
     * The getters return the internal array, config and lists themselves, so callers share and can
     * change this state.
     */
    public String[] getLines() { return lines; }
    public DocumentConfig getConfig() { return config; }
    public List<TocEntry> getTocEntries() { return tocEntries; }
    public List<ImageEntry> getImageEntries() { return imageEntries; }
    public List<TableEntry> getTableEntries() { return tableEntries; }
}
