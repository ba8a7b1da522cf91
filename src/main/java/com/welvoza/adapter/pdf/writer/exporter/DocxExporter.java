/*
 * Renders the lines and entry lists of a CreoleProcessor into a DOCX file with Apache POI.
 * generateDocx sets page size and margins, builds an optional footer and watermark header, then
 * walks the lines once. Headings, images, charts, banners, contents lists and body text become
 * paragraphs at once, while code blocks, callouts, table rows and list items are buffered and
 * handed to the flushDocx* helpers when their block ends. Most text goes through
 * parseDocxInlineFormatting, which splits a line into runs and tracks bold, italic and colour,
 * while applyDocxFont and applyDocxSpacing read comma-separated font definitions of
 * family,size,style,colour,spaceBefore,spaceAfter. Charts are painted with Java2D into a PNG and
 * embedded as a picture, and image and table entries are taken in the order their markers appear,
 * while chart entries are picked by the index inside each chart marker.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;

/**
 * Has no fields, so every method works only on what it is given and one instance can export
 * several documents one after another.
 */
public class DocxExporter {

	/**
	 * Lowers the size part of a font definition to 7 when isHeatmap is set, so "Serif,10,bold"
	 * becomes "Serif,7,bold". With isHeatmap false, or a definition without a comma and so without
	 * a size part, the input is returned unchanged.
	 */
	private String makeCompactFont(String fontDef, boolean isHeatmap) {
	    if (isHeatmap) {
	        String[] p = fontDef.split(",");
	        if (p.length > 1) { 
	            p[1] = "7"; // 7pt font for heatmaps
	            return String.join(",", p); 
	        }
	    }
	    return fontDef;
	}
	
    /**
     * Null becomes an empty string. NFC runs first so composed characters match the replacements
     * below. &amp; is decoded last, so "&amp;lt;" ends as "&lt;", not "<".
     */
    public static String sanitizeBasicText(String text) {
        if (text == null) return "";
        text = Normalizer.normalize(text, Normalizer.Form.NFC);
        // Non-breaking spaces become plain spaces, while soft hyphens and zero-width spaces are
        // removed, so these invisible characters do not reach the output.
        text = text.replace("\u00A0", " ").replace("\u00AD", "").replace("\u200B", ""); 
        // Entity names are matched ignoring case, so "&NBSP;" and "&Lt;" decode too; only these
        // five entities are handled and any other, such as "&quot;", stays as written.
        text = text.replaceAll("(?i)&nbsp;", " ").replaceAll("(?i)&bull;", "•").replaceAll("(?i)&lt;", "<").replaceAll("(?i)&gt;", ">").replaceAll("(?i)&amp;", "&");
        // Box-drawing corners and junctions fold to "+", horizontal and vertical lines to "-" and
        // "|", en and em dashes to "-", low and curly double quotes to a straight quote, and
        // arrows to ASCII forms such as "<->", "->" and "=>", so the text keeps its shape in plain
        // characters.
        return text
                .replace("├", "+").replace("─", "-").replace("└", "+").replace("│", "|")
                .replace("┬", "+").replace("┐", "+").replace("┌", "+").replace("┘", "+")
                .replace("┴", "+").replace("┤", "+").replace("┼", "+")
                .replace("–", "-").replace("—", "-")
                .replace("„", "\"").replace("“", "\"").replace("”", "\"")
                .replace("↔", "<->").replace("⇄", "<->").replace("→", "->").replace("➔", "->")
                .replace("⇒", "=>").replace("←", "<-").replace("⇐", "<=");
    }

    /**
     * Returns six hex digits without '#', the form the colour attributes below are given. Null and
     * unrecognised input give "000000", a few colour names map to fixed values, three-digit
     * shorthand doubles each digit ("#1a3" becomes "11aa33") and six digits pass through with
     * their case kept, so "rgb(1,2,3)" or an eight-digit value both end as "000000".
     */
    private String normalizeHexColor(String color) {
        if (color == null) return "000000";
        // Every '#' is removed, not only a leading one, before surrounding spaces are trimmed.
        String hex = color.replace("#", "").trim();
        if (hex.equalsIgnoreCase("white")) return "ffffff";
        if (hex.equalsIgnoreCase("black")) return "000000";
        if (hex.equalsIgnoreCase("gray") || hex.equalsIgnoreCase("grey")) return "888888";
        if (hex.equalsIgnoreCase("red")) return "ef4444"; 
        if (hex.equalsIgnoreCase("blue")) return "0000ff"; 
        if (hex.equalsIgnoreCase("green")) return "10b981";  
        if (hex.equalsIgnoreCase("yellow")) return "f59e0b"; 
        if (hex.equalsIgnoreCase("orange")) return "f97316"; 
        if (hex.matches("[0-9a-fA-F]{3}")) return "" + hex.charAt(0)+hex.charAt(0) + hex.charAt(1)+hex.charAt(1) + hex.charAt(2)+hex.charAt(2);
        if (hex.matches("[0-9a-fA-F]{6}")) return hex;
        return "000000";
    }

    /**
     * A missing '#' is added so Color.decode reads the value as hexadecimal; null, empty or
     * unparsable input is caught and drawn as black instead of failing the chart.
     */
    private java.awt.Color parseAwtColor(String hex) {
        try {
            return java.awt.Color.decode(hex.startsWith("#") ? hex : "#" + hex);
        } catch (Exception e) {
            return java.awt.Color.BLACK;
        }
    }

    /**
     * Builds the whole document in memory from the processor's config, lines and entry lists and
     * writes it to outputPath at the very end. Any exception in between, including a malformed
     * margin, border width or font size in the config, is wrapped in an IllegalStateException
     * naming the path, while failures reading single pictures or encoding charts are swallowed
     * where they happen so the rest still renders.
     */
    public void generateDocx(CreoleProcessor processor, String outputPath) {
        System.out.println("Compiling DOCX...");
        // The output file is opened before anything is built. On any exception doc.write never
        // runs, so the file stays empty, and the exception reaches the caller.
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(outputPath)) {
            
            CreoleProcessor.DocumentConfig cfg = processor.getConfig();
            
            // Page width and height in twips; the first pair serves for any pageSize other than
            // A3, A5, LETTER and LEGAL, and the comparison is case-sensitive, so "a3" also falls
            // back to it.
            long pgW = 11906L, pgH = 16838L;
            if (cfg.pageSize.equals("A3")) { pgW = 16838L; pgH = 23811L; }
            else if (cfg.pageSize.equals("A5")) { pgW = 8391L; pgH = 11906L; }
            else if (cfg.pageSize.equals("LETTER")) { pgW = 12240L; pgH = 15840L; }
            else if (cfg.pageSize.equals("LEGAL")) { pgW = 12240L; pgH = 20160L; }
            
            // marginContentPage must hold four comma-separated point values in
            // top,right,bottom,left order; fewer parts or a non-number throws and ends the export.
            // Each value times 20 gives twips, so "36, 28.5, 36, 28.5" sets top 720, right 570,
            // bottom 720 and left 570.
            String[] cm = cfg.marginContentPage.split(",");
            long mTop = (long)(Float.parseFloat(cm[0].trim()) * 20.0f);
            long mRight = (long)(Float.parseFloat(cm[1].trim()) * 20.0f);
            long mBottom = (long)(Float.parseFloat(cm[2].trim()) * 20.0f);
            long mLeft = (long)(Float.parseFloat(cm[3].trim()) * 20.0f);
            // Page size and content margins go into the body's section properties, in twips.
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr sect = doc.getDocument().getBody().isSetSectPr() ? doc.getDocument().getBody().getSectPr() : doc.getDocument().getBody().addNewSectPr();
            // Existing size and margin elements are reused and overwritten in place rather than
            // added a second time.
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz pgSz = sect.isSetPgSz() ? sect.getPgSz() : sect.addNewPgSz();
            pgSz.setW(BigInteger.valueOf(pgW)); pgSz.setH(BigInteger.valueOf(pgH));
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar pgMar = sect.isSetPgMar() ? sect.getPgMar() : sect.addNewPgMar();
            pgMar.setTop(BigInteger.valueOf(mTop)); pgMar.setRight(BigInteger.valueOf(mRight)); pgMar.setBottom(BigInteger.valueOf(mBottom)); pgMar.setLeft(BigInteger.valueOf(mLeft));
            
            // A footer exists only if there is revision text, a page number template or a logo
            // position containing "footer"; otherwise no footer is created at all.
            if (!cfg.pageRev.isEmpty() || !cfg.pageTemplate.isEmpty() || cfg.logoPos.contains("footer")) {
                XWPFFooter footer = doc.createFooter(HeaderFooterType.DEFAULT);
                
                // A one-row, three-column table with every border set to NONE lays out left,
                // centre and right footer zones side by side, a third of the width each.
                XWPFTable fTable = footer.createTable(1, 3);
                fTable.setWidth("100%");
                
                fTable.setTopBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                fTable.setBottomBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                fTable.setLeftBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                fTable.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                fTable.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                fTable.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                
                XWPFTableCell cLeft = fTable.getRow(0).getCell(0);
                cLeft.setWidth("33%"); cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                // New cells start with one empty paragraph; removing it before adding the aligned
                // paragraph leaves exactly one paragraph per zone, and the same is done for the
                // other two cells.
                cLeft.removeParagraph(0);
                
                XWPFTableCell cCenter = fTable.getRow(0).getCell(1);
                cCenter.setWidth("34%"); cCenter.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                cCenter.removeParagraph(0);
                
                XWPFTableCell cRight = fTable.getRow(0).getCell(2);
                cRight.setWidth("33%"); cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                cRight.removeParagraph(0);
                
                XWPFParagraph pLeft = cLeft.addParagraph(); pLeft.setAlignment(ParagraphAlignment.LEFT);
                XWPFParagraph pCenter = cCenter.addParagraph(); pCenter.setAlignment(ParagraphAlignment.CENTER);
                XWPFParagraph pRight = cRight.addParagraph(); pRight.setAlignment(ParagraphAlignment.RIGHT);
                
                // The logo needs both a footer position and cached bytes. It goes to the centre
                // zone unless the position also contains "left" or "right"; "left" is tested
                // first, so a value naming both puts it on the left.
                if (cfg.logoPos.contains("footer") && processor.cachedLogoBytes != null) {
                    XWPFParagraph logoP = pCenter;
                    if (cfg.logoPos.contains("left")) logoP = pLeft;
                    else if (cfg.logoPos.contains("right")) logoP = pRight;
                    
                    try {
                        // ImageIO returns null for bytes it cannot decode, and the exception that
                        // follows is swallowed by the empty catch, so the footer is still built,
                        // only without the logo.
                        BufferedImage bimg = javax.imageio.ImageIO.read(new ByteArrayInputStream(processor.cachedLogoBytes));
                        // The logo is capped at logoMaxHeight and never enlarged: a 400x200 image
                        // with logoMaxHeight 50 scales by 0.25 to 100x50, while a 40x20 image
                        // keeps scale 1.0 and stays 40x20.
                        double scale = Math.min((double) cfg.logoMaxHeight / bimg.getHeight(), 1.0); 
                        int scaledW = (int)(bimg.getWidth() * scale);
                        int scaledH = (int)(bimg.getHeight() * scale);
                        
                        XWPFRun logoRun = logoP.createRun();
                        // The bytes are declared as PNG and the scaled pixel counts are passed to
                        // Units.toEMU as points, so one image pixel becomes one point on the page.
                        logoRun.addPicture(new ByteArrayInputStream(processor.cachedLogoBytes), Document.PICTURE_TYPE_PNG, "logo", Units.toEMU(scaledW), Units.toEMU(scaledH));
                        // Three spaces after a left logo separate it from the revision text, which
                        // is added to the same left paragraph afterwards.
                        if (cfg.logoPos.contains("left")) logoRun.setText("   ");
                        
                    } catch(Exception e) {}
                }
                
                // The revision text is grey 9pt in the left zone, following any logo placed there.
                if (!cfg.pageRev.isEmpty()) {
                    XWPFRun fr = pLeft.createRun(); fr.setColor("777777"); fr.setFontSize(9);
                    fr.setText(cfg.pageRev);
                }
                
                if (!cfg.pageTemplate.isEmpty()) {
                    // A right-hand logo was already added to this paragraph, so three spaces go
                    // between it and the page text that follows.
                    if (cfg.logoPos.contains("right") && processor.cachedLogoBytes != null) {
                        pRight.createRun().setText("   ");
                    }
                    
                    // The template is cut at each whole-word n or m. Literal text between them
                    // becomes grey 9pt runs and each n or m becomes its own plain run in place of
                    // the token, so "Page n of m" yields "Page ", a run for n, " of " and a run
                    // for m. A letter inside a word, as the n in "name", is not a token.
                    java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(n|m)\\b").matcher(cfg.pageTemplate);
                    int lastEnd = 0;
                    
                    while (matcher.find()) {
                        String textPart = cfg.pageTemplate.substring(lastEnd, matcher.start());
                        if (!textPart.isEmpty()) {
                            XWPFRun r = pRight.createRun(); r.setColor("777777"); r.setFontSize(9); r.setText(textPart);
                        }
                        if (matcher.group().equals("n")) pRight.createRun().setText("1");
                        else if (matcher.group().equals("m")) pRight.createRun().setText("1");
                        lastEnd = matcher.end();
                    }
                    // Whatever follows the last token, or the whole template when it has none,
                    // becomes the final grey run.
                    String tail = cfg.pageTemplate.substring(lastEnd);
                    if (!tail.isEmpty()) {
                        XWPFRun r = pRight.createRun(); r.setColor("777777"); r.setFontSize(9); r.setText(tail);
                    }
                }
            }
            
            // The watermark is an ordinary bold, centred paragraph in the default header, so it
            // shows at the top of each page that uses that header.
            if (!cfg.watermark.isEmpty()) {
                XWPFHeader header = doc.createHeader(HeaderFooterType.DEFAULT);
                XWPFParagraph hp = header.createParagraph();
                hp.setAlignment(ParagraphAlignment.CENTER);
                XWPFRun hr = hp.createRun();
                hr.setColor("EAEAEA"); 
                // The size shrinks as the text grows and is capped at 70 points: 10 characters
                // give 1000 / 10 = 100, cut to 70, 20 characters give 50 and 40 give 25. Math.max
                // keeps the divisor at least 1.
                int wmFontSize = Math.min(70, 1000 / Math.max(1, cfg.watermark.length()));
                hr.setFontSize(wmFontSize); 
                hr.setBold(true);
                hr.setText(cfg.watermark);
            }

            boolean titleLogoRendered = false; 
            
            // Loop state shared by the branches below: imgIndex and tblIndex point at the next
            // unused image and table entry, pageCounter starts at 1 and grows with each page break
            // marker, and isFirstOnPage tells blocks that check it to add 2000 twips of space
            // before themselves when they open a page after the first. inSvg and inCode mark that
            // lines are being swallowed or buffered rather than rendered.
            int imgIndex = 0; int tblIndex = 0; int pageCounter = 1; boolean isFirstOnPage = true; boolean inSvg = false; boolean isLandscape = false;
            // Callout lines collect here between the opening and closing tags; calloutType keeps
            // the lowercase tag name for the flush.
            boolean inCallout = false; String calloutType = ""; List<String> calloutBuffer = new ArrayList<>();
            boolean inCode = false; List<String> codeBuffer = new ArrayList<>(); 
            // currentTableMeta is the entry named by the last table marker and travels with the
            // buffered rows until they are flushed.
            CreoleProcessor.TableEntry currentTableMeta = null; List<String> tableBuffer = new ArrayList<>(); 
            List<String> listBuffer = new ArrayList<>();
            // Per-table styles start as the config defaults and are put back to them after every
            // table flush, so nothing carries from one table to the next.
            String locThFont = cfg.thFontDef; String locTdFont = cfg.tdFontDef; String locThBorder = cfg.thBorderDef; String locTdBorder = cfg.tdBorderDef; String locTableBorder = cfg.tableBorderDef; String[] locTableBg = cfg.tableRowBackgroundColors; 

            // Each line is handled by the first branch that matches, and most branches end with
            // continue, so their order decides meaning. Config-like lines and chart markers are
            // tested before the SVG, code and callout states are consulted, so they are dropped or
            // rendered even between {{{ and }}}.
            for(String line : processor.getLines()) {
                // Matching uses the trimmed line, while code blocks buffer the untrimmed line so
                // indentation reaches the output.
                String tLine = line.trim();

                // Configuration keys, optionally escaped with a leading backslash, produce no
                // output here. Matching is by prefix, so any line starting with one of these
                // words, such as "font_size" or "toc_depth=2", is dropped whatever follows.
                if (tLine.matches("^(?:\\\\)?(font_|border_|table_border|table_row|logo_|page_|image_|http_|watermark|base_color|bg_th|margin_title_page|margin_content_page|template_title_page|template_content_page|template_page|html_|content_width|buttonDef|calloutFontDef|doc_version|doc_date|doc_meta_color|doc_author|titleFontDef|titleSubFontDef|authorFontDef|tocHeaderFontDef|tocH1FontDef|tocH2FontDef|tocH3FontDef|timeline|h[1-6]StyleDef|sectionHeaderFontDef|boxRounded|boxOpacity|subSection|td_valign|cellVAlign|title_align|title_font_def|title_sub_font_def|author_font_def|table_template|toc_|images_title|tables_title|bodyFontDef|thFontDef|tdFontDef|h[1-6]FontDef|pageHeaderHeight|sectionBodyFontDef|sectionContentBg|sectionDarkContentBg|progressEmptyColor).*") || tLine.matches("^(?:\\\\)?margin_page=(.*)")) {
                    continue;
                }
                
                // A chart marker must be the whole trimmed line; substring(8) skips "<<chart=" and
                // the last two characters drop ">>", so "<<chart=2>>" selects entry 2. Indexes
                // past the end of the chart list are skipped without output.
                if (tLine.matches("<<chart=\\d+>>")) {
                    int chartIdx = Integer.parseInt(tLine.substring(8, tLine.length() - 2));
                    if (chartIdx < processor.getChartEntries().size()) {
                        CreoleProcessor.ChartEntry chart = processor.getChartEntries().get(chartIdx);
                        // isFirstOnPage is passed by value, so the helper cannot clear it; it is
                        // cleared here after the chart is placed.
                        flushDocxChart(chart, doc, cfg, isFirstOnPage, pageCounter);
                        isFirstOnPage = false; 
                    }
                    continue;
                }

                // Once an SVG start is seen outside a code block, every following line is swallowed
                // until one contains </svg>. Only then is the next image entry placed, so SVG blocks
                // and image entries pair up strictly by order.
                if ((tLine.startsWith("<?xml") || tLine.toLowerCase().startsWith("<!doctype svg") || tLine.toLowerCase().startsWith("<svg")) && !inSvg && !inCode) inSvg = true;
                // Every line of the SVG block, the closing one included, is consumed here and
                // produces no text of its own.
                if (inSvg) { 
                    if (tLine.toLowerCase().contains("</svg>")) { 
                        inSvg = false; 
                        // Once the image entries are used up, further SVG blocks produce nothing.
                        if(imgIndex < processor.getImageEntries().size()) { 
                            CreoleProcessor.ImageEntry entry = processor.getImageEntries().get(imgIndex); 
                            if(entry.imageBytes != null) { 
                                try {
                                    BufferedImage bimg = javax.imageio.ImageIO.read(new ByteArrayInputStream(entry.imageBytes));
                                    // Images are shrunk to at most 500 wide and never enlarged:
                                    // 1000x600 becomes 500x300, while 320x200 stays as it is.
                                    double scale = Math.min(500.0 / bimg.getWidth(), 1.0);
                                    int scaledWidth = (int)(bimg.getWidth() * scale);
                                    int scaledHeight = (int)(bimg.getHeight() * scale);
                                    
                                    XWPFParagraph p = doc.createParagraph(); 
                                    p.setAlignment(ParagraphAlignment.CENTER); 
                                    // 2000 twips of space push the first block on a later page
                                    // down; on page 1 no extra space is added.
                                    if (isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000);
                                    isFirstOnPage = false;
                                    p.createRun().addPicture(new ByteArrayInputStream(entry.imageBytes), Document.PICTURE_TYPE_PNG, "img", Units.toEMU(scaledWidth), Units.toEMU(scaledHeight)); 
                                } catch (Exception e) {}
                            } 
                            // The caption is written even when the entry has no bytes or the
                            // picture failed, and imgIndex still advances, so the next SVG block
                            // takes the next entry.
                            XWPFParagraph cp = doc.createParagraph(); cp.setAlignment(ParagraphAlignment.CENTER); cp.setSpacingAfter(300);
                            XWPFRun cr = cp.createRun(); cr.setItalic(true); cr.setFontSize(10); 
                            // Whole-word n in imageTemplate becomes the entry number, so "Figure
                            // n" with number 3 and alt text "Map" gives "Figure 3: Map".
                            cr.setText(cfg.imageTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number)) + ": " + entry.altText); 
                            imgIndex++; 
                        }
                    }
                    continue; 
                }

                // The markers must stand alone once trimmed. Opening clears the buffer, so lines
                // left by an earlier unclosed block are discarded.
                if (tLine.equals("{{{")) { inCode = true; codeBuffer.clear(); continue; }
                if (tLine.equals("}}}")) { 
                    inCode = false; 
                    // The buffered lines become one shaded single-cell table and are not scanned
                    // for any other markup.
                    flushDocxCode(codeBuffer, doc, cfg); 
                    codeBuffer.clear(); 
                    continue; 
                }
                if (inCode) { codeBuffer.add(line); continue; } 

                // The callout type is the tag with its angle brackets removed and lowercased, so
                // "<<Warning>>" gives "warning". Any of the four closing tags ends the block,
                // whatever type opened it.
                if (tLine.matches("<<(?i)(info|note|warning|danger)>>")) { inCallout = true; calloutType = tLine.replaceAll("[<>]", "").toLowerCase(); calloutBuffer.clear(); continue; }
                if (tLine.matches("<</(?i)(info|note|warning|danger)>>")) { 
                    inCallout = false; 
                    // pageCounter only decides the text colour inside the callout.
                    flushDocxCallout(calloutBuffer, doc, calloutType, cfg, processor.inlineImages, pageCounter); 
                    calloutBuffer.clear(); 
                    continue; 
                }
                if (inCallout) { 
                    // Lines are kept trimmed, and each one later becomes its own paragraph in the
                    // callout cell.
                    calloutBuffer.add(tLine); continue; 
                }

                // A list item starts with one or more * or # followed by whitespace, so a line
                // beginning "**bold**" is body text, not a list item.
                boolean isListItem = tLine.matches("^[*#]+\\s.*"); 
                
                // A line that does not start with "|" ends the buffered table: the rows are
                // rendered and every per-table style goes back to its config default before this
                // line is handled, and the line may itself begin a new table.
                if (!tLine.startsWith("|") && !tableBuffer.isEmpty()) { flushDocxTable(tableBuffer, doc, currentTableMeta, cfg, locTableBorder, locTableBg, locThFont, locTdFont, locThBorder, locTdBorder, processor.inlineImages, pageCounter); tableBuffer.clear(); currentTableMeta = null; locThFont = cfg.thFontDef; locTdFont = cfg.tdFontDef; locThBorder = cfg.thBorderDef; locTdBorder = cfg.tdBorderDef; locTableBorder = cfg.tableBorderDef; locTableBg = cfg.tableRowBackgroundColors; }
                // Any non-list line, a blank one included, ends the pending list, so list
                // numbering restarts after it.
                if (!isListItem && !listBuffer.isEmpty()) { flushDocxList(listBuffer, doc, cfg, processor.inlineImages, pageCounter); listBuffer.clear(); }

                // A table= or able= line attaches the next unused table entry to the rows that
                // follow and produces no output itself; once the entries run out, currentTableMeta
                // stays null and the rows render at full width.
                if (tLine.matches("^(?:\\\\)?table=(.*)") || tLine.matches("^(?:\\\\)?able=(.*)")) { if (tblIndex < processor.getTableEntries().size()) currentTableMeta = processor.getTableEntries().get(tblIndex++); continue; }
                // Rows wait here, trimmed, until a non-table line or the end of input flushes
                // them.
                if (tLine.startsWith("|")) { tableBuffer.add(tLine); continue; } 
                
                if (isListItem) { listBuffer.add(tLine); continue; }
                
                // The banner form is tested before the generic {{...}} picture branch. The inside
                // is split on | or ; with optional spaces, and parts 1 to 3 are title, subtitle
                // and text colour, while part 0 is not read: "{{banner=x|Launch|Plan|#fff}}" gives
                // title "Launch", subtitle "Plan" and colour "#fff".
                if (tLine.startsWith("{{banner=") && tLine.endsWith("}}")) {
                    String[] parts = tLine.substring(9, tLine.length()-2).split("\\s*[|;]\\s*");
                    String titleText = parts.length > 1 ? parts[1].trim() : ""; 
                    String subText = parts.length > 2 ? parts[2].trim() : ""; 
                    String color = parts.length > 3 ? parts[3].trim() : "#ffffff";
                    
                    // The banner is a borderless one-cell table used as a filled block, shaded
                    // with baseColor, or "#333333" when that is null.
                    XWPFTable table = doc.createTable(1, 1); table.setWidth("100%");
                    
                    CTTblPr tblPr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr(); 
                    table.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                    table.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                    table.setLeftBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                    table.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                    table.setTopBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                    table.setBottomBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
                    
                    XWPFTableCell cell = table.getRow(0).getCell(0); 
                    cell.setColor(normalizeHexColor(cfg.baseColor != null ? cfg.baseColor : "#333333")); 
                    cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER); cell.removeParagraph(0);
                    
                    XWPFParagraph p1 = cell.addParagraph(); p1.setAlignment(ParagraphAlignment.CENTER); p1.setSpacingBefore(300);
                    // applyDocxFont applies the h1 family, style and banner colour first; the
                    // fixed 22pt set afterwards replaces the h1 size. The subtitle below follows
                    // the same pattern at 12pt.
                    XWPFRun r1 = p1.createRun(); applyDocxFont(r1, cfg.h1FontDef, color); r1.setFontSize(22); 
                    r1.setText(titleText);
                    
                    if(!subText.isEmpty()) { 
                        XWPFParagraph p2 = cell.addParagraph(); p2.setAlignment(ParagraphAlignment.CENTER); p2.setSpacingAfter(300);
                        XWPFRun r2 = p2.createRun(); applyDocxFont(r2, cfg.bodyFontDef, color); r2.setFontSize(12); 
                        r2.setText(subText); 
                    }
                    
                    // The empty paragraph after the table separates the banner from what follows
                    // and gives 200 twips of space, or 2000 when the banner opens a page after the
                    // first.
                    XWPFParagraph padP = doc.createParagraph();
                    if (isFirstOnPage && pageCounter >= 2) { padP.setSpacingBefore(2000); isFirstOnPage = false; }
                    else { padP.setSpacingBefore(200); }
                    
                    continue;
                }
                
                // A line holding only "?", or "\?", inserts a page break and flips isLandscape.
                if (tLine.matches("^\\\\?\\?$")) {
                    isLandscape = !isLandscape;
                    XWPFParagraph p = doc.createParagraph(); p.setPageBreak(true);
                    pageCounter++; isFirstOnPage = true;
                    continue;
                }
                // A line holding only "!", or "\!", is a plain page break. Both break kinds raise
                // pageCounter and mark the next block as first on its page.
                if (tLine.matches("^\\\\?!$")) {
                    doc.createParagraph().setPageBreak(true);
                    pageCounter++;
                    isFirstOnPage = true;
                    continue;
                }
                // A trimmed line of exactly four hyphens becomes an empty paragraph with a single
                // bottom border, drawn as a horizontal rule.
                if (tLine.equals("----")) {
                    XWPFParagraph hr = doc.createParagraph(); 
                    hr.setBorderBottom(org.apache.poi.xwpf.usermodel.Borders.SINGLE); 
                    continue;
                }
                
                // Title lines, title= or itle=, put the title logo first when one is cached,
                // otherwise the general logo, and then the title text; both use titleAlign, where
                // anything other than center or right means left.
                if (tLine.matches("^(?:\\\\)?title=(.*)") || tLine.matches("^(?:\\\\)?itle=(.*)")) {
                    byte[] titleLogo = processor.cachedTitleLogoBytes != null ? processor.cachedTitleLogoBytes : processor.cachedLogoBytes;
                    ParagraphAlignment align = ParagraphAlignment.LEFT;
                    if (cfg.titleAlign.equals("center")) align = ParagraphAlignment.CENTER;
                    else if (cfg.titleAlign.equals("right")) align = ParagraphAlignment.RIGHT;

                    if (titleLogo != null) {
                        try {
                            XWPFParagraph p = doc.createParagraph();
                            p.setAlignment(align);
                            
                            // logoTitleMargin is top,right,bottom,left in points, turned into
                            // twips by multiplying by 20; missing parts give 0 except the bottom,
                            // which gives 20 points, that is 400 twips after the paragraph. A
                            // non-number throws inside the try, so the logo is skipped.
                            String[] margins = cfg.logoTitleMargin.split(",");
                            float mt = margins.length > 0 ? Float.parseFloat(margins[0].trim()) : 0f;
                            float mr = margins.length > 1 ? Float.parseFloat(margins[1].trim()) : 0f;
                            float mb = margins.length > 2 ? Float.parseFloat(margins[2].trim()) : 20f;
                            float ml = margins.length > 3 ? Float.parseFloat(margins[3].trim()) : 0f;
                            
                            p.setSpacingBefore((int)(mt * 20f));
                            p.setSpacingAfter((int)(mb * 20f));
                            p.setIndentationLeft((int)(ml * 20f));
                            p.setIndentationRight((int)(mr * 20f));
                            
                            java.awt.image.BufferedImage bimg = javax.imageio.ImageIO.read(new ByteArrayInputStream(titleLogo));
                            // The height is fixed at logoTitleMaxHeight and the width follows the
                            // aspect ratio: a 300x100 logo with max height 60 gets 180x60, and
                            // with logoTitleMaxWidth 120 it is clamped to 120x40. A max width of 0
                            // or less disables the clamp.
                            double ratio = (double)bimg.getWidth() / bimg.getHeight();
                            
                            int renderHeight = cfg.logoTitleMaxHeight; // height sets the size, width follows the aspect ratio
                            int renderWidth = (int)(renderHeight * ratio);

                            // Clamp to the maximum width, keeping the aspect ratio
                            if (cfg.logoTitleMaxWidth > 0 && renderWidth > cfg.logoTitleMaxWidth) {
                                renderWidth = cfg.logoTitleMaxWidth; 
                                renderHeight = (int)(renderWidth / ratio);
                            }
                            
                            p.createRun().addPicture(new ByteArrayInputStream(titleLogo), Document.PICTURE_TYPE_PNG, "logo", Units.toEMU(renderWidth), Units.toEMU(renderHeight));
                        } catch (Exception e) {}
                        titleLogoRendered = true;
                    }
                    // The title text is everything after the first '=', formatted with
                    // titleFontDef and no colour override, so the colour from the font definition
                    // applies.
                    XWPFParagraph p = doc.createParagraph();
                    p.setAlignment(align);
                    applyDocxSpacing(p, cfg.titleFontDef);
                    parseDocxInlineFormatting(tLine.substring(tLine.indexOf("=")+1).trim(), p, null, cfg.titleFontDef, processor.inlineImages, cfg); 
                    continue;
                }
                // The subtitle branch also writes the author line and the version and date block,
                // so these appear only where a subtitle line is present, and again for each one.
                if (tLine.matches("^(?:\\\\)?subtitle=(.*)") || tLine.matches("^(?:\\\\)?ubtitle=(.*)")) { 
                    ParagraphAlignment align = ParagraphAlignment.LEFT;
                    if (cfg.titleAlign.equals("center")) align = ParagraphAlignment.CENTER;
                    else if (cfg.titleAlign.equals("right")) align = ParagraphAlignment.RIGHT;

                    XWPFParagraph p = doc.createParagraph(); 
                    p.setAlignment(align);
                    applyDocxSpacing(p, cfg.titleSubFontDef); 
                    parseDocxInlineFormatting(tLine.substring(tLine.indexOf("=")+1).trim(), p, null, cfg.titleSubFontDef, processor.inlineImages, cfg); 
                    
                    if(!cfg.docAuthor.isEmpty()) { 
                        XWPFParagraph pA = doc.createParagraph(); 
                        pA.setAlignment(align);
                        applyDocxSpacing(pA, cfg.authorFontDef); 
                        // The author paragraph uses authorFontDef with docMetaColor forced as its
                        // colour.
                        parseDocxInlineFormatting(cfg.docAuthor, pA, normalizeHexColor(cfg.docMetaColor), cfg.authorFontDef, processor.inlineImages, cfg); 
                    }
                    
                    if(!cfg.docVersion.isEmpty() || !cfg.docDate.isEmpty()) { 
                        XWPFParagraph vP = doc.createParagraph(); 
                        vP.setAlignment(align);
                        // 600 twips set the version and date block apart. Each entry is a bold
                        // label run followed by a plain value run, both in docMetaColor, and a
                        // line break follows the version so the date starts a new line.
                        vP.setSpacingBefore(600); 
                        String mCol = normalizeHexColor(cfg.docMetaColor); 
                        
                        if(!cfg.docVersion.isEmpty()) { XWPFRun r1 = vP.createRun(); applyDocxFont(r1, cfg.bodyFontDef, mCol); r1.setBold(true); r1.setText("Version: "); XWPFRun r2 = vP.createRun(); applyDocxFont(r2, cfg.bodyFontDef, mCol); r2.setText(cfg.docVersion); vP.createRun().addBreak(); } 
                        if(!cfg.docDate.isEmpty()) { XWPFRun r1 = vP.createRun(); applyDocxFont(r1, cfg.bodyFontDef, mCol); r1.setBold(true); r1.setText("Date: "); XWPFRun r2 = vP.createRun(); applyDocxFont(r2, cfg.bodyFontDef, mCol); r2.setText(cfg.docDate); } 
                    }
                    continue; 
                }
                
                // The toc, images and tables markers match ignoring case, with an optional
                // backslash; each writes a heading from tocHeaderFontDef and then one paragraph
                // per entry.
                if (tLine.matches("^(?i)\\\\?toc$")) {
                    XWPFParagraph titleP = doc.createParagraph();
                    applyDocxSpacing(titleP, cfg.tocHeaderFontDef);
                    if(isFirstOnPage && pageCounter >= 2) titleP.setSpacingBefore(2000);
                    isFirstOnPage = false;
                    // From page 2 on, fixed colours override the font definition for the heading
                    // and the entries; on page 1 the definitions' own colours are used.
                    XWPFRun titleR = titleP.createRun(); applyDocxFont(titleR, cfg.tocHeaderFontDef, pageCounter >= 2 ? "0f172a" : null);
                    titleR.setText(cfg.tocTitle); 
                    for (CreoleProcessor.TocEntry entry : processor.getTocEntries()) {
                        // Level 1 and 2 entries use their own font definitions and every deeper
                        // level shares tocH3FontDef. Indentation grows by 360 twips per level, so
                        // level 3 sits 720 twips in.
                        XWPFParagraph p = doc.createParagraph(); String tDef = entry.level == 1 ? cfg.tocH1FontDef : entry.level == 2 ? cfg.tocH2FontDef : cfg.tocH3FontDef;
                        applyDocxSpacing(p, tDef); p.setIndentationLeft((entry.level - 1) * 360);
                        XWPFRun r = p.createRun(); applyDocxFont(r, tDef, pageCounter >= 2 ? "000000" : null);
                        // Entry text, a fixed dot string and the page number stored in the entry
                        // form a single run.
                        r.setText(entry.text + " ................................................ " + entry.pageNumber);
                    }
                    continue;
                }
                if (tLine.matches("^(?i)\\\\?images$")) {
                    XWPFParagraph titleP = doc.createParagraph();
                    applyDocxSpacing(titleP, cfg.tocHeaderFontDef);
                    if(isFirstOnPage && pageCounter >= 2) titleP.setSpacingBefore(2000);
                    isFirstOnPage = false;
                    
                    XWPFRun titleR = titleP.createRun(); applyDocxFont(titleR, cfg.tocHeaderFontDef, pageCounter >= 2 ? "0f172a" : null);
                    titleR.setText(cfg.imagesTitle); 
                    // Every image entry is listed in processor order with the same caption text
                    // that appears under the image itself.
                    for (CreoleProcessor.ImageEntry entry : processor.getImageEntries()) {
                        XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.tocH2FontDef);
                        XWPFRun r = p.createRun(); applyDocxFont(r, cfg.tocH2FontDef, pageCounter >= 2 ? "000000" : null);
                        r.setText(cfg.imageTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number)) + ": " + entry.altText);
                    }
                    continue;
                }
                if (tLine.matches("^(?i)\\\\?tables$")) {
                    XWPFParagraph titleP = doc.createParagraph();
                    applyDocxSpacing(titleP, cfg.tocHeaderFontDef);
                    if(isFirstOnPage && pageCounter >= 2) titleP.setSpacingBefore(2000);
                    isFirstOnPage = false;
                    
                    XWPFRun titleR = titleP.createRun(); applyDocxFont(titleR, cfg.tocHeaderFontDef, pageCounter >= 2 ? "0f172a" : null);
                    titleR.setText(cfg.tablesTitle); 
                    for (CreoleProcessor.TableEntry entry : processor.getTableEntries()) {
                        XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.tocH2FontDef);
                        XWPFRun r = p.createRun(); applyDocxFont(r, cfg.tocH2FontDef, pageCounter >= 2 ? "000000" : null);
                        // Table entries are listed with tableTemplate, whole-word n replaced by
                        // the entry number, so "Table n" and number 2 give "Table 2: " plus the
                        // caption.
                        r.setText(cfg.tableTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number)) + ": " + entry.caption);
                    }
                    continue;
                }

                // The heading level is the number of leading '=' signs; longer prefixes are tested
                // first so "===" is not caught as level 1. Trailing '=' signs are stripped, so "==
                // Intro ==" gives "Intro" at level 2, and seven or more signs still count as level
                // 6. Each level uses its own font and style definitions, with a fixed colour from
                // page 2 on.
                if (tLine.startsWith("======")) { XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.h6FontDef); if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000); isFirstOnPage = false; applyDocxHeadingStyle(p, cfg.h6StyleDef); parseDocxInlineFormatting(tLine.substring(6).replaceAll("=+$","").trim(), p, pageCounter >= 2 ? "0f172a" : null, cfg.h6FontDef, processor.inlineImages, cfg); }
                else if (tLine.startsWith("=====")) { XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.h5FontDef); if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000); isFirstOnPage = false; applyDocxHeadingStyle(p, cfg.h5StyleDef); parseDocxInlineFormatting(tLine.substring(5).replaceAll("=+$","").trim(), p, pageCounter >= 2 ? "0f172a" : null, cfg.h5FontDef, processor.inlineImages, cfg); }
                else if (tLine.startsWith("====")) { XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.h4FontDef); if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000); isFirstOnPage = false; applyDocxHeadingStyle(p, cfg.h4StyleDef); parseDocxInlineFormatting(tLine.substring(4).replaceAll("=+$","").trim(), p, pageCounter >= 2 ? "0f172a" : null, cfg.h4FontDef, processor.inlineImages, cfg); }
                else if (tLine.startsWith("===")) { XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.h3FontDef); if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000); isFirstOnPage = false; applyDocxHeadingStyle(p, cfg.h3StyleDef); parseDocxInlineFormatting(tLine.substring(3).replaceAll("=+$","").trim(), p, pageCounter >= 2 ? "0f172a" : null, cfg.h3FontDef, processor.inlineImages, cfg); }
                else if (tLine.startsWith("==")) { XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.h2FontDef); if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000); isFirstOnPage = false; applyDocxHeadingStyle(p, cfg.h2StyleDef); parseDocxInlineFormatting(tLine.substring(2).replaceAll("=+$","").trim(), p, pageCounter >= 2 ? "0f172a" : null, cfg.h2FontDef, processor.inlineImages, cfg); }
                else if (tLine.startsWith("=")) { XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.h1FontDef); if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000); isFirstOnPage = false; applyDocxHeadingStyle(p, cfg.h1StyleDef); parseDocxInlineFormatting(tLine.substring(1).replaceAll("=+$","").trim(), p, pageCounter >= 2 ? "0f172a" : null, cfg.h1FontDef, processor.inlineImages, cfg); }
                else if (tLine.startsWith("{{") && tLine.endsWith("}}")) { 
                    // A standalone {{...}} line is a picture: part 0 is an inlineImages key,
                    // either bare or as [img=key;width], and an optional part 1 is the caption.
                    // Without a width the picture is capped at 250 wide.
                    String[] parts = tLine.substring(2, tLine.length()-2).split("\\s*[|;]\\s*"); 
                    java.util.regex.Matcher mUrl = java.util.regex.Pattern.compile("^\\[img=([^\\];]+)(?:;([^\\]]+))?\\]$").matcher(parts[0].trim()); 
                    String urlToUse = parts[0].trim(); 
                    double w = 250.0; 
                    if (mUrl.matches()) { 
                        urlToUse = mUrl.group(1).trim(); 
                        if (mUrl.group(2) != null) w = Double.parseDouble(mUrl.group(2).trim()); 
                    } 
                    // The key must match exactly after trimming; an unknown key gives no picture
                    // but still allows a caption.
                    byte[] bytes = processor.inlineImages.get(urlToUse); 
                    if(bytes != null) { 
                        try {
                            BufferedImage bimg = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
                            // The picture only shrinks: with width 300 a 600x400 image becomes
                            // 300x200, while a 200x100 image keeps its size.
                            double scale = Math.min(w / bimg.getWidth(), 1.0);
                            int scaledWidth = (int)(bimg.getWidth() * scale);
                            int scaledHeight = (int)(bimg.getHeight() * scale);
                            
                            XWPFParagraph p = doc.createParagraph(); 
                            p.setAlignment(ParagraphAlignment.CENTER); 
                            if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000);
                            isFirstOnPage = false;
                            p.createRun().addPicture(new ByteArrayInputStream(bytes), Document.PICTURE_TYPE_PNG, "img", Units.toEMU(scaledWidth), Units.toEMU(scaledHeight));
                        } catch (Exception e) {}
                    } 
                    // imgIndex is the same counter that picks SVG image entries, and it advances
                    // whenever a caption or image bytes exist, so each such line moves that
                    // position on. The caption number is imgIndex + 1, counting from one.
                    if(parts.length>1 || bytes!=null) { 
                        if(parts.length>1){
                            XWPFParagraph cp = doc.createParagraph(); cp.setAlignment(ParagraphAlignment.CENTER); cp.setSpacingAfter(300);
                            XWPFRun cr = cp.createRun(); cr.setItalic(true); cr.setFontSize(10); 
                            cr.setText(cfg.imageTemplate.replaceAll("\\bn\\b", String.valueOf(imgIndex+1)) + ": " + parts[1].trim()); 
                        } 
                        imgIndex++; 
                    } 
                }
                else if (!tLine.isEmpty()) { XWPFParagraph p = doc.createParagraph(); applyDocxSpacing(p, cfg.bodyFontDef); if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000); isFirstOnPage = false; parseDocxInlineFormatting(tLine, p, pageCounter >= 2 ? "000000" : null, cfg.bodyFontDef, processor.inlineImages, cfg); }
            }
            
            // Input that ends while rows or list items are still buffered gets them rendered here.
            if(!tableBuffer.isEmpty()) {
                flushDocxTable(tableBuffer, doc, currentTableMeta, cfg, locTableBorder, locTableBg, locThFont, locTdFont, locThBorder, locTdBorder, processor.inlineImages, pageCounter);
            }
            if(!listBuffer.isEmpty()) {
                flushDocxList(listBuffer, doc, cfg, processor.inlineImages, pageCounter);
            }
            
            // The document is serialised to the stream opened at the start; try-with-resources
            // closes both afterwards.
            doc.write(out);
        } catch (Exception e) { throw new IllegalStateException("DOCX export failed: " + outputPath, e); } 
    }
    
    /**
     * styleDef is bg,width,colour,position,padding; an empty def or one with bg none and width 0 leaves
     * the paragraph as it is. A paragraph without paragraph properties gets them first.
     */
    private void applyDocxHeadingStyle(XWPFParagraph p, String styleDef) {
        if (styleDef == null || styleDef.isEmpty() || styleDef.matches("none,0(,.*)?")) return;
        String[] parts = styleDef.split(",");
        String bg = parts.length > 0 ? parts[0].trim() : "none";
        // A non-numeric width or padding part throws NumberFormatException, which ends the whole
        // export.
        float bw = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 0f;
        String bc = parts.length > 2 ? parts[2].trim() : "#000000";
        String pos = parts.length > 3 ? parts[3].trim().toLowerCase() : "bottom";
        float pad = parts.length > 4 ? Float.parseFloat(parts[4].trim()) : 0f;
        // Paragraph properties are created first because getPPr() below is used without a null
        // check.
        if (!p.getCTP().isSetPPr()) p.getCTP().addNewPPr();
        
        // Any background other than "none" or "transparent" becomes the paragraph's shading fill,
        // so a colour name such as "red" is accepted through normalizeHexColor.
        if (!bg.equals("none") && !bg.equals("transparent")) {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd shd = 
                p.getCTP().getPPr().isSetShd() ? p.getCTP().getPPr().getShd() : p.getCTP().getPPr().addNewShd();
            shd.setFill(normalizeHexColor(bg));
        }
        
        if (bw > 0f) {
            String col = normalizeHexColor(bc);
            // The border size is the width times 4 and the spacing is the padding as given, so
            // width 2 with padding 6 yields sz 8 and space 6; spacing is only written when the
            // padding is above 0.
            java.math.BigInteger sz = java.math.BigInteger.valueOf((long)(bw * 4)); 
            java.math.BigInteger spc = java.math.BigInteger.valueOf((long)pad);
            
            // Only bottom, top, left, right and all draw anything; other positions leave the
            // paragraph without a border. Each setBorder call creates the border element that the
            // getPBdr() calls after it read.
            if (pos.equals("bottom")) {
                p.setBorderBottom(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.getCTP().getPPr().getPBdr().getBottom().setColor(col);
                p.getCTP().getPPr().getPBdr().getBottom().setSz(sz);
                if (pad > 0) p.getCTP().getPPr().getPBdr().getBottom().setSpace(spc);
            } else if (pos.equals("top")) {
                p.setBorderTop(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.getCTP().getPPr().getPBdr().getTop().setColor(col);
                p.getCTP().getPPr().getPBdr().getTop().setSz(sz);
                if (pad > 0) p.getCTP().getPPr().getPBdr().getTop().setSpace(spc);
            } else if (pos.equals("left")) {
                p.setBorderLeft(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.getCTP().getPPr().getPBdr().getLeft().setColor(col);
                p.getCTP().getPPr().getPBdr().getLeft().setSz(sz);
                if (pad > 0) p.getCTP().getPPr().getPBdr().getLeft().setSpace(spc);
            } else if (pos.equals("right")) {
                p.setBorderRight(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.getCTP().getPPr().getPBdr().getRight().setColor(col);
                p.getCTP().getPPr().getPBdr().getRight().setSz(sz);
                if (pad > 0) p.getCTP().getPPr().getPBdr().getRight().setSpace(spc);
            } else if (pos.equals("all")) {
                // For "all" the five border kinds are set to single lines, but colour, size and
                // spacing are not applied to them.
                p.setBorderBetween(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.setBorderBottom(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.setBorderTop(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.setBorderLeft(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
                p.setBorderRight(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
            }
        }
    }

    /**
     * Paints the chart into an ARGB image 1400 pixels wide whose height follows the chart's aspect
     * ratio, capped at 700: a 600x300 chart gives 1400x700 and an 800x200 chart 1400x350. The
     * image is encoded as PNG and added as a centred picture; failures while encoding or inserting
     * are swallowed and leave no picture.
     */
    private void flushDocxChart(CreoleProcessor.ChartEntry chart, XWPFDocument doc, CreoleProcessor.DocumentConfig cfg, boolean isFirstOnPage, int pageCounter) {
        int width = 1400; 
        int height = (int)(width * ((double)chart.height / chart.width)); if(height > 700) height = 700; 
        String type = chart.type.toLowerCase();
        
        // Type names are compared lowercased. pie, donut and donout are drawn as pies, the two
        // horizontal types as bars across, and every other type in the vertical branch, where only
        // "bar" is grouped and anything else, bar_stacked included, is stacked.
        boolean isPie = type.equals("pie") || type.equals("donut") || type.equals("donout");
        boolean isStackedVert = type.equals("bar_stacked");
        boolean isGroupedVert = type.equals("bar");
        boolean isHoriz = type.equals("bar_stacked_horizontal") || type.equals("bar_stacked_horizontal_relative"); 
        boolean isRelative = type.equals("bar_stacked_horizontal_relative");

        // Unpainted ARGB pixels stay transparent, so the chart has no background fill of its own.
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); 
        Graphics2D g2d = bimg.createGraphics(); 
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 
        // Pies use no side padding; other charts keep 250 pixels on the left for axis and category
        // labels and 50 on the right. pt is replaced once the legend has been laid out.
        int pt = 60, pb = 50, pl = isPie ? 0 : 250, pr = isPie ? 0 : 50; 
        
        g2d.setFont(new Font("Arial", Font.PLAIN, 24));
        FontMetrics legFm = g2d.getFontMetrics();
        // Pie slices and their legend swatches take these colours in turn, starting over after the
        // eighth.
        String[] pieColors = {"#3b82f6", "#10b981", "#f59e0b", "#ef4444", "#8b5cf6", "#ec4899", "#14b8a6", "#f97316"}; 
        // A pie's legend names its labels, other charts name their series.
        List<String> legNames = isPie ? chart.labels : chart.seriesNames;
        int totalLegW = 0; 
        for(String name : legNames) {
            totalLegW += 34 + legFm.stringWidth(name) + 30;
        }
        int legX = (width / 2) - (totalLegW / 2); 
        if (legX < 20) legX = 20; 
        
        int legY = height - 20;
        List<List<Integer>> legRows = new ArrayList<>();
        List<Integer> currentRow = new ArrayList<>();
        int currentRowWidth = 0;
        // Items are packed greedily into rows at most width - 40 wide; an item that does not fit
        // opens a new row, and an item wider than that alone still gets a row to itself.
        for (int i = 0; i < legNames.size(); i++) {
            int itemW = 34 + legFm.stringWidth(legNames.get(i)) + 30;
            if (!currentRow.isEmpty() && currentRowWidth + itemW > width - 40) {
                legRows.add(currentRow);
                currentRow = new ArrayList<>();
                currentRowWidth = 0;
            }
            currentRowWidth += itemW;
            currentRow.add(i);
        }
        if (!currentRow.isEmpty()) legRows.add(currentRow);

        for (List<Integer> row : legRows) {
            // The row width counts swatch and text per item and the 30-pixel gap only between
            // items, so each row is centred on what is drawn.
            int rW = 0; for(int i : row) rW += 34 + legFm.stringWidth(legNames.get(i)); rW += (row.size() - 1) * 30;
            int currentX = (width / 2) - (rW / 2);
            for (int i : row) {
                g2d.setColor(parseAwtColor(isPie ? pieColors[i % pieColors.length] : chart.seriesColors.get(i))); 
                g2d.fillRoundRect(currentX, legY - 20, 24, 24, 8, 8);
                g2d.setColor(new Color(71, 85, 105)); g2d.drawString(legNames.get(i), currentX + 34, legY - 2);
                currentX += 34 + legFm.stringWidth(legNames.get(i)) + 30;
            }
            // Rows are drawn upward from 20 pixels above the bottom edge, 35 pixels apart, so the
            // first row sits lowest.
            legY -= 35; 
        }
        // pt grows with the number of legend rows: one row leaves legY at height - 55 and gives pt
        // 75, two rows give pt 110.
        pt = height - legY + 20; 

        int plotH = height - pt - pb; int plotW = width - pl - pr;

        if (isPie) {
            // The pie is centred horizontally at cy = pb + plotH / 2 with a radius 20 below half
            // the smaller of width and plotH. The ring is twice ringWidth thick when that is set,
            // else 40% of the radius.
            int cx = width / 2; int cy = pb + (plotH / 2); int outerR = Math.min(width, plotH) / 2 - 20; 
            int thickness = chart.ringWidth > 0 ? chart.ringWidth * 2 : (int)(outerR * 0.40);
            int innerR = outerR - thickness;
            
            // Slices start at 90 degrees, straight up in Java2D angles, and negative extents run
            // clockwise.
            double startAngle = 90; 
            
            double total = 0; 
            for(int i=0;i<chart.data.size();i++) total += chart.data.get(i)[0]; 
            // A zero total becomes 1 so the division below cannot fail; slices with zero or
            // negative values are skipped and draw nothing. With values 1, 1 and 2 the slices span
            // 90, 90 and 180 degrees clockwise from the top.
            if(total == 0) total = 1; 
            
            for(int i=0;i<chart.data.size();i++) { 
                double val = chart.data.get(i)[0]; 
                if(val <= 0) continue; 
                double extent = -(val / total) * 360.0; 
                g2d.setColor(parseAwtColor(pieColors[i % pieColors.length])); 
                g2d.fillArc(cx - outerR, cy - outerR, outerR * 2, outerR * 2, (int)Math.round(startAngle), (int)Math.round(extent)); 
                startAngle += extent; 
            } 
            
            // For types starting with "don", a white circle of radius innerR is drawn over the
            // centre after all slices, turning the pie into a ring.
            if (type.startsWith("don")) { 
                g2d.setColor(Color.WHITE); 
                g2d.fillOval(cx - innerR, cy - innerR, innerR * 2, innerR * 2); 
            }
            
            g2d.setFont(new Font("Arial", Font.BOLD, 22));
            FontMetrics valFm = g2d.getFontMetrics();
            // A second walk over the same angles places the value labels, so they are painted over
            // every slice.
            startAngle = 90;
            for(int i=0;i<chart.data.size();i++) { 
                double val = chart.data.get(i)[0]; 
                if(val <= 0) continue; 
                double extent = -(val / total) * 360.0; 
                
                // Only slices wider than 10 degrees get a label, placed at the mid-angle: in the
                // middle of the ring for donuts, at 65% of the radius for pies. The sine is
                // subtracted because screen y grows downward.
                if (chart.showLabels && Math.abs(extent) > 10) { 
                    double labelR = type.startsWith("don") ? outerR - (thickness / 2.0) : outerR * 0.65; 
                    double rad = Math.toRadians(startAngle + (extent / 2)); 
                    int txtX = cx + (int)(Math.cos(rad) * labelR); 
                    int txtY = cy - (int)(Math.sin(rad) * labelR); 
                    // Values are shown truncated to whole numbers.
                    String valStr = String.valueOf((int)val); 
                    int vw = valFm.stringWidth(valStr); 
                    g2d.setColor(Color.WHITE);
                    g2d.drawString(valStr, txtX - vw/2, txtY + 8); 
                } 
                startAngle += extent; 
            } 

        } else { 
            g2d.setFont(new Font("Arial", Font.PLAIN, 22));
            if(isHoriz) {
                // Horizontal bars: scaleX maps maxVal to the full plot width, and ticks from 0 to
                // tickCount times tickStep get dashed vertical grid lines with labels below the
                // plot, marked with % for the relative type.
                double scaleX = plotW / chart.maxVal; 
                for(int i=0; i<=chart.tickCount; i++) { 
                    double tickVal = i * chart.tickStep; 
                    int x = pl + (int)(tickVal * scaleX); 
                    g2d.setColor(new Color(226, 232, 240)); 
                    // The dash pattern draws and skips 8 pixels alternately.
                    g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{8.0f}, 0)); 
                    g2d.drawLine(x, pt, x, pt + plotH); 
                    g2d.setColor(new Color(100, 116, 139)); 
                    String tLabel = isRelative ? ((int)tickVal + "%") : String.valueOf((int)tickVal); 
                    int tw = g2d.getFontMetrics().stringWidth(tLabel); 
                    g2d.drawString(tLabel, x - (tw/2), pt + plotH + 30); 
                }
                g2d.setColor(new Color(148, 163, 184)); 
                g2d.setStroke(new BasicStroke(4.0f)); 
                g2d.drawLine(pl, pt, pl, pt + plotH); 
                // Each category gets an equal row and its bar fills the middle 60%: with plotH 500
                // and 5 categories, rows are 100 high and bars 60, starting 20 below each row's
                // top.
                double rowH = (double)plotH / chart.data.size(); 
                double barH = rowH * 0.60; 
                g2d.setFont(new Font("Arial", Font.BOLD, 26)); 
                FontMetrics fm = g2d.getFontMetrics();
                Font valFont = new Font("Arial", Font.BOLD, 22);
                FontMetrics valFm = g2d.getFontMetrics(valFont);
                for(int i=0;i<chart.data.size();i++) { 
                    int y = pt + (int)(i * rowH + (rowH - barH) / 2.0); 
                    g2d.setColor(new Color(51, 65, 85)); 
                    String label = chart.labels.get(i);                     
                    // Category labels are right-aligned 20 pixels left of the axis.
                    int lw = fm.stringWidth(label); g2d.drawString(label, pl - 20 - lw, y + (int)barH/2 + 8);
                    double currentX = pl; 
                    double rowTotal = 0;
                    // The relative type sizes each segment by its share of the row total, so every
                    // row spans the full plot width: values 30 and 10 give 75% and 25%. The
                    // absolute type multiplies each value by scaleX. A row total of zero becomes
                    // 1.
                    if (isRelative) for(int j=0;j<chart.seriesNames.size();j++) rowTotal += chart.data.get(i)[j]; 
                    if(rowTotal == 0) rowTotal = 1; 
                    for(int j=0;j<chart.seriesNames.size();j++) { 
                        double val = chart.data.get(i)[j]; 
                        if(val <= 0) continue; 
                        double barW; String labelText;
                        if(isRelative) { 
                            double pct = (val / rowTotal) * 100.0; 
                            barW = (pct / 100.0) * plotW; 
                            labelText = Math.round(pct) + "%"; 
                        } else { 
                            barW = val * scaleX; 
                            labelText = String.valueOf((int)val);
                        } 
                        g2d.setColor(parseAwtColor(chart.seriesColors.get(j))); 
                        g2d.fillRect((int)currentX, y, (int)barW, (int)barH); 
                        
                        // Segment labels are drawn in white only when the segment is wider than 45
                        // pixels, centred in it.
                        if(chart.showLabels && barW > 45) {
                            g2d.setFont(valFont); g2d.setColor(Color.WHITE);
                            int vw = valFm.stringWidth(labelText); 
                            g2d.drawString(labelText, (int)(currentX + barW/2.0 - vw/2), y + (int)barH/2 + 8);
                        }
                        currentX += barW; 
                    } 
                }
            } else {
                // Grouped bars scale to maxSingleVal, since each bar shows one value, and stacked
                // columns to maxVal, since their segments add up.
                double scaleY = plotH / (isGroupedVert ? chart.maxSingleVal : chart.maxVal);
                for(int i=0; i<=chart.tickCount; i++) { 
                    double tickVal = i * chart.tickStep; 
                    // Tick y positions count up from the bottom of the plot.
                    int y = pt + plotH - (int)(tickVal * scaleY); 
                    g2d.setColor(new Color(226, 232, 240)); 
                    g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{8.0f}, 0)); 
                    g2d.drawLine(pl, y, pl + plotW, y); 
                    g2d.setColor(new Color(100, 116, 139)); 
                    String tLabel = String.valueOf((int)tickVal); 
                    int tw = g2d.getFontMetrics().stringWidth(tLabel); 
                    g2d.drawString(tLabel, pl - 15 - tw, y + 8); 
                }
                g2d.setColor(new Color(148, 163, 184)); 
                g2d.setStroke(new BasicStroke(4.0f)); 
                g2d.drawLine(pl, pt + plotH, pl + plotW, pt + plotH); 
                g2d.drawLine(pl, pt, pl, pt + plotH); 
                // Each category gets an equal share of the plot width, labelled centred below the
                // axis.
                double groupW = (double)plotW / chart.data.size(); 
                
                g2d.setFont(new Font("Arial", Font.BOLD, 24)); 
                FontMetrics fm = g2d.getFontMetrics();
                Font valFont = new Font("Arial", Font.BOLD, 22);
                FontMetrics valFm = g2d.getFontMetrics(valFont);
                Font valFontDark = new Font("Arial", Font.BOLD, 22);

                for(int i=0;i<chart.data.size();i++) { 
                    int groupX = pl + (int)(i * groupW); 
                    g2d.setColor(new Color(51, 65, 85)); 
                    String label = chart.labels.get(i);     
                    int lw = fm.stringWidth(label); g2d.drawString(label, groupX + (int)groupW/2 - lw/2, pt + plotH + 35); 
                    
                    if (isGroupedVert) {
                        // Grouped bars share 80% of the category width, leaving 10% each side, and
                        // each is drawn 2 pixels narrower than its slot: groupW 200 with 4 series
                        // gives 40-pixel slots starting 20 pixels in.
                        double barW = (groupW * 0.8) / chart.seriesNames.size(); 
                        double startX = groupX + (groupW * 0.1); 
                        for(int j=0;j<chart.seriesNames.size();j++) { 
                            double val = chart.data.get(i)[j]; 
                            if(val <= 0) continue; 
                            double h = val * scaleY; 
                            int y = pt + plotH - (int)h; 
                            
                            int x = (int)(startX + (j * barW));
                            g2d.setColor(parseAwtColor(chart.seriesColors.get(j))); 
                            g2d.fillRect(x, y, (int)barW - 2, (int)h); 
                            
                            // Value labels are centred over each bar, 10 pixels above its top.
                            if(chart.showLabels) {
                                g2d.setFont(valFontDark); // bold, dark gray
                                g2d.setColor(new Color(51, 51, 51)); 
                                String valStr = String.valueOf((int)val);
                                int vw = valFm.stringWidth(valStr); 
                                g2d.drawString(valStr, x + (int)barW/2 - vw/2, y - 10); 
                            }
                        }
                    } else {
                        // Stacked columns take the middle 60% of the category; each positive
                        // segment is drawn on top of the last by moving currentY up by its height.
                        double barW = groupW * 0.6; 
                        double startX = groupX + (groupW * 0.2); 
                        int currentY = pt + plotH; 
                        for(int j=0;j<chart.seriesNames.size();j++) { 
                            double val = chart.data.get(i)[j]; 
                            if(val <= 0) continue; 
                            double h = val * scaleY; 
                            currentY -= (int)h; 
                            g2d.setColor(parseAwtColor(chart.seriesColors.get(j))); 
                            g2d.fillRect((int)startX, currentY, (int)barW, (int)h);  
                            
                            // White value labels appear only inside segments taller than 25
                            // pixels, centred vertically.
                            if(chart.showLabels && h > 25) {
                                g2d.setFont(valFont); g2d.setColor(Color.WHITE);
                                String valStr = String.valueOf((int)val);
                                int vw = valFm.stringWidth(valStr); 
                                g2d.drawString(valStr, (int)(startX + barW/2.0 - vw/2), currentY + (int)h/2 + 8);
                            }
                        }
                    }
                }
            }
        } 
        // Disposing releases the graphics context; the pixels stay in bimg for encoding.
        g2d.dispose(); 
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
            javax.imageio.ImageIO.write(bimg, "png", baos); 
            byte[] chartBytes = baos.toByteArray(); 
            
            XWPFParagraph p = doc.createParagraph(); 
            p.setAlignment(ParagraphAlignment.CENTER); 
            // The flag comes from the caller, which clears its own copy after this call.
            if(isFirstOnPage && pageCounter >= 2) p.setSpacingBefore(2000);
            p.setSpacingAfter(200);
            
            // The 1400-pixel image is placed 500 wide, so a 1400x700 image becomes 500x250 on the
            // page.
            double docScale = Math.min(500.0 / width, 1.0);
            int scaledW = (int)(width * docScale);
            int scaledH = (int)(height * docScale);
            
            p.createRun().addPicture(new ByteArrayInputStream(chartBytes), Document.PICTURE_TYPE_PNG, "chart", Units.toEMU(scaledW), Units.toEMU(scaledH)); 
        } catch (Exception e) {}
    }
    
    /**
     * Reads only parts 4 and 5 of a font definition, the space before and after in points, and
     * writes them in twips: "Serif,11,bold,#000,6,3" gives 120 before and 60 after. Shorter
     * definitions leave the spacing untouched.
     */
    private void applyDocxSpacing(XWPFParagraph p, String configStr) {
        if (configStr == null || configStr.isEmpty()) return;
        String[] parts = configStr.split(",");
        if (parts.length > 4) p.setSpacingBefore((int)(Float.parseFloat(parts[4].trim()) * 20));
        if (parts.length > 5) p.setSpacingAfter((int)(Float.parseFloat(parts[5].trim()) * 20));
    }

    /**
     * Applies family, size, bold, italic and colour from a font definition, and a non-null
     * overrideColor replaces the definition's colour. The style part matches by substring, so
     * "bold italic" sets both, and it only ever turns styles on. A size such as "10.5" throws
     * NumberFormatException.
     */
    private void applyDocxFont(XWPFRun r, String configStr, String overrideColor) {
        if (configStr == null || configStr.isEmpty()) return;
        String[] parts = configStr.split(",");
        if (parts.length > 0) r.setFontFamily(parts[0].trim());
        if (parts.length > 1) r.setFontSize(Integer.parseInt(parts[1].trim()));
        if (parts.length > 2) {
            String style = parts[2].trim().toLowerCase();
            if (style.contains("bold")) r.setBold(true);
            if (style.contains("italic")) r.setItalic(true);
        }
        if (overrideColor != null) r.setColor(normalizeHexColor(overrideColor));
        else if (parts.length > 3) r.setColor(normalizeHexColor(parts[3].trim()));
    }

    /**
     * Writes each buffered line as its own zero-spaced paragraph in a single full-width cell
     * shaded with codeBgColor, in a fixed code font at 9pt; the lines skip inline formatting, so
     * markup in them stays literal.
     */
    private void flushDocxCode(List<String> buffer, XWPFDocument doc, CreoleProcessor.DocumentConfig cfg) { 
        XWPFTable table = doc.createTable(1, 1); table.setWidth("100%"); 
        CTTblPr tblPr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr(); 
        CTTblBorders borders = tblPr.isSetTblBorders() ? tblPr.getTblBorders() : tblPr.addNewTblBorders(); 
        XWPFTableCell cell = table.getRow(0).getCell(0); cell.setColor(normalizeHexColor(cfg.codeBgColor)); 
        // The cell's initial empty paragraph is removed so the first line is not preceded by a
        // blank one.
        cell.removeParagraph(0); 
        for(String line : buffer) { 
            XWPFParagraph p = cell.addParagraph(); p.setSpacingBefore(0); p.setSpacingAfter(0); 
            XWPFRun r = p.createRun(); 
            r.setFontFamily("Courier New"); r.setFontSize(9); r.setColor("333333"); 
            r.setText(line); 
        } 
        // The trailing paragraph separates the table from the next block and adds 100 twips above
        // it.
        doc.createParagraph().setSpacingBefore(100); 
    }

    /**
     * Renders a callout as a two-cell table: a 5% cell with the type marker and a 95% cell holding
     * one paragraph per buffered line, both shaded with the type's background, with a thick left
     * border in the type's text colour. Any type other than note, warning or danger uses the info
     * colours and marker.
     */
    private void flushDocxCallout(List<String> buffer, XWPFDocument doc, String type, CreoleProcessor.DocumentConfig cfg, java.util.Map<String, byte[]> inlineImages, int pageCounter) { 
        String bg = cfg.infoBg; String fg = cfg.infoColor; String icon = "i"; 
        if (type.equals("note")) { bg = cfg.noteBg; fg = cfg.noteColor; icon = "!"; } 
        else if (type.equals("warning")) { bg = cfg.warningBg; fg = cfg.warningColor; icon = "!!"; } 
        else if (type.equals("danger")) { bg = cfg.dangerBg; fg = cfg.dangerColor; icon = "X"; }

        int fontSize = 10;
        // The size is the second part of calloutFontDef; a missing or non-numeric part keeps 10.
        try { fontSize = Integer.parseInt(cfg.calloutFontDef.split(",")[1].trim()); } catch(Exception e){}

        XWPFTable table = doc.createTable(1, 2); table.setWidth("100%"); 
        table.setTopBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        table.setBottomBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        table.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        table.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        
        // The left border, size 24 in the callout colour, forms the accent bar beside the text.
        table.setLeftBorder(XWPFTable.XWPFBorderType.SINGLE, 24, 0, normalizeHexColor(fg)); 

        XWPFTableRow row = table.getRow(0); 
        
        XWPFTableCell cell1 = row.getCell(0); cell1.setColor(normalizeHexColor(bg)); 
        cell1.setWidth("5%"); cell1.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        // The marker cell keeps its initial paragraph and writes into it, while the text cell
        // below removes its own.
        XWPFParagraph p1 = cell1.getParagraphs().get(0); p1.setAlignment(ParagraphAlignment.CENTER); 
        XWPFRun r1 = p1.createRun(); r1.setBold(true); r1.setFontSize(fontSize);
        r1.setColor(normalizeHexColor(fg)); r1.setText(icon);
        
        // A missing second cell is created so the text cell always exists.
        XWPFTableCell cell2 = row.getCell(1); if(cell2 == null) cell2 = row.createCell(); cell2.setColor(normalizeHexColor(bg)); 
        cell2.setWidth("95%"); cell2.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        cell2.removeParagraph(0); 
        for(String line : buffer) { 
            XWPFParagraph p2 = cell2.addParagraph(); p2.setSpacingBefore(0); p2.setSpacingAfter(0);
            // Text is black from page 2 on and in the callout's colour on page 1.
            parseDocxInlineFormatting(line, p2, pageCounter >= 2 ? "000000" : fg, cfg.calloutFontDef, inlineImages, cfg); 
        } 
        doc.createParagraph().setSpacingBefore(100); 
    }

    /**
     * Turns one line of markup into runs on p. The text is flattened and rewritten in passes:
     * status and trend tags become internal colour tokens, backtick spans are wrapped in U+E001
     * markers, progress tags become coloured squares, cell layout tags are removed and HTML bold
     * and italic turn into ** and //. One token regex then walks the result: plain text between
     * tokens becomes runs with the current bold, italic and colour, and each token either changes
     * that state or emits its own run. No state carries over from one call to the next.
     */
    private void parseDocxInlineFormatting(String text, XWPFParagraph p, String baseColOverride, String fontDef, java.util.Map<String, byte[]> inlineImages, CreoleProcessor.DocumentConfig config) {
        // Tabs, line breaks and repeated spaces collapse to single spaces, so the whole input
        // renders as one line of runs.
        text = text.replace("\u00A0", " ").replaceAll("[\\r\\n\\t]+", " ").replaceAll(" +", " ").trim();
        
        // Status tags become [c=#hex] tokens, which the loop draws as a filled circle in that
        // colour followed by a space.
        text = text.replaceAll("(?i)\\[status=green\\]", "[c=#10b981]").replaceAll("(?i)\\[status=yellow\\]", "[c=#f59e0b]").replaceAll("(?i)\\[status=orange\\]", "[c=#f97316]").replaceAll("(?i)\\[status=red\\]", "[c=#ef4444]").replaceAll("(?i)\\[status=gray\\]", "[c=#94a3b8]");
        // Trend tags become [t=#hex:u], [t=#hex:d] or [t=#hex:n] tokens and swallow the whitespace
        // after them; [trend=none] is simply removed.
        text = text.replaceAll("(?i)\\[trend=up\\]\\s*", "[t=#ef4444:u]").replaceAll("(?i)\\[trend=down\\]\\s*", "[t=#10b981:d]").replaceAll("(?i)\\[trend=neutral\\]\\s*", "[t=#94a3b8:n]").replaceAll("(?i)\\[trend=none\\]\\s*", "");

        java.util.regex.Matcher mCode = java.util.regex.Pattern.compile("`(.*?)`").matcher(text);
        StringBuffer sbCode = new StringBuffer();
        while (mCode.find()) {
            // Angle brackets in code are escaped so the tag-stripping passes below leave them
            // alone, and quoteReplacement keeps any $ or \ in the code from being read as group
            // references.
            String escaped = mCode.group(1).replace("<", "&lt;").replace(">", "&gt;");
            mCode.appendReplacement(sbCode, java.util.regex.Matcher.quoteReplacement("\uE001" + escaped + "\uE001"));
        }
        mCode.appendTail(sbCode); text = sbCode.toString();

        java.util.regex.Matcher mProg = java.util.regex.Pattern.compile("(?i)\\[progress\\s+color=(#[a-fA-F0-9]{3,6})\\s+value=(\\d+)\\]").matcher(text);
        StringBuffer sbProg = new StringBuffer();
        while (mProg.find()) {
            String c = mProg.group(1); int val = Integer.parseInt(mProg.group(2));
            // The value is rounded to tenths and clamped to 0 to 10 filled squares out of 10: 64
            // gives 6 filled and 4 empty, 150 gives 10 filled.
            int filled = Math.min(10, Math.max(0, Math.round(val / 10f)));
            StringBuilder bar = new StringBuilder();
            bar.append("[color=").append(c).append("]"); for (int k = 0; k < filled; k++) bar.append("■");
            bar.append("[/color][color=#e2e8f0]");      for (int k = filled; k < 10; k++) bar.append("■");
            bar.append("[/color]");
            mProg.appendReplacement(sbProg, java.util.regex.Matcher.quoteReplacement(bar.toString()));
        }
        mProg.appendTail(sbProg); text = sbProg.toString();

        // Cell layout tags such as <tC>, <c2>, <r3>, <bg=...>, <col=...>, <status=...> and bare
        // numbers like <30> are removed from the text.
        text = text.replaceAll("(?i)<([tT][LCR]|c\\d+|r\\d+|bg=[^>]+|col=[^>]+|status=[^>]+|\\d+)>", "");
        // HTML b, strong, i and em pairs are rewritten to ** and // so the token loop toggles
        // them, and every <br> spelling becomes plain <br>.
        text = text.replaceAll("(?i)<b\\b[^>]*>(.*?)</b>", "**$1**").replaceAll("(?i)<strong[^>]*>(.*?)</strong>", "**$1**")
                   .replaceAll("(?i)<i[^>]*>(.*?)</i>", "//$1//").replaceAll("(?i)<em[^>]*>(.*?)</em>", "//$1//")
                   .replaceAll("(?i)<br\\s*/?>", "<br>");

        // At each position the alternatives are tried left to right. "//" right after "http:" or
        // "https:" is not an italic toggle, so URLs stay intact. A [[...]] link may take a third
        // closing bracket, which keeps a link whose text is [img=...] in one token.
        java.util.regex.Matcher tokenMatcher = java.util.regex.Pattern.compile("(\uE001.*?\uE001|\\[c=#[a-fA-F0-9]{3,6}\\]|\\[t=#[a-fA-F0-9]{3,6}:[udn]\\]|■|⬤|🟢|🟡|🟠|🔴|\\*\\*|(?<!https:)(?<!http:)//|\\[color=#[a-fA-F0-9]{3,6}\\]|\\[/color\\]|<br>|\\[[xX]\\]|\\[ \\]|\\[icon=[a-zA-Z0-9_,]+\\]|\\[img=[^\\];]+(?:;[^\\]]+)?\\]|\\[\\[.*?\\]\\]\\]?|\\{\\{.*?\\}\\})").matcher(text);
        
        // currentCol starts as the caller's colour, which may be null to let the font definition's
        // colour apply.
        int lastEnd = 0; boolean isBold = false; boolean isItalic = false; String currentCol = baseColOverride;

        while(tokenMatcher.find()) {
            // Text before the token is written with the bold, italic and colour state in effect up
            // to this point.
            if(tokenMatcher.start() > lastEnd) {
                XWPFRun r = p.createRun(); 
                applyDocxFont(r, fontDef, currentCol); 
                if(isBold) r.setBold(true); 
                if(isItalic) r.setItalic(true); 
                r.setText(text.substring(lastEnd, tokenMatcher.start())); 
            }
            String match = tokenMatcher.group();
            // ** and // flip bold and italic for what follows. [color=#hex] sets the colour of
            // later text and squares, and [/color] restores the caller's colour rather than the
            // one before it, so colour spans do not nest. <br> adds a line break run.
            if(match.equals("**")) isBold = !isBold;
            else if(match.equals("//")) isItalic = !isItalic;
            else if(match.startsWith("[color=")) { int closeBracket = match.indexOf(']'); currentCol = match.substring(7, closeBracket); }
            else if(match.equals("[/color]")) currentCol = baseColOverride; 
            else if(match.equals("<br>")) p.createRun().addBreak();
            
            else if(match.equals("■")) { XWPFRun r = p.createRun(); r.setFontFamily("Segoe UI Symbol"); if(currentCol != null) r.setColor(normalizeHexColor(currentCol)); r.setText("■"); }
            else if(match.startsWith("[c=")) { String c = match.substring(3, match.indexOf(']')); XWPFRun r = p.createRun(); r.setFontFamily("Segoe UI Symbol"); r.setColor(normalizeHexColor(c)); r.setText("⬤ "); }
            else if(match.startsWith("[t=")) { 
                // The colour lies between '=' and ':' and the letter after ':' picks the arrow: u
                // up, d down, anything else, such as n, a right arrow; a thin space follows it.
                String colorStr = match.substring(3, match.indexOf(':')); 
                char dir = match.charAt(match.indexOf(':') + 1); 
                String arrow = "→"; 
                if (dir == 'u') arrow = "↑"; else if (dir == 'd') arrow = "↓"; 
                XWPFRun r = p.createRun(); r.setFontFamily("Segoe UI Symbol"); r.setColor(normalizeHexColor(colorStr)); r.setText(arrow + "\u2009");
            }
            else if(match.equals("⬤") || match.equals("🟢") || match.equals("🟡") || match.equals("🟠") || match.equals("🔴")) {
                // Dot characters are redrawn as ⬤ in a symbol font. The coloured emoji take fixed
                // RGB values, while ⬤ uses currentCol when Color.decode accepts it and black
                // otherwise.
                XWPFRun r = p.createRun(); 
                java.awt.Color c = java.awt.Color.BLACK;
                if (currentCol != null) {
                    try { c = java.awt.Color.decode("#" + currentCol.replace("#", "")); } catch (Exception e) {}
                }
                if(match.equals("🟢")) c = new java.awt.Color(40, 167, 69);
                else if(match.equals("🟡")) c = new java.awt.Color(255, 193, 7);
                else if(match.equals("🟠")) c = new java.awt.Color(253, 126, 20);
                else if(match.equals("🔴")) c = new java.awt.Color(220, 53, 69);
                
                r.setFontFamily("Segoe UI Symbol");
                // Formats the colour as six lowercase hex digits, so RGB 40, 167, 69 gives
                // "28a745".
                r.setColor(String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue())); 
                r.setText("⬤");
            }
            else if(match.toLowerCase().startsWith("[icon=")) {
                // Icons are chosen by substring of the whole token: a name containing "mail" shows
                // an envelope, then "phone" a telephone, and anything else a person.
                XWPFRun r = p.createRun(); r.setFontFamily("Segoe UI Emoji"); if(currentCol != null) r.setColor(normalizeHexColor(currentCol));
                if(match.toLowerCase().contains("mail")) r.setText("✉️ ");
                else if(match.toLowerCase().contains("phone")) r.setText("📞 ");
                else r.setText("👤 ");
            }
            else if(match.startsWith("\uE001") && match.endsWith("\uE001")) { 
                // Inline code drops its two markers and is set one point smaller than the size in
                // fontDef but never below 6: size 10 gives 9, size 6 stays 6. fontDef must have a
                // numeric second part, or this throws and ends the export.
                String codeText = match.substring(1, match.length()-1); 
                XWPFRun r = p.createRun(); 
                r.setFontFamily("Courier New"); r.setFontSize(Math.max(6, Integer.parseInt(fontDef.split(",")[1].trim()) - 1));
                r.setColor("d63384"); r.setText(" " + codeText + " "); 
            }
            else if(match.equalsIgnoreCase("[x]")) { XWPFRun r = p.createRun(); r.setFontFamily("Segoe UI Symbol"); if(currentCol != null) r.setColor(normalizeHexColor(currentCol)); r.setText("☑"); }
            else if(match.equals("[ ]")) { XWPFRun r = p.createRun(); r.setFontFamily("Segoe UI Symbol"); r.setColor("888888"); r.setText("☐"); }
            else if(match.startsWith("[img=")) {
                // For [img=key;width] inside text the width defaults to 250 and the picture is
                // never enlarged, so [img=logo;100] with a 400x200 image gives 100x50. An unknown
                // key draws nothing.
                String inner = match.substring(5, match.length()-1).trim();
                String[] imgParts = inner.split(";");
                String u = imgParts[0].trim();
                byte[] bytes = inlineImages.get(u); 
                if(bytes != null) { 
                    try {
                        double imgW = imgParts.length > 1 ? Double.parseDouble(imgParts[1].trim()) : 250.0;
                        BufferedImage bimg = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
                        double scale = Math.min(imgW / bimg.getWidth(), 1.0);
                        int scaledW = (int)(bimg.getWidth() * scale);
                        int scaledH = (int)(bimg.getHeight() * scale);
                        XWPFRun r = p.createRun(); 
                        r.addPicture(new ByteArrayInputStream(bytes), Document.PICTURE_TYPE_PNG, "inline", Units.toEMU(scaledW), Units.toEMU(scaledH)); 
                    } catch (Exception e) {}
                } 
            }
            else if(match.startsWith("{{") && match.endsWith("}}")) { 
                // {{key|...}} inside text always uses width 250; parts after the key are not read.
                String[] parts = match.substring(2, match.length()-2).split("\\s*[|;]\\s*");
                String u = parts[0].trim(); 
                byte[] bytes = inlineImages.get(u); 
                if(bytes != null) { 
                    try {
                        BufferedImage bimg = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
                        double scale = Math.min(250.0 / bimg.getWidth(), 1.0);
                        int scaledW = (int)(bimg.getWidth() * scale);
                        int scaledH = (int)(bimg.getHeight() * scale);
                        XWPFRun r = p.createRun(); 
                        r.addPicture(new ByteArrayInputStream(bytes), Document.PICTURE_TYPE_PNG, "inline", Units.toEMU(scaledW), Units.toEMU(scaledH)); 
                    } catch (Exception e) {}
                } 
            }
            else if(match.startsWith("[[")) {
                // Strips two characters from each end; for a link ending in "]]]" the third
                // bracket stays at the end of the inner text and closes the [img=...] there.
                String inner = match.substring(2, match.length()-2).trim();
                // Split outside brackets, so an [img=url;width] display stays whole.
                String[] parts = inner.split("\\s*[|;]\\s*(?![^\\[]*\\])"); 
                String url = parts[0].trim(); 
                String linkText = parts.length > 1 ? parts[1].trim() : url; 
                String params = parts.length > 2 ? parts[2].trim() : ""; 
                
                // A third part "btn=key" draws the link text as a button. A key missing from
                // buttonDefs, or a value without a comma, falls back to the "default" entry and
                // then to the built-in value; parts 0, 1, 2 and 4 give background, text colour,
                // size and style.
                if(params.startsWith("btn=")) {
                    String btnKey = params.substring(4).trim();
                    String val = config.buttonDefs.getOrDefault(btnKey, btnKey); 
                    if (!val.contains(",")) val = config.buttonDefs.getOrDefault("default", "#333333,#ffffff,medium,4,solid");
                    
                    String[] btnParts = val.split(",");
                    String bg = btnParts.length > 0 ? btnParts[0].trim() : "#000000";
                    String fg = btnParts.length > 1 ? btnParts[1].trim() : "#ffffff";
                    String sizeStr = btnParts.length > 2 ? btnParts[2].trim().toLowerCase() : "medium";
                    String style = btnParts.length > 4 ? btnParts[4].trim().toLowerCase() : "solid";
                    
                    // xsmall, small, medium and large give 8, 10, 12 and 14 points; any other size
                    // name keeps 12.
                    float fontSize = 12.0f; 
                    if (sizeStr.equals("xsmall")) fontSize = 8.0f; 
                    else if (sizeStr.equals("small")) fontSize = 10.0f; 
                    else if (sizeStr.equals("medium")) fontSize = 12.0f; 
                    else if (sizeStr.equals("large")) fontSize = 14.0f; 
                    
                    // The breaks before and after put the button on a line of its own.
                    p.createRun().addBreak();
                    XWPFRun r = p.createRun(); 
                    r.setBold(true);
                    r.setFontSize((int) fontSize);

                    // Outlined buttons show their text in square brackets with no shading; every
                    // other style shades the run with the background colour.
                    if (style.equals("outlined")) {
                        r.setColor(normalizeHexColor(fg));
                        r.setText("  [" + linkText + "]  ");
                    } else {
                        r.setColor(normalizeHexColor(fg)); 
                        r.setText("  " + linkText + "  ");
                        
                        // Shading goes into the run properties, which are created when the run has
                        // none yet.
                        if (r.getCTR().isSetRPr()) {
                            r.getCTR().getRPr().addNewShd().setFill(normalizeHexColor(bg));
                        } else {
                            r.getCTR().addNewRPr().addNewShd().setFill(normalizeHexColor(bg));
                        }
                    }
                    p.createRun().addBreak();
                } 
                else if (linkText.startsWith("[img=") && linkText.endsWith("]")) { 
                    String innerImg = linkText.substring(5, linkText.length()-1).trim();
                    String[] imgParts = innerImg.split(";");
                    String u = imgParts[0].trim();
                    byte[] bytes = inlineImages.get(u); 
                    if(bytes != null) { 
                        try {
                            double imgW = imgParts.length > 1 ? Double.parseDouble(imgParts[1].trim()) : 250.0;
                            BufferedImage bimg = javax.imageio.ImageIO.read(new ByteArrayInputStream(bytes));
                            double scale = Math.min(imgW / bimg.getWidth(), 1.0);
                            int scaledW = (int)(bimg.getWidth() * scale);
                            int scaledH = (int)(bimg.getHeight() * scale);
                            XWPFRun r = p.createRun(); 
                            r.addPicture(new ByteArrayInputStream(bytes), Document.PICTURE_TYPE_PNG, "inline", Units.toEMU(scaledW), Units.toEMU(scaledH)); 
                        } catch (Exception e) {}
                    } 
                }
                else { 
                    // Any other link becomes underlined text in a fixed colour, keeping the
                    // current bold and italic state; the URL itself shows only when there is no
                    // link text.
                    XWPFRun r = p.createRun(); applyDocxFont(r, fontDef, "0284c7"); 
                    r.setUnderline(UnderlinePatterns.SINGLE); 
                    if(isBold) r.setBold(true); if(isItalic) r.setItalic(true); 
                    r.setText(linkText);
                }
            }
            lastEnd = tokenMatcher.end();
        }
        // Text after the last token is written with the final state.
        if(lastEnd < text.length()) { 
            XWPFRun r = p.createRun(); 
            applyDocxFont(r, fontDef, currentCol);
            if(isBold) r.setBold(true); 
            if(isItalic) r.setItalic(true); 
            r.setText(text.substring(lastEnd)); 
        }
    }

    /**
     * Writes buffered list lines as indented paragraphs with a typed prefix instead of document
     * numbering: bullets change with depth and numbered items carry a dotted path such as "1.2.".
     * Counters live for one buffer only, so numbering starts again after any non-list line.
     */
    private void flushDocxList(List<String> listBuffer, XWPFDocument doc, CreoleProcessor.DocumentConfig cfg, java.util.Map<String, byte[]> inlineImages, int pageCounter) {
        int[] counters = new int[10]; int currentLevel = 0;
        for (String item : listBuffer) {
            int level = 0; char type = item.charAt(0);
            // The depth is the number of leading * and # characters and the last of them sets the
            // type, so "*# x" is a numbered item at depth 2.
            while(level < item.length() && (item.charAt(level) == '*' || item.charAt(level) == '#')) { type = item.charAt(level); level++; }
            String content = item.substring(level).trim();
            
            // Going deeper zeroes the levels just entered; going back up zeroes every level deeper
            // than the new one. "# a", "## b", "## c", "# d" give "1.", "1.1.", "1.2." and "2.".
            if (level > currentLevel) { for(int i=currentLevel; i<level; i++) counters[i]=0; }
            else if (level < currentLevel) { for(int i=level; i<counters.length; i++) counters[i]=0; }
            currentLevel = level;

            XWPFParagraph p = doc.createParagraph();
            // Each level indents 360 twips more.
            p.setIndentationLeft(level * 360); 
            applyDocxSpacing(p, cfg.bodyFontDef);
            
            String prefix = "";
            if(type == '*') {
                String[] bullets = {"•  ", "◦  ", "▪  ", "▫  ", "-  "};
                // Bullets differ for the first five depths and deeper items reuse the fifth.
                prefix = bullets[Math.min(level-1, 4)];
            } else {
                // Only the counter of the current level increases; the prefix joins the counters
                // of all levels down to it.
                counters[level-1]++;
                StringBuilder sb = new StringBuilder();
                for(int i=0; i<level; i++) sb.append(counters[i]).append(".");
                prefix = sb.toString() + " ";
            }
            XWPFRun r = p.createRun(); applyDocxFont(r, cfg.bodyFontDef, pageCounter >= 2 ? "000000" : null); 
            r.setText(prefix);
            // Bold is set on the prefix run only, and only for numbered items;
            // parseDocxInlineFormatting adds the content as further runs.
            if(type == '#') r.setBold(true);
            parseDocxInlineFormatting(content, p, pageCounter >= 2 ? "000000" : null, cfg.bodyFontDef, inlineImages, cfg);
        }
    }

    /**
     * Renders timeline rows as a borderless three-column layout. Header rows and rows with fewer
     * than five cells are skipped; each other row reads phase, date, title, assignee and status
     * from cells 1 to 5. When the phase differs from the row before, a full-width phase row comes
     * first, and every entry gets a right-aligned date, a coloured status dot and a bold title
     * over an assignee and status line.
     */
    private void flushDocxTimeline(List<String> tableBuffer, XWPFDocument doc, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig cfg, java.util.Map<String, byte[]> inlineImages, int pageCounter) {
        if (tableBuffer.isEmpty()) return;
        
        XWPFTable t = doc.createTable(1, 3);
        // The row createTable adds is removed at once, so all rows come from createRow in input
        // order.
        t.removeRow(0);
        
        t.setTopBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setBottomBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setLeftBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        t.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");

        String currentPhase = "";

        for (String row : tableBuffer) {
            if (row.contains("|=")) continue; 
            
            // Splitting on "|" leaves an empty first element, so "|Phase|Date|Title|Owner|Done|"
            // gives six elements and cells 1 to 5 hold the values.
            String[] cells = row.split("\\|");
            if (cells.length < 6) continue; 
            
            // Date and assignee lose status tags and any <...> tags, the title keeps its markup
            // for inline formatting, and the status keeps its [status=...] tags until the dot
            // colour has been chosen.
            String rawPhase = cells[1].trim();
            String date = cells[2].trim().replaceAll("(?i)\\[status=[^\\]]+\\]", "").replaceAll("<[^>]*>", "");
            String title = cells[3].trim();
            String resp = cells[4].trim().replaceAll("(?i)\\[status=[^\\]]+\\]", "").replaceAll("<[^>]*>", "");
            String status = cells[5].trim().replaceAll("<[^>]*>", "");
            
            // Consecutive rows with the same phase text share one phase row; the comparison is
            // exact, so a changed space starts a new phase.
            if (!rawPhase.equals(currentPhase)) {
                // A phase may carry a subtitle after ";;", shown after a dash in the body font; **
                // markers are removed from the phase name before formatting.
                String[] phaseParts = rawPhase.split(";;");
                XWPFTableRow pr = t.createRow();
                
                // A new row may come without cells or with three; the phase row keeps one cell,
                // which spans the three columns
                XWPFTableCell pCell = pr.getCell(0);
                if (pCell == null) pCell = pr.createCell();
                
                // Cells past the first are removed until one remains, from both the row's cell
                // list and its XML.
                while (pr.getTableCells().size() > 1) { pr.removeCell(1); pr.getCtRow().removeTc(1); }

                CTTcPr tcpr = pCell.getCTTc().isSetTcPr() ? pCell.getCTTc().getTcPr() : pCell.getCTTc().addNewTcPr();
                // The single cell spans all three grid columns.
                tcpr.addNewGridSpan().setVal(BigInteger.valueOf(3));
                
                XWPFParagraph p = pCell.getParagraphs().get(0);
                applyDocxSpacing(p, cfg.timelinePhaseFontDef);
                parseDocxInlineFormatting(phaseParts[0].trim().replaceAll("\\*\\*", ""), p, pageCounter >= 2 ? "000000" : normalizeHexColor(cfg.baseColor), cfg.timelinePhaseFontDef, inlineImages, cfg);
                
                if (phaseParts.length > 1) {
                    XWPFRun sep = p.createRun(); sep.setText("   —   ");
                    parseDocxInlineFormatting(phaseParts[1].trim(), p, pageCounter >= 2 ? "000000" : normalizeHexColor(cfg.baseColor), cfg.bodyFontDef, inlineImages, cfg);
                }
                currentPhase = rawPhase;
            }
            
            XWPFTableRow er = t.createRow();
            
            // A new row may come without cells; add the missing ones
            XWPFTableCell cDate = er.getCell(0); if (cDate == null) cDate = er.createCell();
            XWPFTableCell cDot = er.getCell(1); if (cDot == null) cDot = er.createCell();
            XWPFTableCell cContent = er.getCell(2); if (cContent == null) cContent = er.createCell();
            
            // Widths are 20% date, 5% dot and 75% content on each entry row.
            cDate.setWidth("20%"); cDot.setWidth("5%"); cContent.setWidth("75%");
            
            XWPFParagraph pd = cDate.getParagraphs().get(0);
            pd.setAlignment(ParagraphAlignment.RIGHT); applyDocxSpacing(pd, cfg.timelineDateFontDef);
            // Dates use timelineDateFontDef without a colour override.
            XWPFRun rd = pd.createRun(); applyDocxFont(rd, cfg.timelineDateFontDef, null); rd.setText(date);
            
            String dotChar = "⚪"; String dotColor = "cccccc"; 
            
            // Status words are matched by substring, ignoring case, group by group in this order,
            // and the first group that matches sets the dot and its colour; "Blocked" lands in the
            // last group, and a status matching no group keeps the ⚪ dot and cccccc colour.
            if (status.toLowerCase().contains("done") || status.toLowerCase().contains("status=green") || status.toLowerCase().contains("active") || status.toLowerCase().contains("completed") || status.toLowerCase().contains("resolved")) { dotChar = "⬤"; dotColor = "10b981"; } 
            else if (status.toLowerCase().contains("progress") || status.toLowerCase().contains("status=yellow") || status.toLowerCase().contains("monitored") || status.toLowerCase().contains("analyzing")) { dotChar = "⬤"; dotColor = "f59e0b"; } 
            else if (status.toLowerCase().contains("warning") || status.toLowerCase().contains("testing") || status.toLowerCase().contains("forwarded") || status.toLowerCase().contains("status=orange") || status.toLowerCase().contains("risk")) { dotChar = "⬤"; dotColor = "f97316"; } 
            else if (status.toLowerCase().contains("error") || status.toLowerCase().contains("status=red") || status.toLowerCase().contains("fail") || status.toLowerCase().contains("open") || status.toLowerCase().contains("blocked") || status.toLowerCase().contains("new")) { dotChar = "⬤"; dotColor = "ef4444"; } 
            
            // Status tags and dot characters are removed only after the colour is chosen, since
            // the match above reads them.
            status = status.replaceAll("(?i)\\[status=[^\\]]+\\]", "").replaceAll("(?i)<status=[^>]+>", "").replaceAll("[🟢🟡🟠🔴⚪⬤]", "").trim();
            
            XWPFParagraph pDot = cDot.getParagraphs().get(0);
            pDot.setAlignment(ParagraphAlignment.CENTER); pDot.setSpacingBefore(100);
            XWPFRun rDot = pDot.createRun(); 
            rDot.setFontFamily("Segoe UI Emoji"); 
            rDot.setFontSize(10); 
            rDot.setColor(normalizeHexColor(dotColor)); 
            rDot.setText(dotChar);
            
            CTTcPr tcprC = cContent.getCTTc().isSetTcPr() ? cContent.getCTTc().getTcPr() : cContent.getCTTc().addNewTcPr();
            CTTcBorders bC = tcprC.isSetTcBorders() ? tcprC.getTcBorders() : tcprC.addNewTcBorders();
            
            XWPFParagraph pC1 = cContent.getParagraphs().get(0);
            pC1.setSpacingBefore(100); pC1.setSpacingAfter(0); 
            // The title is wrapped in ** so it renders bold.
            parseDocxInlineFormatting("**" + title + "**", pC1, pageCounter >= 2 ? "000000" : "333333", cfg.bodyFontDef, inlineImages, cfg);
            
            XWPFParagraph pC2 = cContent.addParagraph();
            pC2.setSpacingBefore(40); pC2.setSpacingAfter(200);
            XWPFRun rC2 = pC2.createRun(); rC2.setFontFamily("Arial"); rC2.setFontSize(9); rC2.setColor("888888");
            
            String cleanStatus = status.replaceAll("🟢|🟡|🟠|🔴|⚪|⬤", "").trim();
            // The labels are fixed English text; the status value follows as a separate bold run
            // in the dot's colour.
            rC2.setText("Assignee: " + resp + "  |  Status: ");
            
            XWPFRun rC2Status = pC2.createRun();
            rC2Status.setFontFamily("Arial"); rC2Status.setFontSize(9); rC2Status.setBold(true);
            rC2Status.setColor(normalizeHexColor(dotColor)); 
            rC2Status.setText(cleanStatus);
        }
    }

    /**
     * Renders ordinary table rows and passes timeline tables to flushDocxTimeline. A first pass
     * counts each row's columns, colspans included, to size the grid; a second pass reads each
     * cell's leading <...> option tags, fills the cell and sets its shading, span, width,
     * alignment and font, then removes the cells a span covers. The loc* arguments carry the table
     * styles to use.
     */
    private void flushDocxTable(List<String> tableBuffer, XWPFDocument doc, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig cfg, String locTableBorder, String[] locTableBg, String locThFont, String locTdFont, String locThBorder, String locTdBorder, java.util.Map<String, byte[]> inlineImages, int pageCounter) { 
        if (tableBuffer.isEmpty()) return; 
        
        if (meta != null && meta.isTimeline) {
            flushDocxTimeline(tableBuffer, doc, meta, cfg, inlineImages, pageCounter);
            return;
        }
        
        // For example "|=A|<c2>B|" splits into "", "=A" and "<c2>B" and counts 1 + 2 = 3 columns;
        // the widest row sets maxCols.
        int maxCols = 0; 
        for(String row : tableBuffer) { 
            int cols = 0; 
            String[] cells = row.split("\\|"); 
            for(int i=1; i<cells.length; i++) { 
                String cell = cells[i].trim(); 
                int cspan = 1; 
                if(cell.startsWith("=")) cell = cell.substring(1).trim(); 
                while(cell.startsWith("<")) { 
                    int endIdx = cell.indexOf('>'); if(endIdx == -1) break; 
                    String innerTag = cell.substring(1, endIdx).trim(); 
                    // A leading HTML formatting tag ends option parsing, so a cell starting with
                    // <b> keeps it as content.
                    if (innerTag.matches("^(?i)(/?b|/?i|/?strong|/?em|/?br|/?span|/?img|/?a)(\\s.*)?$")) break; 
                    for(String tag : innerTag.split(",")) if(tag.trim().toLowerCase().matches("c\\d+")) cspan = Integer.parseInt(tag.trim().substring(1)); 
                    cell = cell.substring(endIdx + 1).trim(); 
                } 
                cols += cspan; 
            } 
            maxCols = Math.max(maxCols, cols); 
        } 
        // Rows that hold no cells produce no table.
        if(maxCols == 0) return;
        
        // Every buffered line gets a document row, header rows included.
        XWPFTable table = doc.createTable(tableBuffer.size(), maxCols);
        
        table.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        table.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        table.setLeftBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");
        table.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "FFFFFF");

        // Entry width and alignment are used when a table marker supplied an entry; otherwise the
        // table spans the full width.
        if(meta != null) { 
            table.setWidth(meta.widthPct + "%"); 
            CTTblPr tblPr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr(); 
            if (meta.alignment.equals("center")) { 
                CTJc jc = tblPr.isSetJc() ? tblPr.getJc() : tblPr.addNewJc(); 
                jc.setVal(STJc.CENTER); 
            } else if (meta.alignment.equals("right")) { 
                CTJc jc = tblPr.isSetJc() ? tblPr.getJc() : tblPr.addNewJc(); 
                jc.setVal(STJc.RIGHT); 
            } 
        } else table.setWidth("100%");

        // Only the outer top and bottom borders come from the table border config
        String[] tblB = locTableBorder.split(",");
        // locTableBorder must be "width,colour"; a single part throws. Width 1.5 gives border size
        // 12, and a width of 0 leaves the top and bottom borders as createTable set them.
        float globalBorderW = Float.parseFloat(tblB[0]); 
        String globalBorderC = tblB[1].replace("#", "");
        if (globalBorderW > 0) {
            int sz = (int)(globalBorderW * 8); 
            table.setTopBorder(XWPFTable.XWPFBorderType.SINGLE, sz, 0, normalizeHexColor(globalBorderC)); 
            table.setBottomBorder(XWPFTable.XWPFBorderType.SINGLE, sz, 0, normalizeHexColor(globalBorderC)); 
        }
                
        // dataRowIdx counts rows without a header cell, so background colours cycle over data rows
        // only: with two colours, data rows 1, 2 and 3 take colours 0, 1 and 0.
        int dataRowIdx = 0;

        for(int i=0; i<tableBuffer.size(); i++) { 
            XWPFTableRow docRow = table.getRow(i); 
            // A row counts as a header row if "|=" appears anywhere in it, while each cell is a
            // header cell only if its own text starts with '='.
            boolean hasHeader = tableBuffer.get(i).contains("|="); 
            if (!hasHeader) dataRowIdx++;
            
            String[] cells = tableBuffer.get(i).split("\\|"); 
            int colIndex = 0; 
            // The cells a colspan covers leave the row after it, so the row keeps the grid's width.
            List<XWPFTableCell> spannedCells = new ArrayList<>();
            
            for(int j=1; j<cells.length; j++) { 
                String content = cells[j].trim(); 
                int colspan = 1; 
                
                int cellWidthPct = 0; 
                ParagraphAlignment alignment = ParagraphAlignment.LEFT; 
                
                boolean isHeader = content.startsWith("="); 
                if(isHeader) content = content.substring(1).trim(); 
                
                String bgOverride = null; String colOverride = null; String statusPrefix = null;
                
                // Options may be combined in one tag or spread over several: "<bg=#eee,c2>x" and
                // "<bg=#eee><c2>x" both shade the cell and span two columns. Recognised options
                // are col=, bg=, cN, tL, tC, tR and a bare width percentage.
                while(content.startsWith("<")) { 
                    int endIdx = content.indexOf('>'); 
                    if(endIdx == -1) break; 
                    
                    String innerTag = content.substring(1, endIdx).trim(); 
                    
                    if (innerTag.matches("^(?i)(/?b|/?i|/?strong|/?em|/?br|/?span|/?img|/?a)(\\s.*)?$")) break; 
                    
                    for(String tag : innerTag.split(",")) { 
                        tag = tag.trim(); 
                        if(tag.toLowerCase().startsWith("col=")) colOverride = tag.substring(4); 
                        else if(tag.toLowerCase().startsWith("bg=")) bgOverride = tag.substring(3); 
                        else if(tag.toLowerCase().matches("c\\d+")) colspan = Integer.parseInt(tag.substring(1)); 
                        else if(tag.toLowerCase().matches("t[lcr]")) { 
                            String alignTag = tag.substring(1).toUpperCase(); 
                            if(alignTag.equals("C")) alignment = ParagraphAlignment.CENTER; 
                            else if(alignTag.equals("R")) alignment = ParagraphAlignment.RIGHT; 
                        } 
                        else if(tag.matches("\\d+")) cellWidthPct = Integer.parseInt(tag); 
                    } 
                    content = content.substring(endIdx + 1).trim(); 
                }

                // Cells past maxCols are not rendered, but colIndex still advances.
                if(colIndex < maxCols) { 
                    XWPFTableCell cell = docRow.getCell(colIndex); 
                    if(cell == null) cell = docRow.createCell(); 
                    
                    // Header cells use thBgColor, data cells the row colour by data index, and
                    // "FFFFFF" when none are configured. A result of exactly "FFFFFF" is not
                    // applied, so such cells keep no fill.
                    String cellBgStr = isHeader ? cfg.thBgColor.replace("#","") : (locTableBg.length > 0 ? locTableBg[Math.max(0, dataRowIdx - 1) % locTableBg.length].replace("#","") : "FFFFFF"); 
                    if(bgOverride != null) cellBgStr = bgOverride.replace("#",""); 
                    if (!cellBgStr.equals("FFFFFF")) cell.setColor(normalizeHexColor(cellBgStr)); 
                    
                    CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr(); 
                    
                    // gridSpan is written only for a span above one and only once per cell.
                    if(colspan > 1 && !tcPr.isSetGridSpan()) tcPr.addNewGridSpan().setVal(java.math.BigInteger.valueOf(colspan)); 
                    // Covered cells are noted here and removed after the row, so the indexes used
                    // above still point at the right cells.
                    for (int k = 1; k < colspan && colIndex + k < maxCols; k++) spannedCells.add(docRow.getCell(colIndex + k));
                    if(cellWidthPct > 0) cell.setWidth(cellWidthPct + "%"); 
                    
                    String fontDef = isHeader ? locThFont : locTdFont;
                    if (meta != null && meta.compact) fontDef = makeCompactFont(fontDef, false);
                    // Heatmap tables get their size part set to 7.
                    if (meta != null && meta.isHeatmap) fontDef = makeCompactFont(fontDef, true);
                    
                    int spaceTop = isHeader ? 80 : 60; int spaceBot = isHeader ? 80 : 60;
                    // Compact tables pad each cell by 20 twips top and bottom; others use 80 for
                    // headers and 60 for data.
                    if (meta != null && meta.compact) { spaceTop = 20; spaceBot = 20; }
                    
                    // A <br> splits the cell into paragraphs; only the first gets space before and
                    // only the last space after.
                    String[] lines = content.split("(?i)<br\\s*/?>"); 
                    cell.removeParagraph(0); 
                    
                    String overrideColor = colOverride != null ? colOverride : null;
                    // Data cells after page 1 default to black; header cells keep their font
                    // colour unless col= sets one.
                    if (overrideColor == null && !isHeader && pageCounter >= 2) overrideColor = "000000";

                    for(int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                        XWPFParagraph p = cell.addParagraph(); 
                        p.setAlignment(alignment); 
                        p.setSpacingBefore(lineIdx == 0 ? spaceTop : 0); 
                        p.setSpacingAfter(lineIdx == lines.length - 1 ? spaceBot : 0);
                        
                        String line = lines[lineIdx].trim();
                        // Header lines without ** are wrapped to render bold; a line that already
                        // contains ** is left as written.
                        if(isHeader && !line.contains("**")) line = "**" + line + "**"; 
                        parseDocxInlineFormatting(line, p, overrideColor, fontDef, inlineImages, cfg); 
                    }
                } 
                // colIndex moves by the span, so the next cell lands after the covered columns.
                colIndex += colspan; 
            } 
            // removeCell drops the cell from the row's list only, removeTc from the document.
            for (XWPFTableCell spanned : spannedCells) { int at = docRow.getTableCells().indexOf(spanned); docRow.removeCell(at); docRow.getCtRow().removeTc(at); }
        } 
        // A non-blank caption follows the table; noPrefix writes it alone, otherwise tableTemplate
        // with n replaced comes first, as in "Table 2: Costs".
        if(meta != null && meta.caption != null && !meta.caption.trim().isEmpty()) { 
            XWPFParagraph cp = doc.createParagraph(); 
            cp.setAlignment(ParagraphAlignment.CENTER); 
            cp.setSpacingAfter(300); 
            cp.setSpacingBefore(100); 
            XWPFRun cr = cp.createRun(); 
            cr.setItalic(true); cr.setFontSize(10); 
            cr.setText(meta.noPrefix ? meta.caption : cfg.tableTemplate.replaceAll("\\bn\\b", String.valueOf(meta.number)) + ": " + meta.caption); 
        } 
    }
}
