package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class PdfExporter {

    /**
     * Run one full PDF write pass into {@code outputStream} and return the
     * total page count achieved.
     *
     * @param totalPages Value passed through to the page-event class.
     */
    private int runPdfPass(CreoleProcessor processor,
                            OutputStream outputStream,
                            int totalPages,
                            boolean isFinalPass) throws DocumentException {

        CreoleProcessor.DocumentConfig cfg = processor.getConfig();
        Rectangle pdfPageSize = resolvePageSize(cfg.pageSize);

        // A title page needs both a title-page template and a title.
        boolean willPrintTitlePage = !cfg.templateTitlePage.isEmpty() && cfg.hasTitle;

        String[] tm = cfg.marginTitlePage.split(",");
        String[] cm = cfg.marginContentPage.split(",");

        // When a page header is present, the content pages leave room for it
        // by adding the header height to the top margin.
        float headerInset = cfg.pageHeaderRaw.isEmpty() ? 0f
                          : cfg.pageHeaderHeight;

        // The header inset applies only to content pages, not the title page.
        String[] initialMargins = willPrintTitlePage ? tm : cm;
        float initialMarginTop = Float.parseFloat(initialMargins[0].trim())
                                 + (willPrintTitlePage ? 0f : headerInset);

        // Margin strings are read as top,right,bottom,left, while Document takes
        // left,right,top,bottom, hence indices 3,1,0,2. Each string needs at least four
        // comma-separated numbers, or parsing throws.
        Document document = new Document(
                pdfPageSize,
                Float.parseFloat(initialMargins[3].trim()),
                Float.parseFloat(initialMargins[1].trim()),
                initialMarginTop,
                Float.parseFloat(initialMargins[2].trim()));
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);

        PolicyPageEvent pageEvent = new PolicyPageEvent(writer, processor, totalPages);
        writer.setPageEvent(pageEvent);

        // Render the page header once so the page event can stamp it on
        // pages without it taking part in the layout.
        if (!cfg.pageHeaderRaw.isEmpty()) {
            // A failed header leaves pages without it, but content pages still reserve headerInset
            // at the top.
            try {
                com.lowagie.text.pdf.PdfImportedPage hdrPage =
                        renderPageHeaderToTemplate(cfg.pageHeaderRaw, pdfPageSize, cfg, writer);
                if (hdrPage != null) {
                    pageEvent.pageHeaderTemplate       = hdrPage;
                    pageEvent.pageHeaderTemplateHeight = cfg.pageHeaderHeight;
                }
            } catch (Exception e) {
                System.err.println("Warning: page header rendering failed ("
                                   + e.getMessage() + "). Continuing without it.");
            }
        }

        // Margins set after open take effect from the next page, so the first page keeps the
        // initial title-page or content-page margins.
        document.open();

        float cmTop    = Float.parseFloat(cm[0].trim()) + headerInset;
        float cmRight  = Float.parseFloat(cm[1].trim());
        float cmBottom = Float.parseFloat(cm[2].trim());
        float cmLeft   = Float.parseFloat(cm[3].trim());

        boolean docIsLandscape = pdfPageSize.getWidth() > pdfPageSize.getHeight();
        if (docIsLandscape) {
            // In landscape the configured content margins are rotated a quarter turn: bottom
            // becomes left, top (with the header inset) becomes right, left becomes top, right
            // becomes bottom.
            document.setMargins(cmBottom, cmTop, cmLeft, cmRight);
        } else {
            document.setMargins(cmLeft, cmRight, cmTop, cmBottom);
        }

        // Each pass starts its counters from zero.
        processLines(processor.getLines(), document, null, cfg,
                     writer, isFinalPass, processor,
                     1, true,
                     new int[]{0}, new int[]{0}, new int[]{0});

        // Read before close; callers can pass this count back as totalPages on a later pass.
        int finalTotalPages = writer.getPageNumber();
        document.close();
        return finalTotalPages;
    }

    /**
     * Render the page header markup into a temporary page-sized PDF and
     * import its first page into {@code mainWriter}.
     *
     * <p>Returns {@code null} when {@code headerRaw} is null or empty.</p>
     */
    private PdfImportedPage renderPageHeaderToTemplate(String headerRaw,
                                                       Rectangle pdfPageSize,
                                                       CreoleProcessor.DocumentConfig mainCfg,
                                                       PdfWriter mainWriter) throws Exception {
        if (headerRaw == null || headerRaw.isEmpty()) return null;
        CreoleProcessor headerProcessor = new CreoleProcessor(headerRaw);
        CreoleProcessor.DocumentConfig hCfg = headerProcessor.getConfig();
        // Inherit the main document's font and box colour settings so the
        // header matches the body's look.
        hCfg.bodyFontDef                = mainCfg.bodyFontDef;
        hCfg.h1FontDef                  = mainCfg.h1FontDef;
        hCfg.h2FontDef                  = mainCfg.h2FontDef;
        hCfg.h3FontDef                  = mainCfg.h3FontDef;
        hCfg.h4FontDef                  = mainCfg.h4FontDef;
        hCfg.h5FontDef                  = mainCfg.h5FontDef;
        hCfg.h6FontDef                  = mainCfg.h6FontDef;
        hCfg.thFontDef                  = mainCfg.thFontDef;
        hCfg.tdFontDef                  = mainCfg.tdFontDef;
        hCfg.sectionHeaderFontDef       = mainCfg.sectionHeaderFontDef;
        hCfg.boxRoundedBg               = mainCfg.boxRoundedBg;
        hCfg.boxRoundedDarkBg           = mainCfg.boxRoundedDarkBg;
        hCfg.boxRoundedDarkHeaderBg     = mainCfg.boxRoundedDarkHeaderBg;
        hCfg.boxRoundedBorder           = mainCfg.boxRoundedBorder;
        hCfg.boxRoundedDarkBorder       = mainCfg.boxRoundedDarkBorder;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Zero margins and the main page size keep the header's position the same as on a full
        // page.
        Document tempDoc = new Document(pdfPageSize, 0, 0, 0, 0);
        PdfWriter tempWriter = PdfWriter.getInstance(tempDoc, buf);
        tempDoc.open();
        // The header is always rendered as a final pass, since it is built only once.
        processLines(headerProcessor.getLines(), tempDoc, null, hCfg, tempWriter, true,
                     headerProcessor, 1, true,
                     new int[]{0}, new int[]{0}, new int[]{0});
        tempDoc.close();
        // Only the first page is imported, so header markup that overflows one page is dropped.
        PdfReader r = new PdfReader(buf.toByteArray());
        return mainWriter.getImportedPage(r, 1);
    }
}
