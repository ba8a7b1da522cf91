/*
 * Reads one Creole file as UTF-8, parses it once into a CreoleProcessor, and writes each further
 * argument with the exporter picked by its extension. Fewer than two arguments exits with status
 * 2, and an unknown extension is reported and skipped.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Command line: {@code CreoleExport input.creole out.pdf [out.html] [out.docx] [out.xlsx] ...}.
 * Each output is written by the exporter of its extension.
 */
public class CreoleExport {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: CreoleExport <input.creole> <output.pdf|.html|.docx|.xlsx>...");
            System.exit(2);
        }
        // One processor serves every output, so all files come from the same parsed lines,
        // settings and fetched images.
        CreoleProcessor processor = new CreoleProcessor(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (int i = 1; i < args.length; i++) {
            String out = args[i];
            // Text after the last dot, lower-cased; a name with no dot gives the whole name (for
            // example "out"), which matches no exporter.
            String ext = out.substring(out.lastIndexOf('.') + 1).toLowerCase();
            if (ext.equals("pdf")) new PdfExporter().generatePdf(processor, out);
            else if (ext.equals("html")) new HtmlExporter().generateHtml(processor, out);
            else if (ext.equals("docx")) new DocxExporter().generateDocx(processor, out);
            else if (ext.equals("xlsx")) new XlsxExporter().generateXlsx(processor, out);
            else System.err.println("Unknown output type: " + out);
        }
    }
}
