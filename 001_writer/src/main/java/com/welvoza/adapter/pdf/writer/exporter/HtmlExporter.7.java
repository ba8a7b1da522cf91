package com.welvoza.adapter.pdf.writer.exporter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlExporter {
	private void flushHtmlTable(List<String> tableBuffer, StringBuilder html, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig config, String locThFont, String locTdFont, String locThBorder, String locTdBorder, String locTableBorder, String[] locTableBg, int pageCounter, CreoleProcessor processor) {
		if (tableBuffer.isEmpty()) return;
		if (meta != null && meta.isTimeline) { flushHtmlTimeline(tableBuffer, html, meta, config); return; }
		String alignCss = "margin: 0 auto;"; String width = "100%";
		if (meta != null) {
			width = meta.widthPct + "%";
			if (meta.alignment.equals("left")) alignCss = "margin: 0 auto 0 0;";
			else if (meta.alignment.equals("right")) alignCss = "margin: 0 0 0 auto;";
		}
		String[] tblBorderArr = locTableBorder.split(","); float tblBorderW = Float.parseFloat(tblBorderArr[0]); String tblBorderC = tblBorderArr[1];
		if (tblBorderW > 0) alignCss += " border-top: " + tblBorderW + "px solid " + tblBorderC + "; border-bottom: " + tblBorderW + "px solid " + tblBorderC + ";";
		html.append("<table class='creole-table' style='width: ").append(width).append("; ").append(alignCss).append("'>\n");
		if (meta != null && meta.caption != null && !meta.caption.trim().isEmpty()) {
			if (meta.noPrefix) html.append("<caption><strong>").append(meta.caption).append("</strong></caption>\n");
			else html.append("<caption><strong>").append(config.tableTemplate.replace("n", String.valueOf(meta.number))).append(":</strong> ").append(meta.caption).append("</caption>\n");
		}

		int dataRowIdx = 0;
		for(int i = 0; i < tableBuffer.size(); i++) {
			boolean hasHeader = tableBuffer.get(i).contains("|="); if (!hasHeader) dataRowIdx++;
			html.append("<tr>\n"); String[] cells = CreoleProcessor.splitTableRow(tableBuffer.get(i));

			for(int j = 1; j < cells.length; j++) {
				String content = cells[j].trim(); String attribs = ""; String cellAlign = "left";
				boolean isHeader = content.startsWith("=");
				if (isHeader) content = content.substring(1).trim();
				String bgOverride = null; String colOverride = null; String statusPrefix = null;
				// Consume leading cell tags (span, alignment, width, colours); stop at regular HTML tags
				while (content.startsWith("<") && !content.startsWith("<<")) {
					int endIdx = content.indexOf('>'); if (endIdx == -1) break;
					String innerTag = content.substring(1, endIdx).trim();
					if (innerTag.matches("^(?i)(/?b|/?i|/?strong|/?em|/?br|/?span|/?a|/?h[1-6]|/?p|/?ul|/?ol|/?li|/?div|/?img)(\\s.*)?$")) break;
					boolean isTableTag = false;
					for (String tag : innerTag.split(",")) {
						tag = tag.trim();
						if (tag.toLowerCase().startsWith("col=")) { colOverride = tag.substring(4); isTableTag = true; }
						else if (tag.toLowerCase().startsWith("bg=")) { bgOverride = tag.substring(3); isTableTag = true; }
						else if (tag.toLowerCase().matches("c\\d+")) { attribs += " colspan='" + tag.substring(1) + "'"; isTableTag = true; }
						else if (tag.toLowerCase().matches("r\\d+")) { attribs += " rowspan='" + tag.substring(1) + "'"; isTableTag = true; }
						else if (tag.toLowerCase().matches("t[lcr]")) {
							String align = tag.substring(1).toUpperCase();
							if(align.equals("R")) cellAlign="right"; else if(align.equals("C")) cellAlign="center"; isTableTag = true;
						}
						else if (tag.matches("\\d+")) { attribs += " width='" + tag + "%'"; isTableTag = true; }
					}
					if (!isTableTag) break; content = content.substring(endIdx + 1).trim();
				}

				Matcher mC = Pattern.compile("<<chart=(\\d+)>>").matcher(content);
				StringBuilder contentHtml = new StringBuilder();
				if (mC.find()) {
					int cIdx = Integer.parseInt(mC.group(1)); flushHtmlChart(processor.getChartEntries().get(cIdx), contentHtml, config);
					content = content.replace(mC.group(0), "").trim();
				}
				Matcher mBc = Pattern.compile("<<barcode=(\\d+)>>").matcher(content);
				if (mBc.find()) {
					int bIdx = Integer.parseInt(mBc.group(1)); if (bIdx < processor.getBarcodeEntries().size()) flushHtmlBarcode(processor.getBarcodeEntries().get(bIdx), contentHtml);
					content = content.replace(mBc.group(0), "").trim();
				}

				if (!content.isEmpty()) {
					String[] contentLines = content.split("(?i)<br\\s*/?>");
					StringBuilder processedContent = new StringBuilder(); boolean inList = false;
					for (String cl : contentLines) {
						String clt = cl.trim();
						if (clt.startsWith("* ")) {
							if (!inList) { processedContent.append("<ul style='margin:2px 0;padding-left:18px;'>"); inList = true; }
							processedContent.append("<li>").append(clt.substring(2).trim()).append("</li>");
						} else {
							if (inList) { processedContent.append("</ul>"); inList = false; }
							if (processedContent.length() > 0 && !clt.isEmpty()) processedContent.append("<br>");
							processedContent.append(clt);
						}
					}
					if (inList) processedContent.append("</ul>");
					contentHtml.append(parseInlineHtml(processedContent.toString(), config));
				}

				boolean hasImg = content.contains("[img=") || (content.contains("[[http") && content.contains("[img="));
				if (hasImg) attribs += " class='img-cell'";

				String cellBg = isHeader ? config.thBgColor : (locTableBg.length > 0 ? locTableBg[Math.max(0, dataRowIdx - 1) % locTableBg.length] : "#ffffff");
				if (bgOverride != null) cellBg = escapeAttributeValue(bgOverride);
				attribs += " style='text-align: " + cellAlign + ";";
				if (!cellBg.equals("#ffffff") && !cellBg.isEmpty()) attribs += " background-color: " + cellBg + ";";
				if (colOverride != null) attribs += " color: " + escapeAttributeValue(colOverride) + ";";
				else if (pageCounter >= 2 && !isHeader) attribs += " color: #000000;";

				String fontDef = isHeader ? locThFont : locTdFont;
				if(meta != null && meta.isHeatmap) fontDef = makeCompactFont(fontDef, true);
				else if(meta != null && meta.compact) fontDef = makeCompactFont(fontDef, false);

				attribs += " " + buildCssFont(fontDef) + " ";

				boolean htmlNoBorders = (meta != null && meta.noBorders);
				if (htmlNoBorders) {
					attribs += " border: none;";
				} else if(isHeader && Float.parseFloat(locThBorder.split(",")[0]) > 0) {
					attribs += " border-top: " + locThBorder.split(",")[0] + "px solid " + locThBorder.split(",")[1] + "; border-bottom: " + locThBorder.split(",")[0] + "px solid " + locThBorder.split(",")[1] + "; border-left: none; border-right: none;";
				} else if(!isHeader && Float.parseFloat(locTdBorder.split(",")[0]) > 0) {
					attribs += " border-top: " + locTdBorder.split(",")[0] + "px solid " + locTdBorder.split(",")[1] + "; border-bottom: " + locTdBorder.split(",")[0] + "px solid " + locTdBorder.split(",")[1] + "; border-left: none; border-right: none;";
				} else {
					attribs += " border: none;";
				}

				String padCss = (meta != null && meta.tight) ? "padding: 4px 6px 2px 6px;" : (meta != null && meta.compact ? "padding: 4px 6px;" : "padding: 6px 8px;");
				if (meta != null && meta.isHeatmap) attribs += " " + padCss + " vertical-align: top; height: 80px;'"; else attribs += " " + padCss + " vertical-align: top;'";

				String tag = isHeader ? "th" : "td";
				html.append("<").append(tag).append(attribs).append(">").append(contentHtml.toString()).append("</").append(tag).append(">\n");
			} html.append("</tr>\n");
		} html.append("</table>\n");
	}

	private static String escapeAttributeValue(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
