/*
 * Runs the Creole-to-HTML export end to end and checks fragments of the page it writes. Each test
 * writes Creole source into a fresh temporary directory and runs CreoleExport.main with the input
 * and output paths. It then reads the HTML back and asserts on substrings or regexes. Leading
 * key=value lines act as configuration. They choose the title, the layout (default page, scoped
 * inline fragment, built-in business mail, or an external Velocity file) and caption templates,
 * and they must never show up in the output.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlExportTest {

    /**
     * JUnit injects a new directory for each test method, so the fixed file names in export never
     * collide between tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes and reads both files as UTF-8, which is what lets the assertions compare non-ASCII
     * text such as the euro sign. A second call in one test would overwrite the same doc.creole
     * and doc.html.
     */
    private String export(String creole) throws Exception {
        Path in = dir.resolve("doc.creole");
        Path out = dir.resolve("doc.html");
        Files.write(in, creole.getBytes(StandardCharsets.UTF_8));
        CreoleExport.main(new String[] { in.toString(), out.toString() });
        return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
    }

    @Test
    void htmlPageShowsTocHeadingsTableListSectionChartAndBarcodes() throws Exception {
        // The first line becomes the page title, and the rest is the body shared with
        // CreoleExportTest.
        String html = export("title=Quarterly Report\n" + CreoleExportTest.BODY);

        assertTrue(html.startsWith("<!DOCTYPE html><html>"));
        assertTrue(html.contains("<title>Quarterly Report</title>"));
        // TOC links and heading ids are numbered in document order of entries that get an anchor:
        // Introduction is sec-1, Results is sec-2, and Scope between them takes no number.
        assertTrue(html.contains("href='#sec-1'") && html.contains("href='#sec-2'"), html);
        assertTrue(html.contains("<h1 id='sec-1' >Introduction"), html);
        // An empty id means the heading is rendered but left out of the TOC numbering.
        assertTrue(html.contains("<h2 id='' >Scope</h2>") || html.contains("<h2 id='' >Scope"), html);
        assertTrue(html.contains("<h2 id='sec-2' >Results"), html);
        assertFalse(html.contains("[notoc]"));
        // (?s) lets . cross newlines, so this checks that a North cell comes before a 1200 cell,
        // whatever attributes the td tags carry.
        assertTrue(html.matches("(?s).*<td[^>]*>North.*<td[^>]*>1200.*"), html);
        assertTrue(html.contains("<li>First item") || html.matches("(?s).*<li[^>]*>First item.*"), html);
        assertTrue(html.contains("Please note this callout."));
        assertTrue(html.contains("Summary Box") && html.contains("Section body text."));
        assertTrue(html.contains("<svg"), "chart SVG missing");
        assertTrue(html.contains(">Q1<"));
        // Barcodes are embedded inline as base64 PNG data URIs, and each carries its label as alt
        // text.
        assertTrue(html.contains("data:image/png;base64,") && html.contains("alt='Order number'"), html);
        assertTrue(html.contains("alt='Scan me'"));
    }

    @Test
    void sectionTakesItsTocEntryConfigLinesStayHiddenAndTextKeepsUtf8AndLineBreaks() throws Exception {
        // In the Java literal, \\\\ yields the two backslashes of a Creole line break, and toc=h2
        // asks for the section itself to get a TOC entry.
        String html = export("toc\nbodyFontDef=Helvetica,11,normal,#000000,0,4\ntitle_align=center\n"
                + "<<section header=Scope toc=h2>>\nIn scope.\n<</section>>\n= Costs in €\nFirst line\\\\second line");

        // The section comes first in the document, so it takes sec-1 and the following heading
        // takes sec-2.
        assertTrue(html.contains("href='#sec-1'>Scope</a>") && html.contains("href='#sec-2'>Costs in €</a>"), html);
        // The section's anchor sits on its wrapping div, not on a heading element.
        assertTrue(html.contains("<div id='sec-1' style="), html);
        assertTrue(html.contains("<h1 id='sec-2' >Costs in €"), html);
        assertTrue(html.contains("First line<br/>second line"), html);
        // The font definition and alignment lines are consumed as configuration, not rendered as
        // text.
        assertFalse(html.contains("FontDef") || html.contains("title_align"), html);
    }

    @Test
    void inlineMarkupCodeBlocksCaptionsAndChartsKeepTheirText() throws Exception {
        // image_template turns "Abbildung n" into a numbered caption prefix, as the assertion on
        // "Abbildung 1: Logo" shows.
        String html = export(String.join("\n",
                "image_template=Abbildung n",
                "One<br>two <b>bold</b> [tag=#abcd]four digits[/tag]", "",
                "{{pic.png|Logo}}", "",
                "{{{", "<<section header=InCode>>", "}}}", "",
                "[chart=Sales, type=bar]", "|= Quarter |= Sales |", "| Q1 | 10 |", "[/chart]", "",
                "| <<chart=7>> | x |"));

        // Raw HTML tags in the text are normalised: <br> becomes <br/> and <b> becomes <strong>.
        assertTrue(html.contains("One<br/>two <strong>bold</strong>"), html);
        assertTrue(html.contains(">four digits</span>"), html);
        assertTrue(html.contains("<div class='caption'>Abbildung 1: Logo</div>"), html);
        // Inside a {{{ }}} block the section marker is escaped text and does not open a section.
        assertTrue(html.contains("&lt;&lt;section header=InCode&gt;&gt;"), html);
        // the label column is no series of the chart
        assertTrue(html.contains(">Sales</text>") && !html.contains(">Quarter</text>"), html);
        // A chart macro in a table cell must not swallow the rest of the row; the x cell is still
        // output.
        assertTrue(html.matches("(?s).*<td[^>]*>x</td>.*"), html);
    }

    @Test
    void inlineLayoutIsAScopedFragment() throws Exception {
        // The inline layout emits a style block scoped under .creole-embed plus a wrapping div and
        // no html element, so the result can be placed inside another page.
        String html = export("html_template_type=html_page_inline\n= Heading\nSome text.");

        assertTrue(html.startsWith("<style>"));
        assertTrue(html.contains(".creole-embed h1 {"));
        assertTrue(html.contains("<div class=\"creole-embed\""));
        assertTrue(html.contains("Some text."));
        assertFalse(html.contains("<html"));
    }

    @Test
    void businessMailLayoutUsesTheInternalVelocityTemplate() throws Exception {
        // page_rev appears in the mail as "Rev 7 |".
        String html = export("html_template_type=html_businessmail\ntitle=Monthly News\npage_rev=Rev 7\n= Heading\nMail body.");

        assertTrue(html.contains("<title>Monthly News</title>"));
        assertTrue(html.contains("class=\"email-container\""));
        assertTrue(html.contains("width=\"800\""));
        assertTrue(html.contains("Rev 7 |"));
        assertTrue(html.contains("Mail body."));
        // Leftover $content or #if would mean the Velocity template was copied raw instead of
        // rendered.
        assertFalse(html.contains("$content") || html.contains("#if"));
    }

    @Test
    void externalTemplateFileGetsContentConfigAndEntries() throws Exception {
        // The template uses $content for the rendered body and $config for configuration values.
        // It also uses the tocEntries, imageEntries and tableEntries lists, whose toc items expose
        // text.
        Path template = dir.resolve("page.vm");
        Files.write(template, ("<main title='$config.title'>$content</main>"
                + "<p>toc=$tocEntries.size() images=$imageEntries.size() tables=$tableEntries.size()</p>"
                + "<ul>#foreach($e in $tocEntries)<li>$e.text</li>#end</ul>").getBytes(StandardCharsets.UTF_8));

        // The table=T line together with the row after it is expected to count as one table entry.
        String html = export("html_template_file=" + template + "\ntitle=External\n= Chapter\ntable=T\n| a |\n");

        // The output starts with the template's own markup, so no default page wraps it.
        assertTrue(html.startsWith("<main title='External'>"), html);
        assertTrue(html.contains("<h1 id='sec-1' >Chapter</h1>"), html);
        assertTrue(html.contains("<p>toc=1 images=0 tables=1</p>"), html);
        assertTrue(html.contains("<ul><li>Chapter</li></ul>"), html);
    }

    @Test
    void missingTemplateFileFallsBackToTheDefaultPage() throws Exception {
        // A path that does not exist must not make the export fail; the default page is produced
        // instead.
        String html = export("html_template_file=" + dir.resolve("missing.vm") + "\n= Chapter\nText.");

        assertTrue(html.startsWith("<!DOCTYPE html><html>"));
        assertTrue(html.contains("Text."));
    }
}
