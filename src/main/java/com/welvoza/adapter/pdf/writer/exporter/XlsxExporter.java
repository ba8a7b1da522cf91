/*
 * Writes the processor's lines into a one-sheet Excel workbook at the given path, one row per kept
 * line: headings in bold, pipe-delimited lines split across columns, other text with formatting
 * stripped.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxExporter {
	public void generateXlsx(CreoleProcessor processor, String outputPath) {
		System.out.println("Generating XLSX...");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(outputPath)) {
			XSSFSheet sheet = wb.createSheet("Export");
			int rowIdx = 0;
			CellStyle boldStyle = wb.createCellStyle();
			Font boldFont = wb.createFont();
			boldFont.setBold(true);
			boldStyle.setFont(boldFont);
			for (String line : processor.getLines()) {
				String tLine = line.trim();
				// Backslash lines are skipped before a row is created, so they leave no gap.
				if (tLine.startsWith("\\"))
					continue;
				// Blank lines still use up a row and become empty spacer rows.
				Row row = sheet.createRow(rowIdx++);
				// headings go into the first cell in bold, without the '=' markers
				if (tLine.startsWith("==") || tLine.startsWith("=")) {
					Cell cell = row.createCell(0);
					cell.setCellValue(tLine.replace("=", "").trim());
					cell.setCellStyle(boldStyle);
				} else if (tLine.startsWith("|")) {
					// table row: one cell per '|'-separated column
					String[] cells = tLine.split("\\|");
					// Starts at 1 because the leading '|' makes split return an empty first
					// element, so "|a|b" gives ["", "a", "b"] and fills columns 0 and 1.
					for (int j = 1; j < cells.length; j++) {
						String content = cells[j].trim().replaceAll("<c\\d+>", "").replaceAll("<br>", "\n");
						row.createCell(j - 1).setCellValue(processor.stripFormatting(content));
					}
				} else if (!tLine.isEmpty()) {
					row.createCell(0).setCellValue(processor.stripFormatting(tLine));
				}
			}
			// Only the first five columns are auto-sized, so any further columns keep the default
			// width.
			for (int i = 0; i < 5; i++)
				sheet.autoSizeColumn(i);
			wb.write(out);
		} catch (Exception e) {
			// Any failure, including opening the output file, is rethrown unchecked with the path
			// attached.
			throw new IllegalStateException("XLSX export failed: " + outputPath, e);
		}
	}
}
