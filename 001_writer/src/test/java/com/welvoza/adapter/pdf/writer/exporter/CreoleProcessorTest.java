package com.welvoza.adapter.pdf.writer.exporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CreoleProcessorTest {

    @Test
    void configLinesAndMetadataBlockSetTheConfig() {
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
        assertEquals("top", cfg.cellVAlign);
        assertEquals("#222222", cfg.progressEmptyColorDark);
        // config lines stay lines of their own and are not merged into the paragraph
        assertTrue(Arrays.asList(p.getLines()).contains("First paragraph."), Arrays.toString(p.getLines()));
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

        assertEquals("== Letterhead\n[qr=https://example.org]", p.getConfig().pageHeaderRaw);
        assertEquals(80f, p.getConfig().pageHeaderHeight);
        assertFalse(String.join("\n", p.getLines()).contains("Letterhead"));
        assertTrue(p.getTocEntries().isEmpty());
        // the header's own processor builds the QR code's entry
        assertTrue(p.getBarcodeEntries().isEmpty());
        assertEquals("https://example.org", new CreoleProcessor(p.getConfig().pageHeaderRaw).getBarcodeEntries().get(0).value);
    }

    @Test
    void linesKeepTheirLettersAndCreoleLineBreaks() {
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "October was busy.", "", "oc", "", "First line\\\\second line", "", "One\\ slash"));

        assertEquals(Arrays.asList("October was busy.", "", "toc", "", "First line<br>second line", "", "One slash"),
                Arrays.asList(p.getLines()));
    }

    @Test
    void sectionsAndSubsWithTocLevelTakeTocEntriesInDocumentOrder() {
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "= Intro", "",
                "<<section header=Scope of work toc=h2 style=boxRounded>>", "== Inside", "<</section>>", "",
                "<<sub toc=h3 tocText=Detail width=50>>", "<</sub>>", "",
                "<<section header=Plain>>", "<</section>>", "",
                "= Results"));
        List<CreoleProcessor.TocEntry> toc = p.getTocEntries();

        assertEquals(Arrays.asList("Intro", "Scope of work", "Inside", "Detail", "Results"),
                toc.stream().map(e -> e.text).collect(java.util.stream.Collectors.toList()));
        assertEquals(2, toc.get(1).level);
        assertEquals(3, toc.get(3).level);
        assertEquals("sec-5", toc.get(4).id);
    }

    @Test
    void tocEntriesFollowHeadingsAndSkipTheNoTocMarker() {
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
        assertTrue(p.hasNoTocMarker("Hidden [NoToc]"));
        assertEquals("Hidden", p.stripNoTocMarker("Hidden [NoToc]"));
        assertFalse(p.hasNoTocMarker("Visible"));
    }

    @Test
    void tableLineFlagsGiveTheTableEntry() {
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "table=Costs|60|Left|no_prefix tight no_borders valign_bottom", "| a | b |", "",
                "table=Plain", "| c |"));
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
    }

    @Test
    void chartBlockBecomesAChartEntry() {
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
                "[/chart]"));
        CreoleProcessor.ChartEntry gauge = p.getChartEntries().get(0);
        CreoleProcessor.ChartEntry lights = p.getChartEntries().get(1);

        assertEquals(Arrays.asList("<<chart=0>>", "", "<<chart=1>>"), Arrays.asList(p.getLines()));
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
    }

    @Test
    void barcodeAndQrMarkupBecomeBarcodeEntries() throws Exception {
        CreoleProcessor p = new CreoleProcessor(String.join("\n",
                "[barcode=EAN13;4006381333931;size=30;fg=#333333;title=Article]",
                "",
                "| Ticket | [qr=T-1;bg=#eeeeee] |"));
        CreoleProcessor.BarcodeEntry bar = p.getBarcodeEntries().get(0);
        CreoleProcessor.BarcodeEntry qr = p.getBarcodeEntries().get(1);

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
        assertArrayEquals(new String[] { "", " a ", " b " }, CreoleProcessor.splitTableRow("| a | b |"));
        assertArrayEquals(new String[] { "", "= Head ", " [[http://x|Link]] " },
                CreoleProcessor.splitTableRow("|= Head | [[http://x|Link]] |"));
        assertArrayEquals(new String[] { "", " {{pic.png|Alt}} ", " <span title='a|b'>t</span> ", " " },
                CreoleProcessor.splitTableRow("| {{pic.png|Alt}} | <span title='a|b'>t</span> | |"));
        assertArrayEquals(new String[] { "x ", " y" }, CreoleProcessor.splitTableRow("x | y"));
    }
}
