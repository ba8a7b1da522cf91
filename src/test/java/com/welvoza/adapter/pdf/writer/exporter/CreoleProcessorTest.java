/*
 * Tests CreoleProcessor's parsing stage without rendering anything. The constructor takes the
 * whole Creole text and fills a DocumentConfig from config lines and blocks. It also rewrites the
 * document lines and collects TOC, table, chart, image and barcode entries. Charts and barcodes
 * leave numbered placeholders such as <<chart=0>> or <<barcode=1>> in the lines, which an exporter
 * later swaps for what it renders. The static helpers for row splitting, image fetching and QR
 * generation are checked on their own.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreoleProcessorTest {

    @Test
    void configLinesAndMetadataBlockSetTheConfig() {
        // A metadata block and loose key=value lines both set config fields. Keys match in any
        // case, as BOXOPACITY shows.
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "<<metadata>>",
                "title=Annual Plan",
                "bodyFontDef=Helvetica,10,normal,#111111,0,4",
                "<</metadata>>",
                "boxRoundedBg=#abcdef",
                "BOXOPACITY=0.5",
                "td_valign=Top",
                "progressEmptyColorDark=#222222",
                "First paragraph."));
        CreoleProcessor.DocumentConfig cfg = p.getConfig();

        assertEquals("Annual Plan", cfg.title);
        assertTrue(cfg.hasTitle);
        assertEquals("Helvetica,10,normal,#111111,0,4", cfg.bodyFontDef);
        assertEquals("#abcdef", cfg.boxRoundedBg);
        assertEquals(0.5f, cfg.boxOpacity);
        // td_valign sets cellVAlign, lower-casing "Top" to "top".
        assertEquals("top", cfg.cellVAlign);
        assertEquals("#222222", cfg.progressEmptyColorDark);
        // config lines stay lines of their own and are not merged into the paragraph
        assertTrue(Arrays.asList(p.getLines()).contains("First paragraph."), Arrays.toString(p.getLines()));
        // With no title line, hasTitle stays false.
        assertFalse(new CreoleProcessor("Just text.").getConfig().hasTitle);
    }

    @Test
    void pageHeaderBlockIsKeptRawAndLeftOutOfTheLines() {
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "<<page_header>>",
                "== Letterhead",
                "[qr=https://example.org]",
                "<</page_header>>",
                "pageHeaderHeight=80",
                "Body text."));

        // The body of the page_header block is kept unprocessed, joined with "\n", without its
        // tags.
        assertEquals("== Letterhead\n[qr=https://example.org]", p.getConfig().pageHeaderRaw);
        assertEquals(80f, p.getConfig().pageHeaderHeight);
        assertFalse(String.join("\n", p.getLines()).contains("Letterhead"));
        // A heading inside the header block adds no TOC entry to the document.
        assertTrue(p.getTocEntries().isEmpty());
        // the header's own processor builds the QR code's entry
        assertTrue(p.getBarcodeEntries().isEmpty());
        assertEquals("https://example.org", new CreoleProcessor(p.getConfig().pageHeaderRaw).getBarcodeEntries().get(0).value);
    }

    @Test
    void linesKeepTheirLettersAndCreoleLineBreaks() {
        // "\\\\" in Java source is two backslashes, the Creole line break, which becomes <br>. A
        // single backslash before a space is dropped.
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "October was busy.", "", "oc", "", "First line\\\\second line", "", "One\\ slash"));

        assertEquals(Arrays.asList("October was busy.", "", "toc", "", "First line<br>second line", "", "One slash"),
                Arrays.asList(p.getLines()));
    }

    @Test
    void sectionsAndSubsWithTocLevelTakeTocEntriesInDocumentOrder() {
        // Sections and subs with toc=hN join the TOC at that level among the headings. A section
        // without toc adds nothing.
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "= Intro", "",
                "<<section header=Scope of work toc=h2 style=boxRounded>>", "== Inside", "<</section>>", "",
                "<<sub toc=h3 tocText=Detail width=50>>", "<</sub>>", "",
                "<<section header=Plain>>", "<</section>>", "",
                "= Results"));
        List<CreoleProcessor.TocEntry> toc = p.getTocEntries();

        // The sub's entry uses its tocText, and a heading inside a section is listed after the
        // section.
        assertEquals(Arrays.asList("Intro", "Scope of work", "Inside", "Detail", "Results"),
                toc.stream().map(e -> e.text).collect(java.util.stream.Collectors.toList()));
        assertEquals(2, toc.get(1).level);
        assertEquals(3, toc.get(3).level);
        // Ids number TOC entries in order: Results is the fifth entry, so its id is sec-5.
        assertEquals("sec-5", toc.get(4).id);
    }

    @Test
    void tocEntriesFollowHeadingsAndSkipTheNoTocMarker() {
        // Closing equals signs and bold markup are dropped from the entry text. A heading marked
        // [NoToc] takes neither an entry nor an id, so Six is sec-3.
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "= One", "", "== Two **bold** ==", "", "=== Hidden [NoToc]", "", "====== Six"));
        List<CreoleProcessor.TocEntry> toc = p.getTocEntries();

        assertEquals(3, toc.size());
        assertEquals("One", toc.get(0).text);
        assertEquals(1, toc.get(0).level);
        assertEquals("Two bold", toc.get(1).text);
        assertEquals("sec-2", toc.get(1).id);
        assertEquals(6, toc.get(2).level);
        assertEquals("sec-3", toc.get(2).id);
        // The marker matches in any case, so "[NoToc]" works like "[notoc]".
        assertTrue(p.hasNoTocMarker("Hidden [NoToc]"));
        assertEquals("Hidden", p.stripNoTocMarker("Hidden [NoToc]"));
        assertFalse(p.hasNoTocMarker("Visible"));
    }

    @Test
    void tableLineFlagsGiveTheTableEntry() {
        // A table line reads caption|width|alignment|space-separated flags. "80%" gives 80, while
        // a missing or empty width gives 100. Alignment is lower-cased, and without a valign flag
        // vAlign stays null. Tables are numbered from 1 in order.
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "table=Costs|60|Left|no_prefix tight no_borders valign_bottom", "| a | b |", "",
                "table=Plain", "| c |", "",
                "table=Share|80%", "| d |", "",
                "table=Blank||right", "| e |"));
        CreoleProcessor.TableEntry first = p.getTableEntries().get(0);
        CreoleProcessor.TableEntry second = p.getTableEntries().get(1);

        assertEquals("Costs", first.caption);
        assertEquals(60, first.widthPct);
        assertEquals("left", first.alignment);
        assertTrue(first.noPrefix && first.tight && first.noBorders);
        assertEquals("bottom", first.vAlign);
        assertEquals(2, second.number);
        assertEquals(100, second.widthPct);
        assertFalse(second.tight || second.noBorders);
        assertNull(second.vAlign);
        assertEquals(80, p.getTableEntries().get(2).widthPct);
        assertEquals(100, p.getTableEntries().get(3).widthPct);
    }

    @Test
    void chartBlockBecomesAChartEntry() {
        // After the chart name come key=value options. A value such as "75 %" is kept as formatted
        // text and turns showValue on, and colours are lower-cased. A colour in parentheses in a
        // row label goes into rowColors and leaves the label, and rowColors holds one entry per
        // row. Traffic-light rows give label, title and description from their three columns, and
        // a bar chart's second header names its series.
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "[chart=Load, type=gauge, value=75 %, target=120, font_size=14, value_color=#FF0000]",
                "|= Category |= Value |",
                "| Low (#00ff00) | 40 |",
                "| High | 60 |",
                "[/chart]",
                "",
                "[chart=Status, type=trafficlight]",
                "|= State |= Title |= Note |",
                "| green | Build | all passing |",
                "[/chart]",
                "",
                "[chart=Sales, type=bar, width=300px]",
                "|= Quarter |= Sales |",
                "| Q1 | 10 |",
                "[/chart]"));
        CreoleProcessor.ChartEntry gauge = p.getChartEntries().get(0);
        CreoleProcessor.ChartEntry lights = p.getChartEntries().get(1);

        // Each chart block collapses into one placeholder line numbered from 0, and the blank
        // lines between blocks are kept.
        assertEquals(Arrays.asList("<<chart=0>>", "", "<<chart=1>>", "", "<<chart=2>>"), Arrays.asList(p.getLines()));
        assertEquals("gauge", gauge.type);
        assertEquals("75 %", gauge.valueFormatted);
        assertTrue(gauge.showValue);
        assertEquals(120.0, gauge.targetValue);
        assertEquals(14, gauge.fontSize);
        assertEquals("#ff0000", gauge.valueFontColor);
        assertEquals(Arrays.asList("Low", "High"), gauge.labels);
        assertEquals("#00ff00", gauge.rowColors.get(0));
        assertEquals(2, gauge.rowColors.size());
        assertEquals(60.0, gauge.data.get(1)[0]);
        assertEquals(Arrays.asList("green"), lights.labels);
        assertEquals(Arrays.asList("Build"), lights.cellTitles);
        assertEquals(Arrays.asList("all passing"), lights.cellDescriptions);
        assertFalse(lights.showValue);
        CreoleProcessor.ChartEntry sales = p.getChartEntries().get(2);
        assertEquals(Arrays.asList("Sales"), sales.seriesNames);
        assertEquals(10.0, sales.data.get(0)[0]);
    }

    @Test
    void htmlBlockKeepsLineBreaksBeforeBoldAndTableHeads() {
        // The HTML block becomes Creole lines: <br> stays, <b> becomes **, and a th row becomes a
        // "|=" header row followed by a blank line before the body rows.
        CreoleProcessor p = new CreoleProcessor("{{html <p>One<br>two <b>bold</b></p>"
                + "<table><thead><tr><th>A</th><th>B</th></tr></thead><tr><td>1</td><td>2</td></tr></table> html}}");

        assertEquals(Arrays.asList("One<br>two **bold**", "|= A |= B |", "", "| 1 | 2 |"), Arrays.asList(p.getLines()));
    }

    @Test
    void localImagesAreReadFromTheWorkingDirectoryOnly(@TempDir Path outside) throws Exception {
        Path inside = Path.of("target", "inside.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", inside.toFile());
        Path secret = Files.write(outside.resolve("secret.png"), Files.readAllBytes(inside));
        CreoleProcessor p = new CreoleProcessor("{{" + inside + "|In}}\n\n{{" + secret + "|Out}}\n\n{{" + Path.of("").toAbsolutePath().relativize(secret) + "|Up}}");

        assertArrayEquals(Files.readAllBytes(inside), p.getImageEntries().get(0).imageBytes);
        assertNull(p.getImageEntries().get(1).imageBytes);
        assertNull(p.getImageEntries().get(2).imageBytes);
    }

    @Test
    void redirectedImageRequestsCarryTheCredentialsOnlyToTheSameOrigin() throws Exception {
        List<String> seen = new java.util.ArrayList<>();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> { seen.add("other " + ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestHeaders().getFirst("Cookie")); ex.sendResponseHeaders(200, 1); ex.getResponseBody().write('x'); ex.close(); });
        HttpServer first = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        first.createContext("/away", ex -> { ex.getResponseHeaders().add("Location", "http://localhost:" + other.getAddress().getPort() + "/pic.png"); ex.sendResponseHeaders(302, -1); ex.close(); });
        first.createContext("/here", ex -> { ex.getResponseHeaders().add("Location", "/pic.png"); ex.sendResponseHeaders(302, -1); ex.close(); });
        first.createContext("/pic.png", ex -> { seen.add("first " + ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestHeaders().getFirst("Cookie")); ex.sendResponseHeaders(200, 1); ex.getResponseBody().write('y'); ex.close(); });
        other.start();
        first.start();
        // the processor's own redirect handling takes every redirect, not only a change of protocol
        HttpURLConnection.setFollowRedirects(false);
        try {
            // The http_auth and http_cookie config lines become the Authorization and Cookie
            // headers of image requests.
            CreoleProcessor.DocumentConfig cfg = new CreoleProcessor("http_auth=Basic c2VjcmV0\nhttp_cookie=session=1").getConfig();
            String base = "http://127.0.0.1:" + first.getAddress().getPort();
            assertArrayEquals(new byte[] { 'x' }, CreoleProcessor.fetchImage(base + "/away", cfg));
            assertArrayEquals(new byte[] { 'y' }, CreoleProcessor.fetchImage(base + "/here", cfg));
        } finally {
            // setFollowRedirects is a static, JVM-wide setting, so it is restored even when an
            // assertion fails.
            HttpURLConnection.setFollowRedirects(true);
            first.stop(0);
            other.stop(0);
        }
        // The other server saw neither header, while the same-origin redirect kept both.
        assertEquals(Arrays.asList("other null null", "first Basic c2VjcmV0 session=1"), seen);
    }

    @Test
    void barcodeAndQrMarkupBecomeBarcodeEntries() throws Exception {
        // A barcode reads type;value;options and a QR code reads value;options. The type is
        // lower-cased, and a missing title gives "".
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "[barcode=EAN13;4006381333931;size=30;fg=#333333;title=Article]",
                "",
                "| Ticket | [qr=T-1;bg=#eeeeee] |"));
        CreoleProcessor.BarcodeEntry bar = p.getBarcodeEntries().get(0);
        CreoleProcessor.BarcodeEntry qr = p.getBarcodeEntries().get(1);

        // Placeholders are numbered in document order across blocks and table cells, and the rest
        // of the row stays as it was.
        assertEquals("<<barcode=0>>", p.getLines()[0]);
        assertEquals("| Ticket | <<barcode=1>> |", p.getLines()[2]);
        assertEquals("barcode", bar.kind);
        assertEquals("ean13", bar.type);
        assertEquals("4006381333931", bar.value);
        assertEquals(30, bar.size);
        assertEquals("#333333", bar.foreground);
        assertEquals("Article", bar.title);
        assertEquals("qr", qr.kind);
        assertEquals("T-1", qr.value);
        assertEquals("#eeeeee", qr.background);
        assertEquals("", qr.title);

        // The arguments are the text, the side in pixels, and the foreground and background as
        // ARGB. The image is exactly 120 wide, its corner shows the background margin, and only
        // the two colours occur, with no smoothing.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(CreoleProcessor.generateQrPng("T-1", 120, 0xFF000000, 0xFFFFFFFF)));
        assertEquals(120, png.getWidth());
        assertEquals(0xFFFFFFFF, png.getRGB(0, 0));
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int y = 0; y < png.getHeight(); y++)
            for (int x = 0; x < png.getWidth(); x++) colours.add(png.getRGB(x, y));
        assertEquals(java.util.Set.of(0xFF000000, 0xFFFFFFFF), colours);
    }

    @Test
    void splitTableRowKeepsLinksImagesAndTagsWhole() {
        // A leading "|" gives an empty first piece and a trailing one adds none. A "|" inside [[
        // ]], {{ }} or a tag does not split, and "x | y" with no outer pipes gives two pieces.
        assertArrayEquals(new String[] { "", " a ", " b " }, CreoleProcessor.splitTableRow("| a | b |"));
        assertArrayEquals(new String[] { "", "= Head ", " [[http://x|Link]] " },
                CreoleProcessor.splitTableRow("|= Head | [[http://x|Link]] |"));
        assertArrayEquals(new String[] { "", " {{pic.png|Alt}} ", " <span title='a|b'>t</span> ", " " },
                CreoleProcessor.splitTableRow("| {{pic.png|Alt}} | <span title='a|b'>t</span> | |"));
        assertArrayEquals(new String[] { "x ", " y" }, CreoleProcessor.splitTableRow("x | y"));
    }
}
