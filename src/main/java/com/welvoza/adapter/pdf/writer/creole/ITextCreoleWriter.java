/*
 * Converts a parsed Creole document tree into content of an iText PDF document by visiting each
 * node and building matching iText elements. After write() stores the target document and the
 * PDF_Writer, every visit method shares four mutable fields: the font key passed to
 * PDF_Writer.getFont, the container that receives inline content, the innermost open list and the
 * table being filled. A null container means output goes straight into the PDF document, so block
 * visitors set and clear these fields around their children. Tables are walked twice, first to
 * size the columns and then to render the cells.
 */
package com.welvoza.adapter.pdf.writer.creole;

import com.welvoza.adapter.pdf.writer.PDF_Writer;
import com.welvoza.apps.content.ICONTENT_Service;
import com.welvoza.apps.content.model.CONTENT_DocumentWithStream;
import com.welvoza.logging.CockpitLogging;
import com.welvoza.server.core.utils.context.AppContext;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.List;
import com.lowagie.text.PageSize;
import com.lowagie.text.TextElementArray;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.draw.LineSeparator;

import eu.mrico.creole.CreoleException;
import eu.mrico.creole.Visitor;
import eu.mrico.creole.ast.Bold;
import eu.mrico.creole.ast.Cell;
import eu.mrico.creole.ast.Element;
import eu.mrico.creole.ast.Heading;
import eu.mrico.creole.ast.HorizontalRule;
import eu.mrico.creole.ast.Image;
import eu.mrico.creole.ast.Italic;
import eu.mrico.creole.ast.LineBreak;
import eu.mrico.creole.ast.Link;
import eu.mrico.creole.ast.ListItem;
import eu.mrico.creole.ast.Paragraph;
import eu.mrico.creole.ast.Phrase;
import eu.mrico.creole.ast.Preformatted;
import eu.mrico.creole.ast.Row;
import eu.mrico.creole.ast.Table;
import eu.mrico.creole.ast.Text;
import eu.mrico.creole.ast.Underline;

import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-run state in fields, so one instance converts one tree at a time and each visit
 * depends on the fields its callers set.
 */
public class ITextCreoleWriter implements Visitor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ITextCreoleWriter.class);

    /**
     * Target that top-level blocks are added to; it is set by write() and must be in place before
     * any visit runs.
     */
    private Document pdfDocument;
    private PDF_Writer pdf_Writer;

    /**
     * Key resolved by PDF_Writer.getFont, such as "font", "font_bold_italic" or "font_heading2";
     * Bold and Italic build combined keys by checking which words the current key contains.
     */
    private String currentFont;
    /**
     * Innermost list being filled; it is null outside lists, and a nested list keeps its parent in
     * a local variable and restores it when done.
     */
    private List currentList;
    /**
     * Table that Cell visits add cells to; it is only set between the start and end of
     * visit(Table).
     */
    private PdfPTable currentTable;
    /**
     * Receives text, links and line breaks; when it is null, that content is added directly to
     * pdfDocument.
     */
    private TextElementArray currentElement;


    /*****************************************************************************
     *
     * Methods
     *
     ******************************************************************************/

    /**
     * Starts the conversion
     *
     * @param document   {@link eu.mrico.creole.ast.Document} content to be converted
     * @throws CreoleException
     */
    public void write(PDF_Writer pdfWriter, eu.mrico.creole.ast.Document document, Document pdfDocument) throws CreoleException
    {
        // Both fields are assigned before the walk starts because every visit method reads them.
        this.pdf_Writer = pdfWriter;
        this.pdfDocument = pdfDocument;

        document.accept(this);
    }

    /**
     * The visit of a {@link eu.mrico.creole.ast.Document}
     */
    @Override
    public void visit(eu.mrico.creole.ast.Document document)
    {
        // A new page is opened only when the page number is negative; otherwise content continues
        // on the current page.
        if(pdfDocument.getPageNumber() < 0)
        {
            pdfDocument.newPage();
        }

        for (Element child : document)
        {
            // The key is reset before each top-level block so that every block starts from the
            // base font.
            this.currentFont = "font";
            child.accept(this);
        }
    }

    /**
     * The visit of a {@link Paragraph}
     */
    @Override
    public void visit(Paragraph paragraph)
    {
        // The font is taken when the paragraph is built, so the key current at that moment applies
        // to it.
        com.lowagie.text.Paragraph itextParagraph = new com.lowagie.text.Paragraph(null, getPdf_Writer().getFont(this.currentFont));
        itextParagraph.setSpacingBefore(5);
        itextParagraph.setSpacingAfter(5);

        for (Element child : paragraph)
        {
            // The paragraph is set as target again for every child, because children such as lists
            // and tables set currentElement to null when they finish.
            this.currentElement = itextParagraph;
            child.accept(this);
            this.currentElement = null;
        }

        this.currentElement = null;
        this.pdfDocument.add(itextParagraph);
    }

    /**
     * The visit of a {@link Heading}
     */
    @Override
    public void visit(Heading heading)
    {
        // The heading level becomes part of the key; level 2, for example, gives "font_heading2".
        this.currentFont = "font_heading" + heading.getLevel();

        boolean style = true; // switches between two heading formattings
        if(style)
        {
            if(heading.getLevel() == 1)
            {
                // A level 1 heading is drawn as a full-width, one-column table: a grey cell with
                // the text, then an empty grey cell. Header rows set to 1 make the first row
                // repeat if the table spans pages.
                final PdfPTable currentTable = new PdfPTable(1);
                currentTable.setSpacingBefore(5);
                currentTable.setWidthPercentage(100);
                currentTable.setHeaderRows(1);

                getPdf_Writer().addCell(currentTable, heading.getValue(), 0, 1, Color.LIGHT_GRAY, this.currentFont);
                getPdf_Writer().addCell(currentTable, "",  0, 1, Color.LIGHT_GRAY, this.currentFont);

                this.pdfDocument.add(currentTable);
            }
            else
            {
                // Lower levels become a plain paragraph with 10 points of space before it and 5
                // after.
                writeSimpleParagraph(heading.getValue(), 10, 5);
            }
        }
        else
        {
            Chapter chapter = new Chapter(new com.lowagie.text.Paragraph(heading.getValue()), 1);
            chapter.setNumberDepth(0);

            chapter.add(new com.lowagie.text.Paragraph(heading.getValue(), getPdf_Writer().getFont(this.currentFont)));
            chapter.add(Chunk.NEWLINE);
            this.pdfDocument.add(chapter);
        }

        // The key is set back to the base font, not to the one in use before the heading.
        this.currentFont = "font";
    }

    /**
     * The visit of a {@link Bold}
     */
    @Override
    public void visit(Bold element)
    {
        String previousFont = this.currentFont;
        // An italic key is combined with bold, so "font_italic" becomes "font_bold_italic", while
        // any other key, such as "font", becomes "font_bold".
        this.currentFont = (previousFont.contains("italic")) ? "font_bold_italic" : "font_bold";

        for (Element child : element)
        {
            child.accept(this);
        }
        // The previous key is restored so that siblings after the bold span keep their original
        // style.
        this.currentFont = previousFont;
    }

    /**
     * The visit of a {@link HorizontalRule}
     */
    @Override
    public void visit(HorizontalRule element)
    {
        final LineSeparator lineSeparator = new LineSeparator();
        try
        {
            // The rule is always added to the document itself, even inside a paragraph or list
            // item.
            this.pdfDocument.add(new Chunk(lineSeparator));
        }
        catch(DocumentException de)
        {
            CockpitLogging.addException(de,  element);
        }
    }

    /**
     * The visit of a {@link Image}
     */
    @Override
    public void visit(Image image)
    {
        com.lowagie.text.Image itextImage = null;
        // A null image or a blank source produces no output and no log entry.
        if((image != null) && StringUtils.isNotBlank(image.getSource()))
        {
            try
            {
                if(StringUtils.contains(image.getSource(), "/contentapp"))
                {
                    final ICONTENT_Service imageService = AppContext.getBean(ICONTENT_Service.class);

                    // If no content service bean is available, the image is skipped without a log
                    // entry.
                    if(imageService != null)
                    {
                        // The id is the text after "/contentapp/", so "x/contentapp/abc" gives
                        // "abc".
                        final String sourceCockpitId = StringUtils.substringAfter(image.getSource(), "/contentapp/");
                        final CONTENT_DocumentWithStream downloadedImage = imageService.handleDownload(sourceCockpitId, null, null, null, false, false);

                        if(downloadedImage != null)
                        {
                            itextImage = com.lowagie.text.Image.getInstance(downloadedImage.getContent());
                            int indentation = 0;
                            // Scales the image to the width between the margins. For example, a
                            // 595-point page with 36-point margins leaves 523 points, so an image
                            // 1046 wide is scaled to 50 percent and one 261.5 wide to 200 percent.
                            float scaler = ((pdfDocument.getPageSize().getWidth() - pdfDocument.leftMargin() - pdfDocument.rightMargin() - indentation) / itextImage.getWidth()) * 100;
                            itextImage.scalePercent(scaler);
                        }
                        else
                        {
                            LOGGER.error("Could not find image for {}", image.getSource());
                        }
                    }

                }
                else if(StringUtils.contains(image.getSource(), "//"))
                {
                    // Any other source containing "//" is parsed as a URL. Sources that match
                    // neither branch are skipped without a log entry.
                    final URL imageUrl = new URL(image.getSource());
                    if(isWebUrl(imageUrl))
                    {
                        itextImage = com.lowagie.text.Image.getInstance(imageUrl);
                    }
                    else
                    {
                        LOGGER.error("Unsupported image source {}", image.getSource());
                    }
                }

                if(itextImage != null)
                {
                    // The image is added to the document directly, whatever container is open.
                    this.pdfDocument.add(itextImage);
                }
            }
            catch(Exception de)
            {
                // Any failure, including a malformed URL or unreadable image data, is logged and
                // only this image is left out; the walk continues.
                LOGGER.error("Image could not be converted", de);
            }
        }
    }

    /**
     * Checks whether the given URL uses the http or https protocol
     */
    private static boolean isWebUrl(URL url)
    {
        final String protocol = url.getProtocol();
        // The protocol check ignores case, so "HTTP" passes as well.
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    /**
     * The visit of a {@link Italic}
     */
    @Override
    public void visit(Italic italic)
    {
        String previousFont = this.currentFont;
        // Mirrors Bold: a bold key becomes "font_bold_italic" and any other key becomes
        // "font_italic".
        this.currentFont = (previousFont.contains("bold") ? "font_bold_italic" : "font_italic");

        for (Element child : italic)
        {
            child.accept(this);
        }
        this.currentFont = previousFont;
    }

    /**
     * The visit of a {@link Underline}
     */
    @Override
    public void visit(Underline underline)
    {
        // Children are rendered with the current font unchanged.
        for (Element child : underline)
        {
            child.accept(this);
        }
    }

    /**
     * The visit of a {@link LineBreak}
     */
    @Override
    public void visit(LineBreak element)
    {
        try
        {
            if(this.currentElement != null)
            {
                // The page size is only changed when a container is open. iText applies it to the
                // next page, which is why it is set before any newPage call.
                if(element.isPageLandscape())
                {
                    this.pdfDocument.setPageSize(PageSize.A4.rotate());
                }
                else
                {
                    this.pdfDocument.setPageSize(PageSize.A4);
                }

                if(element.isPageBreak())
                {
                    this.pdfDocument.newPage();
                }
                else
                {
                    // A plain break inside a container adds a newline to that container, so the
                    // text keeps flowing in the same element.
                    this.currentElement.add(Chunk.NEWLINE);
                }
            }
            else
            {
                if(element.isPageBreak())
                {
                    this.pdfDocument.newPage();
                }
                else
                {
                    // With no container, the newline goes straight into the document.
                    this.pdfDocument.add(Chunk.NEWLINE);
                }
            }
        }
        catch(DocumentException de)
        {
            CockpitLogging.addException(de,  element);
        }
    }

    /**
     * The visit of a {@link Link}
     */
    @Override
    public void visit(Link link)
    {
        // The link's text goes into an anchor, which carries the target as a URI action
        TextElementArray parent = this.currentElement;
        // The anchor becomes the container while the children are visited, so the link's text
        // phrases land inside it.
        com.lowagie.text.Anchor anchor = new com.lowagie.text.Anchor();
        anchor.setReference(link.getTarget());
        this.currentElement = anchor;
        for (Element child : link)
        {
            child.accept(this);
        }
        // The parent is restored before the anchor is attached, so content after the link goes
        // back to the enclosing element.
        this.currentElement = parent;

        if(parent != null)
        {
            parent.add(anchor);
        }
        else
        {
            this.pdfDocument.add(anchor);
        }
    }

    /**
     * The visit of a {@link eu.mrico.creole.ast.List}
     */
    @Override
    public void visit(eu.mrico.creole.ast.List creoleList)
    {
        try
        {
            // The enclosing list is saved so that nested lists can be attached to it and then
            // restored.
            List parentList = this.currentList;
            this.currentList = new com.lowagie.text.List();
            this.currentList.setIndentationLeft(20);

            for (Element child : creoleList)
            {
                if(child instanceof ListItem)
                {
                    // Each item starts from the base font. Children that are not list items are
                    // ignored.
                    this.currentFont = "font";
                    child.accept(this);
                }
            }

            if(parentList == null)
            {
                // A top-level list is added to the document and the field is cleared; a nested
                // list is added to its parent, which becomes current again.
                this.pdfDocument.add(this.currentList);
                this.currentList = null;
            }
            else
            {
                parentList.add(this.currentList);
                this.currentList = parentList;
            }

            // Clears the container so that later inline content does not land in the last list
            // item.
            this.currentElement = null;
        }
        catch(DocumentException de)
        {
            CockpitLogging.addException(de,  creoleList);
        }
    }

    /**
     * The visit of a {@link ListItem}
     */
    @Override
    public void visit(ListItem listItem)
    {
        // Each item gets a fresh container that collects its text.
        this.currentElement = new com.lowagie.text.ListItem();
        for (Element child : listItem)
        {
            if(child instanceof eu.mrico.creole.ast.List)
            {
                // When a nested list follows, the text gathered so far is added to the list first,
                // so it appears above the sublist.
                this.currentList.add(this.currentElement);
            }
            child.accept(this);
        }

        this.currentList.add(this.currentElement);
    }

    /**
     * The visit of a {@link Phrase}; phrases are not rendered
     */
    @Override
    public void visit(Phrase phrase)
    {

    }

    /**
     * The visit of a {@link Cell}
     *
     */
    @Override
    public void visit(Cell cell)
    {
        // A fresh Phrase collects the cell's content. The casts below rely on it still being the
        // container once the children are done, which holds because Link restores its parent.
        this.currentElement = new com.lowagie.text.Phrase();
        if(cell.isHeading())
        {
            this.currentFont = "font_tableheading";
        }
        for(Element child : cell)
        {
            child.accept(this);
        }

        PdfPCell currentCell = null;
        if(cell.isHeading())
        {
            // Header cells are built by addHeaderCell with the cell's column and row span, and the
            // font key returns to the base font afterwards.
            currentCell = getPdf_Writer().addHeaderCell(this.currentTable, (com.lowagie.text.Phrase) this.currentElement, cell.getColspan(), cell.getRowspan());
            this.currentFont = "font";
        }
        else
        {
            // Body cells get a thin border on all four sides.
            currentCell = getPdf_Writer().addCell(this.currentTable, (com.lowagie.text.Phrase) this.currentElement, 1, cell.getColspan(), cell.getRowspan(), this.currentFont);
            currentCell.setBorderWidthTop(getPdf_Writer().borderWithThin);
            currentCell.setBorderWidthLeft(getPdf_Writer().borderWithThin);
            currentCell.setBorderWidthRight(getPdf_Writer().borderWithThin);
            currentCell.setBorderWidthBottom(getPdf_Writer().borderWithThin);
        }

        currentCell.setPaddingLeft(8);
        currentCell.setPaddingBottom(5);

        // Alignment codes "l", "c" and "r" are matched without regard to case; any other value
        // keeps the default alignment.
        if(cell.getHalign() != null)
        {
            if(cell.getHalign().equalsIgnoreCase("l"))
            {
                currentCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            }
            else if(cell.getHalign().equalsIgnoreCase("c"))
            {
                currentCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            }
            else if(cell.getHalign().equalsIgnoreCase("r"))
            {
                currentCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            }
        }

        // A border width of 0 removes all borders. It comes after the thin borders above, so it
        // overrides them.
        if(cell.getBorderwidth() == 0)
        {
            currentCell.setBorderWidthTop(0);
            currentCell.setBorderWidthLeft(0);
            currentCell.setBorderWidthRight(0);
            currentCell.setBorderWidthBottom(0);
        }

    }

    /**
     * The visit of a {@link Row}
     *
     */
    @Override
    public void visit(Row row)
    {
        for(Element child : row)
        {
            child.accept(this);
        }
    }

    /**
     * The visit of a {@link Table}
     */
    @Override
    public void visit(Table table)
    {

        // The first pass collects, for each column position, the largest Cell width seen in any
        // row.
        java.util.List<Integer> colWidths = new ArrayList<>();

        int cellId = 0;
        for(Element row : table)
        {
            if(row instanceof Row)
            {
                // The position counts every child of the row, not only Cell nodes, so columns stay
                // aligned by position.
                cellId=0;
                for(Element cell : row)
                {
                    cellId++;

                    if(cell instanceof Cell )
                    {
                        // Pads the list until index cellId-1 exists. For cellId 1 on an empty
                        // list, i=1 adds one entry, giving size 1.
                        for(int i = 0; i <= cellId; i++)
                        {
                            if(colWidths.size() < i)
                            {
                                colWidths.add(0);
                            }
                        }

                        // Keeps the maximum. Rows with widths 30,70 and 50,40 give [50,70].
                        if(colWidths.get(cellId -1) < ((Cell)cell).getWidth())
                        {
                            colWidths.set(cellId - 1, ((Cell)cell).getWidth());
                        }
                    }
                }
            }
        }

        // The column count equals the number of positions seen, and header rows set to 1 repeat
        // the first row on each page.
        this.currentTable = new PdfPTable(colWidths.size());
        this.currentTable.setSpacingBefore(5);
        this.currentTable.setWidthPercentage(100);
        this.currentTable.setHeaderRows(1);

        try
        {
            // The collected widths are used as relative column widths.
            this.currentTable.setWidths(ArrayUtils.toPrimitive(colWidths.toArray(new Integer[0])));
        }
        catch(DocumentException de)
        {
            CockpitLogging.addException(de,  table);
        }

        // The second pass renders the rows, and Cell visits append to currentTable.
        for(Element child : table)
        {
            child.accept(this);
        }

        try
        {
            this.pdfDocument.add(this.currentTable);
            // Both fields are cleared only after the table has been added; if adding fails, they
            // keep their values.
            this.currentElement = null;
            this.currentTable = null;
        }
        catch(DocumentException de)
        {
            CockpitLogging.addException(de,  table);
        }

    }

    /**
     * The visit of a {@link Text}
     */
    @Override
    public void visit(Text text)
    {
        writeSimpleText(text.getValue());
    }

    /**
     * Writes a simple text to the table cell or paragraph in a single line
     *
     * @param value      {@link String} to be written
     */
    private void writeSimpleText(String value)
    {
        // The phrase takes the font of the current key, so Bold and Italic only affect text
        // visited inside them.
        com.lowagie.text.Phrase phrase = new com.lowagie.text.Phrase(value, getPdf_Writer().getFont(this.currentFont));

        if(this.currentElement == null)
        {
            try
            {
                this.pdfDocument.add(phrase);
            }
            catch(DocumentException de)
            {
                CockpitLogging.addException(de,  value);
            }
        }
        else
        {
            // Inside a container, the phrase is appended there and no exception can arise on this
            // path.
            this.currentElement.add(phrase);
        }
    }

    /**
     * Writes a paragraph to the document, or to the current element if there is one
     */
    private com.lowagie.text.Paragraph writeSimpleParagraph(String value, int spacingBefore, int spacingAfter)
    {
        com.lowagie.text.Paragraph p = null;
        if(this.currentElement == null)
        {
            try
            {
                p = new com.lowagie.text.Paragraph(value, getPdf_Writer().getFont(this.currentFont));
                // Spacing is only applied to paragraphs added directly to the document; paragraphs
                // inside a container get none.
                p.setSpacingBefore(spacingBefore);
                p.setSpacingAfter(spacingAfter);
                this.pdfDocument.add(p);
            }
            catch(DocumentException de)
            {
                CockpitLogging.addException(de,  value);
            }
        }
        else
        {
            p = new com.lowagie.text.Paragraph(value, getPdf_Writer().getFont(this.currentFont));
            this.currentElement.add(p);
        }
        // Returns the paragraph even if adding it to the document failed.
        return p;
    }


    /**
     * The visit of a {@link Preformatted}
     */
    @Override
    public void visit(Preformatted preformatted)
    {
        // Preformatted content is written like ordinary text in the current font.
        writeSimpleText(preformatted.getValue());
    }


    /*****************************************************************************
     * 
     * Getters & Setters
     * 
     ******************************************************************************/
    public PDF_Writer getPdf_Writer ()
    {
        return pdf_Writer;
    }

    public void setPdf_Writer (PDF_Writer pdf_Writer)
    {
        // write() overwrites this value, so a writer set here only lasts until the next conversion
        // starts.
        this.pdf_Writer = pdf_Writer;
    }
}
