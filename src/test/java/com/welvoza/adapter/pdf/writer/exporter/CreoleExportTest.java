/*
 * Runs the command-line entry point CreoleExport.main on Creole files written to a temporary
 * folder and inspects the file it produces. The format follows the output file's extension. A PDF
 * is checked through PdfReader text extraction, raw content streams and named destinations, a DOCX
 * through the XWPF model, and an XLSX through the XSSF workbook. Inputs mix key=value config
 * lines, block macros, a title-page template and lone "!" or "?" lines that start new pages.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleNamedDestination;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreoleExportTest {

    @TempDir
    Path dir;

    /**
     * Shared input with a toc marker, headings (one marked [notoc]), a captioned table with width
     * and alignment, a list, an info callout, a styled section, a bar chart, a barcode and a QR
     * code. The first PDF test puts title-page settings in front of it, and the DOCX and XLSX
     * tests reuse it.
     */
    static final String BODY = String.join("\n",
            "toc",
            "",
            "= Introduction",
            "This is the **introduction** text.",
            "",
            "== Scope [notoc]",
            "Only the scope paragraph.",
            "",
            "== Results",
            "table=Revenue by region|80|center",
            "|= Region |= Revenue |",
            "| North | 1200 |",
            "| South | 800 |",
            "",
            "* First item",
            "* Second item",
            "",
            "<<info>>",
            "Please note this callout.",
            "<</info>>",
            "",
            "<<section header=Summary Box style=boxRounded>>",
            "Section body text.",
            "<</section>>",
            "",
            "[chart=Sales, type=bar]",
            "|= Category |= Sales |",
            "| Q1 | 10 |",
            "| Q2 | 20 |",
            "[/chart]",
            "",
            "[barcode=code128;ABC-12345;title=Order number]",
            "",
            "[qr=https://example.org/q;size=60;title=Scan me]",
            "");

    /**
     * Always writes to the same doc.creole in the test's folder, overwriting any earlier input,
     * and returns its path for main.
     */
    private Path creole(String text) throws Exception {
        Path in = dir.resolve("doc.creole");
        Files.write(in, text.getBytes(StandardCharsets.UTF_8));
        return in;
    }

    private static String pageText(PdfReader reader, int page) throws Exception {
        return new PdfTextExtractor(reader).getTextFromPage(page);
    }

    /**
     * A blank A4 page carrying a single space. iText will not close a document that has no
     * content, so the space makes the page exist.
     */
    private Path titleTemplate() throws Exception {
        Path template = dir.resolve("title.pdf");
        Document blank = new Document(PageSize.A4);
        PdfWriter.getInstance(blank, new FileOutputStream(template.toFile()));
        blank.open();
        blank.add(new Paragraph(" "));
        blank.close();
        return template;
    }

    @Test
    void pdfShowsTitlePageTocAndEveryBlock() throws Exception {
        Path template = titleTemplate();
        // The lines before the first lone "!" configure the title page with the template and a
        // title. BODY follows after that page.
        Path in = creole("template_title_page=" + template + "\ntitle=Quarterly Report\n!\n" + BODY);
        Path out = dir.resolve("doc.pdf");

        CreoleExport.main(new String[] { in.toString(), out.toString() });

        PdfReader reader = new PdfReader(out.toString());
        // The title page plus at least one content page; everything else is checked from page 2
        // on.
        assertTrue(reader.getNumberOfPages() >= 2);
        assertTrue(pageText(reader, 1).contains("Quarterly Report"));
        // The title page holds only the title, so the first heading must start on a later page.
        assertTrue(!pageText(reader, 1).contains("Introduction"));
        StringBuilder text = new StringBuilder();
        for (int page = 2; page <= reader.getNumberOfPages(); page++) text.append(pageText(reader, page)).append('\n');
        String content = text.toString();
        for (String expected : new String[] { "Table of Contents", "Introduction", "North", "1200", "First item",
                "Please note this callout.", "Summary Box", "Section body text.", "Q1", "Order number", "Scan me" }) {
            assertTrue(content.contains(expected), expected + " missing in:\n" + content);
        }
        // the TOC lists "Results" but leaves out the heading marked [notoc]
        assertEquals(2, content.split("Results", -1).length - 1);
        // With a limit of -1, split keeps trailing empty pieces, so the piece count minus one
        // equals the number of occurrences. "Results" appears twice (TOC line and heading), and
        // "Scope" once (heading only).
        assertEquals(1, content.split("Scope", -1).length - 1);
        assertTrue(!content.contains("[notoc]"));
        reader.close();
    }

    @Test
    void pdfPageHeaderOnContentPagesSectionInTocAndNoConfigLines() throws Exception {
        // The page_header block must print on content pages but not on the title page. The
        // pageHeaderHeight, bodyFontDef and progressEmptyColor lines only configure the output and
        // must not reach the text.
        Path in = creole("template_title_page=" + titleTemplate() + "\ntitle=Report\npageHeaderHeight=40\n"
                + "bodyFontDef=Helvetica,11,normal,#000000,0,4\nprogressEmptyColor=#e2e8f0\n"
                + "<<page_header>>\nACME letterhead\n<</page_header>>\n!\ntoc\n!\n= Intro\nOctober was busy.\n!\n"
                + "<<section header=Scope toc=h2>>\nIn scope.\n<</section>>\n?\n= Results\nDone.\n");
        Path out = dir.resolve("doc.pdf");

        CreoleExport.main(new String[] { in.toString(), out.toString() });

        PdfReader reader = new PdfReader(out.toString());
        // Five pages: title, TOC, Intro, the section, and Results, each after a lone "!" or "?"
        // line.
        assertEquals(5, reader.getNumberOfPages());
        // The header skips the title page.
        assertFalse(pageText(reader, 1).contains("ACME"));
        StringBuilder text = new StringBuilder();
        for (int page = 2; page <= 5; page++) {
            assertTrue(pageText(reader, page).contains("ACME letterhead"), "no header on page " + page);
            // the full-page header overlay stands at the page origin, turned on the landscape page
            assertTrue(new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1)
                    .matches("(?s).*q (1 0 0 1 0 0|0 -1 1 0 0 595) cm\\s*/Xf\\d+ Do.*"), "header off page " + page);
            text.append(pageText(reader, page));
        }
        assertTrue(text.toString().contains("October was busy."));
        // Config keys must never appear as printed text.
        assertFalse(text.toString().matches("(?s).*(FontDef|pageHeaderHeight|progressEmptyColor).*"), text.toString());
        // the section and the heading after it each lead to their own page
        Map<Object, Object> dests = SimpleNamedDestination.getNamedDestination(reader, false);
        // Each named destination maps to a string beginning with its page number. sec-1 is Intro
        // on page 3, sec-2 the section on page 4, and sec-3 Results on page 5.
        assertTrue(((String) dests.get("sec-1")).startsWith("3 "), dests.toString());
        assertTrue(((String) dests.get("sec-2")).startsWith("4 "), dests.toString());
        assertTrue(((String) dests.get("sec-3")).startsWith("5 "), dests.toString());
        reader.close();
    }

    @Test
    void pdfKeepsCodeBlocksLineBreaksSectionImagesAndImageLinks() throws Exception {
        // Written under target in the working directory, because local images are read only from
        // below it; a file in the temporary folder would be refused.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", Path.of("target", "link-pic.png").toFile());
        // The lines cover a <br> and <b> line, a {{{ }}} block whose content looks like markup,
        // and a section holding SVG. They also cover a missing image, a chart placeholder with no
        // matching chart inside a table cell, an image used as a link label, and an info callout.
        Path in = creole(String.join("\n",
                "Line one<br>then <b>bold</b>", "",
                "{{{", "<?xml version=\"1.0\"?>", "<<section header=InCode>>", "}}}", "",
                "After the code.", "",
                "<<section header=Box>>", "<svg width='10' height='10'>", "</svg>", "<</section>>", "",
                "{{missing.png|Lost picture}}", "",
                "| <<chart=7>> | x |", "",
                "[[https://example.org|[img=target/link-pic.png;60]]]", "",
                "<<info>>", "Note text.", "<</info>>"));
        Path out = dir.resolve("doc.pdf");

        CreoleExport.main(new String[] { in.toString(), out.toString() });

        PdfReader reader = new PdfReader(out.toString());
        String text = pageText(reader, 1);
        // <br> yields a line break, and <b> drops its tags but keeps the word.
        assertTrue(text.matches("(?s).*Line one\\s*\n\\s*then bold.*"), text);
        // Markup inside the code block is printed verbatim instead of opening a section.
        assertTrue(text.contains("<<section header=InCode>>") && text.contains("After the code."), text);
        // the SVG block's placeholder stands inside its section, after the header
        assertTrue(text.matches("(?s).*Box\\s*\n\\s*\\[SVG Rendering Error: Lost picture\\].*"), text);
        assertTrue(text.contains("x") && text.contains("Note text."), text);
        // The linked image is drawn, not printed as its markup.
        assertFalse(text.contains("[img="), text);
        PdfDictionary link = reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0);
        assertEquals("https://example.org", link.getAsDict(PdfName.A).getAsString(PdfName.URI).toString());
        // the callout's shading lies under its coloured left border
        String content = new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1);
        // The callout border's stroke colour (upper-case RG) must come after the shading's fill
        // colour (lower-case rg), which means the shading is painted first.
        int border = content.indexOf("0.19216 0.43922 0.56078 RG");
        assertTrue(border > 0 && content.indexOf("0.85098 0.92941 0.96863 rg") < border, content);
        reader.close();
    }

    @Test
    void docxHoldsHeadingsParagraphsAndTable() throws Exception {
        Path out = dir.resolve("doc.docx");

        // BODY ends with a newline, so the font definition stands on a line of its own. "\\\\" in
        // Java source is two backslashes, the Creole line break, which becomes a newline in the
        // paragraph text.
        CreoleExport.main(new String[] { creole(BODY + "h1FontDef=Helvetica,18,bold,#003366,15,5\nFirst line\\\\second line\n").toString(), out.toString() });

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out.toFile()))) {
            String text = doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n"));
            assertTrue(text.contains("Introduction"), text);
            assertTrue(text.contains("This is the introduction text."), text);
            assertTrue(text.contains("First item"), text);
            assertTrue(text.contains("First line\nsecond line"), text);
            assertFalse(text.contains("FontDef"), text);
            // The table is picked by its content because other tables may come before it in the
            // document.
            XWPFTable table = doc.getTables().stream().filter(t -> t.getText().contains("North")).findFirst().orElseThrow();
            // Row 0 is the header row. Cell texts are trimmed because the Creole cells carry
            // padding spaces.
            assertEquals("Region", table.getRow(0).getCell(0).getText().trim());
            assertEquals("1200", table.getRow(1).getCell(1).getText().trim());
        }
    }

    @Test
    void docxAppliesPageSizeSpansStyledHeadingsCaptionsAndImageLinks() throws Exception {
        // Written under target so the working-directory rule lets the processor read it.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", Path.of("target", "link-pic.png").toFile());
        Path out = dir.resolve("doc.docx");

        // The h2StyleDef's first value gives the heading's shading. image_template numbers the
        // captions, so "Abbildung n" yields "Abbildung 1: Logo".
        CreoleExport.main(new String[] { creole(String.join("\n",
                "page_size=A3", "image_template=Abbildung n",
                "h2FontDef=Helvetica,14,bold,#000000", "h2StyleDef=#eeeeee,0,#000000,bottom,0",
                "== Styled", "",
                "|= A |= B |= C |", "| <c2>spanned | x |", "",
                "table=Plan|100|center|timeline", "|= Phase |= Date |= Title |= Owner |= Status |",
                "| Build | 2026-01 | Start | Ann | done |", "",
                "{{target/link-pic.png|Logo}}", "",
                "[[https://example.org|[img=target/link-pic.png;60]]]")).toString(), out.toString() });

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out.toFile()))) {
            // page_size=A3 gives a page width of 16838 twentieths of a point, the short side of A3
            // (about 842 points).
            assertEquals(16838, doc.getDocument().getBody().getSectPr().getPgSz().getW().intValue());
            XWPFParagraph styled = doc.getParagraphs().stream().filter(p -> p.getText().equals("Styled")).findFirst().orElseThrow();
            assertEquals("EEEEEE", styled.getCTP().getPPr().getShd().xgetFill().getStringValue().toUpperCase());
            XWPFTable spans = doc.getTables().get(0);
            // <c2> makes the cell span two columns, so the row has two cells for three columns.
            assertEquals(2, spans.getRow(1).getTableCells().size());
            assertEquals("x", spans.getRow(1).getCell(1).getText().trim());
            // the timeline's phase row is one cell across the three columns
            assertEquals(1, doc.getTables().get(1).getRow(0).getTableCells().size());
            String text = doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(Collectors.joining("\n"));
            assertTrue(text.contains("Abbildung 1: Logo"), text);
            assertFalse(text.contains("[img="), text);
            // Two embedded pictures: the captioned Logo and the image used as a link label.
            assertEquals(2, doc.getParagraphs().stream().flatMap(p -> p.getRuns().stream()).mapToInt(r -> r.getEmbeddedPictures().size()).sum());
        }
    }

    @Test
    void xlsxPutsHeadingsInBoldAndTableCellsInColumns() throws Exception {
        Path out = dir.resolve("doc.xlsx");

        CreoleExport.main(new String[] { creole(BODY).toString(), out.toString() });

        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out.toFile()))) {
            // The exporter writes everything to a sheet named "Export". Rows whose first cell is
            // empty are skipped, and the heading row and data row are found by their first cell's
            // text.
            XSSFSheet sheet = wb.getSheet("Export");
            Row heading = null, north = null;
            for (Row row : sheet) {
                if (row.getCell(0) == null) continue;
                String first = row.getCell(0).getStringCellValue();
                if (first.equals("Introduction")) heading = row;
                if (first.equals("North")) north = row;
            }
            assertTrue(wb.getFontAt(heading.getCell(0).getCellStyle().getFontIndexAsInt()).getBold());
            // Table values land in string cells, so 1200 is read back as text.
            assertEquals("1200", north.getCell(1).getStringCellValue());
        }
    }
}
