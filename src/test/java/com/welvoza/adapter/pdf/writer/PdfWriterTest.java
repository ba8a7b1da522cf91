/*
 * Tests the PDF writer bean from one Spring context shared by all tests, over a temporary data
 * folder. Each test fetches a writer by bean name, initialises it with a title, adds Creole or
 * iText elements and saves. The saved file is then read back with PdfReader, text extraction and
 * the page dictionaries. The Creole-to-iText rules are checked separately, on a Document subclass
 * that only records the calls it receives, so that no real PDF is written.
 */
package com.welvoza.adapter.pdf.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.welvoza.adapter.pdf.writer.creole.ITextCreoleWriter;
import com.welvoza.adapter.pdf.writer.renderer.DoubleUnderline;

import eu.mrico.creole.Creole;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PdfWriterTest {

    @TempDir
    static Path dataPath;

    /**
     * Created once before all tests and closed after them; every test draws writers from it.
     */
    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startContext() {
        System.setProperty("welvoza.data.path", dataPath.toString());
        context = new AnnotationConfigApplicationContext(WriterConfiguration.class);
    }

    @AfterAll
    static void stopContext() {
        context.close();
        System.clearProperty("welvoza.data.path");
    }

    /**
     * Looks the writer up by name on each call. The two-letter test relies on two calls giving
     * writers with separate documents.
     */
    private static PDF_Writer writer() {
        return context.getBean("pdf_Writer", PDF_Writer.class);
    }

    /**
     * Joins the text of every page, each followed by a newline, so assertions can search across
     * page breaks. PdfReader counts pages from 1.
     */
    private static String text(String pdfPath) throws Exception {
        PdfReader reader = new PdfReader(pdfPath);
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    @Test
    void creoleWithParametersIsWrittenOnTheStationary() throws Exception {
        PDF_Writer pdf = writer();
        // The slash cannot stand in a file name. The saved path shows it replaced by an
        // underscore: "Offer 1/2" becomes "Offer 1_2.pdf".
        pdf.init("Offer 1/2");
        // $customer is filled from the map, so the heading shows the value in place of the
        // variable. **request** renders as plain bold text, which extraction reads without the
        // stars.
        pdf.addCreole("= Offer for $customer\nThank you for your **request**.\n\nSee [[https://example.org|our site]].", Map.of("customer", "ACME"));
        String path = pdf.save();

        assertEquals(dataPath + "/client_1_1/Offer 1_2.pdf", path);
        String text = text(path);
        assertTrue(text.contains("Offer for ACME"), text);
        assertTrue(text.contains("Thank you for your request."), text);
        // The page label is not in the Creole text, so it comes from the writer's own page
        // decoration.
        assertTrue(text.contains("Seite 1"), text);
        assertTrue(text.contains("See our site."), text);
        PdfReader reader = new PdfReader(path);
        // The first annotation on page 1 is the link. Its action's URI holds the target, while the
        // page text shows only the label.
        PdfDictionary link = reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0);
        assertEquals("https://example.org", link.getAsDict(PdfName.A).getAsString(PdfName.URI).toString());
        reader.close();
        // Initialising and saving also leaves a template file in the client domain's templates
        // folder under the data path.
        assertTrue(new File(dataPath + "/client_1_1/module_1_1/system/client/client_domain/1/templates/Vorlage.pdf").isFile());
    }

    @Test
    void twoLettersWrittenAtOnceKeepTheirOwnDocuments() throws Exception {
        PDF_Writer first = writer();
        PDF_Writer second = writer();
        // Both writers are initialised before either adds text, so the interleaved calls reveal
        // any shared document.
        first.init("first letter");
        second.init("second letter");
        first.addCreole("Text of the first letter.");
        second.addCreole("Text of the second letter.");

        String firstText = text(first.save());
        String secondText = text(second.save());
        assertTrue(firstText.contains("first letter.") && !firstText.contains("second"), firstText);
        assertTrue(secondText.contains("second letter.") && !secondText.contains("first"), secondText);
    }

    @Test
    void tableOfContentsComesFirst() throws Exception {
        PDF_Writer pdf = writer();
        // initWithToc returns the buffer that saveWithToc needs back. The chapters are added to
        // the writer's document between the two calls.
        ByteArrayOutputStream baos = pdf.initWithToc("withtoc");
        pdf.getDocument().add(new Chapter(new Paragraph("Alpha chapter"), 1));
        pdf.getDocument().add(new Chapter(new Paragraph("Beta chapter"), 2));
        String path = pdf.saveWithToc(baos);

        PdfReader reader = new PdfReader(path);
        // One TOC page plus one page for each chapter gives 3. The TOC lands on page 1 and the
        // second chapter on page 3.
        assertEquals(3, reader.getNumberOfPages());
        String first = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(first.startsWith("Table of Contents"), first);
        assertTrue(first.contains("Alpha chapter") && first.contains("Beta chapter"), first);
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(3).contains("Beta chapter"));
        reader.close();
    }

    @Test
    void barcodeAndCellHelpersRender() throws Exception {
        PDF_Writer pdf = writer();
        pdf.init("cells");
        Image barcode = pdf.addBarcode39("AB-123");
        assertNotNull(barcode);
        // The helper scales the barcode image to a height of 60 points.
        assertEquals(60f, barcode.getScaledHeight());
        pdf.getDocument().add(barcode);

        PdfPTable table = new PdfPTable(2);
        // The table has two columns. This call fills row 0 with a label cell and a value cell, the
        // value taken from the map by the name given.
        pdf.addLocalizedKeyValueCell(table, "label.customer", "name", Map.of("name", "ACME"));
        pdf.addHeaderCell(table, "Head");
        pdf.addHeaderCell(table, new Phrase("Element head"));
        pdf.addDetailCell(table, "Detail", Element.ALIGN_LEFT, Rectangle.BOX);
        // A key with no translation is written as the key itself, as the text check for
        // "label.unknown" shows.
        pdf.addLocalizedCell(table, "label.unknown", "font_bold");
        // Returns the cell it added, so later checks can compare it by identity. The colspan of 2
        // fills row 3 alone.
        PdfPCell sum = pdf.addCell(table, "1.200", 2, 0, 0, Element.ALIGN_RIGHT, new DoubleUnderline(), Color.WHITE, "font");
        pdf.getDocument().add(table);
        String text = text(pdf.save());

        // what the helpers set after adding stands in the cells the table holds
        PdfPCell[] heads = table.getRow(1).getCells();
        // Row 1 holds the two header cells. Each gets the writer's thin border width, whether the
        // header was built from a String or from a Phrase.
        assertEquals(pdf.borderWithThin, heads[0].getBorderWidthTop());
        assertEquals(pdf.borderWithThin, heads[1].getBorderWidthLeft());
        PdfPCell detail = table.getRow(2).getCells()[0];
        // The detail cell is padded 8 on the left, and its top border width reads 0.
        assertEquals(8f, detail.getPaddingLeft());
        assertEquals(0f, detail.getBorderWidthTop());
        assertSame(table.getRow(3).getCells()[0], sum);
        assertInstanceOf(DoubleUnderline.class, sum.getCellEvent());
        assertEquals(2, sum.getColspan());
        assertEquals(Rectangle.NO_BORDER, sum.getBorder());
        // "Kunde" is the text that the label key resolves to.
        for (String expected : new String[] { "AB-123", "Kunde", "ACME", "Head", "Element head", "Detail", "label.unknown", "1.200" }) {
            assertTrue(text.contains(expected), expected + " missing in " + text);
        }
    }

    @Test
    void formattedStringFillsParametersAndQuietsMissingOnes() {
        PDF_Writer pdf = writer();

        // the value is the name of a parameter; a missing one gives an empty text
        assertEquals("ACME", pdf.getFormatedString("name", Map.of("name", "ACME")));
        // Inside a longer text the parameter name stands in braces: "{name} GmbH" becomes the
        // value followed by " GmbH".
        assertEquals("ACME GmbH", pdf.getFormatedString("{name} GmbH", Map.of("name", "ACME")));
        // A null map is accepted, and the unknown name gives "".
        assertEquals("", pdf.getFormatedString("missing", null));
    }

    @Test
    void objectReferenceShowsTheImageFromTheContentStore() throws Exception {
        // The content store keeps each file under the client folder's content directory, named
        // only by the document id.
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        Path content = dataPath.resolve("client_1_1/content/" + id);
        Files.createDirectories(content.getParent());
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", content.toFile());

        PDF_Writer pdf = writer();
        pdf.init("image");
        // The object reference in double braces names the stored document by type and id. The
        // writer draws that file as an image.
        pdf.addCreole("Before the picture.\n\n{{ {CONTENT_Document:" + id + "} }}  \n\nAfter.");
        PdfReader reader = new PdfReader(pdf.save());

        // Text extraction cannot see pictures, so the test looks for an Image XObject among page
        // 1's resources.
        PdfDictionary xObjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        boolean hasImage = xObjects.getKeys().stream().anyMatch(k -> PdfName.IMAGE.equals(xObjects.getAsStream(k).getAsName(PdfName.SUBTYPE)));
        assertTrue(hasImage);
        reader.close();
    }

    /** A document that keeps what is added, to see what ITextCreoleWriter makes of Creole. */
    static class RecordingDocument extends Document {
        /**
         * Holds elements in the order the Creole writer adds them; the test reads them by
         * position.
         */
        final List<Element> added = new ArrayList<>();
        final List<Rectangle> pageSizes = new ArrayList<>();
        /**
         * Counts the page breaks the writer requests.
         */
        int newPages;

        /**
         * Returns true without passing anything on, so no PdfWriter and no open document are
         * needed.
         */
        @Override
        public boolean add(Element element) {
            added.add(element);
            return true;
        }

        @Override
        public boolean newPage() {
            newPages++;
            return true;
        }

        @Override
        public boolean setPageSize(Rectangle pageSize) {
            pageSizes.add(pageSize);
            return true;
        }
    }

    @Test
    void creoleWriterRules() throws Exception {
        RecordingDocument doc = new RecordingDocument();
        // Each group of Creole lines yields one element in turn. The groups are a level-1 heading,
        // a level-2 heading, a nested list, a table with cell options, and text around a landscape
        // pagebreak macro.
        new ITextCreoleWriter().write(writer(), Creole.parse(String.join("\n",
                "= Title",
                "== Sub",
                "* one",
                "** nested",
                "",
                "|=(width=3) Name |= Price |",
                "|(align=r) a |(align=c border=0) 1 |",
                "",
                "Text <<pagebreak landscape>> more")), doc);

        // A level-1 heading becomes a one-column table around the title, while a level-2 heading
        // is a plain Paragraph.
        PdfPTable heading = (PdfPTable) doc.added.get(0);
        assertEquals(1, heading.getNumberOfColumns());
        assertEquals("Title", heading.getRow(0).getCells()[0].getPhrase().getContent());
        assertEquals("Sub", ((Paragraph) doc.added.get(1)).getContent());
        com.lowagie.text.List list = (com.lowagie.text.List) doc.added.get(2);
        // The "**" item comes out as a List nested among the outer list's items.
        assertTrue(list.getItems().stream().anyMatch(item -> item instanceof com.lowagie.text.List));
        PdfPTable table = (PdfPTable) doc.added.get(3);
        assertEquals(2, table.getNumberOfColumns());
        // A total width must be set before getAbsoluteWidths can report widths. With width=3 on
        // the first header and none on the second, the ratio is 3:1.
        table.setTotalWidth(400f);
        float[] widths = table.getAbsoluteWidths();
        assertEquals(3f, widths[0] / widths[1], 0.01f);
        // Cells opened with "|=" are header cells, and their first chunk uses a bold font.
        assertTrue(((Chunk) table.getRow(0).getCells()[1].getPhrase().getChunks().get(0)).getFont().isBold());
        PdfPCell[] cells = table.getRow(1).getCells();
        // align=r gives right alignment and keeps the thin border. align=c centres the cell, and
        // border=0 sets all four border widths to zero.
        assertEquals(Element.ALIGN_RIGHT, cells[0].getHorizontalAlignment());
        assertEquals(writer().borderWithThin, cells[0].getBorderWidthRight());
        assertEquals(Element.ALIGN_CENTER, cells[1].getHorizontalAlignment());
        assertEquals(0f, cells[1].getBorderWidthLeft() + cells[1].getBorderWidthRight() + cells[1].getBorderWidthTop() + cells[1].getBorderWidthBottom());
        // The pagebreak macro with landscape requests one new page and the rotated A4 size, whose
        // width equals A4's height.
        assertEquals(1, doc.newPages);
        assertEquals(PageSize.A4.rotate().getWidth(), doc.pageSizes.get(0).getWidth());
        assertFalse(doc.added.isEmpty());
    }
}
