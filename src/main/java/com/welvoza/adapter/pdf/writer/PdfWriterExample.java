/*
 * Runs the writer once from the command line. It turns the key=value arguments into a parameter
 * map and starts a Spring context from WriterConfiguration. It then calls init, addCreole and save
 * on the pdf_Writer bean, in that order, before the context closes.
 */
package com.welvoza.adapter.pdf.writer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Command line: {@code PdfWriterExample text.creole [key=value]...}. Writes the Creole text, with
 * the Velocity parameters filled in, on the stationary and prints the PDF's path.
 */
public class PdfWriterExample {

	public static void main(String[] args) throws Exception {
		Path input = Paths.get(args[0]);
		Map<String, Object> params = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			// The split is at the first '=', so "a=b=c" gives key "a" and value "b=c".
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WriterConfiguration.class)) {
			PDF_Writer writer = context.getBean("pdf_Writer", PDF_Writer.class);
			// Only the last extension is dropped, so "spec.v2.creole" becomes "spec.v2".
			writer.init(input.getFileName().toString().replaceFirst("\\.[^.]*$", ""));
			writer.addCreole(new String(Files.readAllBytes(input), StandardCharsets.UTF_8), params);
			System.out.println(writer.save());
		}
	}

}
