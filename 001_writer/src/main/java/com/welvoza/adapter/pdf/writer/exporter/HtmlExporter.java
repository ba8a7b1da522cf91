package com.welvoza.adapter.pdf.writer.exporter;

import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Writes the HTML output of a CreoleProcessor to a file. It uses an external Velocity template if
 * one is configured and readable. Otherwise it falls back to a built-in layout chosen by
 * htmlTemplateType.
 */
public class HtmlExporter {

    // Bei Heatmaps wird die Schriftgröße (zweites Feld) auf 8 gesetzt
    private String makeCompactFont(String fontDef, boolean isHeatmap) {
        // A null or empty definition falls back to this default. The default is returned
        // unchanged, even for heatmaps.
        if (fontDef == null || fontDef.isEmpty()) return "Times-Roman,11,normal,#000000,0,0";
        if (isHeatmap) {
            String[] p = fontDef.split(",");
            // The size is replaced only if there are at least two comma-separated fields. For
            // example, "Helvetica,11,bold" becomes "Helvetica,8,bold", and a single-field
            // definition is returned as is.
            if(p.length > 1) { p[1] = "8"; return String.join(",", p); }
        }
        return fontDef;
    }

    // Format: Hintergrund,Rahmenbreite,Rahmenfarbe,Position,Innenabstand
    private String buildHeadingStyle(String configStr) {
        // An empty result means the heading gets no extra background, border or padding. Any
        // string starting with "none,0" is treated this way.
        if (configStr == null || configStr.isEmpty() || configStr.startsWith("none,0")) return "";

        String[] parts = configStr.split(",");
        String bg = parts.length > 0 ? parts[0].trim() : "none";
        // A non-numeric width throws NumberFormatException, which is not caught here. The padding
        // at index 4 behaves the same way.
        float bw = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 0f;
        String bc = parts.length > 2 ? parts[2].trim() : "#000000";
        // The position becomes a CSS property suffix, so it must be a side name ("top", "left",
        // ...) or "all". Border and padding share this one position.
        String pos = parts.length > 3 ? parts[3].trim().toLowerCase() : "bottom";
        float pad = parts.length > 4 ? Float.parseFloat(parts[4].trim()) : 0f;

        StringBuilder sb = new StringBuilder();

        // Hintergrund nur setzen, wenn nicht "none" oder "transparent"
        if (bg.equals("none") || bg.equals("transparent")) {
            // Explizit nichts tun, um den Eltern-Hintergrund durchscheinen zu lassen!
        } else {
            sb.append("background-color: ").append(bg).append("; ");
        }

        // A width of zero or less produces no border. For example, "#eeeeee,2,#cccccc,left,4"
        // gives "background-color: #eeeeee; border-left: 2.0px solid #cccccc; padding-left: 4.0px;
        // ".
        if (bw > 0f) {
            if (pos.equals("all")) {
                sb.append("border: ").append(bw).append("px solid ").append(bc).append("; ");
            } else {
                sb.append("border-").append(pos).append(": ").append(bw).append("px solid ").append(bc).append("; ");
            }
        }

        if (pad > 0f) {
            if (pos.equals("all")) {
                sb.append("padding: ").append(pad).append("px; ");
            } else {
                sb.append("padding-").append(pos).append(": ").append(pad).append("px; ");
            }
        }
        return sb.toString();
    }

    /**
     * Builds the body content once and then wraps it in exactly one layout. Any failure to write
     * the file is only printed, and the method returns normally.
     */
    public void generateHtml(CreoleProcessor processor, String outputPath) {
        System.out.println("Compiling HTML...");

        CreoleProcessor.DocumentConfig config = processor.getConfig();
        // Zuerst wird der reine Startrahmen-Content generiert
        String rawContent = generateRawBodyContent(processor, config);

        // --- VELOCITY ENGINE ORCHESTRATION ---
        VelocityEngine ve = new VelocityEngine();
        // Makes Velocity log references it cannot resolve. Rendering continues either way.
        ve.setProperty("runtime.log.invalid.references", "true");
        // The engine must be initialised before the first evaluate call.
        ve.init();

        VelocityContext context = new VelocityContext();
        // These five keys are the only names templates can use: $config, $content, $tocEntries,
        // $imageEntries and $tableEntries.
        context.put("config", config); // Zugriff auf alle Theme-CSS-Variablen
        context.put("content", rawContent); // Hier landet "$content" aus dem Template
        context.put("tocEntries", processor.getTocEntries());
        context.put("imageEntries", processor.getImageEntries());
        context.put("tableEntries", processor.getTableEntries());

        String finalHtml = "";
        boolean templateProcessed = false;

        // 1. Prüfe, ob eine eigene .html Template-Datei angegeben ist
        if (config.htmlTemplateFile != null && !config.htmlTemplateFile.isEmpty()) {
            try {
                // Liest das Template von der Festplatte
                String templateString = new String(Files.readAllBytes(Paths.get(config.htmlTemplateFile)), "UTF-8");
                StringWriter writer = new StringWriter();
                // "ExternalTemplate" is only the name Velocity uses for this template in log and
                // error messages.
                ve.evaluate(context, writer, "ExternalTemplate", templateString);
                finalHtml = writer.toString();
                templateProcessed = true;
            } catch (Exception e) {
                System.err.println("WARNUNG: HTML Template Datei nicht gefunden.");
            }
        }

        // 2. Fallback / Interne Standard-Vorlagen generieren
        if (!templateProcessed) {
            // htmlTemplateType must not be null here, or this comparison throws.
            if (config.htmlTemplateType.equals("html_page_inline")) {
                // Produces a fragment without html, head or body, meant for embedding in another
                // page. All CSS is scoped under .creole-embed.
                finalHtml = "<style>\n" + buildScopedInlineCss(config) + "</style>\n" +
                        "<div class=\"creole-embed\" style=\"max-width: " + config.getContentWidthPx() + "px; margin: 0 auto;\">\n" +
                        rawContent + "\n</div>";
            } else if (config.htmlTemplateType.equals("html_businessmail") || config.htmlTemplateType.equals("html_newsletter")) {

                // XHTML Mail-Template mit MS-Outlook-CSS-Reset inkl. Responsive Media Queries
                String mailFallbackTemplate = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                        "<head>\n" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n" +
                        "<title>$!config.title</title>\n" +
                        "<style type=\"text/css\">\n" +
                        "body, table, td, a { -webkit-text-size-adjust: 100%; -ms-text-size-adjust: 100%; }\n" +
                        "table, td { mso-table-lspace: 0pt; mso-table-rspace: 0pt; }\n" +
                        "img { -ms-interpolation-mode: bicubic; border: 0; height: auto; line-height: 100%; outline: none; text-decoration: none; }\n" +
                        "table { border-collapse: collapse !important; }\n" +
                        "body { height: 100% !important; margin: 0 !important; padding: 0 !important; width: 100% !important; background-color: #f4f6f9; }\n" +
                        "@media screen and (max-width: 600px) {\n" +
                        ".email-container { width: 100% !important; margin: auto !important; }\n" +
                        ".creole-table, .creole-table tbody { display: block !important; width: 100% !important; }\n" +
                        ".creole-table tr { display: flex !important; flex-direction: column !important; }\n" +
                        ".creole-table td, .creole-table th { display: block !important; width: 100% !important; box-sizing: border-box; }\n" +
                        ".img-cell { order: -1 !important; margin-bottom: 15px !important; }\n" +
                        ".banner-td { display: table-cell !important; vertical-align: middle !important; height: auto !important; padding: 40px 20px !important; }\n" +
                        ".mobile-padding { padding-left: 20px !important; padding-right: 20px !important; }\n" +
                        "}\n" +
                        "</style>\n" +
                        "</head>\n" +
                        "<body style=\"margin: 0; padding: 0; background-color: #f4f6f8;\">\n" +
                        "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"background-color: #f4f6f8; padding: 20px 0;\">\n" +
                        "<tr><td align=\"center\">\n" +
                        "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"$!config.getContentWidthPx()\" class=\"email-container\" style=\"background-color: #ffffff; border: 1px solid #dddddd; border-radius: 6px; overflow: hidden;\">\n" +
                        "#if($config.logoUrl)\n" +
                        "<tr><td align=\"center\" style=\"padding: 20px; background-color: #ffffff; border-bottom: 2px solid #eeeeee;\">\n" +
                        "<img src=\"$config.logoUrl\" alt=\"Logo\" style=\"max-height: 50px; display: block;\" />\n" +
                        "</td></tr>\n" +
                        "#end\n" +
                        "<tr><td style=\"padding: 30px;\" class=\"mobile-padding\">\n" +
                        "$content\n" +
                        "</td></tr>\n" +
                        "<tr><td align=\"center\" style=\"padding: 15px; font-size: 12px; color: #888888; background-color: #f9f9f9; border-top: 1px solid #eeeeee;\">\n" +
                        "#if($config.pageRev) $config.pageRev | #end Powered by Magellan Engine\n" +
                        "</td></tr>\n" +
                        "</table>\n" +
                        "</td></tr>\n" +
                        "</table>\n" +
                        "</body>\n" +
                        "</html>";

                StringWriter writer = new StringWriter();
                // Uses the same context as an external template. The quiet references
                // ($!config...) render empty when a value is null, and the #if blocks drop the
                // logo row and revision text.
                ve.evaluate(context, writer, "InternalMailTemplate", mailFallbackTemplate);
                finalHtml = writer.toString();
            } else {
                // Every template type not matched above ends up here, including an empty one.
                finalHtml = applyLegacyHtmlPageTemplate(rawContent, config);
            }
        }

        try (FileWriter fw = new FileWriter(outputPath)) {
            fw.write(finalHtml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every selector is prefixed with .creole-embed, so the rules reach only the wrapped fragment
     * and not the page that embeds it.
     */
    private String buildScopedInlineCss(CreoleProcessor.DocumentConfig config) {
        StringBuilder css = new StringBuilder();
        // Heading rules combine the font definition with the optional box style from
        // buildHeadingStyle. Both are appended even when the style is empty.
        css.append(".creole-embed { ").append(buildCssFont(config.bodyFontDef)).append(" line-height: 1.6; }\n");
        css.append(".creole-embed h1 { ").append(buildCssFont(config.h1FontDef)).append(" ").append(buildHeadingStyle(config.h1StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h2 { ").append(buildCssFont(config.h2FontDef)).append(" ").append(buildHeadingStyle(config.h2StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h3 { ").append(buildCssFont(config.h3FontDef)).append(" ").append(buildHeadingStyle(config.h3StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h4 { ").append(buildCssFont(config.h4FontDef)).append(" ").append(buildHeadingStyle(config.h4StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h5 { ").append(buildCssFont(config.h5FontDef)).append(" ").append(buildHeadingStyle(config.h5StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h6 { ").append(buildCssFont(config.h6FontDef)).append(" ").append(buildHeadingStyle(config.h6StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed .toc-h1 { ").append(buildCssFont(config.tocH1FontDef)).append(" list-style: none; }\n");
        css.append(".creole-embed .toc-h2 { ").append(buildCssFont(config.tocH2FontDef)).append(" list-style: none; margin-left: 20px; }\n");
        css.append(".creole-embed table { border-collapse: collapse; margin: 20px 0; width: 100%; }\n");
        css.append(".creole-embed th { padding: 8px; vertical-align: top; background-color: ").append(config.thBgColor).append("; }\n");
        css.append(".creole-embed td { padding: 8px; vertical-align: top; }\n");
        // Tables nested in a section heading lose the general table margin and cell padding set
        // above. These rules must stay after the general ones to win.
        css.append(".creole-embed .section-heading-with-table table, .creole-embed .section-heading-with-table > table { margin: 0; border-collapse: collapse; border-spacing: 0; }\n");
        css.append(".creole-embed .section-heading-with-table td, .creole-embed .section-heading-with-table th { padding: 0; }\n");
        css.append(".creole-embed caption { caption-side: bottom; text-align: center; font-style: italic; font-size: 0.9em; margin-top: 10px; }\n");
        css.append(".creole-embed .center { text-align: center; }\n");
        css.append(".creole-embed img, .creole-embed svg { max-width: 100%; height: auto; display: block; margin: 0 auto; }\n");
        css.append(".creole-embed a { color: inherit; text-decoration: none; }\n");
        return css.toString();
    }

    private String applyLegacyHtmlPageTemplate(String rawContent, CreoleProcessor.DocumentConfig config) {
        StringBuilder html = new StringBuilder();
        // Turns a comma list into a CSS margin shorthand. For example, "20,15,20,15" becomes "20px
        // 15px 20px 15px".
        String titleMarg = config.marginTitlePage.replaceAll(",", "px ") + "px";
        String contMarg = config.marginContentPage.replaceAll(",", "px ") + "px";

        html.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>").append(config.title).append("</title>\n<style>\n");
        html.append("body { margin: 0; }\n");
        html.append(".creole-embed { ").append(buildCssFont(config.bodyFontDef)).append(" line-height: 1.6; max-width: ").append(config.getContentWidthPx()).append("px; position: relative; min-height: 100vh; margin: 0 auto; padding-bottom: 60px; }\n");
        html.append(".creole-embed h1 { ").append(buildCssFont(config.h1FontDef)).append(" ").append(buildHeadingStyle(config.h1StyleDef)).append(" page-break-after: avoid; }\n");
        html.append(".creole-embed h2 { ").append(buildCssFont(config.h2FontDef)).append(" ").append(buildHeadingStyle(config.h2StyleDef)).append(" page-break-after: avoid; }\n");
        html.append(".creole-embed h3 { ").append(buildCssFont(config.h3FontDef)).append(" ").append(buildHeadingStyle(config.h3StyleDef)).append(" page-break-after: avoid; }\n");
        html.append(".creole-embed h4 { ").append(buildCssFont(config.h4FontDef)).append(" ").append(buildHeadingStyle(config.h4StyleDef)).append(" page-break-after: avoid; }\n");
        html.append(".creole-embed h5 { ").append(buildCssFont(config.h5FontDef)).append(" ").append(buildHeadingStyle(config.h5StyleDef)).append(" page-break-after: avoid; }\n");
        html.append(".creole-embed h6 { ").append(buildCssFont(config.h6FontDef)).append(" ").append(buildHeadingStyle(config.h6StyleDef)).append(" page-break-after: avoid; }\n");
        html.append(".creole-embed .toc-h1 { ").append(buildCssFont(config.tocH1FontDef)).append(" list-style: none; }\n");
        html.append(".creole-embed .toc-h2 { ").append(buildCssFont(config.tocH2FontDef)).append(" list-style: none; margin-left: 20px; }\n");
        html.append(".creole-embed table { border-collapse: collapse; margin: 20px 0; width: 100%; }\n");
        html.append(".creole-embed th { padding: 8px; vertical-align: top; background-color: ").append(config.thBgColor).append("; }\n");
        html.append(".creole-embed td { padding: 8px; vertical-align: top; }\n");
        html.append(".creole-embed .section-heading-with-table table, .creole-embed .section-heading-with-table > table { margin: 0; border-collapse: collapse; border-spacing: 0; }\n");
        html.append(".creole-embed .section-heading-with-table td, .creole-embed .section-heading-with-table th { padding: 0; }\n");
        html.append(".creole-embed caption { caption-side: bottom; text-align: center; font-style: italic; font-size: 0.9em; margin-top: 10px; }\n");
        html.append(".creole-embed .page-break { page-break-before: always; }\n");

        html.append("@page { size: ").append(config.pageSize).append("; margin: ").append(contMarg).append("; }\n");
        // The first page uses the title-page margins, and all later pages use the content margins.
        html.append("@page:first { margin: ").append(titleMarg).append("; }\n");
        html.append(".creole-embed .landscape { page: landscape_page; width: 1100px; max-width: 100%; }\n");
        html.append(".creole-embed .center { text-align: center; }\n");
        html.append(".creole-embed img, .creole-embed svg { max-width: 100%; height: auto; display: block; margin: 0 auto; }\n");
        html.append(".creole-embed .footer { position: fixed; bottom: 0; left: 0; right: 0; padding: 10px 20px; background: #fff; border-top: 1px solid #ddd; font-size: 0.8em; color: #777; display: flex; justify-content: space-between; align-items: center; z-index: 1000; }\n");
        html.append(".creole-embed a { color: inherit; text-decoration: none; }\n");
        html.append("@media print { .creole-embed { margin: 0; padding-bottom: 0; } .creole-embed .no-print { display: none; } .creole-embed .footer { position: fixed; bottom: 0; } }\n");
        html.append("</style></head><body>\n");

        html.append("<div class=\"creole-embed\">\n");

        // watermark must not be null here.
        if (!config.watermark.isEmpty()) {
            // The size shrinks with text length, capped at 120px. For example, "DRAFT" (5 chars)
            // gives 1200/5 = 240, capped to 120, and "CONFIDENTIAL" (12 chars) gives 100.
            int wmFontSize = Math.min(120, 1200 / Math.max(1, config.watermark.length()));
            html.append("<div style='position: fixed; top: 50%; left: 50%; transform: translate(-50%, -50%) rotate(-45deg); font-size: ").append(wmFontSize).append("px; font-weight: bold; color: rgba(200,200,200,0.3); z-index: -100; pointer-events: none; white-space: nowrap;'>").append(config.watermark).append("</div>\n");
        }

        // A logoPos containing "footer" moves the logo into the footer. Otherwise it is shown
        // above the content, aligned left, right or by default center, and hidden in print.
        if (config.logoUrl != null && !config.logoPos.contains("footer")) {
            String align = config.logoPos.contains("left") ? "left" : (config.logoPos.contains("right") ? "right" : "center");
            html.append("<div class='no-print' style='text-align: ").append(align).append(";'>");
            html.append("<img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto; margin: ").append(config.logoHeaderPaddingTop).append("px 0 0 0; display: inline-block;'></div>\n");
        }

        html.append(rawContent);

        // The footer has three equal flex columns. The left holds an optional logo and the
        // revision text, the center an optional logo, and the right the preview label and an
        // optional logo.
        html.append("<div class='footer'>\n  <div style='flex: 1; display: flex; align-items: center; justify-content: flex-start;'>\n");
        if (config.logoUrl != null && config.logoPos.contains("footer") && config.logoPos.contains("left")) {
            html.append("    <img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto; margin-right: 15px;'>\n");
        }
        html.append("    <span>").append(config.pageRev).append("</span>\n  </div>\n  <div style='flex: 1; display: flex; align-items: center; justify-content: center;'>\n");
        if (config.logoUrl != null && config.logoPos.contains("footer") && config.logoPos.contains("center")) {
            html.append("    <img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto;'>\n");
        }
        html.append("  </div>\n  <div class='no-print' style='flex: 1; display: flex; align-items: center; justify-content: flex-end;'>\n    <span>HTML Preview</span>\n");
        if (config.logoUrl != null && config.logoPos.contains("footer") && config.logoPos.contains("right")) {
            html.append("    <img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto; margin-left: 15px;'>\n");
        }
        html.append("  </div>\n</div>\n</div>\n</div>\n</body></html>");
        return html.toString();
    }
}
