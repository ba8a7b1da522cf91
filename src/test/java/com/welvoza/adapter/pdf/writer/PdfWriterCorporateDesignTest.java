/*
 * Starts a separate Spring context over a temporary data folder and stores a corporate-design
 * record in it. It then checks that a writer initialised afterwards takes the record's margins and
 * prints on the stationary PDF the record names. The data-path system property is set before the
 * context starts and cleared after it closes, so every path the writer resolves falls under the
 * temporary folder only while this class runs.
 */
package com.welvoza.adapter.pdf.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.welvoza.server.core.domain.module_1_1.config.config_corporatedesign.CONFIG_CorporateDesign;
import com.welvoza.server.core.repository.module_1_1.config.config_corporatedesign.CONFIG_CorporateDesignRepository;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Its own context, so the corporate-design record reaches no other test. */
class PdfWriterCorporateDesignTest {

    @TempDir
    static Path dataPath;

    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startContext() {
        // Set before any bean can ask for the data path; getSetting prefers it over the settings
        // file.
        System.setProperty("welvoza.data.path", dataPath.toString());
        context = new AnnotationConfigApplicationContext(WriterConfiguration.class);
    }

    @AfterAll
    static void stopContext() {
        context.close();
        System.clearProperty("welvoza.data.path");
    }

    @Test
    void corporateDesignRecordGivesMarginsAndStationary() throws Exception {
        // The stationary must lie under the client folder the writer resolves (client_1_1),
        // because the design record names it relative to that folder.
        Path stationary = dataPath.resolve("client_1_1/designs/letterhead.pdf");
        Files.createDirectories(stationary.getParent());
        // Builds a one-page A4 PDF with a known line of text, so extraction can later prove the
        // stationary was used.
        Document letterhead = new Document(PageSize.A4);
        PdfWriter.getInstance(letterhead, new FileOutputStream(stationary.toFile()));
        letterhead.open();
        letterhead.add(new Paragraph("LETTERHEAD OF ACME"));
        letterhead.close();
        CONFIG_CorporateDesign design = new CONFIG_CorporateDesign();
        design.setCode("config_CD");
        design.setMarginleft(120);
        design.setMargintop(200);
        design.setDefaultPdfTemplateLocation("designs/letterhead.pdf");

        // Saved before the writer is initialised, so that init can read the record.
        context.getBean(CONFIG_CorporateDesignRepository.class).save(design);
        PDF_Writer pdf = context.getBean("pdf_Writer", PDF_Writer.class);
        pdf.init("designed");
        assertEquals(120f, pdf.getDocument().leftMargin());
        // The record sets only the left and top margins. 40 is the right margin the writer gives
        // when the record leaves it unset.
        assertEquals(40f, pdf.getDocument().rightMargin());
        assertEquals(200f, pdf.getDocument().topMargin());
        pdf.addCreole("Body text.");
        PdfReader reader = new PdfReader(pdf.save());
        // Both the stationary text and the body text on page 1 show that the body was laid over
        // the stationary page, not on a page of its own.
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("LETTERHEAD OF ACME"), text);
        assertTrue(text.contains("Body text."), text);
        reader.close();
    }
}
