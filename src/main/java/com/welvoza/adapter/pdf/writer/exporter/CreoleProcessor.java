/*
 * Turns Creole markup into content lines plus the side tables the exporters read: document
 * settings, TOC, figure, table, chart and barcode entries, and prefetched image bytes. All work
 * happens in the constructor in a fixed order. The page header is cut out first. cleanCreole then
 * normalises the text, merges wrapped lines into paragraphs and swaps barcode and chart markup for
 * numbered references. After that, config lines are applied, images are fetched, HTML blocks are
 * rewritten as Creole, and parseContentAndHeaders builds the lists. The getters hand out the live
 * objects, so every exporter shares one DocumentConfig, including its render-state fields.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class CreoleProcessor {
    /**
     * Final lines after every rewrite, split on \n. Config lines stay in it with the leading
     * backslash that cleanCreole gave them.
     */
    private String[] lines;
    /**
     * The one settings object: parseConfigLine fills it, and parseContentAndHeaders recolours
     * parts of it when base_color is set.
     */
    private DocumentConfig config = new DocumentConfig();
    private List<TocEntry> tocEntries;
    private List<ImageEntry> imageEntries;
    private List<TableEntry> tableEntries;
    private List<ChartEntry> chartEntries;
    private List<BarcodeEntry> barcodeEntries;
    /**
     * Set only when logo_url is given and its fetch succeeds; otherwise it stays null.
     */
    public byte[] cachedLogoBytes;
    public byte[] cachedTitleLogoBytes;
    /**
     * Keyed by the trimmed URL as written in the markup. It holds only successful fetches, so a
     * missing key means the fetch failed or none of the three constructor scans saw that URL.
     */
    public Map<String, byte[]> inlineImages = new HashMap<>();

    /**
     * One [chart=...] block: options from its definition line, series from the header row, one
     * value array per data row, and an axis scale that parseChart derives.
     */
    public static class ChartEntry {
        public int index;
        public String title;
        public String type = "bar";
        public int width = 700;
        public int height = 200;
        public boolean showLabels = true;
        /**
         * Stays -1 unless ring_width is given as an integer.
         */
        public int ringWidth = -1;
        public List<String> seriesNames = new ArrayList<>();
        public List<String> seriesColors = new ArrayList<>();
        public List<String> labels = new ArrayList<>();
        /**
         * One array per data row, as long as seriesNames; a missing or unparsable cell leaves 0 in
         * its slot.
         */
        public List<double[]> data = new ArrayList<>(); 
        /**
         * Top of the value axis, tickCount × tickStep, so it is never below the largest bar (type
         * "bar") or the largest row sum (other types).
         */
        public double maxVal = 0;
        public double maxSingleVal = 0; 
        public double tickStep = 10;
        public int tickCount = 5;
        public int fontSize = 0;
        public List<String> rowColors = new ArrayList<>();
        /**
         * Keeps the case it was written in, while the other chart options are lower-cased.
         */
        public String valueFormatted = "";
        public boolean showValue = false;
        public double targetValue = 0;
        public String valueFontColor = "#334155";
        /**
         * Filled from split cells 2 and 3 of each data row, which are also the first two series
         * columns.
         */
        public List<String> cellTitles = new ArrayList<>();
        public List<String> cellDescriptions = new ArrayList<>();
    }

    /**
     * Created by replaceBarcodes. For [qr=...], kind becomes "qr" and type keeps "code128"; for
     * [barcode=...], type is the first option, lower-cased.
     */
    public static class BarcodeEntry {
        public String kind = "barcode"; public String type = "code128"; public String value = "";
        public int size = 40; public String foreground = "#000000"; public String background = "#ffffff"; public String title = "";
    }

    /**
     * Settings with their defaults, kept as the strings given. Font definitions are comma lists
     * that begin with family, size, style and colour; nothing in this class splits them.
     */
    public static class DocumentConfig {
        public String baseColor = null; public String contentWidth = "medium"; public String pageSize = "A4"; 
        public String marginTitlePage = "50,50,50,50"; public String marginContentPage = "50,50,50,50"; 
        public String templateTitlePage = ""; public String templateContentPage = "";
        public String htmlTemplateType = "html_page"; public String htmlTemplateFile = "";
        public String logoUrl = null; public String logoTitleUrl = null; 
        public String logoPos = "header_right"; public int logoMaxHeight = 60; public int logoHeaderPaddingTop = 20; 
        public int logoTitleMaxHeight = 150; public int logoTitleMaxWidth = 0; 
        public String logoTitlePos = "center"; public String logoTitleMargin = "0,0,20,0";
        public String pageTemplate = "Page n of m"; public String imageTemplate = "Exhibit n"; public String tableTemplate = "Table n";
        
        public String title = ""; public String subtitle = ""; public String titleAlign = "left";
        public String docAuthor = ""; public String pageRev = ""; public String docVersion = ""; public String docDate = ""; public String docMetaColor = "#777777";
        public String httpAuth = ""; public String httpCookie = ""; public String watermark = ""; 
        public String tocTitle = "Table of Contents"; public String imagesTitle = "List of Figures"; public String tablesTitle = "List of Tables";
        
        public String titleFontDef = "Times-Roman,28,bold,#000000,20,0";
        public String titleSubFontDef = "Times-Roman,14,normal,#555555,10,40";
        public String authorFontDef = "Times-Roman,12,italic,#777777,10,0"; 
        public String h1FontDef = "Times-Roman,18,bold,#003366,15,5"; public String h2FontDef = "Times-Roman,16,bold,#004080,7,3"; public String h3FontDef = "Times-Roman,14,bold,#000000,10,2";
        public String h4FontDef = "Times-Roman,12,bold,#333333,10,2"; public String h5FontDef = "Times-Roman,11,bold,#555555,8,2"; public String h6FontDef = "Times-Roman,10,bold,#777777,6,2";

        public String h1StyleDef = "none,0,#000000,bottom,0"; 
        public String h2StyleDef = "none,0,#000000,bottom,0"; 
        public String h3StyleDef = "none,0,#000000,bottom,0";
        public String h4StyleDef = "none,0,#000000,bottom,0"; 
        public String h5StyleDef = "none,0,#000000,bottom,0"; 
        public String h6StyleDef = "none,0,#000000,bottom,0";

        public String bodyFontDef = "Times-Roman,11,normal,#000000,0,4";
        public String calloutFontDef = "Times-Roman,11,normal,#000000,0,4";
        public String tocHeaderFontDef = "Times-Roman,24,bold,#003366,10,0"; 
        public String tocH1FontDef = "Times-Roman,14,bold,#000000,10,2";
        public String tocH2FontDef = "Times-Roman,11,italic,#555555,2,2";
        public String tocH3FontDef = "Times-Roman,10,normal,#777777,2,2";
        public String thFontDef = "Times-Roman,11,bold,#000000,0,0"; 
        public String tdFontDef = "Times-Roman,11,normal,#000000,0,0"; 
        
        public String timelinePhaseFontDef = "Times-Roman,12,bold,#000000,15,5";
        public String timelineDateFontDef = "Times-Roman,9,bold,#888888,10,0";
        public String timelineTitleFontDef = "Times-Roman,11,bold,#000000,0,0";
        public String timelineMetaFontDef = "Times-Roman,9,normal,#888888,3,0";

        /**
         * Marks that bg_th was given, so base_color does not replace thBgColor.
         */
        public String thBgColor = "#f8f9fa"; public boolean customThBg = false; 
        /**
         * base_color replaces the row colours with white followed by a light tint of the base
         * colour.
         */
        public String thBorderDef = "1.5,#003366"; public String tdBorderDef = "0.5,#cccccc"; public String[] tableRowBackgroundColors = {"#ffffff"}; public String tableBorderDef = "0,#000000";
        
        public String infoColor = "#31708f"; public String infoBg = "#d9edf7";
        public String noteColor = "#777777"; public String noteBg = "#f9f9f9";
        public String warningColor = "#8a6d3b"; public String warningBg = "#fcf8e3"; 
        public String dangerColor = "#a94442"; public String dangerBg = "#f2dede";
        public String codeBgColor = "#f4f4f4";
        /**
         * True only after a title= line with a non-empty value; a later empty title= sets it back
         * to false.
         */
        public boolean hasTitle = false;
        /**
         * Text of the first page_header block only, trimmed; this processor stores it and never
         * parses it.
         */
        public String pageHeaderRaw = ""; public float pageHeaderHeight = 60f;
        public String sectionHeaderFontDef = "Helvetica,12,bold,#000000,0,0"; public String sectionBodyFontDef = "";
        public String sectionContentBg = ""; public String sectionDarkContentBg = "";
        public String boxRoundedBg = "#f1f5f9"; public String boxRoundedBorder = "#cbd5e1";
        public String boxRoundedDarkBg = "#1e293b"; public String boxRoundedDarkBorder = "#0f172a"; public String boxRoundedDarkHeaderBg = "#0f172a";
        public float boxOpacity = 1f;
        public String subSectionBg = "#e2e8f0"; public String subSectionContentBg = "";
        public String subSectionDarkBg = "#334155"; public String subSectionDarkContentBg = "";
        public String progressEmptyColor = "#e2e8f0"; public String progressEmptyColorSub = "#cbd5e1";
        public String progressEmptyColorDark = "#475569"; public String progressEmptyColorDarkSub = "#64748b";
        public String cellVAlign = "middle";
        // render state, set by the exporters while they draw
        public boolean inSubSection = false; public boolean inSectionDark = false; public float currentSectionWidthPct = 100f;
        /**
         * Keyed by whatever follows "buttonDef_". The constructor seeds "default", and a
         * buttonDef_default line replaces that entry.
         */
        public Map<String, String> buttonDefs = new HashMap<>();

        public DocumentConfig() { buttonDefs.put("default", "#333333,#ffffff,14,4"); }
        
        public String getTitle() { return title; }
        public String getSubtitle() { return subtitle; }
        public String getPageRev() { return pageRev; }
        public String getLogoUrl() { return logoUrl; }
        public String getLogoTitleUrl() { return logoTitleUrl; }
        public String getWatermark() { return watermark; }

        /**
         * Pixel widths as strings: "small" and "large" in any case give 600 and 1000, and anything
         * else, including "medium" and unknown words, gives 800.
         */
        public String getContentWidthPx() {
            if ("small".equalsIgnoreCase(contentWidth)) return "600";
            if ("large".equalsIgnoreCase(contentWidth)) return "1000";
            return "800"; 
        }
    }

    /**
     * pageNumber starts at 999 and nothing in this class changes it. id is "sec-N" from one
     * counter shared by headings and sections, so ids are unique within a processor.
     */
    public static class TocEntry { 
        public String text; public int level; public int pageNumber = 999; 
        public String id; 
        public TocEntry(String text, int level, String id) { this.text = text; this.level = level; this.id = id; } 
    }
    
    /**
     * imageBytes stays null when the fetch fails, but the entry is still listed and numbered.
     */
    public static class ImageEntry { 
        public String altText; public int number; public int pageNumber = 999; 
        public byte[] imageBytes; 
        public ImageEntry(String altText, int number) { this.altText = altText; this.number = number; } 
    }
    
    /**
     * Built from a table= line as caption|width|alignment|flags.
     */
    public static class TableEntry { 
        public String caption; public int widthPct; public String alignment; public int number; public int pageNumber = 999; 
        public boolean noPrefix = false; public boolean compact = false; public boolean isTimeline = false; public boolean isHeatmap = false;
        public boolean tight = false; public boolean noBorders = false; public String vAlign = null;
        /**
         * Flags are tested as substrings, so any separator works. If several valign flags are
         * given, bottom beats middle beats top because it is assigned last; "compact,valign_top"
         * gives compact true and vAlign "top".
         */
        public TableEntry(String caption, int widthPct, String alignment, int number, String flags) { 
            this.caption = caption; this.widthPct = widthPct; this.alignment = alignment; this.number = number; 
            if (flags != null && !flags.isEmpty()) {
                String f = flags.toLowerCase();
                if (f.contains("no_prefix")) this.noPrefix = true;
                if (f.contains("compact")) this.compact = true;
                if (f.contains("timeline")) this.isTimeline = true;
                if (f.contains("heatmap")) this.isHeatmap = true;
                if (f.contains("tight")) this.tight = true;
                if (f.contains("no_borders")) this.noBorders = true;
                if (f.contains("valign_top")) this.vAlign = "top";
                if (f.contains("valign_middle")) this.vAlign = "middle";
                if (f.contains("valign_bottom")) this.vAlign = "bottom";
            }
        } 
    }

    public CreoleProcessor(String creoleText) {
        // These two lists must exist before cleanCreole runs, because replaceBarcodes and
        // parseChart add to them during it.
        this.chartEntries = new ArrayList<>();
        this.barcodeEntries = new ArrayList<>();
        
        // The header is cut out of the raw text, so that its own processor builds its barcodes and charts.
        java.util.regex.Matcher headerMatcher = Pattern.compile("(?s)<<page_header>>\\s*(.*?)<</page_header>>").matcher(creoleText);
        // Only the first header block is kept, but the replaceAll below removes every block.
        if (headerMatcher.find()) config.pageHeaderRaw = headerMatcher.group(1).trim();
        creoleText = headerMatcher.replaceAll("");

        creoleText = cleanCreole(creoleText);
        
        Pattern metaPattern = Pattern.compile("(?s)<<metadata>>(.*?)<</metadata>>");
        java.util.regex.Matcher metaMatcher = metaPattern.matcher(creoleText);
        StringBuilder metaConfigData = new StringBuilder();

        // Several metadata blocks are concatenated into one set of lines.
        while (metaMatcher.find()) { metaConfigData.append(metaMatcher.group(1)).append("\n"); }
        creoleText = metaMatcher.replaceAll("");

        // Metadata lines are applied first and then every remaining line, so the same key in the
        // body overrides metadata. Lines with no known key change nothing.
        for (String line : metaConfigData.toString().split("\n")) { parseConfigLine(line.trim()); }
        for (String line : creoleText.split("\n")) { parseConfigLine(line.trim()); }

        if (config.calloutFontDef == null) config.calloutFontDef = config.bodyFontDef;

        // The prefetch runs after the config pass, so http_auth and http_cookie apply. Each URL is
        // fetched at most once, and a failure is swallowed and leaves no map entry. The match is
        // [img=URL] or [img=URL;options].
        java.util.regex.Matcher imgM = Pattern.compile("\\[img=([^\\];]+)(?:;[^\\]]+)?\\]").matcher(creoleText);
        while(imgM.find()) { 
            String url = imgM.group(1).trim(); 
            if (!inlineImages.containsKey(url)) { 
                try { inlineImages.put(url, fetchImage(url, config)); } catch(Exception e){} 
            } 
        }
        // Embeds like {{url|alt}} or {{url;...}}, with HTML blocks and banners excluded; the URL
        // is the text before the first | or ;.
        java.util.regex.Matcher imgM2 = Pattern.compile("\\{\\{(?!html)(?!banner=)([^|;]+?)(?:[|;].*?)?\\}\\}").matcher(creoleText);
        while(imgM2.find()) { 
            String url = imgM2.group(1).trim(); 
            if (!inlineImages.containsKey(url)) { 
                try { inlineImages.put(url, fetchImage(url, config)); } catch(Exception e){} 
            } 
        }
        // A banner URL runs from banner= to the first | or ;; a banner with neither delimiter is
        // not prefetched.
        java.util.regex.Matcher banM = Pattern.compile("\\{\\{banner=(.*?)[|;]").matcher(creoleText);
        while(banM.find()) { 
            String url = banM.group(1).trim(); 
            if (!inlineImages.containsKey(url)) { 
                try { inlineImages.put(url, fetchImage(url, config)); } catch(Exception e){} 
            } 
        }

        // HTML blocks are converted only now, so their rows and headings skip the paragraph merge
        // and the config pass and go straight into lines.
        creoleText = convertHtmlToCreole(creoleText);
        
        lines = creoleText.split("\n"); 
        tocEntries = new ArrayList<>(); 
        imageEntries = new ArrayList<>(); 
        // Created just before parseContentAndHeaders fills them.
        tableEntries = new ArrayList<>(); 
        
        parseContentAndHeaders();
    }

    private String cleanCreole(String text) {
        // Null input gives an empty string, which leaves a single empty line.
        if (text == null) return "";
        // A tag with a quoted src becomes an embed; for example <img src="a.png"> gives {{a.png |
        // Inline Image}}, which the image scans and parseContentAndHeaders then treat like any
        // other embed.
        text = text.replaceAll("(?i)<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", "{{$1 | Inline Image}}"); 
        
        // A single backslash goes with the s's after it; a Creole line break \\ stays for the <br> below.
        text = text.replaceAll("(?i)(?<!\\\\)\\\\(?!\\\\)s*", "");
        
        // NFC makes composed and decomposed accents identical strings before any matching.
        text = Normalizer.normalize(text, Normalizer.Form.NFC);
        // A no-break space becomes a plain space; soft hyphens and zero-width spaces are removed.
        text = text.replace("\u00A0", " ").replace("\u00AD", "").replace("\u200B", "");
        // Only the grc_dynamisch marker lines and their line breaks are removed; the content
        // between them stays.
        text = text.replaceAll("(?i)<<grc_dynamisch>>\r?\n?", "");
        text = text.replaceAll("(?i)<</grc_dynamisch>>\r?\n?", "");
        // Barcodes are numbered in text order before merging, and each is replaced where it stood,
        // mid-line or alone.
        text = replaceBarcodes(text);
        
        String[] rawLines = text.split("\r?\n");
        List<String> mergedLines = new ArrayList<>();
        StringBuilder currentBlock = new StringBuilder();
        // Lines between {{{ and }}} or {{html and html}} are kept one per line with only trailing
        // whitespace cut. An opener and closer on the same line set the flag and clear it again in
        // one pass.
        boolean inCode = false; boolean inHtml = false;

        for (String line : rawLines) {
            String tLine = line.trim();
            
            if (!inCode && tLine.startsWith("{{{")) { inCode = true; }
            if (!inHtml && tLine.startsWith("{{html")) { inHtml = true; }

            if (inCode || inHtml) {
                // Any pending paragraph is flushed first, so verbatim lines never join text.
                if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); }
                mergedLines.add(line.replaceAll("\\s+$", "")); 
                if (inCode && tLine.endsWith("}}}")) inCode = false;
                if (inHtml && tLine.endsWith("html}}")) inHtml = false;
            } else if (tLine.isEmpty()) {
                if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); }
                mergedLines.add("");
            } else {
                // Lines that start with markup are neither key-repaired nor marked as config.
                if (!tLine.startsWith("\\") && !tLine.startsWith("{{") && !tLine.startsWith("<") && !tLine.startsWith("|") && !tLine.startsWith("\\[chart=") && !tLine.startsWith("\\[/chart\\]")) {
                    // A known key whose first letter is missing gets it back; for example
                    // "ubtitle=Q3", left after the backslash-and-s removal above, becomes
                    // "subtitle=Q3".
                    tLine = tLine.replaceAll("^(?i)(itle=|able=|able_border=|able_row_background_colors=|able_template=|oc$|oc=|oc_title=|ocHeaderFontDef=|ocH1FontDef=|ocH2FontDef=|ocH3FontDef=|emplate_title_page=|emplate_content_page=|emplate_page=|hFontDef=|dFontDef=|mages$)", "t$1");
                    tLine = tLine.replaceAll("^(?i)(ase_color=|g_th=|odyFontDef=|order_th=|order_td=|uttonDef_)", "b$1");
                    tLine = tLine.replaceAll("^(?i)(ubtitle=)", "s$1");
                    tLine = tLine.replaceAll("^(?i)(ont_th=|ont_td=|ont_callout=|alloutFontDef=)", "f$1");
                    tLine = tLine.replaceAll("^(?i)(argin_page=)", "m$1");
                    
                    // A known key, with or without a value, or a lone "!" or "?", gets a leading
                    // backslash. The standalone test below then keeps it out of paragraphs, and
                    // parseConfigLine strips the backslash again; "page_size=A4" becomes
                    // "\page_size=A4".
                    if (tLine.matches("^(?i)(h[1-6]StyleDef|title|subtitle|title_align|doc_author|doc_version|doc_date|doc_meta_color|authorFontDef|author_font_def|titleFontDef|title_font_def|titleSubFontDef|title_sub_font_def|table|table_border|table_row_background_colors|table_template|toc_title|tocHeaderFontDef|toc_header_font_def|tocH1FontDef|toc_font_h1|tocH2FontDef|toc_font_h2|tocH3FontDef|toc_font_h3|template_title_page|template_content_page|template_page|margin_page|thFontDef|tdFontDef|base_color|bg_th|bodyFontDef|border_th|border_td|timelinePhaseFontDef|timelineDateFontDef|timelineTitleFontDef|timelineMetaFontDef|buttonDef_[a-zA-Z0-9_]+|font_th|font_td|font_callout|calloutFontDef|content_width|html_template_type|html_template_file|http_auth|http_cookie|logo_url|logo_title_url|page_size|margin_title_page|margin_content_page|watermark|page_rev|logo_pos|logo_max_height|logo_header_padding_top|logo_title_max_height|logo_title_max_width|logo_title_pos|logo_title_margin|page_template|image_template|images_title|tables_title|h1FontDef|h2FontDef|h3FontDef|h4FontDef|h5FontDef|h6FontDef|pageHeaderHeight|sectionHeaderFontDef|sectionBodyFontDef|sectionContentBg|sectionDarkContentBg|boxRounded[a-zA-Z]*|boxOpacity|subSection[a-zA-Z]*|progressEmptyColor[a-zA-Z]*|cellVAlign|td_valign)\\s*(=.*)?$") || tLine.equals("!") || tLine.equals("?")) { 
                        tLine = "\\" + tLine; 
                    }
                }

                // Two backslashes become <br> except at the start of a line, so "a\\b" gives
                // "a<br>b".
                tLine = tLine.replaceAll("(?<!^)\\\\\\\\", "<br>");

                // Each standalone line becomes a merged line of its own: rules, << >> macros,
                // chart markers, backslash lines, whole-line embeds, headings, and
                // toc/images/tables.
                boolean isStandalone = tLine.matches("^(----|<<.*>>|<</.*>>|\\[chart=.*\\]|\\[/chart\\]|\\\\.*|\\{\\{.*\\}\\}|={1,6}.*|(?i)\\\\?(toc|images|tables))$");
                // List items and table rows start a new block, and the plain lines after them are
                // appended with a space.
                boolean isBlockStart = tLine.matches("^([*#]+\\s.*|\\|.*)$");

                if (isStandalone) { 
                    if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); } 
                    mergedLines.add(tLine); 
                } 
                else if (isBlockStart) { 
                    if (currentBlock.length() > 0) { mergedLines.add(currentBlock.toString()); currentBlock.setLength(0); } 
                    currentBlock.append(tLine); 
                } 
                else {
                    // A plain line joins the current block with one space, so "First" then
                    // "second" gives "First second".
                    if (currentBlock.length() > 0) { currentBlock.append(" ").append(tLine); } 
                    else { currentBlock.append(tLine); } 
                }
            }
        }
        // Flushes the last block, which has no blank line after it.
        if (currentBlock.length() > 0) mergedLines.add(currentBlock.toString());
        
        List<String> processedLines = new ArrayList<>();
        boolean inChartMode = false;
        List<String> currentChartRows = new ArrayList<>();
        String currentChartDef = "";

        for (String line : mergedLines) {
            String tLine = line.trim();
            
            // Second pass: chart blocks are cut out. This works because the standalone rule leaves
            // the opening line alone on its merged line.
            if (tLine.matches("^\\[chart=(.*?)\\]$")) {
                inChartMode = true;
                // Seven characters strip "[chart=", and the last one drops the closing "]".
                currentChartDef = tLine.substring(7, tLine.length() - 1);
                currentChartRows.clear();
            } else if (inChartMode) {
                if (tLine.equals("[/chart]")) {
                    inChartMode = false;
                    // The index is the number of charts so far. A chart with no rows returns null,
                    // so its block vanishes with no entry and no reference. Lines inside a block
                    // that are not | rows are dropped, and without [/chart] everything after the
                    // opening line is dropped.
                    ChartEntry entry = parseChart(currentChartDef, currentChartRows, chartEntries.size());
                    if (entry != null) {
                        chartEntries.add(entry);
                        processedLines.add("<<chart=" + entry.index + ">>");
                    }
                } else if (tLine.startsWith("|")) {
                    currentChartRows.add(tLine);
                }
            } else {
                processedLines.add(line);
            }
        }
        
        String result = String.join("\n", processedLines);
        // Spaces and tabs around <br>, <br/> or <br /> in any case are removed, and the tag is
        // written as <br>.
        result = result.replaceAll("(?i)[ \\t]*<br\\s*/?>[ \\t]*", "<br>"); 
        
        return result;
    }

    /** A series or row name with its colour, as in "Sales (#3b82f6)". */
    private static final Pattern NAME_WITH_COLOR = Pattern.compile("(.*?)\\s*\\((#[a-fA-F0-9]{3,6})\\)");

    private ChartEntry parseChart(String def, List<String> rows, int index) {
        // With no rows there is no header row either, so no chart is made.
        if (rows.isEmpty()) return null;
        ChartEntry chart = new ChartEntry();
        chart.index = index;
        
        // The definition splits on commas, so a title cannot contain one; a leading "title=" is
        // optional.
        String[] parts = def.split(",");
        chart.title = parts[0].trim();
        if (chart.title.toLowerCase().startsWith("title=")) chart.title = chart.title.substring(6).trim();

        for (int i=1; i<parts.length; i++) {
            // Only parts with exactly one "=" count as options. Their values are lower-cased,
            // except the value text, which is taken from the untouched part.
            String[] kv = parts[i].split("=");
            if (kv.length == 2) {
                String k = kv[0].trim().toLowerCase(); String v = kv[1].trim().toLowerCase();
                if (k.equals("type")) chart.type = v;
                else if (k.equals("width")) try { chart.width = Integer.parseInt(v); } catch (Exception e) {}
                else if (k.equals("height")) try { chart.height = Integer.parseInt(v); } catch (Exception e) {}
                else if (k.equals("ring_width")) try { chart.ringWidth = Integer.parseInt(v); } catch (Exception e) {}
                else if (k.equals("hide_labels")) chart.showLabels = !Boolean.parseBoolean(v);
                else if (k.equals("font_size")) try { chart.fontSize = Integer.parseInt(v); } catch (Exception e) {}
                else if (k.equals("value")) { chart.valueFormatted = kv[1].trim(); chart.showValue = true; }
                else if (k.equals("show_value")) chart.showValue = Boolean.parseBoolean(v);
                else if (k.equals("target")) try { chart.targetValue = Double.parseDouble(v); } catch (Exception e) {}
                else if (k.equals("value_color")) chart.valueFontColor = v;
            } else {
                // Bare words work as flags; hide_labels and show_value need no "=true".
                String k = parts[i].trim().toLowerCase();
                if (k.equals("hide_labels")) chart.showLabels = false;
                if (k.equals("show_value")) chart.showValue = true;
            }
        }

        // Splitting on "|" leaves element 0 as the text before the leading pipe, element 1 as the
        // label column and elements 2 onward as series.
        String[] headerCells = rows.get(0).split("\\|");
        String[] defaultColors = {"#3b82f6", "#10b981", "#f59e0b", "#ef4444", "#8b5cf6", "#ec4899", "#14b8a6", "#f97316"};
        
        // The first column holds the row labels, so the series start at the second.
        int startDataCol = 2;

        for(int i = startDataCol; i < headerCells.length; i++) {
            // Header "=" markers and tags go first. For "|= Month |= Sales (#3b82f6) |= Cost", the
            // series are Sales with that colour and Cost with a default colour.
            String cell = headerCells[i].replace("=", "").replaceAll("<[^>]*>", "").trim(); 
            java.util.regex.Matcher m = NAME_WITH_COLOR.matcher(cell);
            if(m.find()) { 
                chart.seriesNames.add(m.group(1).trim()); 
                chart.seriesColors.add(m.group(2).trim()); 
            } else { 
                chart.seriesNames.add(cell); 
                // A default colour is picked by series count, cycling through the eight defaults.
                chart.seriesColors.add(defaultColors[chart.seriesNames.size() % defaultColors.length]); 
            }
        }

        // Both start at 0, so negative values never raise the scale.
        double maxSum = 0;
        double maxSingle = 0;
        
        for(int i=1; i<rows.size(); i++) {
            String[] cells = rows.get(i).split("\\|");
            if (cells.length >= 2) {
                // A row label can carry its own "(#hex)" colour, but only when the whole label
                // matches; otherwise the next default colour is used.
                String label = cells[1].replaceAll("<[^>]*>", "").trim();
                java.util.regex.Matcher mRowColor = NAME_WITH_COLOR.matcher(label);
                if (mRowColor.matches()) { label = mRowColor.group(1).trim(); chart.rowColors.add(mRowColor.group(2)); }
                else chart.rowColors.add(defaultColors[chart.labels.size() % defaultColors.length]);
                chart.labels.add(label);
                chart.cellTitles.add(cells.length > 2 ? cells[2].trim() : "");
                chart.cellDescriptions.add(cells.length > 3 ? cells[3].trim() : "");
                // A value that is missing or fails to parse stays 0 and adds nothing to the row
                // sum.
                double[] vals = new double[chart.seriesNames.size()];
                double sum = 0;
                for(int j=0; j<chart.seriesNames.size(); j++) {
                    if ((j + startDataCol) < cells.length) {
                        try {
                            vals[j] = Double.parseDouble(cells[j + startDataCol].replaceAll("<[^>]*>", "").trim());
                            if (vals[j] > maxSingle) maxSingle = vals[j];
                            sum += vals[j];
                        } catch(Exception e) {}
                    }
                }
                chart.data.add(vals);
                if (sum > maxSum) maxSum = sum;
            }
        }

        // The relative stacked type always uses a fixed 0–100 axis in four steps of 25.
        if (chart.type.equals("bar_stacked_horizontal_relative")) {
            chart.maxVal = 100; chart.tickStep = 25; chart.tickCount = 4;
            chart.maxSingleVal = 100;
        } else {
            // Type "bar" scales to the largest single value, and other types to the largest row
            // sum. For 87: roughStep 17.4, mag 10, norm 1.74, so step 20, tickCount ceil(4.35) =
            // 5, and maxVal 100.
            double targetMax = chart.type.equals("bar") ? maxSingle : maxSum;
            // All zeros would make log10 undefined, so the scale falls back to 0–1.
            if (targetMax == 0) targetMax = 1;
            double roughStep = targetMax / 5.0;
            double mag = Math.pow(10, Math.floor(Math.log10(roughStep)));
            double norm = roughStep / mag;
            double step;
            // Rounds the step to 1, 2, 5 or 10 times a power of ten.
            if (norm < 1.5) step = 1.0 * mag; else if (norm < 3.5) step = 2.0 * mag; else if (norm < 7.5) step = 5.0 * mag; else step = 10.0 * mag;
            chart.tickStep = step; chart.tickCount = (int) Math.ceil(targetMax / step);
            chart.maxVal = chart.tickCount * step;
            chart.maxSingleVal = maxSingle;
        }

        return chart;
    }

    private void parseConfigLine(String line) {
        // The backslash that cleanCreole added is removed, so marked and unmarked lines read
        // alike.
        String tLine = line.trim(); if (tLine.startsWith("\\")) { tLine = tLine.substring(1); } 
        // The key ends at the first "=", so "title=a=b" sets the title to "a=b". A line with no
        // "=" becomes a key with an empty value.
        String key = tLine; String val = ""; int eqIdx = tLine.indexOf("=");
        if (eqIdx != -1) { key = tLine.substring(0, eqIdx).trim(); val = tLine.substring(eqIdx + 1).trim(); }
        // Keys match in any case, except the buttonDef_ prefix, which must match exactly. Unknown
        // keys are ignored, and a number that fails to parse keeps the old value.
        if (key.equalsIgnoreCase("content_width")) config.contentWidth = val.toLowerCase();
        else if (key.equalsIgnoreCase("html_template_type")) config.htmlTemplateType = val.toLowerCase();
        else if (key.equalsIgnoreCase("html_template_file")) config.htmlTemplateFile = val;
        else if (key.equalsIgnoreCase("http_auth")) config.httpAuth = val;
        else if (key.equalsIgnoreCase("http_cookie")) config.httpCookie = val;
        else if (key.equalsIgnoreCase("logo_url")) config.logoUrl = val;
        else if (key.equalsIgnoreCase("logo_title_url")) config.logoTitleUrl = val;
        else if (key.equalsIgnoreCase("page_size")) config.pageSize = val.toUpperCase();
        else if (key.equalsIgnoreCase("margin_title_page")) config.marginTitlePage = val;
        else if (key.equalsIgnoreCase("margin_content_page")) config.marginContentPage = val;
        else if (key.equalsIgnoreCase("template_title_page")) config.templateTitlePage = val;
        else if (key.equalsIgnoreCase("template_content_page")) config.templateContentPage = val;
        else if (key.equalsIgnoreCase("base_color")) config.baseColor = val;
        else if (key.equalsIgnoreCase("watermark")) config.watermark = val;
        else if (key.equalsIgnoreCase("title")) { config.title = val; config.hasTitle = !val.isEmpty(); }
        else if (key.equalsIgnoreCase("subtitle")) config.subtitle = val;
        else if (key.equalsIgnoreCase("title_align")) config.titleAlign = val.toLowerCase();
        else if (key.equalsIgnoreCase("doc_author")) config.docAuthor = val;
        else if (key.equalsIgnoreCase("doc_version")) config.docVersion = val;
        else if (key.equalsIgnoreCase("doc_date")) config.docDate = val;
        else if (key.equalsIgnoreCase("doc_meta_color")) config.docMetaColor = val;
        else if (key.equalsIgnoreCase("page_rev")) config.pageRev = val;
        else if (key.equalsIgnoreCase("logo_pos")) config.logoPos = val.toLowerCase();
        else if (key.equalsIgnoreCase("logo_max_height")) try{ config.logoMaxHeight = Integer.parseInt(val); }catch(Exception e){}
        else if (key.equalsIgnoreCase("logo_header_padding_top")) try{ config.logoHeaderPaddingTop = Integer.parseInt(val); }catch(Exception e){}
        else if (key.equalsIgnoreCase("logo_title_max_height")) try{ config.logoTitleMaxHeight = Integer.parseInt(val); }catch(Exception e){}
        else if (key.equalsIgnoreCase("logo_title_max_width")) try{ config.logoTitleMaxWidth = Integer.parseInt(val); }catch(Exception e){}
        else if (key.equalsIgnoreCase("logo_title_pos")) config.logoTitlePos = val;
        else if (key.equalsIgnoreCase("logo_title_margin")) config.logoTitleMargin = val;
        else if (key.equalsIgnoreCase("page_template")) config.pageTemplate = val;
        else if (key.equalsIgnoreCase("image_template")) config.imageTemplate = val;
        else if (key.equalsIgnoreCase("table_template")) config.tableTemplate = val;
        else if (key.equalsIgnoreCase("toc_title")) config.tocTitle = val;
        else if (key.equalsIgnoreCase("images_title")) config.imagesTitle = val;
        else if (key.equalsIgnoreCase("tables_title")) config.tablesTitle = val;
        else if (key.equalsIgnoreCase("titleFontDef") || key.equalsIgnoreCase("title_font_def")) config.titleFontDef = val;
        else if (key.equalsIgnoreCase("titleSubFontDef") || key.equalsIgnoreCase("title_sub_font_def")) config.titleSubFontDef = val;
        else if (key.equalsIgnoreCase("authorFontDef") || key.equalsIgnoreCase("author_font_def")) config.authorFontDef = val;
        else if (key.equalsIgnoreCase("tocHeaderFontDef") || key.equalsIgnoreCase("toc_header_font_def")) config.tocHeaderFontDef = val;
        else if (key.equalsIgnoreCase("tocH1FontDef") || key.equalsIgnoreCase("toc_font_h1")) config.tocH1FontDef = val;
        else if (key.equalsIgnoreCase("tocH2FontDef") || key.equalsIgnoreCase("toc_font_h2")) config.tocH2FontDef = val;
        else if (key.equalsIgnoreCase("tocH3FontDef") || key.equalsIgnoreCase("toc_font_h3")) config.tocH3FontDef = val;
        else if (key.equalsIgnoreCase("timelinePhaseFontDef")) config.timelinePhaseFontDef = val;
        else if (key.equalsIgnoreCase("timelineDateFontDef")) config.timelineDateFontDef = val;
        else if (key.equalsIgnoreCase("timelineTitleFontDef")) config.timelineTitleFontDef = val;
        else if (key.equalsIgnoreCase("timelineMetaFontDef")) config.timelineMetaFontDef = val;
        else if (key.equalsIgnoreCase("h1FontDef")) config.h1FontDef = val;
        else if (key.equalsIgnoreCase("h2FontDef")) config.h2FontDef = val;
        else if (key.equalsIgnoreCase("h3FontDef")) config.h3FontDef = val;
        else if (key.equalsIgnoreCase("h4FontDef")) config.h4FontDef = val;
        else if (key.equalsIgnoreCase("h5FontDef")) config.h5FontDef = val;
        else if (key.equalsIgnoreCase("h6FontDef")) config.h6FontDef = val;
        else if (key.equalsIgnoreCase("h1StyleDef") || key.equalsIgnoreCase("h1_style_def")) config.h1StyleDef = val;
        else if (key.equalsIgnoreCase("h2StyleDef") || key.equalsIgnoreCase("h2_style_def")) config.h2StyleDef = val;
        else if (key.equalsIgnoreCase("h3StyleDef") || key.equalsIgnoreCase("h3_style_def")) config.h3StyleDef = val;
        else if (key.equalsIgnoreCase("h4StyleDef") || key.equalsIgnoreCase("h4_style_def")) config.h4StyleDef = val;
        else if (key.equalsIgnoreCase("h5StyleDef") || key.equalsIgnoreCase("h5_style_def")) config.h5StyleDef = val;
        else if (key.equalsIgnoreCase("h6StyleDef") || key.equalsIgnoreCase("h6_style_def")) config.h6StyleDef = val;
        else if (key.equalsIgnoreCase("bodyFontDef")) config.bodyFontDef = val;
        else if (key.equalsIgnoreCase("calloutFontDef") || key.equalsIgnoreCase("font_callout")) config.calloutFontDef = val;
        else if (key.equalsIgnoreCase("thFontDef") || key.equalsIgnoreCase("font_th")) config.thFontDef = val;
        else if (key.equalsIgnoreCase("tdFontDef") || key.equalsIgnoreCase("font_td")) config.tdFontDef = val;
        else if (key.equalsIgnoreCase("border_th")) config.thBorderDef = val;
        else if (key.equalsIgnoreCase("border_td")) config.tdBorderDef = val;
        else if (key.equalsIgnoreCase("table_border")) config.tableBorderDef = val;
        else if (key.equalsIgnoreCase("bg_th")) { config.thBgColor = val; config.customThBg = true; }
        else if (key.equalsIgnoreCase("table_row_background_colors")) { String[] colors = val.split(","); for (int i=0; i<colors.length; i++) colors[i] = colors[i].trim(); config.tableRowBackgroundColors = colors; }
        else if (key.startsWith("buttonDef_")) { config.buttonDefs.put(key.substring(10).trim(), val); }
        else if (key.equalsIgnoreCase("pageHeaderHeight")) try{ config.pageHeaderHeight = Float.parseFloat(val); }catch(Exception e){}
        else if (key.equalsIgnoreCase("sectionHeaderFontDef")) config.sectionHeaderFontDef = val;
        else if (key.equalsIgnoreCase("sectionBodyFontDef")) config.sectionBodyFontDef = val;
        else if (key.equalsIgnoreCase("sectionContentBg")) config.sectionContentBg = val;
        else if (key.equalsIgnoreCase("sectionDarkContentBg")) config.sectionDarkContentBg = val;
        else if (key.equalsIgnoreCase("boxRoundedBg")) config.boxRoundedBg = val;
        else if (key.equalsIgnoreCase("boxRoundedBorder")) config.boxRoundedBorder = val;
        else if (key.equalsIgnoreCase("boxRoundedDarkBg")) config.boxRoundedDarkBg = val;
        else if (key.equalsIgnoreCase("boxRoundedDarkBorder")) config.boxRoundedDarkBorder = val;
        else if (key.equalsIgnoreCase("boxRoundedDarkHeaderBg")) config.boxRoundedDarkHeaderBg = val;
        else if (key.equalsIgnoreCase("boxOpacity")) try{ config.boxOpacity = Float.parseFloat(val); }catch(Exception e){}
        else if (key.equalsIgnoreCase("subSectionBg")) config.subSectionBg = val;
        else if (key.equalsIgnoreCase("subSectionContentBg")) config.subSectionContentBg = val;
        else if (key.equalsIgnoreCase("subSectionDarkBg")) config.subSectionDarkBg = val;
        else if (key.equalsIgnoreCase("subSectionDarkContentBg")) config.subSectionDarkContentBg = val;
        else if (key.equalsIgnoreCase("progressEmptyColor")) config.progressEmptyColor = val;
        else if (key.equalsIgnoreCase("progressEmptyColorSub")) config.progressEmptyColorSub = val;
        else if (key.equalsIgnoreCase("progressEmptyColorDark")) config.progressEmptyColorDark = val;
        else if (key.equalsIgnoreCase("progressEmptyColorDarkSub")) config.progressEmptyColorDarkSub = val;
        else if (key.equalsIgnoreCase("cellVAlign") || key.equalsIgnoreCase("td_valign")) config.cellVAlign = val.toLowerCase();
    }

    private String convertHtmlToCreole(String text) {
        // The lazy match ends each block at the first "html}}" after its start.
        Pattern p = Pattern.compile("(?s)\\{\\{html(.*?)html\\}\\}");
        java.util.regex.Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            String htmlBlock = m.group(1);
            
            // Script, style and iframe elements are removed together with their content.
            htmlBlock = htmlBlock.replaceAll("(?is)<script.*?>.*?</script>", "").replaceAll("(?is)<style.*?>.*?</style>", "").replaceAll("(?is)<iframe.*?>.*?</iframe>", "");
            // All whitespace, including line breaks, collapses to one space; the \n inserted below
            // then rebuilds the line structure.
            htmlBlock = htmlBlock.replace("&nbsp;", " ").replace("\u00A0", " ").replaceAll("\\s+", " ");
            // Cells become Creole row text, so <tr><td>a</td><td>b</td></tr> gives "\n| a | b
            // |\n"; th cells get the "|=" header marker.
            htmlBlock = htmlBlock.replaceAll("(?i)<tr[^>]*>", "\n").replaceAll("(?i)</tr>", "|\n");
            htmlBlock = htmlBlock.replaceAll("(?i)<th\\b[^>]*>", "|= ").replaceAll("(?i)</th>", " ");
            htmlBlock = htmlBlock.replaceAll("(?i)<td[^>]*>", "| ").replaceAll("(?i)</td>", " ");
            
            // Each heading goes on its own line, with one "=" per level.
            htmlBlock = htmlBlock.replaceAll("(?i)<h1[^>]*>(.*?)</h1>", "\n= $1\n").replaceAll("(?i)<h2[^>]*>(.*?)</h2>", "\n== $1\n").replaceAll("(?i)<h3[^>]*>(.*?)</h3>", "\n=== $1\n")
                         .replaceAll("(?i)<h4[^>]*>(.*?)</h4>", "\n==== $1\n").replaceAll("(?i)<h5[^>]*>(.*?)</h5>", "\n===== $1\n").replaceAll("(?i)<h6[^>]*>(.*?)</h6>", "\n====== $1\n");
                         
            // The \b keeps <br> and <body> from matching as bold.
            htmlBlock = htmlBlock.replaceAll("(?i)<b\\b[^>]*>(.*?)</b>", "**$1**").replaceAll("(?i)<strong[^>]*>(.*?)</strong>", "**$1**");
            htmlBlock = htmlBlock.replaceAll("(?i)<i[^>]*>(.*?)</i>", "//$1//").replaceAll("(?i)<em[^>]*>(.*?)</em>", "//$1//");
            htmlBlock = htmlBlock.replaceAll("(?i)<li[^>]*>(.*?)</li>", "\n* $1");
            // Only a span whose style is exactly one hex colour becomes [color=...]; other spans
            // lose their tags below and keep their text.
            htmlBlock = htmlBlock.replaceAll("(?i)<span[^>]*style=[\"']color:\\s*(#[0-9a-fA-F]{3,6})[\"'][^>]*>(.*?)</span>", "[color=$1]$2[/color]");
            
            // <br> is parked as a placeholder so the tag strip on the next line does not remove
            // it.
            htmlBlock = htmlBlock.replaceAll("(?i)<br\\s*/?>", "[[BR]]");
            htmlBlock = htmlBlock.replaceAll("(?i)<[^>]+>", ""); 
            
            htmlBlock = htmlBlock.trim();
            htmlBlock = htmlBlock.replace("[[BR]]", "<br>");

            // quoteReplacement makes "$" and "\" in the content literal.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(htmlBlock));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Gives plain text for TOC entries; for example "**Key** //risks//" becomes "Key risks", and
     * status, trend, icon and progress tags are dropped with the spaces after them.
     */
    public String stripFormatting(String text) { 
        return text.replaceAll("\\*\\*", "") 
                   .replaceAll("//", "") 
                   .replaceAll("\\[color=[^\\]]*\\]", "") 
                   .replaceAll("\\[/color\\]", "")
                   .replaceAll("\\[img=[^\\]]*\\]", "")
                   .replaceAll("\\[status=[^\\]]*\\]\\s*", "")
                   .replaceAll("\\[trend=[^\\]]*\\]\\s*", "")
                   .replaceAll("\\[icon=[^\\]]*\\]\\s*", "")
                   .replaceAll("\\[progress[^\\]]*\\]\\s*", ""); 
    }

    /**
     * A section's or sub's TOC level (the exporters take its entry on the same match), and its
     * TOC text: tocText= if given, else header=.
     */
    static final Pattern SECTION_TOC = Pattern.compile("(?i)\\btoc=h([1-6])\\b");
    /**
     * The greedy prefix takes text after the last tocText=; otherwise it takes text after the
     * first header= or heading=, ending before the next " word=" or ">>". "<<section header=Key
     * Results toc=h2>>" gives "Key Results".
     */
    private static final Pattern SECTION_TOC_TEXT = Pattern.compile("^(?:.*\\btocText=|.*?\\bhead(?:er|ing)=)(.*?)(?:\\s+\\w+=|>>|$)");

    private void parseContentAndHeaders() {
        // tocCounter is shared by sections and headings, so the "sec-N" ids follow document order
        // across both.
        int tocCounter = 1; int imgCounter = 1; int tblCounter = 1;

        // Logos are fetched here, after the config pass; a failure leaves the cached bytes null.
        if (config.logoUrl != null && !config.logoUrl.isEmpty()) { try { cachedLogoBytes = fetchImage(config.logoUrl, config); } catch(Exception e) {} }
        if (config.logoTitleUrl != null && !config.logoTitleUrl.isEmpty()) { try { cachedTitleLogoBytes = fetchImage(config.logoTitleUrl, config); } catch(Exception e) {} }
        
        if (config.tocHeaderFontDef == null) config.tocHeaderFontDef = config.h1FontDef;

        for (String line : lines) {
            String tLine = line.trim();
            java.util.regex.Matcher secToc = SECTION_TOC.matcher(tLine);
            // Sections and subs with toc=hN are listed before the "<<" skip below. With neither
            // tocText= nor header=, the entry text is empty.
            if ((tLine.startsWith("<<section ") || tLine.startsWith("<<sub ")) && secToc.find()) {
                java.util.regex.Matcher text = SECTION_TOC_TEXT.matcher(tLine);
                tocEntries.add(new TocEntry(text.find() ? stripFormatting(text.group(1).trim()) : "", Integer.parseInt(secToc.group(1)), "sec-" + (tocCounter++)));
            }
            // Any other macro, HTML or tag line is never read as a heading, table or image.
            if (tLine.isEmpty() || tLine.startsWith("{{html") || tLine.startsWith("<") || tLine.startsWith("<<")) continue; 
            
            // Longer prefixes are tested first, so "==" is not taken as level 1. "== Results =="
            // gives level 2 with text "Results". A heading with [notoc] adds no entry and uses no
            // id number.
            if (tLine.startsWith("======")) { if (!hasNoTocMarker(tLine)) tocEntries.add(new TocEntry(stripFormatting(tLine.substring(6).replaceAll("=+$", "").trim()), 6, "sec-" + (tocCounter++))); }
            else if (tLine.startsWith("=====")) { if (!hasNoTocMarker(tLine)) tocEntries.add(new TocEntry(stripFormatting(tLine.substring(5).replaceAll("=+$", "").trim()), 5, "sec-" + (tocCounter++))); }
            else if (tLine.startsWith("====")) { if (!hasNoTocMarker(tLine)) tocEntries.add(new TocEntry(stripFormatting(tLine.substring(4).replaceAll("=+$", "").trim()), 4, "sec-" + (tocCounter++))); }
            else if (tLine.startsWith("===")) { if (!hasNoTocMarker(tLine)) tocEntries.add(new TocEntry(stripFormatting(tLine.substring(3).replaceAll("=+$", "").trim()), 3, "sec-" + (tocCounter++))); }
            else if (tLine.startsWith("==")) { if (!hasNoTocMarker(tLine)) tocEntries.add(new TocEntry(stripFormatting(tLine.substring(2).replaceAll("=+$", "").trim()), 2, "sec-" + (tocCounter++))); }
            else if (tLine.startsWith("=")) { if (!hasNoTocMarker(tLine)) tocEntries.add(new TocEntry(stripFormatting(tLine.substring(1).replaceAll("=+$", "").trim()), 1, "sec-" + (tocCounter++))); }
            else if (tLine.matches("^(?:\\\\)?table=(.*)") || tLine.matches("^(?:\\\\)?able=(.*)")) {
                // The value after the first "=" is caption|width|alignment|flags.
                String val = tLine.substring(tLine.indexOf("=") + 1);
                String[] parts = val.split("\\|");
                String flags = parts.length > 3 ? parts[3].trim() : "";
                // "\table=Revenue|80%|left|compact" gives caption Revenue, widthPct 80 and
                // alignment left. A missing width gives 100 and a missing alignment "center"; a
                // width that is not an integer throws NumberFormatException out of the
                // constructor.
                tableEntries.add(new TableEntry(parts[0].trim(), parts.length > 1 && !parts[1].replace("%", "").trim().isEmpty() ? Integer.parseInt(parts[1].replace("%", "").trim()) : 100, parts.length > 2 ? parts[2].trim().toLowerCase() : "center", tblCounter++, flags));
            } else if (tLine.startsWith("{{") && tLine.endsWith("}}") && !tLine.startsWith("{{banner=")) {
                // Whole-line embeds split on | or ; with surrounding spaces. Part 0 is the source
                // and part 1 the alt text.
                String[] parts = tLine.substring(2, tLine.length() - 2).split("\\s*[|;]\\s*");
                ImageEntry entry = new ImageEntry(parts.length > 1 ? parts[1].trim() : "Referenced Object", imgCounter++);
                // The fetch here is separate from the inlineImages map. A failure leaves
                // imageBytes null but keeps the number.
                try { entry.imageBytes = fetchImage(parts[0].trim(), config); } catch(Exception e){} imageEntries.add(entry);
            }
        }

        // base_color is applied after every line has been read, so it overrides border_th's colour
        // and the row colours wherever it appears.
        if (config.baseColor != null && !config.baseColor.isEmpty()) {
            try {
                // An invalid colour throws here before anything changes, and the catch leaves all
                // settings as they were.
                Color bc = Color.decode(config.baseColor);
                // Keeps the border width and swaps in the colour: "1.5,#003366" with base
                // "#aa0000" gives "1.5,#aa0000".
                config.thBorderDef = config.thBorderDef.split(",")[0] + "," + config.baseColor;
                if (!config.customThBg) { config.thBgColor = lightenHex(bc, 0.85); }
                config.tableRowBackgroundColors = new String[]{"#ffffff", lightenHex(bc, 0.96)};
                config.infoColor = config.baseColor; config.infoBg = lightenHex(bc, 0.92);
            } catch(Exception e) {}
        }
    }

    private String lightenHex(Color color, double fraction) {
        // Each channel moves toward 255 by the fraction. #003366 at 0.85 gives 217, 224 and 232,
        // which is "#d9e0e8".
        int r = (int) Math.round(color.getRed() + (255 - color.getRed()) * fraction);
        int g = (int) Math.round(color.getGreen() + (255 - color.getGreen()) * fraction);
        int b = (int) Math.round(color.getBlue() + (255 - color.getBlue()) * fraction);
        // The clamp holds each channel in 0..255, so the result is always two hex digits per
        // channel.
        return String.format("#%02x%02x%02x", Math.min(255, Math.max(0, r)), Math.min(255, Math.max(0, g)), Math.min(255, Math.max(0, b)));
    }

    public static byte[] fetchImage(String urlString, DocumentConfig config) throws Exception {
        // Any string not starting with "http" in any case, including "https", is treated as a file
        // path.
        if (!urlString.toLowerCase().startsWith("http")) {
            // A local image is read only from inside the working directory.
            java.nio.file.Path base = Paths.get("").toAbsolutePath().normalize();
            // A relative path resolves against the working directory and is normalised.
            // "img/logo.png" passes, while "../other/logo.png" or an absolute path elsewhere fails
            // the check below.
            java.nio.file.Path file = base.resolve(urlString).normalize();
            if (!file.startsWith(base)) throw new java.io.IOException("Image path outside the working directory: " + urlString);
            return Files.readAllBytes(file);
        }
        java.net.URL url = new java.net.URL(urlString); 
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/5.0"); 
        conn.setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/*;q=0.8");
        
        // The auth and cookie values are sent verbatim as header values.
        if (!config.httpAuth.isEmpty()) { conn.setRequestProperty("Authorization", config.httpAuth); }
        if (!config.httpCookie.isEmpty()) { conn.setRequestProperty("Cookie", config.httpCookie); }
        // Connect and read each time out after 8 seconds.
        conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
        
        int status = conn.getResponseCode();
        // Only one 301, 302 or 303 hop is followed here; a second redirect ends as a non-200
        // status and throws.
        if (status == java.net.HttpURLConnection.HTTP_MOVED_TEMP || status == java.net.HttpURLConnection.HTTP_MOVED_PERM || status == java.net.HttpURLConnection.HTTP_SEE_OTHER) {
            // A relative Location resolves against the current URL. The retry sends the User-Agent
            // but not the Accept header.
            String newUrl = conn.getHeaderField("Location"); conn.disconnect(); java.net.URL target = new java.net.URL(url, newUrl);
            // The credentials go only to the same protocol, host and port.
            boolean sameOrigin = target.getProtocol().equals(url.getProtocol()) && target.getHost().equalsIgnoreCase(url.getHost()) && target.getPort() == url.getPort();
            url = target;
            conn = (java.net.HttpURLConnection) url.openConnection(); conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (sameOrigin && !config.httpAuth.isEmpty()) conn.setRequestProperty("Authorization", config.httpAuth);
            if (sameOrigin && !config.httpCookie.isEmpty()) conn.setRequestProperty("Cookie", config.httpCookie);
            status = conn.getResponseCode();
        }
        
        // Only 200 is accepted; any other status throws.
        if (status != java.net.HttpURLConnection.HTTP_OK) throw new Exception("HTTP Status " + status);
        
        // The whole body is read into memory, and the connection is closed in the finally block
        // whether or not the read succeeds.
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) { out.write(buffer, 0, bytesRead); }
            return out.toByteArray();
        } finally { conn.disconnect(); }
    }

    /**
     * Replaces each {@code [barcode=TYPE;VALUE;options]} and {@code [qr=VALUE;options]} with a
     * {@code <<barcode=N>>} reference to a new barcode entry. Options: size, fg, bg, title.
     */
    private String replaceBarcodes(String text) {
        // The value cannot contain "]", because the match ends at the first one.
        java.util.regex.Matcher m = Pattern.compile("(?i)\\[(barcode|qr)=([^\\]]*)\\]").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            BarcodeEntry entry = new BarcodeEntry();
            // "[barcode=code128;ABC-1;size=60;title=Lot]" gives type code128, value ABC-1, size 60
            // and title Lot. A value cannot contain ";".
            String[] parts = m.group(2).split(";");
            int next = 0;
            // For qr the first part is the value; for barcode the first part is the type and the
            // value comes next.
            if (m.group(1).equalsIgnoreCase("qr")) entry.kind = "qr";
            else entry.type = parts[next++].trim().toLowerCase();
            if (next < parts.length) entry.value = parts[next++].trim();
            for (int i = next; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                // Options without "=" are skipped, and a size that is not an integer keeps 40.
                if (eq == -1) continue;
                String k = parts[i].substring(0, eq).trim().toLowerCase(); String v = parts[i].substring(eq + 1).trim();
                if (k.equals("size")) try { entry.size = Integer.parseInt(v); } catch (Exception e) {}
                else if (k.equals("fg")) entry.foreground = v;
                else if (k.equals("bg")) entry.background = v;
                else if (k.equals("title")) entry.title = v;
            }
            // The reference number is taken before the add, so N is the entry's position in
            // barcodeEntries.
            m.appendReplacement(sb, "<<barcode=" + barcodeEntries.size() + ">>");
            barcodeEntries.add(entry);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** PNG bytes of a QR code for value, sidePx square, or null when it cannot be made. */
    public static byte[] generateQrPng(String value, int sidePx, int fgArgb, int bgArgb) {
        try {
            // The MARGIN hint sets a one-module quiet zone around the code.
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, sidePx, sidePx, Map.of(EncodeHintType.MARGIN, 1));
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(matrix.getWidth(), matrix.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    img.setRGB(x, y, matrix.get(x, y) ? fgArgb : bgArgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits a table row at each '|' outside links, images and inline tags. Element 0 is what
     * stands before the first '|'; trailing empty cells are dropped, as String.split does.
     */
    public static String[] splitTableRow(String row) {
        List<String> cells = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0; boolean inTag = false;
        for (int i = 0; i < row.length(); i++) {
            char c = row.charAt(i);
            // [[ and {{ share one depth counter, so a | inside either is kept in the cell.
            if (row.startsWith("[[", i) || row.startsWith("{{", i)) { depth++; cur.append(row, i, i + 2); i++; continue; }
            // A closer at depth 0 is ordinary text and does not drive the depth negative.
            if ((row.startsWith("]]", i) || row.startsWith("}}", i)) && depth > 0) { depth--; cur.append(row, i, i + 2); i++; continue; }
            // A tag starts at "<" followed by a letter or "/" only if a ">" comes later, so "a <
            // b" stays plain text.
            if (c == '<' && i + 1 < row.length() && (Character.isLetter(row.charAt(i + 1)) || row.charAt(i + 1) == '/') && row.indexOf('>', i) != -1) inTag = true;
            else if (c == '>') inTag = false;
            // "|a|[[p|q]]|" gives "", "a" and "[[p|q]]": element 0 is the empty text before the
            // first pipe, and the trailing empty cell is dropped.
            if (c == '|' && depth == 0 && !inTag) { cells.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        // The last cell is always added; the loop below then drops empty trailing cells but always
        // keeps at least one element.
        cells.add(cur.toString());
        while (cells.size() > 1 && cells.get(cells.size() - 1).isEmpty()) cells.remove(cells.size() - 1);
        return cells.toArray(new String[0]);
    }

    /**
     * Matches [notoc] in any case, anywhere in the heading, together with the whitespace before
     * it.
     */
    private static final Pattern NO_TOC_MARKER = Pattern.compile("(?i)\\s*\\[notoc\\]");

    /** True when a heading carries the no-TOC marker [notoc]. */
    public boolean hasNoTocMarker(String heading) { return heading != null && NO_TOC_MARKER.matcher(heading).find(); }

    /**
     * "== Intro [notoc]" gives "== Intro".
     */
    public String stripNoTocMarker(String heading) { return NO_TOC_MARKER.matcher(heading).replaceAll("").trim(); }

    /**
     * The getters return the live arrays, lists and config, not copies, so changes are seen by
     * every holder.
     */
    public String[] getLines() { return lines; }
    public DocumentConfig getConfig() { return config; }
    public List<TocEntry> getTocEntries() { return tocEntries; }
    public List<ImageEntry> getImageEntries() { return imageEntries; }
    public List<TableEntry> getTableEntries() { return tableEntries; }
    public List<ChartEntry> getChartEntries() { return chartEntries; }
    public List<BarcodeEntry> getBarcodeEntries() { return barcodeEntries; }
}
