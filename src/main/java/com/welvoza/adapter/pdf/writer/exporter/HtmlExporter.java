/*
 * Turns a CreoleProcessor's lines and entry lists into one UTF-8 HTML file. generateHtml asks
 * generateRawBodyContent for the body. That method is a single pass over the lines that keeps
 * block state in local flags and buffers, and hands tables, lists, callouts, code, charts,
 * barcodes and steppers to the flush and render methods. generateHtml then wraps the body in an
 * external Velocity template, the built-in mail template, a scoped inline fragment or the full
 * page layout. Most text goes through parseInlineHtml, a fixed chain of regex rewrites whose order
 * matters. The DocumentConfig is shared mutable state: while sections are open the walk rewrites
 * its font fields and its inSectionDark and inSubSection flags, and parseInlineHtml and the CSS
 * builders read them, so output depends on where in the walk a call happens.
 */
package com.welvoza.adapter.pdf.writer.exporter;

import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeCodabar;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePostnet;
import java.awt.Color;
import java.util.Base64;
import java.util.Locale;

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
        // flushHtmlTable passes true for heatmap tables and false for compact ones. Compact tables
        // therefore keep their configured font size and differ from normal tables only in cell
        // padding.
        if (isHeatmap) {
            String[] p = fontDef.split(",");
            // The size is replaced only if there are at least two comma-separated fields. For
            // example, "Helvetica,11,bold" becomes "Helvetica,8,bold", and a single-field
            // definition is returned as is.
            if(p.length > 1) { p[1] = "8"; return String.join(",", p); }
        }
        // A definition with a single field, or any non-empty definition when isHeatmap is false,
        // comes back exactly as passed in, spaces included.
        return fontDef;
    }

    // Format: Hintergrund,Rahmenbreite,Rahmenfarbe,Position,Innenabstand
    private String buildHeadingStyle(String configStr) {
        // An empty result means the heading gets no extra background, border or padding. Any
        // string with bg none and width 0 ("none,0" or "none,0,...") is treated this way.
        if (configStr == null || configStr.isEmpty() || configStr.matches("none,0(,.*)?")) return "";

        // split drops trailing empty fields, so "#eeeeee,2," yields two parts and the color and
        // position fall back to their defaults below. A string made only of commas yields zero
        // parts.
        String[] parts = configStr.split(",");
        // With zero parts the background is "none", which the check below treats as no background
        // at all.
        String bg = parts.length > 0 ? parts[0].trim() : "none";
        // A non-numeric width throws NumberFormatException, which is not caught here. The padding
        // at index 4 behaves the same way.
        float bw = parts.length > 1 ? Float.parseFloat(parts[1].trim()) : 0f;
        // The border color matters only when the width is above zero, and it defaults to black.
        String bc = parts.length > 2 ? parts[2].trim() : "#000000";
        // The position becomes a CSS property suffix, so it must be a side name ("top", "left",
        // ...) or "all". Border and padding share this one position.
        String pos = parts.length > 3 ? parts[3].trim().toLowerCase() : "bottom";
        // Padding reuses the same position as the border: "#fff,0,#000,top,6" gives
        // "background-color: #fff; padding-top: 6.0px; " and no border.
        float pad = parts.length > 4 ? Float.parseFloat(parts[4].trim()) : 0f;

        // Each declaration ends in "; ", so callers can drop the result straight into a style
        // attribute or a rule body next to other declarations.
        StringBuilder sb = new StringBuilder();

        // Hintergrund nur setzen, wenn nicht "none" oder "transparent"
        if (bg.equals("none") || bg.equals("transparent")) {
            // Explizit nichts tun, um den Eltern-Hintergrund durchscheinen zu lassen!
        } else {
            // The background value is copied as written, so any CSS color form works, and nothing
            // here checks it.
            sb.append("background-color: ").append(bg).append("; ");
        }

        // A width of zero or less produces no border. For example, "#eeeeee,2,#cccccc,left,4"
        // gives "background-color: #eeeeee; border-left: 2.0px solid #cccccc; padding-left: 4.0px;
        // ".
        if (bw > 0f) {
            // Appending a float prints a decimal part, so width 2 becomes "2.0px", which CSS
            // accepts.
            if (pos.equals("all")) {
                sb.append("border: ").append(bw).append("px solid ").append(bc).append("; ");
            } else {
                // Any other position is glued on as a property suffix. "left" yields border-left,
                // while an unknown word yields a property name the browser does not recognise and
                // ignores.
                sb.append("border-").append(pos).append(": ").append(bw).append("px solid ").append(bc).append("; ");
            }
        }

        // Padding follows the border's rule: zero or less writes nothing.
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
        // The progress message goes to standard output.
        System.out.println("Compiling HTML...");

        // This is the same config object that generateRawBodyContent mutates, so the templates
        // below see its fields as the walk left them.
        CreoleProcessor.DocumentConfig config = processor.getConfig();
        // Zuerst wird der reine Startrahmen-Content generiert
        String rawContent = generateRawBodyContent(processor, config);

        // --- VELOCITY ENGINE ORCHESTRATION ---
        VelocityEngine ve = new VelocityEngine();
        // Makes Velocity log references it cannot resolve. Rendering continues either way.
        ve.setProperty("runtime.log.invalid.references", "true");
        // Templates read the entries' public fields ($e.text) as well as getters.
        ve.setProperty("introspector.uberspect.class", "org.apache.velocity.util.introspection.UberspectImpl,org.apache.velocity.util.introspection.UberspectPublicFields");
        // The engine must be initialised before the first evaluate call.
        ve.init();

        VelocityContext context = new VelocityContext();
        // These five keys are the only names templates can use: $config, $content, $tocEntries,
        // $imageEntries and $tableEntries.
        context.put("config", config); // Zugriff auf alle Theme-CSS-Variablen
        context.put("content", rawContent); // Hier landet "$content" aus dem Template
        // The three entry lists are handed over as the processor returns them, so a template can
        // loop over them with #foreach and read fields such as $e.text.
        context.put("tocEntries", processor.getTocEntries());
        context.put("imageEntries", processor.getImageEntries());
        context.put("tableEntries", processor.getTableEntries());

        // finalHtml is assigned by whichever branch runs below. templateProcessed decides whether
        // the built-in layouts are still needed.
        String finalHtml = "";
        boolean templateProcessed = false;

        // 1. Prüfe, ob eine eigene .html Template-Datei angegeben ist
        if (config.htmlTemplateFile != null && !config.htmlTemplateFile.isEmpty()) {
            // The whole template file is read into memory and decoded as UTF-8. Every exception in
            // this block, whether an unreadable path or a Velocity parse or render error, lands in
            // the same catch and prints the same warning.
            try {
                // Liest das Template von der Festplatte
                String templateString = new String(Files.readAllBytes(Paths.get(config.htmlTemplateFile)), "UTF-8");
                StringWriter writer = new StringWriter();
                // "ExternalTemplate" is only the name Velocity uses for this template in log and
                // error messages.
                ve.evaluate(context, writer, "ExternalTemplate", templateString);
                finalHtml = writer.toString();
                // Set last, so a render that throws leaves the flag false and the built-in layouts
                // run instead.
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

        // FileWriter with an explicit charset writes UTF-8 whatever the platform default is, and
        // it replaces any existing file. try-with-resources closes the writer even when write
        // throws.
        try (FileWriter fw = new FileWriter(outputPath, java.nio.charset.StandardCharsets.UTF_8)) {
            fw.write(finalHtml);
        } catch (Exception e) {
            // A write failure is rethrown as an unchecked IllegalStateException that names the
            // output path and keeps the original exception as its cause.
            throw new IllegalStateException("HTML export failed: " + outputPath, e);
        }
    }

    /**
     * Every selector is prefixed with .creole-embed, so the rules reach only the wrapped fragment
     * and not the page that embeds it.
     */
    private String buildScopedInlineCss(CreoleProcessor.DocumentConfig config) {
        // The rules match the full page layout's, without its page-size, first-page, footer and
        // print rules. They are built from config as it stands after the body walk.
        StringBuilder css = new StringBuilder();
        // Heading rules combine the font definition with the optional box style from
        // buildHeadingStyle. Both are appended even when the style is empty.
        css.append(".creole-embed { ").append(buildCssFont(config.bodyFontDef)).append(" line-height: 1.6; }\n");
        // Each heading rule is the font CSS, a space, the optional box style, then
        // page-break-after. With an empty style the space stays in the rule body.
        css.append(".creole-embed h1 { ").append(buildCssFont(config.h1FontDef)).append(" ").append(buildHeadingStyle(config.h1StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h2 { ").append(buildCssFont(config.h2FontDef)).append(" ").append(buildHeadingStyle(config.h2StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h3 { ").append(buildCssFont(config.h3FontDef)).append(" ").append(buildHeadingStyle(config.h3StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h4 { ").append(buildCssFont(config.h4FontDef)).append(" ").append(buildHeadingStyle(config.h4StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h5 { ").append(buildCssFont(config.h5FontDef)).append(" ").append(buildHeadingStyle(config.h5StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed h6 { ").append(buildCssFont(config.h6FontDef)).append(" ").append(buildHeadingStyle(config.h6StyleDef)).append(" page-break-after: avoid; }\n");
        css.append(".creole-embed .toc-h1 { ").append(buildCssFont(config.tocH1FontDef)).append(" list-style: none; }\n");
        css.append(".creole-embed .toc-h2 { ").append(buildCssFont(config.tocH2FontDef)).append(" list-style: none; margin-left: 20px; }\n");
        css.append(".creole-embed table { border-collapse: collapse; margin: 20px 0; width: 100%; }\n");
        // thBgColor is inserted as written. flushHtmlTable also sets the same color inline on each
        // header cell.
        css.append(".creole-embed th { padding: 8px; vertical-align: top; background-color: ").append(config.thBgColor).append("; }\n");
        css.append(".creole-embed td { padding: 8px; vertical-align: top; }\n");
        // Tables nested in a section heading lose the general table margin and cell padding set
        // above. These rules must stay after the general ones to win.
        css.append(".creole-embed .section-heading-with-table table, .creole-embed .section-heading-with-table > table { margin: 0; border-collapse: collapse; border-spacing: 0; }\n");
        css.append(".creole-embed .section-heading-with-table td, .creole-embed .section-heading-with-table th { padding: 0; }\n");
        // Captions written by flushHtmlTable appear under the table, centred and italic.
        css.append(".creole-embed caption { caption-side: bottom; text-align: center; font-style: italic; font-size: 0.9em; margin-top: 10px; }\n");
        css.append(".creole-embed .center { text-align: center; }\n");
        // Images and SVG charts shrink to the fragment width and are centred as blocks.
        css.append(".creole-embed img, .creole-embed svg { max-width: 100%; height: auto; display: block; margin: 0 auto; }\n");
        css.append(".creole-embed a { color: inherit; text-decoration: none; }\n");
        return css.toString();
    }

    /**
     * Builds a standalone page: the same scoped rules as the inline fragment, plus page-size,
     * first-page and print rules, a watermark, a header logo and a fixed footer around the body.
     */
    private String applyLegacyHtmlPageTemplate(String rawContent, CreoleProcessor.DocumentConfig config) {
        StringBuilder html = new StringBuilder();
        // Turns a comma list into a CSS margin shorthand. For example, "20,15,20,15" becomes "20px
        // 15px 20px 15px".
        String titleMarg = config.marginTitlePage.replaceAll(",", "px ") + "px";
        // marginContentPage must be non-null. The conversion works for any number of fields, e.g.
        // "10,20" becomes "10px 20px".
        String contMarg = config.marginContentPage.replaceAll(",", "px ") + "px";

        // The title is inserted into the title element as written, without escaping.
        html.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>").append(config.title).append("</title>\n<style>\n");
        html.append("body { margin: 0; }\n");
        // min-height: 100vh makes the container at least as tall as the window, and
        // padding-bottom: 60px leaves space under the content for the fixed footer.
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
        // The body walk writes page-break divs for "!" and "?" lines, and in print each of them
        // starts a new page.
        html.append(".creole-embed .page-break { page-break-before: always; }\n");

        // pageSize is copied as written into the @page size rule.
        html.append("@page { size: ").append(config.pageSize).append("; margin: ").append(contMarg).append("; }\n");
        // The first page uses the title-page margins, and all later pages use the content margins.
        html.append("@page:first { margin: ").append(titleMarg).append("; }\n");
        // The body walk adds the landscape class to every other "?" page break, starting with the
        // first.
        html.append(".creole-embed .landscape { page: landscape_page; width: 1100px; max-width: 100%; }\n");
        html.append(".creole-embed .center { text-align: center; }\n");
        html.append(".creole-embed img, .creole-embed svg { max-width: 100%; height: auto; display: block; margin: 0 auto; }\n");
        // The footer is fixed to the bottom of the window, so on screen it stays visible while
        // scrolling.
        html.append(".creole-embed .footer { position: fixed; bottom: 0; left: 0; right: 0; padding: 10px 20px; background: #fff; border-top: 1px solid #ddd; font-size: 0.8em; color: #777; display: flex; justify-content: space-between; align-items: center; z-index: 1000; }\n");
        html.append(".creole-embed a { color: inherit; text-decoration: none; }\n");
        // In print the container loses its bottom padding, and no-print elements, such as the
        // header logo and the footer's preview column, disappear.
        html.append("@media print { .creole-embed { margin: 0; padding-bottom: 0; } .creole-embed .no-print { display: none; } .creole-embed .footer { position: fixed; bottom: 0; } }\n");
        html.append("</style></head><body>\n");

        // The watermark, logo, body and footer all sit inside this wrapper, so the scoped
        // .creole-embed rules reach them.
        html.append("<div class=\"creole-embed\">\n");

        // watermark must not be null here.
        if (!config.watermark.isEmpty()) {
            // The size shrinks with text length, capped at 120px. For example, "DRAFT" (5 chars)
            // gives 1200/5 = 240, capped to 120, and "CONFIDENTIAL" (12 chars) gives 100.
            int wmFontSize = Math.min(120, 1200 / Math.max(1, config.watermark.length()));
            // The watermark text is inserted as written. Its fixed position and negative z-index
            // place it behind the content, centred in the window.
            html.append("<div style='position: fixed; top: 50%; left: 50%; transform: translate(-50%, -50%) rotate(-45deg); font-size: ").append(wmFontSize).append("px; font-weight: bold; color: rgba(200,200,200,0.3); z-index: -100; pointer-events: none; white-space: nowrap;'>").append(config.watermark).append("</div>\n");
        }

        // A logoPos containing "footer" moves the logo into the footer. Otherwise it is shown
        // above the content, aligned left, right or by default center, and hidden in print.
        if (config.logoUrl != null && !config.logoPos.contains("footer")) {
            // Matching is by case-sensitive substring. Left wins when both left and right appear,
            // and anything else centres the logo.
            String align = config.logoPos.contains("left") ? "left" : (config.logoPos.contains("right") ? "right" : "center");
            html.append("<div class='no-print' style='text-align: ").append(align).append(";'>");
            // logoHeaderPaddingTop becomes a top margin on the image, not padding, and
            // logoMaxHeight caps its height while the width follows.
            html.append("<img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto; margin: ").append(config.logoHeaderPaddingTop).append("px 0 0 0; display: inline-block;'></div>\n");
        }

        // The body from generateRawBodyContent is inserted as built. It already carries its own
        // page-break, section and heading markup.
        html.append(rawContent);

        // The footer has three equal flex columns. The left holds an optional logo and the
        // revision text, the center an optional logo, and the right the preview label and an
        // optional logo.
        html.append("<div class='footer'>\n  <div style='flex: 1; display: flex; align-items: center; justify-content: flex-start;'>\n");
        // Because the checks are substring tests, one logoPos can place the logo in several footer
        // columns: "footer left right" shows it both left and right.
        if (config.logoUrl != null && config.logoPos.contains("footer") && config.logoPos.contains("left")) {
            html.append("    <img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto; margin-right: 15px;'>\n");
        }
        // pageRev is written as plain text in a span, empty when pageRev is empty.
        html.append("    <span>").append(config.pageRev).append("</span>\n  </div>\n  <div style='flex: 1; display: flex; align-items: center; justify-content: center;'>\n");
        if (config.logoUrl != null && config.logoPos.contains("footer") && config.logoPos.contains("center")) {
            html.append("    <img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto;'>\n");
        }
        // The right column carries no-print, so its label and any logo in it vanish from printed
        // pages.
        html.append("  </div>\n  <div class='no-print' style='flex: 1; display: flex; align-items: center; justify-content: flex-end;'>\n    <span>HTML Preview</span>\n");
        if (config.logoUrl != null && config.logoPos.contains("footer") && config.logoPos.contains("right")) {
            html.append("    <img src='").append(config.logoUrl).append("' style='max-height: ").append(config.logoMaxHeight).append("px; width: auto; margin-left: 15px;'>\n");
        }
        html.append("  </div>\n</div>\n</div>\n</div>\n</body></html>");
        return html.toString();
    }
    // Walks the document lines and emits the body markup for sections, sub-sections,
    // headings, callouts, lists, tables, code blocks, steppers and title pages.
    private String generateRawBodyContent(CreoleProcessor processor, CreoleProcessor.DocumentConfig config) {
        StringBuilder html = new StringBuilder(); 
        
        // tocIndex walks the processor's TOC entries in step with headings and with toc-marked
        // section and sub lines, so the processor must list them in the order the walk meets them.
        // imgIndex numbers image captions, tblIndex picks the next table entry on each table=
        // line, and pageCounter starts at 1 and rises on each "!" or "?" line.
        int tocIndex = 0, imgIndex = 0, tblIndex = 0, pageCounter = 1;
        // isFirstOnPage turns true after a page break and false at the next visible block. On page
        // 2 and later, outside sections, that first block gets a 100px top margin. isLandscape
        // flips on each "?" line.
        boolean isFirstOnPage = true, isLandscape = false;
        
        // Callout lines are buffered with their type and size until the matching close line and
        // then rendered in one piece.
        boolean inCallout = false; String calloutType = ""; String calloutSize = ""; List<String> calloutBuffer = new ArrayList<>();
        // Code lines are buffered untrimmed, so their indentation survives into the pre-wrap box.
        boolean inCode = false; List<String> codeBuffer = new ArrayList<>();
        
        // currentTableMeta is set by a table= line, applies to the next table that is flushed, and
        // is then cleared.
        CreoleProcessor.TableEntry currentTableMeta = null;
        // Consecutive "|" lines collect here and become one table when a non-table line arrives.
        List<String> tableBuffer = new ArrayList<>();
        // Consecutive list item lines collect here and are rendered together by flushHtmlList.
        List<String> listBuffer = new ArrayList<>();
        
        // The loc* copies are what each table flush reads. After a flush they are reset from
        // config, and dark sections update the font copies too, so a table inside a dark section
        // gets the white fonts.
        String locThFont = config.thFontDef, locTdFont = config.tdFontDef, locThBorder = config.thBorderDef, locTdBorder = config.tdBorderDef, locTableBorder = config.tableBorderDef; String[] locTableBg = config.tableRowBackgroundColors;
        
        // The same comma-to-px conversion as the page layout, used here as padding around the
        // title block.
        String titleMarg = config.marginTitlePage.replaceAll(",", "px ") + "px";
        // Set once the title logo is written, so a second title= line gets no logo.
        boolean titleLogoRendered = false;
        // A section may open two nested divs: the section box and, under a header bar, a content
        // wrapper. inSection and inSectionDarkPadding track them so every close writes the right
        // number of </div> tags.
        boolean inSection = false;
        boolean inSectionDarkPadding = false;
        boolean inDarkSection = false;  // tracks dark section body for column context detection
        boolean inSub = false;
        boolean lastSubWasPartial = false; // tracks partial-width <<sub>> for float cleanup
        // Saved body font for section scoping — restored on <</section>>
        String savedBodyFontForSection = "";
        // Saved font defs for dark section scoping — restored on <</section>>
        // boxRoundedDark brightens all text/heading config values to #ffffff for its duration.
        // Without these, a subsequent section in the same document would inherit the white fonts.
        String savedThFontForSection = "";
        // An empty saved value means nothing was saved, and the restore step skips that field.
        String savedTdFontForSection = "";
        String savedH1FontForSection = "";
        String savedH2FontForSection = "";
        String savedH3FontForSection = "";
        String savedH4FontForSection = "";
        String savedH5FontForSection = "";
        String savedH6FontForSection = "";
        
        // Stepper buffer state
        boolean inStepper = false;
        // inStep is true while body lines for the current step are collected. stepperSteps
        // receives each finished step as a four-field array.
        boolean inStep = false;
        // workflow is the default style and the only one that draws arrow-shaped steps.
        String stepperStyle = "workflow";
        String stepperFillColor = "";
        String stepperActiveColor = "";
        String stepperTextColor = "";   // <<stepper textColor=#HEX>> override
        List<String[]> stepperSteps = new ArrayList<>(); // Holds [Name, Icon, Body, Color]
        // stepBody collects the current step's raw lines, joined by newlines.
        StringBuilder stepBody = new StringBuilder();
        String currentStepName = "", currentStepIcon = "", currentStepColor = "";

        // Lines are read once, in order. Each branch below either consumes the line or falls
        // through to the general block and paragraph logic.
        for (String line : processor.getLines()) {
            // Matching uses the trimmed line. Code and step bodies keep the raw line, so their
            // indentation is not lost.
            String tLine = line.trim();
            
            // Settings lines are dropped from the body, with or without a leading backslash:
            // "font_h1=..." or "\margin_page=..." write nothing. The test is a plain prefix match,
            // so any line starting with one of these words, even prose such as "timeline of
            // events", is dropped. It also runs before the code-block test, so it applies inside
            // {{{ blocks.
            if (tLine.matches("^(?:\\\\)?(font_|border_|table_border|table_row|logo_|page_|image_|http_|watermark|base_color|bg_th|margin_title_page|margin_content_page|template_title_page|template_content_page|template_page|html_|content_width|buttonDef|calloutFontDef|doc_version|doc_date|doc_meta_color|doc_author|titleFontDef|titleSubFontDef|authorFontDef|tocHeaderFontDef|tocH1FontDef|tocH2FontDef|tocH3FontDef|timeline|h[1-6]StyleDef|sectionHeaderFontDef|boxRounded|boxOpacity|subSection|td_valign|cellVAlign|title_align|title_font_def|title_sub_font_def|author_font_def|table_template|toc_|images_title|tables_title|bodyFontDef|thFontDef|tdFontDef|h[1-6]FontDef|pageHeaderHeight|sectionBodyFontDef|sectionContentBg|sectionDarkContentBg|progressEmptyColor).*") || tLine.matches("^(?:\\\\)?margin_page=(.*)")) continue;

            // Inside a code block every line up to }}} is code, whatever markup it holds.
            if (inCode && !tLine.equals("}}}")) { codeBuffer.add(line); continue; }

            // --- STEPPER BUFFERING LOGIC ---
if (tLine.startsWith("<<stepper>>") || tLine.startsWith("<<stepper ")) {
    // Stepper handling comes before sections, callouts and tables, so inside a stepper every line
    // is either a step marker or step body text. Opening a stepper resets all stepper state, so
    // steps buffered by an earlier stepper that was never closed are discarded.
    inStepper = true; stepperStyle = "workflow"; stepperFillColor = ""; stepperActiveColor = ""; stepperTextColor = "";
    stepperSteps.clear(); stepBody.setLength(0); inStep = false; currentStepName = ""; currentStepIcon = ""; currentStepColor = "";
    // Attributes are optional and may appear anywhere on the line. A missing one keeps the default
    // set just above.
    Matcher ms = Pattern.compile("style=([a-zA-Z0-9_-]+)").matcher(tLine); if (ms.find()) stepperStyle = ms.group(1);
    // Colors must be # plus three to six hex digits. A longer run is cut to its first six digits.
    Matcher mf = Pattern.compile("fill=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mf.find()) stepperFillColor = mf.group(1);
    Matcher ma = Pattern.compile("active=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (ma.find()) stepperActiveColor = ma.group(1);
    Matcher mt = Pattern.compile("textColor=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mt.find()) stepperTextColor = mt.group(1);
    continue;
} else if (inStepper && (tLine.startsWith("<<step>>") || tLine.startsWith("<<step "))) {
    // A new step line while a step is open stores the open one first, so <</step>> lines between
    // steps are optional.
    if (inStep) stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor});
    inStep = true; stepBody.setLength(0); currentStepName = ""; currentStepIcon = ""; currentStepColor = "";
    // The name runs lazily up to the next icon= or color= key, the closing >> or the line end, so
    // it may contain spaces: "<<step name=Plan the work icon=gear>>" gives name "Plan the work"
    // and icon "gear".
    Matcher mn = Pattern.compile("name=(.*?)(?:\\s+(?:icon|color)=|>>|$)").matcher(tLine); if (mn.find()) currentStepName = mn.group(1).trim();
    // An icon stops at whitespace, so it is a single word or URL.
    Matcher mi = Pattern.compile("icon=(\\S+?)(?:\\s+(?:name|color)=|\\s*>>|$)").matcher(tLine); if (mi.find()) currentStepIcon = mi.group(1).trim();
    Matcher mc = Pattern.compile("color=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mc.find()) currentStepColor = mc.group(1);
    continue;
} else if (inStepper && tLine.equals("<</step>>")) {
    // The body builder is cleared, so text after this line and before the next step is not added
    // to any step.
    if (inStep) { stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor}); inStep = false; stepBody.setLength(0); }
    continue;
} else if (inStepper && tLine.equals("<</stepper>>")) {
    // An open step is stored before rendering, so the last step needs no <</step>> line.
    if (inStep) { stepperSteps.add(new String[]{currentStepName, currentStepIcon, stepBody.toString().trim(), currentStepColor}); inStep = false; }
    inStepper = false;
    // Rendering happens only here. A stepper still open when the lines run out writes nothing.
    renderHtmlStepper(html, stepperStyle, stepperFillColor, stepperActiveColor, stepperTextColor, stepperSteps, config);
    stepperSteps.clear(); continue;
} else if (inStepper) {
    // Lines between steps but outside any step are dropped. Body lines are joined with newlines,
    // which parseInlineHtml later turns into single spaces.
    if (inStep) { if (stepBody.length() > 0) stepBody.append("\n"); stepBody.append(line); }
    continue;
}

            // The test needs a space after the keyword, so a bare "<<section>>" is not taken as an
            // opening here.
            if (tLine.startsWith("<<section ")) {
                // Opening a section while one is open closes the old one first, with the same
                // flushing and font restoring as an explicit close.
                if (inSection) {
                    if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
                    // A table buffered inside the old section is flushed before its div closes,
                    // still with the section's fonts. Afterwards the locals return to the config
                    // values.
                    if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                    if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                    if (inSectionDarkPadding) { html.append("</div>\n"); inSectionDarkPadding = false; }
                    // Clearing config.inSectionDark matters to parseInlineHtml, which picks
                    // progress-bar colors from it.
                    html.append("</div>\n"); inSection = false; config.inSectionDark = false; inDarkSection = false;
                    // Restore fonts after implicitly closing unclosed section
                    if (!savedBodyFontForSection.isEmpty()) { config.bodyFontDef = savedBodyFontForSection; savedBodyFontForSection = ""; }
                    if (!savedThFontForSection.isEmpty()) { config.thFontDef = savedThFontForSection; savedThFontForSection = ""; }
                    if (!savedTdFontForSection.isEmpty()) { config.tdFontDef = savedTdFontForSection; savedTdFontForSection = ""; }
                    if (!savedH1FontForSection.isEmpty()) { config.h1FontDef = savedH1FontForSection; savedH1FontForSection = ""; }
                    if (!savedH2FontForSection.isEmpty()) { config.h2FontDef = savedH2FontForSection; savedH2FontForSection = ""; }
                    if (!savedH3FontForSection.isEmpty()) { config.h3FontDef = savedH3FontForSection; savedH3FontForSection = ""; }
                    if (!savedH4FontForSection.isEmpty()) { config.h4FontDef = savedH4FontForSection; savedH4FontForSection = ""; }
                    if (!savedH5FontForSection.isEmpty()) { config.h5FontDef = savedH5FontForSection; savedH5FontForSection = ""; }
                    if (!savedH6FontForSection.isEmpty()) { config.h6FontDef = savedH6FontForSection; savedH6FontForSection = ""; }
                    // Propagate restored fonts to local loop variables so subsequent flushes
                    // use the outer document fonts instead of the brightened dark-mode values
                    locThFont = config.thFontDef; locTdFont = config.tdFontDef;
                }
                // A pending sub-block, table and list are closed even when no section is open, so
                // none of them ends up inside the new section box.
                if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }

                // The parent body font is saved on the next line every time, so closing always
                // restores it, even when no section font is configured.
                inSection = true;
                // Save parent body font; apply section bodyFontDef if set.
                savedBodyFontForSection = config.bodyFontDef;

                // When set, sectionBodyFontDef replaces the body font for the whole section, so
                // paragraphs inside it use that font.
                if (config.sectionBodyFontDef != null && !config.sectionBodyFontDef.isEmpty())
                    config.bodyFontDef = config.sectionBodyFontDef;

                // Defaults: style boxRounded, heading left-aligned, no icon and no fixed header
                // height.
                String style = "boxRounded", header = "", headingFont = "", headerAlign = "left", sectionIcon = "", sectionHeaderHeight = "";
                // Status/trend indicator attributes
                String sectionStatus = "", sectionStatusText = "", sectionTrend = "";
                String sectionStatusColor = "", sectionTrendColor = "";
                // Optional column width attributes — omit for natural size
                float sectionStatusWidth = 0, sectionStatusTextWidth = 0, sectionTrendWidth = 0;
                // Header-to-content spacing. -1 = section default (no inline padding override).
                float sectionPaddingBottom = -1;
                // Canonical key list for header-translator lookahead (single source of truth — no inline dupes below).
                final String SECTION_KEY_LOOKAHEAD = "style|head(?:er|ing)|headingFont|align|width|icon|headerHeight|bg|borderColor|toc|tocText|status|statusText|statusColor|statusWidth|statusTextWidth|trend|trendColor|trendWidth|paddingBottom";
                // Style names allow only letters, digits and underscore. Any name other than
                // boxIconTop and boxLeft is drawn by the default branch, and only boxRoundedDark
                // gets the dark treatment.
                Matcher ms = Pattern.compile("style=([a-zA-Z0-9_]+)").matcher(tLine); if (ms.find()) style = ms.group(1);
                // This flag is global config state read by parseInlineHtml, so progress bars
                // inside the section use the dark empty color.
                config.inSectionDark = style.equals("boxRoundedDark");
                // boxRoundedDark: brighten ALL text/heading fonts to white so every element
                // (lists, paragraphs, table cells, all heading levels) is readable on the dark bg.
                if (style.equals("boxRoundedDark")) {
                    // Only the dark style saves these fonts. For other styles the saved strings
                    // stay empty and the restore step skips them.
                    savedThFontForSection = config.thFontDef;
                    savedTdFontForSection = config.tdFontDef;
                    savedH1FontForSection = config.h1FontDef; savedH2FontForSection = config.h2FontDef;
                    savedH3FontForSection = config.h3FontDef; savedH4FontForSection = config.h4FontDef;
                    savedH5FontForSection = config.h5FontDef; savedH6FontForSection = config.h6FontDef;
                    // Apply same whiteness algorithm to body/th/td so everything is readable
                    config.bodyFontDef = overrideFontColor(config.bodyFontDef, "#ffffff");
                    // overrideFontColor changes only definitions with at least four fields, so
                    // shorter ones keep their color even in a dark section.
                    config.thFontDef   = overrideFontColor(config.thFontDef,   "#ffffff");
                    config.tdFontDef   = overrideFontColor(config.tdFontDef,   "#ffffff");
                    config.h1FontDef   = overrideFontColor(config.h1FontDef,   "#ffffff");
                    config.h2FontDef   = overrideFontColor(config.h2FontDef,   "#ffffff");
                    config.h3FontDef   = overrideFontColor(config.h3FontDef,   "#ffffff");
                    config.h4FontDef   = overrideFontColor(config.h4FontDef,   "#ffffff");
                    config.h5FontDef   = overrideFontColor(config.h5FontDef,   "#ffffff");
                    config.h6FontDef   = overrideFontColor(config.h6FontDef,   "#ffffff");
                    // Propagate to locals so flushHtmlTable calls inside the section use white fonts
                    locThFont = config.thFontDef; locTdFont = config.tdFontDef;
                }
                // headingFont takes a whole font definition with commas and stops before the next
                // known key or >>: "headingFont=Arial,12,bold style=boxLeft" gives
                // "Arial,12,bold".
                Matcher mhf = Pattern.compile("headingFont=([^>]+?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mhf.find()) headingFont = mhf.group(1).trim();
                // Both header= and heading= are accepted. "header=Budget Q1 align=center" gives
                // "Budget Q1", because the value runs lazily up to the next known key.
                Matcher mh = Pattern.compile("(?:header|heading)=(.*?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mh.find()) header = mh.group(1).trim();
                Matcher ma = Pattern.compile("align=(left|center|right)").matcher(tLine); if (ma.find()) headerAlign = ma.group(1).toLowerCase();
                // The default "100" means full width. Any other number makes the section
                // partial-width below.
                String sectionWidthStr = "100"; Matcher mw = Pattern.compile("\\bwidth=(\\d+)").matcher(tLine); if (mw.find()) sectionWidthStr = mw.group(1);
                Matcher mi = Pattern.compile("icon=(\\S+?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mi.find()) sectionIcon = mi.group(1).trim();
                // headerHeight is in px. It becomes the header bar's min-height and also sets the
                // header icon's size.
                Matcher mhh = Pattern.compile("headerHeight=(\\d+)").matcher(tLine); if (mhh.find()) sectionHeaderHeight = mhh.group(1);

                // Optional inline color overrides for bg/border (must be parsed BEFORE the style dispatch)
                String customBg = "", customBorder = "";
                // Inline colors must be # plus three to six hex digits. Color names are not read
                // for bg or borderColor.
                Matcher mbg = Pattern.compile("bg=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mbg.find()) customBg = mbg.group(1);
                Matcher mbc = Pattern.compile("borderColor=(#[a-fA-F0-9]{3,6})").matcher(tLine); if (mbc.find()) customBorder = mbc.group(1);

                // Status/trend indicator attributes.
                // Word-bounded regexes keep statusText=/statusColor= from being read as status=.
                Matcher mst  = Pattern.compile("(?i)\\bstatus=(green|yellow|orange|red|gray|grey|#[a-fA-F0-9]{3,6})\\b").matcher(tLine); if (mst.find()) sectionStatus = mst.group(1).trim().toLowerCase();
                Matcher mstt = Pattern.compile("statusText=(.*?)(?:\\s+(?:" + SECTION_KEY_LOOKAHEAD + ")=|>>|$)").matcher(tLine); if (mstt.find()) sectionStatusText = mstt.group(1).trim();
                Matcher msc  = Pattern.compile("(?i)\\bstatusColor=(#[a-fA-F0-9]{3,6}|[a-zA-Z]+)\\b").matcher(tLine); if (msc.find()) sectionStatusColor = msc.group(1).trim();
                Matcher mtr  = Pattern.compile("(?i)\\btrend=(up|down|neutral|none)\\b").matcher(tLine); if (mtr.find()) { String t = mtr.group(1).toLowerCase(); if (!t.equals("none")) sectionTrend = t; }
                Matcher mtc  = Pattern.compile("(?i)\\btrendColor=(#[a-fA-F0-9]{3,6}|[a-zA-Z]+)\\b").matcher(tLine); if (mtc.find()) sectionTrendColor = mtc.group(1).trim();
                // The three widths and paddingBottom are given in points and converted to px with
                // the factor 1.333 where they are used.
                Matcher msw  = Pattern.compile("(?i)\\bstatusWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);     if (msw.find())  sectionStatusWidth     = Float.parseFloat(msw.group(1));
                Matcher mstw = Pattern.compile("(?i)\\bstatusTextWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine); if (mstw.find()) sectionStatusTextWidth = Float.parseFloat(mstw.group(1));
                Matcher mtw  = Pattern.compile("(?i)\\btrendWidth=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);      if (mtw.find())  sectionTrendWidth      = Float.parseFloat(mtw.group(1));
                Matcher mpb  = Pattern.compile("(?i)\\bpaddingBottom=(\\d+(?:\\.\\d+)?)\\b").matcher(tLine);   if (mpb.find())  sectionPaddingBottom   = Float.parseFloat(mpb.group(1));
                // A header bar is drawn when any of status, statusText or trend is present, even
                // without heading text.
                boolean hasStatusIndicators = !sectionStatus.isEmpty() || !sectionStatusText.isEmpty() || !sectionTrend.isEmpty();

                // Dark and light styles take their background and border from separate config
                // pairs.
                String bg = style.equals("boxRoundedDark") ? config.boxRoundedDarkBg : config.boxRoundedBg;
                String bC = style.equals("boxRoundedDark") ? config.boxRoundedDarkBorder : config.boxRoundedBorder;

                // Apply custom color overrides
                if (!customBg.isEmpty()) bg = customBg;
                // bg= and borderColor= replace the style colors for this section only.
                if (!customBorder.isEmpty()) bC = customBorder;

                // A section's own headingFont replaces the configured section header font.
                String headingFontDef = headingFont.isEmpty() ? config.sectionHeaderFontDef : headingFont;

                // Dark section heading: keep the configured heading font, but shrink its size
                // by 2pt (not below 9pt) so large headings don't dominate the box
                if (style.equals("boxRoundedDark") && headingFont.isEmpty()) {
                    // The size field must be numeric, or parseFloat throws out of the walk.
                    String[] hfParts = headingFontDef.split(",");
                    if (hfParts.length > 1) {
                        float origSize = Float.parseFloat(hfParts[1].trim());
                        // String.valueOf of a float keeps ".0", so size 14 becomes "12.0", which
                        // buildCssFont turns into 12.0pt. Size 10 gives max(9, 8) = "9.0".
                        hfParts[1] = String.valueOf(Math.max(9, origSize - 2));
                        headingFontDef = String.join(",", hfParts);
                    }
                }

                // Dark sections get no outer padding, so the header bar and the content wrapper
                // reach the border.
                String padding = style.equals("boxRoundedDark") ? "0" : "15px";

                // paddingBottom overrides the bottom padding for non-dark styles
                if (sectionPaddingBottom >= 0 && !style.equals("boxRoundedDark")) {
                    // Points to px: paddingBottom=12 gives round(15.996) = 16, so the padding
                    // becomes "15px 15px 16px 15px".
                    int bottomPx = Math.round(sectionPaddingBottom * 1.333f);
                    padding = "15px 15px " + bottomPx + "px 15px";
                }

                // Width/display logic for partial-width sections
                boolean isPartialWidth = !sectionWidthStr.equals("100");
                // Partial sections sit inline with a 1% right gap instead of the full-width 20px
                // vertical margins.
                String marginStyle = isPartialWidth ? "margin: 5px 1% 5px 0;" : "margin: 20px 0;";
                String displayStyle = isPartialWidth ? "display: inline-block; vertical-align: top;" : "display: block;";

                // width=50 gives calc(50% - 1%), which together with the 1% right margin lets two
                // 50% sections share a row.
                String widthCss = isPartialWidth ? "calc(" + sectionWidthStr + "% - 1%)" : "100%";

                // A section with toc=hN takes its TOC entry here, as the PDF does, and carries its id.
                String secId = CreoleProcessor.SECTION_TOC.matcher(tLine).find() && processor.getTocEntries().size() > tocIndex ? " id='" + processor.getTocEntries().get(tocIndex++).id + "'" : "";

                // --- Icon box layouts ---
                if (style.equals("boxIconTop")) {
                    // boxIconTop ignores the style backgrounds from config. Only bg= fills the
                    // box, otherwise it is transparent.
                    String bodyBg = customBg.isEmpty() ? "transparent" : customBg;
                    // The larger top margin leaves room for the 36px icon circle, which sits 18px
                    // above the box edge.
                    marginStyle = isPartialWidth ? "margin: 28px 1% 5px 0;" : "margin: 28px 0 20px 0;";
                    // position: relative anchors the absolutely placed icon circle to this box,
                    // and the 4px top border uses the border color as an accent.
                    html.append("<div").append(secId).append(" style='position: relative; background: ").append(bodyBg).append("; border-radius: 8px; border: 1px solid ").append(bC).append("; border-top: 4px solid ").append(bC).append("; padding: 20px 15px 15px 15px; ").append(marginStyle).append(" width: ").append(widthCss).append("; box-sizing: border-box; ").append(displayStyle).append("'>\n");
                    if (!sectionIcon.isEmpty()) {
                        html.append("<div style='position: absolute; top: -18px; left: 50%; transform: translateX(-50%); ")
                            .append("width: 36px; height: 36px; border-radius: 50%; background-color: ").append(bC).append("; ")
                            .append("display: flex; align-items: center; justify-content: center;'>");
                        // An icon with an http or https scheme or a slash is taken as an image
                        // URL. Anything else is looked up as a glyph name, and an unknown name
                        // leaves the circle empty.
                        if (sectionIcon.startsWith("http://") || sectionIcon.startsWith("https://") || sectionIcon.contains("/")) {
                            html.append("<img src='").append(escapeMarkupText(sectionIcon)).append("' style='width: 22px; height: 22px;' alt='icon'>");
                        } else {
                            html.append("<span style='color:white;font-size:18pt;line-height:1;'>").append(stepperIconGlyphFor(sectionIcon)).append("</span>");
                        }
                        html.append("</div>\n");
                    }
                    // buildCssFontReadable darkens a light heading color, because this box is
                    // transparent unless bg= is set.
                    if (!header.isEmpty()) html.append("<div style='").append(buildCssFontReadable(headingFontDef)).append("; text-align: ").append(headerAlign).append("; margin-bottom: 10px;'>").append(parseInlineHtml(header, config)).append("</div>\n");
                    // These styles open no inner content wrapper, so the closing step must not
                    // write an extra </div>.
                    inSectionDarkPadding = false; inDarkSection = false;

                } else if (style.equals("boxLeft")) {
                    // The thick left accent uses the style's background color, and the rest of the
                    // border uses the border color.
                    String bodyBg = customBg.isEmpty() ? "transparent" : customBg;
                    html.append("<div").append(secId).append(" style='background: ").append(bodyBg).append("; border-radius: 8px; border: 1px solid ").append(bC).append("; border-left: 5px solid ").append(bg).append("; padding: 15px; ").append(marginStyle).append(" width: ").append(widthCss).append("; box-sizing: border-box; ").append(displayStyle).append("'>\n");
                    if (!header.isEmpty()) html.append("<div style='").append(buildCssFontReadable(headingFontDef)).append("; text-align: ").append(headerAlign).append("; margin-bottom: 10px;'>").append(parseInlineHtml(header, config)).append("</div>\n");
                    inSectionDarkPadding = false; inDarkSection = false;

                } else {
                    // boxRounded, boxRoundedDark and any unrecognised style are drawn here with
                    // the config background, border and padding.
                    html.append("<div").append(secId).append(" style='background-color: ").append(bg).append("; border-radius: 8px; border: 1px solid ").append(bC).append("; padding: ").append(padding).append("; ").append(marginStyle).append(" width: ").append(widthCss).append("; box-sizing: border-box; ").append(displayStyle).append("'>\n");
                    // Without heading text, an icon or a status indicator no header bar is
                    // written, and the content starts directly in the box.
                    if (!header.isEmpty() || !sectionIcon.isEmpty() || hasStatusIndicators) {
                        // Flex layout: gives icon + status + heading + status-text col + trend col a row.
                        // align-items: center aligns the row vertically when headerHeight pads out the bar.
                        // Headings containing a table get a marker class.
                        String headerBg = style.equals("boxRoundedDark") ? config.boxRoundedDarkHeaderBg : "";
                        // Only dark sections give the header bar its own background, taken from
                        // boxRoundedDarkHeaderBg.
                        String bgStyle = headerBg.isEmpty() ? "" : "background-color: " + headerBg + "; ";
                        String heightStyle = sectionHeaderHeight.isEmpty() ? "" : "min-height: " + sectionHeaderHeight + "px; ";
                        // header is never null here. A heading with an embedded table gets the
                        // marker class, so the zero-margin rules in the page CSS apply to that
                        // table.
                        boolean headingHasTable = (header != null && header.toLowerCase().contains("<table"));
                        // Use 8px top/bottom padding so dot+icon+text+status-text+trend align visually.
                        // When a custom headerHeight is set it adds extra space via min-height.
                        String headerPadding = "8px 10px 8px 10px";
                        // The bar's top corners use 7px, one less than the box's 8px radius, and
                        // its bottom border uses the section border color.
                        html.append("<div style='").append(bgStyle).append(heightStyle).append("display: flex; align-items: center; gap: 8px; line-height: 1.2; ")
                            .append("text-align: ").append(headerAlign).append("; border-bottom: 1px solid ").append(bC).append("; padding: ").append(headerPadding).append("; margin-bottom: 0; border-radius: 7px 7px 0 0;'>");
                        // Optional status dot (leftmost)
                        if (!sectionStatus.isEmpty()) {
                            // statusColor wins over the status keyword. Both go through
                            // resolveTagColorHex, which returns hex values as they are and maps
                            // names.
                            String dotHex = resolveTagColorHex(sectionStatusColor.isEmpty() ? sectionStatus : sectionStatusColor);
                            if (sectionStatusWidth > 0) {
                                // statusWidth reserves a fixed slot for the dot: 12pt gives a 16px
                                // slot. Without it the dot takes its natural width.
                                int dotSlotPx = Math.round(sectionStatusWidth * 1.333f);
                                html.append("<span style='display: inline-flex; align-items: center; justify-content: center; width: ").append(dotSlotPx).append("px;'>");
                            } else {
                                html.append("<span style='display: inline-flex; align-items: center;'>");
                            }
                            html.append("<span style='display: inline-block; width: 10px; height: 10px; border-radius: 50%; background: ").append(dotHex).append(";'></span></span>");
                        }
                        // Optional icon
                        if (!sectionIcon.isEmpty()) {
                            // Here the icon is always used as an image source, whatever its form.
                            // With headerHeight=44 the image may be 28px high, the height minus
                            // the bar's 8px top and bottom padding, and without headerHeight it is
                            // 28px.
                            String imgH = sectionHeaderHeight.isEmpty() ? "28" : String.valueOf(Integer.parseInt(sectionHeaderHeight) - 16);
                            html.append("<img src='").append(escapeMarkupText(sectionIcon)).append("' style='max-height: ").append(imgH).append("px;' alt='icon'>");
                        }
                        // Heading text — flex:1 so it fills remaining space, table renders inside
                        html.append("<span").append(headingHasTable ? " class='section-heading-with-table'" : "")
                            .append(" style='flex: 1; min-width: 0; ")
                            .append(style.equals("boxRoundedDark") ? buildCssFont(headingFontDef) : buildCssFontReadable(headingFontDef))
                            .append("'>").append(header.isEmpty() ? "" : parseInlineHtml(header, config)).append("</span>");
                        // Status text — optional fixed width, right-aligned
                        if (!sectionStatusText.isEmpty()) {
                            // statusTextWidth fixes the column width and right-aligns the text.
                            // Without it the text keeps its natural width and is cut with an
                            // ellipsis when space runs out.
                            String stWidth = sectionStatusTextWidth > 0
                                ? "width: " + Math.round(sectionStatusTextWidth * 1.333f) + "px; text-align: right; "
                                : "";
                            // A lighter gray is used on dark sections so the status text stays
                            // visible on the dark header.
                            String stColor = style.equals("boxRoundedDark") ? "#cbd5e1" : "#475569";
                            html.append("<span style='").append(stWidth).append("font-size: 0.8em; color: ").append(stColor)
                                .append("; white-space: nowrap; ").append("overflow: hidden; text-overflow: ellipsis;'>")
                                .append(parseInlineHtml(sectionStatusText, config)).append("</span>");
                        }
                        // Trend arrow (rightmost) — ▲/▼/◆
                        if (!sectionTrend.isEmpty()) {
                            // The first letter of the lowercased trend picks the direction: u for
                            // up, d for down, and n for neutral, which gets the diamond.
                            char dir = sectionTrend.charAt(0); // u/d/n
                            // Without trendColor, up uses the same hex as "red" and down the same
                            // hex as "green" in resolveTagColorHex, and neutral uses the default
                            // gray.
                            String trHex = !sectionTrendColor.isEmpty() ? resolveTagColorHex(sectionTrendColor)
                                : (dir == 'u') ? "#ef4444" : (dir == 'd') ? "#10b981" : "#94a3b8";
                            String glyph = (dir == 'u') ? "▲" : (dir == 'd') ? "▼" : "◆";
                            String trWidth = sectionTrendWidth > 0 ? "width: " + Math.round(sectionTrendWidth * 1.333f) + "px; " : "";
                            html.append("<span style='").append(trWidth).append("display: inline-flex; align-items: center; justify-content: flex-end; ")
                                .append("color: ").append(trHex).append("; font-size: 0.95em;'>").append(glyph).append("</span>");
                        }
                        // Ends the header bar. Whether a content wrapper follows depends on the
                        // style and the configured content backgrounds.
                        html.append("</div>\n");
                        if (style.equals("boxRoundedDark")) {
                            // The dark content wrapper indents by 10px and forces white text.
                            // sectionDarkContentBg, when non-empty, fills it.
                            String darkContentBg = config.sectionDarkContentBg.isEmpty() ? "" : "background-color: " + config.sectionDarkContentBg + "; ";
                            html.append("<div style='padding-left: 10px; color: #ffffff; ").append(darkContentBg).append("'>\n");
                            // Both flags are set: one makes the close write the wrapper's </div>,
                            // and the other gives sub-blocks their dark variant.
                            inSectionDarkPadding = true;
                            inDarkSection = true;
                        } else {
                            inDarkSection = false;
                            // A light section gets a content wrapper only when sectionContentBg is
                            // set. Its bottom corners match the bar's 7px top corners.
                            if (!config.sectionContentBg.isEmpty()) {
                                html.append("<div style='background-color: ").append(config.sectionContentBg).append("; padding: 0; border-radius: 0 0 7px 7px;'>\n");
                                inSectionDarkPadding = true;
                            } else {
                                inSectionDarkPadding = false;
                            }
                        }
                    }
                }
                
            } else if (tLine.equals("<</section>>")) {
                // A close with no open section writes nothing.
                if (inSection) {
                    if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
                    if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                    if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                    // The flags are cleared and the fonts restored before the closing divs are
                    // written.
                    inSection = false; config.inSectionDark = false; inDarkSection = false;
                    // Restore the fonts saved when the section opened
                    if (!savedBodyFontForSection.isEmpty()) { config.bodyFontDef = savedBodyFontForSection; savedBodyFontForSection = ""; }
                    if (!savedThFontForSection.isEmpty()) { config.thFontDef = savedThFontForSection; savedThFontForSection = ""; }
                    if (!savedTdFontForSection.isEmpty()) { config.tdFontDef = savedTdFontForSection; savedTdFontForSection = ""; }
                    if (!savedH1FontForSection.isEmpty()) { config.h1FontDef = savedH1FontForSection; savedH1FontForSection = ""; }
                    if (!savedH2FontForSection.isEmpty()) { config.h2FontDef = savedH2FontForSection; savedH2FontForSection = ""; }
                    if (!savedH3FontForSection.isEmpty()) { config.h3FontDef = savedH3FontForSection; savedH3FontForSection = ""; }
                    if (!savedH4FontForSection.isEmpty()) { config.h4FontDef = savedH4FontForSection; savedH4FontForSection = ""; }
                    if (!savedH5FontForSection.isEmpty()) { config.h5FontDef = savedH5FontForSection; savedH5FontForSection = ""; }
                    if (!savedH6FontForSection.isEmpty()) { config.h6FontDef = savedH6FontForSection; savedH6FontForSection = ""; }
                    // Propagate restored table fonts to locals
                    locThFont = config.thFontDef; locTdFont = config.tdFontDef;
                    // The content wrapper opened under the header bar is closed first, then the
                    // section box.
                    if (inSectionDarkPadding) { html.append("</div>\n"); inSectionDarkPadding = false; }
                    html.append("</div>\n");
                }
                
            } else if (tLine.startsWith("<<sub>>") || tLine.startsWith("<<sub ")) {
                // A new sub-block closes an open one, so sub-blocks do not nest.
                if (inSub) html.append("</div>\n");
                // parseInlineHtml reads config.inSubSection to pick progress-bar colors while the
                // sub-block is open.
                inSub = true; config.inSubSection = true;

                // Optional width attribute (percent) — partial width creates side-by-side group
                String subWidthStr = "100";
                // width= takes a percentage. Any value other than "100" makes the block
                // partial-width.
                Matcher mSubW = Pattern.compile("width=(\\d+)").matcher(tLine);
                if (mSubW.find()) subWidthStr = mSubW.group(1);
                // Sub-blocks claim TOC entries the same way sections do and carry the entry's id.
                String subId = CreoleProcessor.SECTION_TOC.matcher(tLine).find() && processor.getTocEntries().size() > tocIndex ? " id='" + processor.getTocEntries().get(tocIndex++).id + "'" : "";

                // Context-aware style: dark variants inside a dark section
                boolean darkCtx = inSection && inDarkSection;
                // Prefer the sub-section content bg when set, otherwise the sub-section bg
                String subBg          = darkCtx ? config.subSectionDarkBg        : config.subSectionBg;
                // Both background fields come from the dark or the light config set, depending on
                // whether the sub-block sits in a dark section.
                String subContentBg   = darkCtx ? config.subSectionDarkContentBg : config.subSectionContentBg;
                String effectiveBg    = (subContentBg != null && !subContentBg.isEmpty()) ? subContentBg : subBg;
                // Sub-block text is muted at 0.85em, with a lighter color inside dark sections.
                String subColor       = darkCtx ? "#c8d0dc" : "#475569";

                boolean subPartial = !subWidthStr.equals("100");
                // Each sub opening overwrites the flag, so only the latest sub-block decides
                // whether a later blank line writes a float-clearing div.
                lastSubWasPartial  = subPartial;
                String subMargin  = subPartial ? "margin: 6px 1% 6px 0;" : "margin: 6px 0;";
                String subDisplay = subPartial ? "display: inline-block; vertical-align: top;" : "display: block;";
                String subWidthCss = subPartial ? "calc(" + subWidthStr + "% - 1%)" : "100%";

                // The div stays open until <</sub>>, the next sub line, a section change or the
                // end of the input.
                html.append("<div").append(subId).append(" style='background-color: ").append(effectiveBg).append("; border-radius: 4px; padding: 8px 10px 12px 10px; ").append(subMargin).append(" width: ").append(subWidthCss).append("; box-sizing: border-box; ").append(subDisplay).append(" font-size: 0.85em; color: ").append(subColor).append(";'>\n");

            } else if (tLine.equals("<</sub>>")) {
                // Closing a sub-block also clears the config flag, so later progress bars return
                // to the section or plain color.
                inSub = false; config.inSubSection = false; html.append("</div>\n");

            } else if (tLine.isEmpty() && !inSub && lastSubWasPartial) {
                // Blank line outside a sub-block after partial sub → clear floats
                html.append("<div style='clear: both; width: 100%; line-height: 0;'></div>\n");
                // The flag is cleared, so only the first blank line after a partial sub-block
                // writes a clearing div.
                lastSubWasPartial = false;

            } else if (tLine.matches("<<chart=\\d+>>")) {
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                // "<<chart=" is 8 characters and ">>" the last 2, so "<<chart=3>>" yields 3. An
                // index past the end of the chart list writes nothing.
                int chartIdx = Integer.parseInt(tLine.substring(8, tLine.length() - 2));
                if (chartIdx < processor.getChartEntries().size()) flushHtmlChart(processor.getChartEntries().get(chartIdx), html, config);
                // A chart counts as content, so a later block on the same page gets no extra top
                // margin.
                isFirstOnPage = false;

            } else if (tLine.matches("<<barcode=\\d+>>")) {
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                // "<<barcode=" is 10 characters, so "<<barcode=0>>" yields 0. An index past the
                // end of the barcode list writes nothing.
                int bcIdx = Integer.parseInt(tLine.substring(10, tLine.length() - 2));
                if (bcIdx < processor.getBarcodeEntries().size()) flushHtmlBarcode(processor.getBarcodeEntries().get(bcIdx), html);
                isFirstOnPage = false;

            } else if (tLine.equals("{{{")) {
                // A code block first ends any pending table or list, so it is not merged into
                // them.
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                // The buffer is cleared at the opening line, so each block starts empty.
                inCode = true; codeBuffer.clear();
            } else if (tLine.equals("}}}")) {
                // While a block is open this branch is the only way out, because every other line
                // is buffered above.
                inCode = false; flushHtmlCode(codeBuffer, html, config); codeBuffer.clear();
            } else if (tLine.matches("(?i)<<(info|note|warning|danger)(\\s+[^>]*)?>>")) {
                // Callout openings accept info, note, warning and danger in any case, with
                // optional attributes after the name.
                if (!tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                if (!listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }
                inCallout = true;
                // "<<Warning size=L>>" gives type "warning" and size "l". Size values may contain
                // letters, digits and dots.
                Matcher mCal = Pattern.compile("(?i)<<(info|note|warning|danger)(?:\\s+size=([a-zA-Z0-9.]+))?\\s*>>").matcher(tLine);
                // When the line has attributes other than size, the type is the whole tag text
                // without angle brackets: "<<note title=x>>" gives "note title=x", which
                // flushHtmlCallout renders with the info colors.
                if (mCal.find()) { calloutType = mCal.group(1).toLowerCase(); calloutSize = mCal.group(2) != null ? mCal.group(2).toLowerCase() : ""; }
                else { calloutType = tLine.replaceAll("[<>]", "").toLowerCase(); calloutSize = ""; }
                calloutBuffer.clear();
            } else if (tLine.matches("(?i)<</(info|note|warning|danger)>>")) {
                // The close tag's type is not compared with the opening one. The buffered lines
                // render with the type and size from the opening line, and the size is then reset.
                inCallout = false; flushHtmlCallout(calloutBuffer, html, calloutType, calloutSize, config); calloutBuffer.clear(); calloutSize = "";
            } else if (inCallout) {
                // Callout lines are stored trimmed, so their indentation is lost.
                calloutBuffer.add(tLine); 
            } else {
                // A list item needs one or more * or # markers followed by whitespace, so
                // "**bold** text" is a paragraph, not a list item.
                boolean isListItem = tLine.matches("^[*#]+\\s.*");
                // Any line not starting with "|" ends a buffered table, a blank line included.
                if (!tLine.startsWith("|") && !tableBuffer.isEmpty()) { flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor); tableBuffer.clear(); currentTableMeta = null; locThFont = config.thFontDef; locTdFont = config.tdFontDef; locThBorder = config.thBorderDef; locTdBorder = config.tdBorderDef; locTableBorder = config.tableBorderDef; locTableBg = config.tableRowBackgroundColors; }
                // A non-list line ends the list, and a table row does too, since it is not a list
                // item.
                if (!isListItem && !listBuffer.isEmpty()) { flushHtmlList(listBuffer, html, config); listBuffer.clear(); }

                // Both "table=" and "able=" are accepted, with an optional leading backslash.
                if (tLine.matches("^(?:\\\\)?table=(.*)") || tLine.matches("^(?:\\\\)?able=(.*)")) {
                    // A table= line picks up the next table entry as metadata for the following table
                    if (tblIndex < processor.getTableEntries().size()) currentTableMeta = processor.getTableEntries().get(tblIndex++);
                    // The table= line itself writes nothing.
                    continue;
                }

                // Table rows are buffered trimmed. Rows that follow each other form one table.
                if (tLine.startsWith("|")) tableBuffer.add(tLine);
                else if (isListItem) listBuffer.add(tLine);
                
                else if (tLine.startsWith("{{banner=") && tLine.endsWith("}}")) {
                    // The text after "{{banner=", up to the closing braces, splits on | or ;.
                    // "{{banner=hero.jpg|Welcome|Q1 report|#ffffff}}" gives image, title, subtitle
                    // and text color.
                    String[] parts = tLine.substring(9, tLine.length() - 2).split("\\s*[|;]\\s*");
                    // Title, subtitle and text color are optional, and the color defaults to
                    // white.
                    String url = parts[0].trim(); String bannerTitle = parts.length > 1 ? parts[1].trim() : ""; String bannerSub = parts.length > 2 ? parts[2].trim() : ""; String color = parts.length > 3 ? parts[3].trim() : "#ffffff";
                    config.getContentWidthPx();
                    // On page 2 and later, outside a section, the banner table gets a forced dark
                    // text color.
                    String styleForce = ""; if (pageCounter >= 2 && !inSection) styleForce = "color: #0f172a !important; ";
                    // The 100px top margin applies only to the first block after a page break on
                    // page 2 or later, and it clears the flag.
                    if (isFirstOnPage && pageCounter >= 2 && !inSection) { styleForce += "margin-top: 100px; "; isFirstOnPage = false; }

                    html.append("<table width='100%' border='0' cellspacing='0' cellpadding='0' style='margin-bottom: 20px; ").append(styleForce).append("'><tr>");
                    // The escaped image URL goes into the legacy background attribute, with
                    // baseColor or a dark gray as bgcolor, next to CSS background sizing. The
                    // banner-td class is restyled by the mail template's narrow-screen rules.
                    html.append("<td class='banner-td' background='").append(escapeMarkupText(url)).append("' bgcolor='").append(config.baseColor != null ? config.baseColor : "#333333").append("' height='220' valign='middle' align='center' style='background-position: center center; background-size: cover; border-radius: 6px;'>");
                    html.append("");
                    // Title and subtitle go through parseInlineHtml, while the color goes through
                    // escapeMarkupText before being placed in the style.
                    html.append("<div><h1 style='color:").append(escapeMarkupText(color)).append("; font-family:Arial, sans-serif; margin:0; font-size: 32px; text-shadow: 0px 2px 4px rgba(0,0,0,0.8); border:none;'>").append(parseInlineHtml(bannerTitle, config)).append("</h1>");
                    if (!bannerSub.isEmpty()) html.append("<p style='color:").append(escapeMarkupText(color)).append("; font-family:Arial, sans-serif; margin-top:10px; font-size: 16px; text-shadow: 0px 2px 4px rgba(0,0,0,0.8); opacity: 0.9;'>").append(parseInlineHtml(bannerSub, config)).append("</p>");
                    html.append("</div></td></tr></table>\n");
                }
                else if (tLine.matches("^\\\\?\\?$")) { isLandscape = !isLandscape; html.append("<div class='").append(isLandscape ? "page-break landscape" : "page-break").append("'></div>\n"); pageCounter++; isFirstOnPage = true; }
                else if (tLine.matches("^\\\\?!$")) { html.append("<div class='page-break'></div>\n"); pageCounter++; isFirstOnPage = true; }
                else if (tLine.equals("----")) html.append("<hr style='border: 0; border-bottom: 1px solid #ccc; margin: 15px 0;'>\n");
                
                else if (tLine.matches("^(?:\\\\)?title=(.*)") || tLine.matches("^(?:\\\\)?itle=(.*)")) {
                    // The padding div opened here is closed at the end of the subtitle branch, so
                    // a title= line is expected to be followed by a subtitle= line.
                    html.append("<div style='padding: ").append(titleMarg).append(";'>\n");
                    // A dedicated title logo wins over the general logo.
                    String displayLogoUrl = (config.logoTitleUrl != null && !config.logoTitleUrl.isEmpty()) ? config.logoTitleUrl : config.logoUrl;
                    if (displayLogoUrl != null && !titleLogoRendered) {
                        // logoTitlePos is compared in lower case. Left wins over right, and the
                        // default is center.
                        String align = config.logoTitlePos.toLowerCase().contains("left") ? "left" : (config.logoTitlePos.toLowerCase().contains("right") ? "right" : "center");
                        // logoTitleMargin is a comma list, so "10,0,20,0" becomes "10px 0px 20px
                        // 0px".
                        String marginCss = config.logoTitleMargin.replaceAll(",", "px ") + "px";
                        // A max width of zero or less adds no max-width rule.
                        String maxWCss = config.logoTitleMaxWidth > 0 ? "max-width: " + config.logoTitleMaxWidth + "px; " : "";
                        html.append("<div class='no-print' style='text-align: ").append(align).append("; margin: ").append(marginCss).append(";'>");
                        html.append("<img src='").append(escapeMarkupText(displayLogoUrl)).append("' style='max-height: ").append(config.logoTitleMaxHeight).append("px; ").append(maxWCss).append("width: auto;'></div>\n");
                        titleLogoRendered = true;
                    }
                    // The title is the text after the first "=". It is escaped, so inline markup
                    // shows literally.
                    html.append("<h1 style='text-align: ").append(config.titleAlign).append("; border:none; ").append(buildCssFontReadable(config.titleFontDef)).append("'>").append(escapeMarkupText(tLine.substring(tLine.indexOf("=") + 1).trim())).append("</h1>\n");
                } 
                
                else if (tLine.matches("^(?:\\\\)?subtitle=(.*)") || tLine.matches("^(?:\\\\)?ubtitle=(.*)")) {
                    // Subtitle text is escaped like the title, while the author text below goes
                    // through parseInlineHtml instead.
                    html.append("<p style='text-align: ").append(config.titleAlign).append("; ").append(buildCssFontReadable(config.titleSubFontDef)).append("'>").append(escapeMarkupText(tLine.substring(tLine.indexOf("=") + 1).trim())).append("</p>\n");
                    if (!config.docAuthor.isEmpty()) {
                        String authorStyle = buildCssFont(config.authorFontDef);
                        // When docMetaColor is set, it replaces the color declaration from the
                        // author font.
                        if (config.docMetaColor != null && !config.docMetaColor.isEmpty()) authorStyle = authorStyle.replaceAll("color:.*?;", "color: " + config.docMetaColor + ";");
                        html.append("<p style='text-align: ").append(config.titleAlign).append("; ").append(authorStyle).append("'>").append(parseInlineHtml(config.docAuthor, config)).append("</p>\n");
                    }
                    if (!config.docVersion.isEmpty() || !config.docDate.isEmpty()) {
                        // Version and date share one block, and each is written only when
                        // non-empty.
                        html.append("<div style='text-align: ").append(config.titleAlign).append("; margin-top: 30px; font-size: 14pt; color: ").append(config.docMetaColor).append(";'>");
                        if (!config.docVersion.isEmpty()) html.append("<strong>Version:</strong> ").append(config.docVersion).append("<br>");
                        if (!config.docDate.isEmpty()) html.append("<strong>Date:</strong> ").append(config.docDate);
                        html.append("</div>\n");
                    }
                    // Closes the padding div opened by the title= branch.
                    html.append("</div>\n");
                }
                
                else if (tLine.matches("^(?i)\\\\?toc$")) {
                    // On page 2 and later, outside sections, the TOC heading gets a dark color,
                    // and as the first block after a break also 100px top padding.
                    String addStyle = ""; if (pageCounter >= 2 && !inSection) addStyle = "color: #0f172a;"; if (isFirstOnPage && pageCounter >= 2 && !inSection) { addStyle += " padding-top: 100px;"; }
                    // tocTitle is inserted as written.
                    html.append("<h1 style='").append(buildCssFont(config.tocHeaderFontDef)).append(" ").append(addStyle).append("'>").append(config.tocTitle).append("</h1><ul style='padding-left:0; margin-left:0;'>\n");
                    isFirstOnPage = false;
                    for (CreoleProcessor.TocEntry entry : processor.getTocEntries()) {
                        // Levels 1 and 2 have their own fonts, and level 3 and deeper share
                        // tocH3FontDef.
                        String fontDef = entry.level == 1 ? config.tocH1FontDef : (entry.level == 2 ? config.tocH2FontDef : config.tocH3FontDef);
                        // From page 2 on every TOC item is forced dark, even inside a section.
                        String fontCss = buildCssFont(fontDef); if (pageCounter >= 2) fontCss += " color: #0f172a !important;";
                        // The indent is 20px per level below the first, so level 3 gets 40px. Each
                        // item links to the id the walk gives the matching heading from the same
                        // entry.
                        int indent = (entry.level - 1) * 20; html.append("<li style='list-style: none; margin-left: ").append(indent).append("px; ").append(fontCss).append("'><a href='#").append(entry.id).append("'>").append(entry.text).append("</a></li>\n");
                    } html.append("</ul>\n"); 
                }
                
                else if (tLine.matches("^(?i)\\\\?images$")) {
                    String addStyle = ""; if (pageCounter >= 2 && !inSection) addStyle = "color: #0f172a;"; if (isFirstOnPage && pageCounter >= 2 && !inSection) { addStyle += " padding-top: 100px;"; }
                    html.append("<h1 style='").append(buildCssFont(config.tocHeaderFontDef)).append(" ").append(addStyle).append("'>").append(config.imagesTitle).append("</h1><ul style='padding-left:0; margin-left:0;'>\n");
                    isFirstOnPage = false;
                    for (CreoleProcessor.ImageEntry entry : processor.getImageEntries()) {
                        String fontCss = buildCssFont(config.tocH2FontDef); if (pageCounter >= 2) fontCss += " color: #0f172a !important;";
                        // Each standalone n in imageTemplate becomes the entry number, so "Figure
                        // n" gives "Figure 3". Alt text is inserted as written.
                        html.append("<li style='list-style: none; ").append(fontCss).append("'>").append(config.imageTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number))).append(": ").append(entry.altText).append("</li>\n");
                    } html.append("</ul>\n"); 
                }
                else if (tLine.matches("^(?i)\\\\?tables$")) {
                    String addStyle = ""; if (pageCounter >= 2 && !inSection) addStyle = "color: #0f172a;"; if (isFirstOnPage && pageCounter >= 2 && !inSection) { addStyle += " padding-top: 100px;"; }
                    html.append("<h1 style='").append(buildCssFont(config.tocHeaderFontDef)).append(" ").append(addStyle).append("'>").append(config.tablesTitle).append("</h1><ul style='padding-left:0; margin-left:0;'>\n");
                    isFirstOnPage = false;
                    for (CreoleProcessor.TableEntry entry : processor.getTableEntries()) {
                        String fontCss = buildCssFont(config.tocH2FontDef); if (pageCounter >= 2) fontCss += " color: #0f172a !important;";
                        // Same substitution with tableTemplate, and the caption is inserted as
                        // written.
                        html.append("<li style='list-style: none; ").append(fontCss).append("'>").append(config.tableTemplate.replaceAll("\\bn\\b", String.valueOf(entry.number))).append(": ").append(entry.caption).append("</li>\n");
                    } html.append("</ul>\n"); 
                }
                
                else if (tLine.startsWith("======")) { 
                    // Heading levels are tested longest prefix first, since "===" also starts with
                    // "==" and "=". "====== Notes ======" becomes "Notes".
                    String headingText = tLine.substring(6).replaceAll("=+$", "").trim();
                    // A heading with the no-TOC marker is written without claiming a TOC entry, so
                    // the following headings stay paired with their own entries.
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    // On page 2 and later, outside a section, this opens a style attribute that
                    // forces a dark color, plus a 100px margin for the first block after a break.
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h6StyleDef);
                    isFirstOnPage = false;
                    // An id is claimed from the next TOC entry unless the heading is marked
                    // no-TOC. When entries run out the id is empty.
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h6 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h6>\n");
                }
                else if (tLine.startsWith("=====")) {
                    // Level 5 repeats the same steps, stripping five = signs and using h5StyleDef.
                    String headingText = tLine.substring(5).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h5StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h5 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h5>\n");
                }
                else if (tLine.startsWith("====")) {
                    // Level 4 repeats the same steps with h4StyleDef.
                    String headingText = tLine.substring(4).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h4StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h4 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h4>\n");
                }
                else if (tLine.startsWith("===")) {
                    // "=== Title ===" gives "Title": substring(3) removes the opening signs, the
                    // regex the trailing ones, and trim the spaces.
                    String headingText = tLine.substring(3).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h3StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h3 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h3>\n");
                }
                else if (tLine.startsWith("==")) {
                    // Level 2 repeats the same steps with h2StyleDef.
                    String headingText = tLine.substring(2).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h2StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h2 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h2>\n");
                }
                else if (tLine.startsWith("=")) {
                    // Plain "=" is tested last, so any line starting with "=" that matched none of
                    // the longer prefixes becomes an h1.
                    String headingText = tLine.substring(1).replaceAll("=+$", "").trim();
                    boolean isNoToc = processor.hasNoTocMarker(headingText);
                    if (isNoToc) headingText = processor.stripNoTocMarker(headingText);
                    String styleForce = (pageCounter >= 2 && !inSection) ? "style='color: #0f172a !important; " + (isFirstOnPage ? "margin-top: 100px;' " : "' ") : "";
                    styleForce += buildHeadingStyle(config.h1StyleDef);
                    isFirstOnPage = false;
                    String idAttr = (!isNoToc && processor.getTocEntries().size() > tocIndex) ? processor.getTocEntries().get(tocIndex++).id : "";
                    html.append("<h1 id='").append(idAttr).append("' ").append(styleForce).append(">").append(parseInlineHtml(headingText, config)).append("</h1>\n");
                }
                
                else if (tLine.startsWith("{{") && tLine.endsWith("}}")) {
                    // Accepts {{url|alt}} or {{[img=url;width]|alt}}.
                    // "{{[img=chart.png;400]|Sales}}" gives url chart.png, width 400px and alt
                    // text Sales.
                    String[] parts = tLine.substring(2, tLine.length() - 2).split("\\s*[|;]\\s*"); Matcher mUrl = Pattern.compile("^\\[img=([^\\];]+)(?:;([^\\]]+))?\\]$").matcher(parts[0].trim());
                    // Without an [img=...] width the image is 250px wide.
                    String urlToUse = parts[0].trim(); String wCss = "250px";
                    if (mUrl.matches()) { urlToUse = mUrl.group(1).trim(); if (mUrl.group(2) != null) wCss = mUrl.group(2).trim() + "px"; }
                    String styleForce = ""; if (isFirstOnPage && pageCounter >= 2 && !inSection) styleForce = "margin-top: 100px; ";
                    // URL, width and alt text are escaped before they go into attributes.
                    html.append("<div class='center' style='").append(styleForce).append("'><img src='").append(escapeMarkupText(urlToUse)).append("' style='max-width:100%; width:").append(escapeMarkupText(wCss)).append(";' alt='").append(escapeMarkupText(parts.length>1?parts[1].trim():"")).append("'></div>\n");
                    // imgIndex rises for every image line, captioned or not, so a caption's number
                    // counts all images above it: an uncaptioned image followed by a captioned one
                    // gives caption number 2.
                    isFirstOnPage = false; if(parts.length>1) { imgIndex++; html.append("<div class='caption'>").append(config.imageTemplate.replaceAll("\\bn\\b", String.valueOf(imgIndex))).append(": ").append(escapeMarkupText(parts[1].trim())).append("</div>\n"); } else { imgIndex++; }
                }
                else if (tLine.equals("\\\\") || tLine.equals("\\")) { html.append("<br>\n"); } 
                else if (!tLine.isEmpty()) { 
                        // Paragraphs on page 2 and later, outside a section, are forced black, and
                        // the first one after a break also gets a 100px top margin.
                        String styleForce = ""; if (pageCounter >= 2 && !inSection) styleForce = "color: #000000 !important; "; if (isFirstOnPage && pageCounter >= 2 && !inSection) { styleForce += "margin-top: 100px; "; } isFirstOnPage = false; 
                        // Two or more underscores in <<...>> mark a fill-in line: "Name: <<___>>
                        // Date" becomes a flex row with "Name:", an underlined blank that takes
                        // the free width, and "Date".
                        Matcher mFill = Pattern.compile("(.*?)<<_{2,}>>(.*)").matcher(tLine);
                        if (mFill.matches()) {
                            String beforeFill = mFill.group(1);
                            String afterFill = mFill.group(2).trim();
                            html.append("<div style='display: flex; align-items: flex-end; gap: 6px; margin: 6px 0; ").append(buildCssFont(config.bodyFontDef)).append(" ").append(styleForce).append("'>");
                            if (!beforeFill.isEmpty()) html.append("<span style='flex: 0 0 auto; white-space: nowrap;'>").append(parseInlineHtml(beforeFill, config)).append("</span>");
                            html.append("<span style='flex: 1 1 auto; border-bottom: 1px solid #64748b; min-height: 1.2em;'>&nbsp;</span>");
                            if (!afterFill.isEmpty()) html.append("<span style='flex: 0 0 auto; white-space: nowrap;'>").append(parseInlineHtml(afterFill, config)).append("</span>");
                            html.append("</div>\n");
                        } else {
                            // Ordinary text becomes a paragraph in the current body font, which
                            // inside a section may be the section font.
                            html.append("<p style='").append(buildCssFont(config.bodyFontDef)).append(" ").append(styleForce).append("'>").append(parseInlineHtml(tLine, config)).append("</p>\n");
                        }
                }
            }
        }
        // After the last line, open blocks are closed or flushed in this order: sub-block, table,
        // list, code, callout, then the section's content wrapper and box.
        if (inSub) { html.append("</div>\n"); inSub = false; config.inSubSection = false; }
        if (!tableBuffer.isEmpty()) flushHtmlTable(tableBuffer, html, currentTableMeta, config, locThFont, locTdFont, locThBorder, locTdBorder, locTableBorder, locTableBg, pageCounter, processor);
        if (!listBuffer.isEmpty()) flushHtmlList(listBuffer, html, config);
        // An unclosed code block or callout is still rendered with the lines it buffered.
        if (inCode) flushHtmlCode(codeBuffer, html, config);
        if (inCallout) flushHtmlCallout(calloutBuffer, html, calloutType, calloutSize, config);
        if (inSectionDarkPadding) html.append("</div>\n");
        if (inSection) html.append("</div>\n");
        // The result is only the body markup; generateHtml wraps it in a page or template.
        return html.toString();
    }

    /**
     * Null becomes an empty string. & is replaced first so the entities added afterwards are not
     * escaped again, and both quote kinds are escaped for use in either attribute style.
     */
    private static String escapeMarkupText(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    /**
     * Renders one barcode entry as a centred PNG in a data URI. QR entries and linear types take
     * separate paths, and failures write a red placeholder instead of throwing.
     */
    private void flushHtmlBarcode(CreoleProcessor.BarcodeEntry entry, StringBuilder html) {
        try {
            // The display size is at least 40px, whatever entry.size says.
            int displaySize = Math.max(40, entry.size);
            // Missing or unparsable colors fall back to black bars on white.
            Color fg = htmlAwtColor(entry.foreground, Color.BLACK);
            Color bg = htmlAwtColor(entry.background, Color.WHITE);
            String dataUri;
            if ("qr".equals(entry.kind)) {
                // The raster is four times the size, at least 80 px, and is shown scaled down:
                // size 30 renders 120 px but displays at 40 px.
                int side = Math.max(80, entry.size * 4);
                // Keeps only the RGB bits and forces full opacity, so an alpha value in the parsed
                // color never reaches the PNG; red 0xFF0000 becomes 0xFFFF0000.
                int fgArgb = 0xFF000000 | (fg.getRGB() & 0xFFFFFF);
                int bgArgb = 0xFF000000 | (bg.getRGB() & 0xFFFFFF);
                // generateQrPng returns null when it cannot render, which writes a placeholder and
                // returns.
                byte[] pngBytes = CreoleProcessor.generateQrPng(entry.value, side, fgArgb, bgArgb);
                if (pngBytes == null) {
                    html.append("<div style='margin: 12px 0; color: #b91c1c;'>[QR render failed]</div>\n");
                    return;
                }
                dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(pngBytes);
            } else {
                // type names the linear symbology. An unknown name writes a placeholder that shows
                // the name, escaped.
                Barcode barcode = createBarcodeForType(entry.type);
                if (barcode == null) {
                    html.append("<div style='margin: 12px 0; color: #b91c1c;'>[barcode: unknown type '")
                            .append(escapeHtml(entry.type)).append("']</div>\n");
                    return;
                }
                barcode.setCode(entry.value);
                // The bar height is at least 20 units, and the module width is fixed at 0.9.
                barcode.setBarHeight(Math.max(20, entry.size));
                barcode.setX(0.9f);
                // A null font leaves out the human-readable text under the bars.
                barcode.setFont(null);
                // createAwtImage draws the bars in fg on bg.
                java.awt.Image awt = barcode.createAwtImage(fg, bg);
                dataUri = awtImageToDataUri(awt);
                if (dataUri == null) {
                    html.append("<div style='margin: 12px 0; color: #b91c1c;'>[barcode render failed]</div>\n");
                    return;
                }
            }
            // QR codes are drawn square; linear barcodes fix only the height, so the width keeps
            // the aspect ratio.
            String widthStyle = "qr".equals(entry.kind)
                    ? "width: " + displaySize + "px; height: " + displaySize + "px;"
                    : "height: " + Math.max(40, entry.size) + "px;";
            html.append("<div style='margin: 12px 0; text-align: center;'>");
            // Falls back to the value for alt text when there is no title; title must not be null.
            html.append("<img src='").append(dataUri).append("' alt='")
                    .append(escapeHtml(entry.title.isEmpty() ? entry.value : entry.title))
                    .append("' style='").append(widthStyle).append(" display: inline-block; image-rendering: pixelated;'>");
            // A title also appears as a small caption under the image.
            if (!entry.title.isEmpty()) {
                html.append("<div style='font-size: 0.85em; color: #475569; margin-top: 4px;'>")
                        .append(escapeHtml(entry.title)).append("</div>");
            }
            html.append("</div>\n");
        } catch (Exception e) {
            // Any exception is reported on standard error and replaced by a placeholder, so one
            // bad barcode does not stop the export.
            System.err.println("Warning: failed to generate HTML barcode (" + e.getMessage() + ").");
            html.append("<div style='margin: 12px 0; color: #b91c1c;'>[barcode render failed]</div>\n");
        }
    }

    /**
     * Converts an AWT image into a base64 PNG data URI, or returns null when it cannot.
     */
    private String awtImageToDataUri(java.awt.Image awt) {
        try {
            // Waits until the AWT image is fully produced; before that, getWidth/getHeight can
            // return -1.
            java.awt.MediaTracker tracker = new java.awt.MediaTracker(new java.awt.Container());
            tracker.addImage(awt, 0);
            // waitForID blocks until loading ends. An interruption throws, is caught below, and
            // yields null.
            tracker.waitForID(0);
            int w = awt.getWidth(null);
            int h = awt.getHeight(null);
            // A zero or negative size means no usable image was produced.
            if (w <= 0 || h <= 0) return null;
            java.awt.image.BufferedImage buf = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = buf.createGraphics();
            // TYPE_INT_RGB has no alpha, so transparent pixels come out white rather than black.
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(awt, 0, 0, null);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // ImageIO writes the PNG bytes into memory, and they are then base64-encoded into the
            // URI.
            javax.imageio.ImageIO.write(buf, "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            // Any failure gives null, which flushHtmlBarcode turns into a placeholder.
            return null;
        }
    }

    /**
     * Parses #rgb or #rrggbb, with the # optional, into an AWT Color. Null, empty or unparsable
     * input yields the fallback.
     */
    private java.awt.Color htmlAwtColor(String hex, java.awt.Color fallback) {
        if (hex == null || hex.isEmpty()) return fallback;
        try {
            String s = hex.startsWith("#") ? hex.substring(1) : hex;
            if (s.length() == 3) {
                // Short form doubles each digit: "abc" becomes "aabbcc".
                s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
            }
            // Non-hex text or a value outside int range throws and yields the fallback; the masks
            // keep only the low 24 bits.
            int rgb = Integer.parseInt(s, 16);
            // "#ff8000" gives red 255, green 128 and blue 0.
            return new java.awt.Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Maps a type name to a com.lowagie barcode object, or returns null for an unknown or null
     * name.
     */
    private Barcode createBarcodeForType(String type) {
        if (type == null) return null;
        // Matching ignores case; "ean" means EAN-13, and EAN-8 needs its code type set explicitly.
        switch (type.toLowerCase()) {
            case "code128":
            case "128":
                return new Barcode128();
            case "code39":
            case "39":
                return new Barcode39();
            case "ean13":
            case "ean":
                return new BarcodeEAN();
            case "ean8":
                BarcodeEAN ean8 = new BarcodeEAN();
                ean8.setCodeType(BarcodeEAN.EAN8);
                return ean8;
            case "interleaved2of5":
            case "i2of5":
            case "i25":
                return new BarcodeInter25();
            case "codabar":
                return new BarcodeCodabar();
            case "postnet":
                return new BarcodePostnet();
            default:
                return null;
        }
    }
    // ================== CHART FLUSHER (SVG FOR HTML) ==================
    private void flushHtmlChart(CreoleProcessor.ChartEntry chart, StringBuilder html, CreoleProcessor.DocumentConfig config) {
        // chart.type must be non-null. All tests below compare against the lowercased name.
        String type = chart.type.toLowerCase();
        boolean isRelative = type.equals("bar_stacked_horizontal_relative");
        // "donout" is accepted as well as "donut"; both are drawn as a ring through the "don"
        // prefix test below.
        boolean isPie = type.equals("pie") || type.equals("donut") || type.equals("donout");
        boolean isGauge = type.equals("gauge");
        boolean isTrend = type.equals("trend");
        boolean isStacked = type.equals("bar_stacked");
        // The plain "bar" type draws grouped vertical bars. Every other vertical type, including
        // unknown names, is drawn stacked below.
        boolean isGroupedVert = type.equals("bar");
        // The relative variant uses the horizontal layout; only its bar widths and labels differ.
        boolean isHoriz = type.equals("bar_stacked_horizontal") || isRelative;

        boolean isTrafficLight = type.equals("trafficlight");
        if (isTrafficLight) {
            // Traffic lights use their own layout and return before the SVG wrapper is opened.
            flushHtmlTrafficLight(chart, html, config);
            return;
        }

        // Start Container
        html.append("<div class='center' style='margin: 20px 0;'>");
        // Use persistent dimensions from ChartEntry
        int chartW = chart.width;
        int chartH = chart.height;

        // SVG wrap scaled to the container width
        html.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ").append(chartW).append(" ").append(chartH)
                .append("\" width=\"100%\" height=\"").append(chartH).append("\">\n");

        // Adaptive Margins generic
        int pt = 40, pb = 25;
        // For Gauge/Pie, no left/right margins are used, the layout is radial
        int pl = (isPie || isGauge) ? 0 : 120, pr = (isPie || isGauge) ? 0 : 20;
        // plotW and plotH are the drawing area inside the margins: a 600 by 300 chart with bar
        // margins gives 460 by 235.
        int plotW = chartW - pl - pr, plotH = chartH - pt - pb;

        if (isGauge) {
            // The gauge centre is placed halfway across, and cy sits above the space the value
            // text needs.
            double cx = chartW / 2.0;
            // Measure how much space the value text needs below the semicircle
            double valueBelowSpace = 0;
            // The space kept below the hub is worked out before the font size is known, using 28
            // as the upper bound. Two lines reserve 18 + 28 + 36.4 + 10 = 92.4 px. At least 30 px
            // are always kept.
            if (chart.showValue) {
                double estFontSize = 28;
                double hubAndGap = 8 + 10;
                if (!chart.valueFormatted.isEmpty()) {
                    String[] estLines = chart.valueFormatted.replace("\\\\", "\n").split("\n");
                    double estLineH = estFontSize * 1.3;
                    valueBelowSpace = hubAndGap + estFontSize + (estLines.length - 1) * estLineH + 10;
                } else {
                    valueBelowSpace = hubAndGap + estFontSize + 10;
                }
            }
            // With chartH 300, showValue on and a one-line value, the reserve is 18 + 28 + 10 =
            // 56, so cy = 244.
            double cy = chartH - Math.max(30, valueBelowSpace);
            // Size the gauge to fit both width and height constraints
            double outerR = Math.min(chartW / 2.0 - 10, cy - 15);
            // Without ringWidth the ring is 35% of the radius, so a radius of 229 gives about
            // 80.15.
            double thickness = chart.ringWidth > 0 ? chart.ringWidth : (outerR * 0.35);
            double innerR = outerR - thickness;
            // r is the middle of the ring, and the stroke centred on it fills the band from innerR
            // to outerR.
            double r = outerR - thickness / 2.0;
            double circ = 2 * Math.PI * r;

            // Raw sum of all data
            double rawTotal = 0;
            // Only the first value of each row counts, and null and empty rows are skipped.
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row != null && row.length > 0) rawTotal += row[0];
            }
            // An all-zero sum becomes 1 so the divisions below stay finite. Zero slices are
            // skipped, so nothing is drawn.
            if (rawTotal == 0) rawTotal = 1;

            // If target exceeds data sum, extend the scale up to the target
            double effectiveTarget = chart.targetValue;
            double total = rawTotal;
            double extraLastSegment = 0;
            // When the target is above the data sum, the scale grows to the target and the gap is
            // added to the last non-zero slice. For data 30 and 40 with target 100, the last slice
            // is drawn as 70, so the half-ring stays closed. A negative target is clamped to 0,
            // which points the needle at the left end.
            if (effectiveTarget > rawTotal) {
                extraLastSegment = effectiveTarget - rawTotal;
                total = effectiveTarget;
            } else if (effectiveTarget < 0) {
                effectiveTarget = 0;
            }

            // Find the last non-zero segment
            int lastSegIdx = -1;
            // This stays -1 when no row has a positive first value; in that case the extra length
            // is never added.
            for (int i = chart.data.size() - 1; i >= 0; i--) {
                double[] row = chart.data.get(i);
                if (row != null && row.length > 0 && row[0] > 0) { lastSegIdx = i; break; }
            }

            double accumulatedLen = 0;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row == null || row.length == 0) continue;
                double val = row[0];
                // Zero slices draw nothing and do not move the offset for the next slice.
                if (val == 0) continue;

                // Extend only the last segment visually by the gap
                if (i == lastSegIdx) val += extraLastSegment;

                // The gauge uses only the upper half of the ring, so each slice gets its share of
                // half the circumference. With r = 50 the circumference is about 314.16, and a
                // value of 25 out of a total of 100 draws an arc of about 39.27.
                double sliceLen = (circ * (val / total) * 0.5);
                // Colors cycle through rowColors by row index, so rowColors must not be empty.
                String col = escapeXml(chart.rowColors.get(i % chart.rowColors.size()));

                // The dash pattern is one dash of sliceLen followed by a full-circumference gap,
                // so only one arc shows. The negative offset moves that arc past the slices
                // already drawn. rotate(180) starts the stroke at the left of the ring, so it runs
                // over the top toward the right.
                html.append(String.format(Locale.US,
                        "<circle r=\"%f\" cx=\"%f\" cy=\"%f\" fill=\"transparent\" stroke=\"%s\" stroke-width=\"%f\" " +
                                "stroke-dasharray=\"%f %f\" stroke-dashoffset=\"%f\" transform=\"rotate(180 %f %f)\" />\n",
                        r, cx, cy, col, thickness, sliceLen, circ, -accumulatedLen, cx, cy));

                accumulatedLen += sliceLen;
            }

            // Draw the needle as a triangular pointer on the total scale
            String needleCol = escapeXml(chart.valueFontColor);
            // A target of 0 points left (angle π) and a target equal to total points right (angle
            // 0). With target 75 and total 100 the angle is π/4, toward the upper right. The y
            // terms are subtracted because SVG y grows downward.
            double needleAngle = Math.PI - (effectiveTarget / total * Math.PI);
            // The needle tip sits 10% of the ring thickness inside the outer edge.
            double needleTip = outerR - thickness * 0.1;
            // For an angle of π/4 and needleTip 200, the tip is about 141px right of the centre
            // and 141px above it.
            double tipX = cx + Math.cos(needleAngle) * needleTip;
            double tipY = cy - Math.sin(needleAngle) * needleTip;
            // The needle base is 10px wide, 5px each side of the centre, at right angles to the
            // needle.
            double baseHalf = 5;
            // Perpendicular direction for triangle base
            double perpAngle = needleAngle + Math.PI / 2;
            double bx1 = cx + baseHalf * Math.cos(perpAngle);
            double by1 = cy - baseHalf * Math.sin(perpAngle);
            double bx2 = cx - baseHalf * Math.cos(perpAngle);
            double by2 = cy + baseHalf * Math.sin(perpAngle);

            html.append(String.format(Locale.US,
                    "<polygon points=\"%f,%f %f,%f %f,%f\" fill=\"%s\" />\n",
                    bx1, by1, tipX, tipY, bx2, by2, needleCol));
            // Center dot
            html.append(String.format(Locale.US,
                    "<circle r=\"8\" cx=\"%f\" cy=\"%f\" fill=\"%s\" />\n", cx, cy, needleCol));
            // A small white dot is drawn on the 8px hub.
            html.append(String.format(Locale.US,
                    "<circle r=\"3\" cx=\"%f\" cy=\"%f\" fill=\"white\" />\n", cx, cy));

            // Value text BELOW the gauge if enabled — size adapts to ring thickness
            double valFontSize = Math.min(28, innerR * 0.55);
            // valFontSize shrinks with the inner radius and is capped at 28, so innerR 40 gives
            // 22.
            if (chart.showValue) {
                // The 8 + 10 matches hubAndGap above: the hub radius plus a gap.
                double valueY = cy + 8 + 10 + valFontSize * 0.35;
                if (!chart.valueFormatted.isEmpty()) {
                    // A two-character backslash pair in the text starts a new line.
                    String valText = chart.valueFormatted.replace("\\\\", "\n");
                    String[] valLines = valText.split("\n");
                    // Each further line sits 1.3 font sizes lower than the one before.
                    double lineH = valFontSize * 1.3;
                    for (int li = 0; li < valLines.length; li++) {
                        // Each line is trimmed and escaped before the bold and italic rules run.
                        String line = escapeXml(valLines[li].trim());
                        // The bold and italic markup is applied after escaping. Its tags therefore
                        // survive, and escaping leaves the asterisks and slashes untouched.
                        line = line.replaceAll("\\*\\*(.*?)\\*\\*", "<tspan font-weight='bold'>$1</tspan>");
                        line = line.replaceAll("//(.*?)//", "<tspan font-style='italic'>$1</tspan>");
                        html.append(String.format(Locale.US,
                                "<text x=\"%f\" y=\"%f\" font-family=\"Arial\" font-size=\"%.0f\" fill=\"%s\" text-anchor=\"middle\">%s</text>\n",
                                cx, valueY + li * lineH, valFontSize, escapeXml(chart.valueFontColor), line));
                    }
                } else {
                    // Without formatted text the target value is printed in bold, cast to int, so
                    // 72.9 shows 72.
                    html.append(String.format(Locale.US,
                            "<text x=\"%f\" y=\"%f\" font-family=\"Arial\" font-size=\"%.0f\" font-weight=\"bold\" fill=\"%s\" text-anchor=\"middle\">%d</text>\n",
                            cx, valueY, valFontSize, escapeXml(chart.valueFontColor), (int)chart.targetValue));
                }
            }

        } else if (isTrend) {
            // ==========================================
            // SVG LINE CHART LOGIC
            // ==========================================
            // 1. Legend
            int legX = 20, legY = 15;
            // The trend legend lists series names with their colors, so seriesColors must be at
            // least as long as seriesNames.
            for (int i = 0; i < chart.seriesNames.size(); i++) {
                // Legend width is guessed at 7 px per character plus 30 px for the swatch and
                // spacing. Entries that would overflow start a new 20 px row.
                int estW = 30 + (chart.seriesNames.get(i).length() * 7);
                if (legX + estW > chartW - 20) { legX = 20; legY += 20; }
                html.append("<rect x=\"").append(legX).append("\" y=\"").append(legY - 10)
                        .append("\" width=\"12\" height=\"12\" fill=\"").append(escapeXml(chart.seriesColors.get(i))).append("\" rx=\"2\" />\n");
                html.append("<text x=\"").append(legX + 18).append("\" y=\"").append(legY + 1)
                        .append("\" font-family=\"Arial\" font-size=\"12\" fill=\"#475569\" text-anchor=\"start\">")
                        .append(escapeXml(chart.seriesNames.get(i))).append("</text>\n");
                legX += estW;
            }
            // Legend rows push the plot down, so the plot height must be recomputed from the new
            // top margin.
            pt = legY + 25;
            plotH = chartH - pt - pb;

            // 2. Draw Grid & Y Labels
            double scaleY = plotH / chart.maxVal;
            // scaleY is plotH over maxVal, which must be positive: with plotH 235 and maxVal 100
            // each unit is 2.35px. tickCount + 1 grid lines are drawn, from 0 up to tickCount
            // times tickStep.
            for (int i = 0; i <= chart.tickCount; i++) {
                double tickVal = i * chart.tickStep;
                // SVG y grows downward, so values are subtracted from the plot bottom.
                double y = pt + plotH - (tickVal * scaleY);
                html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%f\" x2=\"%d\" y2=\"%f\" stroke=\"#e2e8f0\" stroke-dasharray=\"4 4\" />\n", pl, y, pl + plotW, y));
                // Tick labels are truncated to int.
                html.append(String.format(Locale.US, "<text x=\"%d\" y=\"%f\" font-family=\"Arial\" font-size=\"11\" fill=\"#64748b\" text-anchor=\"end\">%d</text>\n", pl - 10, y + 4, (int)tickVal));
            }
            // X-Axis Line
            html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#94a3b8\" stroke-width=\"2\" />\n", pl, pt + plotH, pl + plotW, pt + plotH));
            // Y-Axis Line
            html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#94a3b8\" stroke-width=\"2\" />\n", pl, pt, pl, pt + plotH));

            // 3. Plot Data Points and Polylines
            double stepX = (double)plotW / (chart.data.size() > 1 ? chart.data.size() - 1 : 1);

            // Points are spread evenly across plotW, and a single point sits at the left edge.
            // Each series becomes one polyline in series order, so later series paint over earlier
            // ones.
            for (int j = 0; j < chart.seriesNames.size(); j++) {
                StringBuilder polyline = new StringBuilder();
                for (int i = 0; i < chart.data.size(); i++) {
                    double[] row = chart.data.get(i);
                    // Rows without a value for this series are left out, and the polyline joins
                    // the neighbouring points across the gap.
                    if (row == null || j >= row.length) continue;

                    double x = pl + (i * stepX);
                    double y = pt + plotH - (row[j] * scaleY);
                    polyline.append(x).append(",").append(y).append(" ");
                }
                html.append(String.format(Locale.US, "<polyline points=\"%s\" fill=\"none\" stroke=\"%s\" stroke-width=\"3\" />\n", polyline.toString(), escapeXml(chart.seriesColors.get(j))));

                // Draw circle points and X labels
                for (int i = 0; i < chart.data.size(); i++) {
                    double[] row = chart.data.get(i);
                    if (row == null || j >= row.length) continue;

                    double x = pl + (i * stepX);
                    double y = pt + plotH - (row[j] * scaleY);
                    html.append(String.format(Locale.US, "<circle cx=\"%f\" cy=\"%f\" r=\"4\" fill=\"%s\" />\n", x, y, escapeXml(chart.seriesColors.get(j))));

                    // Draw X-labels only once (for the first series)
                    if (j == 0) {
                        // Category labels come from the first series' pass, 20px under the axis,
                        // rotated 45 degrees counter-clockwise about their own anchor.
                        html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%d\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#334155\" text-anchor=\"middle\" transform=\"rotate(-45 %f %d)\">%s</text>\n",
                                x, pt + plotH + 20, x, pt + plotH + 20, escapeXml(chart.labels.get(i))));
                    }
                }
            }
        }
        else if (isPie) {
            // LEGEND
            int legX = 20; int legY = 15;
            // The pie legend uses the category labels and row colors, not the series names.
            for (int i = 0; i < chart.labels.size(); i++) {
                int estW = 30 + (chart.labels.get(i).length() * 7);
                if (legX + estW > chartW - 20) { legX = 20; legY += 20; }
                html.append("<rect x=\"").append(legX).append("\" y=\"").append(legY - 10)
                        .append("\" width=\"12\" height=\"12\" fill=\"").append(escapeXml(chart.rowColors.get(i))).append("\" rx=\"2\" />\n");
                html.append("<text x=\"").append(legX + 18).append("\" y=\"").append(legY + 1)
                        .append("\" font-family=\"Arial\" font-size=\"12\" fill=\"#475569\" text-anchor=\"start\">")
                        .append(escapeXml(chart.labels.get(i))).append("</text>\n");
                legX += estW;
            }
            pt = legY + 25; plotH = chartH - pt - pb;

            // DRAWING
            double cx = chartW / 2.0;
            // The circle centre sits in the middle of the area below the legend.
            double cy = pt + (plotH / 2.0);
            // The radius fits the smaller of the width and the plot height, less 20px: 600 by 235
            // gives 97.5.
            double outerR = Math.min(chartW, plotH) / 2.0 - 20;
            double thickness = chart.ringWidth > 0 ? chart.ringWidth : (outerR * 0.4);
            // A pie is drawn as a circle of radius outerR/2 with stroke width outerR, so the
            // stroke fills from the centre to outerR. A donut strokes a band of the given
            // thickness centred inside outerR.
            double sw = type.startsWith("don") ? thickness : outerR;
            double r = type.startsWith("don") ? outerR - thickness / 2 : outerR / 2;
            double circ = 2 * Math.PI * r;

            double total = 0;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row != null && row.length > 0) total += row[0];
            }
            // A zero sum becomes 1 so the shares stay finite. With only zero values nothing is
            // drawn.
            if (total == 0) total = 1;

            double accumulatedLen = 0;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row == null || row.length == 0) continue;
                double val = row[0];
                if (val == 0) continue;

                // Unlike the gauge, each slice takes its share of the full circumference.
                double sliceLen = circ * (val / total);
                String col = escapeXml(chart.rowColors.get(i % chart.rowColors.size()));

                // rotate(-90) starts the first slice at the top, running clockwise.
                html.append(String.format(Locale.US,
                        "<circle r=\"%f\" cx=\"%f\" cy=\"%f\" fill=\"transparent\" stroke=\"%s\" stroke-width=\"%f\" " +
                                "stroke-dasharray=\"%f %f\" stroke-dashoffset=\"%f\" transform=\"rotate(-90 %f %f)\" />\n",
                        r, cx, cy, col, sw, sliceLen, circ, -accumulatedLen, cx, cy));

                // Data Labels
                if (chart.showLabels && (val / total > 0.04)) {
                    // Labels sit on the ring's centre line for donuts and at 60% of the radius for
                    // pies. Only slices above 4% of the total get one.
                    double labelR = type.startsWith("don") ? r : (outerR * 0.6);
                    // The angle points at the middle of the slice, starting from the top: a first
                    // slice of 25% centres at 12.5% of the turn, so -π/2 + π/4 = -π/4, up and to
                    // the right.
                    double angle = -Math.PI / 2 + ((accumulatedLen + sliceLen / 2) / circ * 2 * Math.PI);
                    double textX = cx + Math.cos(angle) * labelR;
                    // Here y is added, because in SVG coordinates the angle already runs clockwise
                    // from the top.
                    double textY = cy + Math.sin(angle) * labelR;
                    // The +4 moves the baseline so the number sits roughly centred on the point.
                    html.append(String.format(Locale.US,
                            "<text x=\"%f\" y=\"%f\" font-family=\"Arial\" font-size=\"12\" font-weight=\"bold\" fill=\"#ffffff\" text-anchor=\"middle\">%d</text>\n",
                            textX, textY + 4, (int)val));
                }
                accumulatedLen += sliceLen;
            }

        } else {
            // ==========================================
            // BAR CHARTS
            // ==========================================
            // 1. Draw Legend
            int legX = 20; int legY = 15;
            // Bar legends use the series names and series colors.
            for (int i = 0; i < chart.seriesNames.size(); i++) {
                int estW = 30 + (chart.seriesNames.get(i).length() * 7);
                if (legX + estW > chartW - 20) { legX = 20; legY += 20; }
                html.append("<rect x=\"").append(legX).append("\" y=\"").append(legY - 10)
                        .append("\" width=\"12\" height=\"12\" fill=\"").append(escapeXml(chart.seriesColors.get(i))).append("\" rx=\"2\" />\n");
                html.append("<text x=\"").append(legX + 18).append("\" y=\"").append(legY + 1)
                        .append("\" font-family=\"Arial\" font-size=\"12\" fill=\"#475569\" text-anchor=\"start\">")
                        .append(escapeXml(chart.seriesNames.get(i))).append("</text>\n");
                legX += estW;
            }
            pt = legY + 25;
            plotH = chartH - pt - pb;

            // 2. Draw Axis and Plot
            if (isHoriz) {
                double maxVal = chart.maxVal;
                // Pixels per unit along x; the tick grid uses this even in relative mode.
                double scaleX = plotW / maxVal;
                for (int i = 0; i <= chart.tickCount; i++) {
                    double tickVal = i * chart.tickStep;
                    double x = pl + (tickVal * scaleX);
                    html.append(String.format(Locale.US, "<line x1=\"%f\" y1=\"%d\" x2=\"%f\" y2=\"%d\" stroke=\"#e2e8f0\" stroke-dasharray=\"4 4\" />\n", x, pt, x, pt + plotH));
                    // Relative charts add a percent sign to the same tick values.
                    String tLabel = isRelative ? (int)tickVal + "%" : String.valueOf((int)tickVal);
                    html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%d\" class=\"axis-text\" font-family=\"Arial\" font-size=\"11\" fill=\"#64748b\" text-anchor=\"middle\">%s</text>\n", x, pt + plotH + 15, tLabel));
                }
                // Y-Axis Line
                html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#94a3b8\" stroke-width=\"2\" />\n", pl, pt, pl, pt + plotH));

                // Rows split the plot height evenly, and each bar fills 60% of its row, centred.
                double rowH = (double)plotH / chart.data.size();
                double barH = rowH * 0.6;
                for (int i = 0; i < chart.data.size(); i++) {
                    // Each bar is centred in its row: a 50px row gives a 30px bar starting 10px
                    // down.
                    double y = pt + (i * rowH) + (rowH - barH) / 2;
                    // Category labels are right-aligned 15px left of the axis and vertically
                    // centred on the bar.
                    html.append(String.format(Locale.US, "<text x=\"%d\" y=\"%f\" font-family=\"Arial\" font-size=\"13\" font-weight=\"bold\" fill=\"#334155\" text-anchor=\"end\">%s</text>\n", pl - 15, y + barH / 2 + 4, escapeXml(chart.labels.get(i))));
                    double currentX = pl;
                    double rowTotal = 0;
                    double[] rowData = chart.data.get(i);
                    // A null row is treated as empty, so only its label is drawn.
                    if(rowData == null) rowData = new double[0];
                    // Only values for declared series are summed. A zero sum becomes 1 so
                    // percentages stay finite.
                    if (isRelative) { for (int j=0; j < chart.seriesNames.size(); j++) if(j < rowData.length) rowTotal += rowData[j]; if (rowTotal == 0) rowTotal = 1; }

                    for (int j = 0; j < chart.seriesNames.size(); j++) {
                        if(j >= rowData.length) continue;
                        double val = rowData[j];
                        // Zero and negative values draw nothing and do not move the next segment.
                        if (val <= 0) continue;

                        double barW; String labelText;
                        // Relative widths come from the row's share of plotW, not from scaleX.
                        // Values 1 and 3 give 25% and 75% of the plot width.
                        if (isRelative) { double pct = (val / rowTotal) * 100; barW = (pct / 100.0) * plotW; labelText = Math.round(pct) + "%"; }
                        else { barW = val * scaleX; labelText = String.valueOf((int)val); }

                        html.append(String.format(Locale.US, "<rect x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" fill=\"%s\" />\n", currentX, y, barW, barH, escapeXml(chart.seriesColors.get(j))));

                        // Labels are drawn only on segments wider than 25 px.
                        if (chart.showLabels && barW > 25) {
                            html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%f\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#ffffff\" text-anchor=\"middle\">%s</text>\n", currentX + barW / 2, y + (barH / 2) + 4, labelText));
                        }
                        // Segments stack left to right in series order.
                        currentX += barW;
                    }
                }
            } else {
                // Vertical Charts (Simple, Stacked, Grouped)
                double maxDisplay = isGroupedVert ? chart.maxSingleVal : chart.maxVal;
                // Grouped bars stand side by side, so their scale uses the largest single value,
                // while stacked bars use maxVal.
                double scaleY = plotH / maxDisplay;

                // Axis & Grid
                for (int i = 0; i <= chart.tickCount; i++) {
                    double tickVal = i * chart.tickStep;
                    double y = pt + plotH - (tickVal * scaleY);
                    html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%f\" x2=\"%d\" y2=\"%f\" stroke=\"#e2e8f0\" stroke-dasharray=\"4 4\" />\n", pl, y, pl + plotW, y));
                    html.append(String.format(Locale.US, "<text x=\"%d\" y=\"%f\" font-family=\"Arial\" font-size=\"11\" fill=\"#64748b\" text-anchor=\"end\">%d</text>\n", pl - 10, y + 4, (int)tickVal));
                }
                // X-Axis Line
                html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#94a3b8\" stroke-width=\"2\" />\n", pl, pt + plotH, pl + plotW, pt + plotH));
                // Y-Axis Line
                html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#94a3b8\" stroke-width=\"2\" />\n", pl, pt, pl, pt + plotH));

                // Categories & Bars
                double groupW = (double)plotW / chart.data.size();

                // Each category gets an equal share of the plot width, so the data list must not
                // be empty.
                for (int i = 0; i < chart.data.size(); i++) {
                    double groupX = pl + (i * groupW);
                    html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%d\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#334155\" text-anchor=\"middle\">%s</text>\n", groupX + groupW / 2, pt + plotH + 20, escapeXml(chart.labels.get(i))));

                    if (isGroupedVert) {
                        // Group bars side by side
                        double barW = (groupW * 0.8) / chart.seriesNames.size();
                        // Grouped bars share 80% of the category width with 10% on each side: a
                        // 100px group with 3 series gives bars about 26.67px wide, starting 10px
                        // in.
                        double startX = groupX + (groupW * 0.1);
                        double[] rowG = chart.data.get(i);
                        if(rowG == null) rowG = new double[0];
                        for (int j = 0; j < chart.seriesNames.size(); j++) {
                            if(j >= rowG.length) continue;
                            double val = rowG[j];
                            if (val <= 0) continue;
                            double h = val * scaleY;
                            double y = pt + plotH - h;
                            double x = startX + (j * barW);
                            // Each bar is drawn 1 px narrower, leaving a gap between neighbours.
                            html.append(String.format(Locale.US, "<rect x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" fill=\"%s\" />\n", x, y, barW - 1, h, escapeXml(chart.seriesColors.get(j))));

                            if (chart.showLabels) {
                                // Grouped values are printed 5px above their bars.
                                html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%f\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#333\" text-anchor=\"middle\">%d</text>\n", x + barW / 2, y - 5, (int)val));
                            }
                        }
                    } else {
                        // Stacked bars In the middle
                        double barW = groupW * 0.6;
                        // Stacked or single bars take the middle 60% of the category, leaving 20%
                        // on each side.
                        double startX = groupX + (groupW * 0.2);
                        // The stack starts at the plot bottom and grows upward.
                        double currentY = pt + plotH;
                        double[] rowS = chart.data.get(i);
                        if(rowS == null) rowS = new double[0];

                        for (int j = 0; j < chart.seriesNames.size(); j++) {
                            if(j >= rowS.length) continue;
                            double val = rowS[j];
                            if (val <= 0) continue;
                            double h = val * scaleY;
                            // The rect y is its top edge, so the stack top moves up before the
                            // segment is drawn.
                            currentY -= h;
                            html.append(String.format(Locale.US, "<rect x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" fill=\"%s\" />\n", startX, currentY, barW, h, escapeXml(chart.seriesColors.get(j))));

                            // Labels are drawn only on segments taller than 15 px.
                            if (chart.showLabels && h > 15) {
                                html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%f\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#ffffff\" text-anchor=\"middle\">%d</text>\n", startX + barW / 2, currentY + (h / 2) + 4, (int)val));
                            }
                        }
                    }
                }
            }
        }

        // Closes the SVG and the centring div for every chart type except traffic lights, which
        // returned earlier.
        html.append("</svg></div>\n");
    }

    /**
     * A null input gives null. The ampersand is replaced first so the entities added after it are
     * not escaped a second time.
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    /**
     * Draws one three-lamp light per label, with an optional title and a one-line description
     * under each.
     */
    private void flushHtmlTrafficLight(CreoleProcessor.ChartEntry chart, StringBuilder html, CreoleProcessor.DocumentConfig config) {
        int n = chart.labels.size();
        // No labels means no output at all, not even the wrapper.
        if (n == 0) return;
        String litRed = "#ef4444", dimRed = "#5a2424";
        String litYel = "#f59e0b", dimYel = "#5a4014";
        String litGrn = "#10b981", dimGrn = "#1c4239";
        String housingBg = "#1f2937";

        html.append("<div style='display: flex; gap: 14px; justify-content: center; flex-wrap: wrap; margin: 16px 0 0 0;'>\n");
        for (int i = 0; i < n; i++) {
            // The label is the state: red, yellow or amber, or green, in any case. A null label
            // counts as empty.
            String state = (chart.labels.get(i) == null) ? "" : chart.labels.get(i).trim().toLowerCase();
            // Only the lamp that matches the state is lit, so an unknown state leaves all three
            // dim.
            String redBg = state.equals("red") ? litRed : dimRed;
            String yelBg = (state.equals("yellow") || state.equals("amber")) ? litYel : dimYel;
            String grnBg = state.equals("green") ? litGrn : dimGrn;

            // Titles and descriptions are optional per cell, so shorter lists leave the later
            // cells without them.
            String title = i < chart.cellTitles.size() ? chart.cellTitles.get(i) : "";
            String desc  = i < chart.cellDescriptions.size() ? chart.cellDescriptions.get(i) : "";
            // Creole-Zeilenumbrüche (\\) und <br> durch Leerzeichen ersetzen
            String descSingle = (desc == null) ? "" : desc.replace("\\\\", " ").replaceAll("(?i)<br\\s*/?>", " ").trim();
            // Title and description are inline-parsed, so they may carry bold text, links or tags.
            String titleHtml = (title == null) ? "" : parseInlineHtml(title, config);
            String descHtml  = descSingle.isEmpty() ? "" : parseInlineHtml(descSingle, config);

            // Cells grow to 140px and shrink to 90px, wrapping onto new rows when space runs out.
            html.append("  <div style='flex: 0 1 140px; min-width: 90px; text-align: center;'>\n");
            html.append("    <div style='display: inline-flex; flex-direction: column; gap: 5px; padding: 6px; ")
                .append("background: ").append(housingBg).append("; border-radius: 8px;'>\n");
            html.append("      <span style='display:block; width:14px; height:14px; border-radius:50%; background:" )
                .append(redBg).append(";'></span>\n");
            html.append("      <span style='display:block; width:14px; height:14px; border-radius:50%; background:" )
                .append(yelBg).append(";'></span>\n");
            html.append("      <span style='display:block; width:14px; height:14px; border-radius:50%; background:" )
                .append(grnBg).append(";'></span>\n");
            html.append("    </div>\n");

            // HTML-Bold Titel (knapp unter Ampel)
            if (!titleHtml.isEmpty()) {
                // A long title is cut with an ellipsis instead of wrapping.
                html.append("    <div style='margin-top: 5px; font-family: Helvetica, Arial, sans-serif; ")
                    .append("font-size: 10pt; font-weight: bold; color: #0f172a; ")
                    .append("white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>")
                    .append(titleHtml).append("</div>\n");
            }

            // Beschreibung mit HTML-Inline-Formatierungen
            if (!descHtml.isEmpty()) {
                html.append("    <div style='margin-top: 1px; font-family: Helvetica, Arial, sans-serif; ")
                    .append("font-size: 8.5pt; color: #475569; ")
                    .append("white-space: nowrap; overflow: hidden; text-overflow: ellipsis;'>")
                    .append(descHtml).append("</div>\n");
            }

            html.append("  </div>\n");
        }
        html.append("</div>\n");
    }

    // =========================================================================================
    // HELFER: STYLING & PARSER
    // =========================================================================================

    /**
     * Überschreibt die Farbe in einer Font-String-Definition.
     * Format: Family, Size, Style, Color, MarginTop, MarginBot
     * Beispiel: overrideFontColor("Arial,12,normal,#000000", "#ff0000") -> "Arial,12,normal,#ff0000"
     */
    private String overrideFontColor(String fontDef, String hexColor) {
        if (fontDef == null || fontDef.isEmpty()) return fontDef;
        String[] parts = fontDef.split(",");
        // Definitions with fewer than four fields are returned unchanged, so "Arial,12" keeps the
        // default black from buildCssFont.
        if (parts.length < 4) return fontDef;
        
        // Index 3 ist die Farbe (Family, Size, Style, Color...)
        parts[3] = hexColor;
        
        // The other fields are joined back as written, spaces included.
        return String.join(",", parts);
    }

    /**
     * Wandelt einen Font-String "Family, Size, Style, Color, Top, Bot" in CSS um.
     */
    private String buildCssFont(String configStr) {
        // Null or empty gives Arial 11pt black. The same default applies when there is no size
        // field.
        if (configStr == null || configStr.isEmpty()) return "font-family: Arial, sans-serif; font-size: 11pt; color: #000000;";
        String[] p = configStr.split(",");
        if (p.length < 2) return "font-family: Arial, sans-serif; font-size: 11pt; color: #000000;";

        String fontFam = p[0].trim();
        // Only the exact name Times-Roman is mapped, and other family names are copied as written.
        if (fontFam.equals("Times-Roman")) fontFam = "\"Times New Roman\", Times, serif";
        
        // The third field picks the weight or the style, not both: "bold" and "italic" match
        // case-insensitively, and anything else gives normal.
        String weight = (p.length > 2 && p[2].trim().equalsIgnoreCase("bold")) ? "bold" : "normal";
        String style = (p.length > 2 && p[2].trim().equalsIgnoreCase("italic")) ? "italic" : "normal";
        String color = p.length > 3 ? p[3].trim() : "#000000";
        
        // Margin Werte sauber extrahieren (falls vorhanden)
        String mt = p.length > 4 ? p[4].trim() : "0";
        String mb = p.length > 5 ? p[5].trim() : "0";

        // "Arial,12,bold,#333333,4,2" gives family Arial, 12pt, bold, normal style, color #333333,
        // margin-top 4px and margin-bottom 2px. The size is copied as written, so "12.0" gives
        // 12.0pt.
        return String.format("font-family: %s; font-size: %spt; font-weight: %s; font-style: %s; color: %s; margin-top: %spx; margin-bottom: %spx;", 
            fontFam, p[1].trim(), weight, style, color, mt, mb);
    }

    /**
     * Wandelt Font-Angaben in CSS um, ersetzt aber helle Textfarben (Luma > 0,7)
     * durch das dunkle #0f172a, damit der Text lesbar bleibt.
     */
    private String buildCssFontReadable(String configStr) {
        String css = buildCssFont(configStr);
        // Null skips the check and keeps the default black.
        if (configStr == null) return css;
        String[] p = configStr.split(",");
        // Without a fourth field buildCssFont already wrote black, so there is nothing to check.
        if (p.length < 4) return css;
        String color = p[3].trim();
        // Only #rgb and #rrggbb values are tested. Named colors pass unchanged.
        if (color.startsWith("#") && (color.length() == 7 || color.length() == 4)) {
            try {
                // Auf #rrggbb normalisieren
                String hex = color.length() == 4
                    ? "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3)
                    : color;
                int r = Integer.parseInt(hex.substring(1, 3), 16);
                int g = Integer.parseInt(hex.substring(3, 5), 16);
                int b = Integer.parseInt(hex.substring(5, 7), 16);
                // The luma is a weighted sum from 0 to 1: #ffffff gives 1.0 and is darkened,
                // #ffcc00 gives about 0.77 and is darkened, and #808080 gives about 0.50 and is
                // kept.
                double lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
                if (lum > 0.7) {
                    // Farbwert in CSS ersetzen (color: ...;)
                    css = css.replaceAll("color:\\s*[^;]+;", "color: #0f172a;");
                }
            } catch (Exception ignored) { /* fehlerhafte Farbe -> keine Anpassung */ }
        }
        return css;
    }

    /**
     * Löst einen Farbnamen, ein Status-Schlüsselwort oder einen Hex-Wert in einen Hex-Farbwert auf.
     */
    private String resolveTagColorHex(String spec) {
        if (spec == null || spec.isEmpty()) return "#94a3b8";
        String s = spec.trim();
        // Hex values are returned as given, without checking their digits.
        if (s.startsWith("#")) return s;

        // Unterstützt: case-insensitive + Normalisierung (Leerzeichen, Bindestrich, Unterstrich)
        String key = s.toLowerCase().replaceAll("[\\s_-]", "");
        // Lowercasing and removing spaces, hyphens and underscores turns "In Progress",
        // "in-progress" and "in_progress" into the same key, "inprogress".
        switch (key) {
            // Basis
            case "green": return "#10b981";
            case "yellow": return "#f59e0b";
            case "red": return "#ef4444";
            case "grey": case "gray": return "#94a3b8";
            case "blue": return "#3b82f6";
            case "orange": return "#f97316";
            case "purple": case "violet": return "#8b5cf6";
            case "pink": case "magenta": return "#ec4899";
            case "teal": case "cyan": return "#14b8a6";
            case "slate": return "#64748b";
            case "white": return "#ffffff";
            case "black": return "#0f172a";

            // Semantisch / Status
            case "open": return "#94a3b8";
            case "inprogress": case "progress": case "ongoing": return "#3b82f6";
            case "completed": case "complete": case "done": case "resolved": case "success": case "active": return "#10b981";
            case "warning": case "pending": case "waiting": return "#f59e0b";
            case "danger": case "critical": case "error": case "failed": case "fail": case "blocked": case "rejected": return "#ef4444";
            case "info": case "information": return "#3b82f6";
            case "note": case "neutral": case "inactive": case "disabled": return "#94a3b8";
            case "review": case "draft": return "#a855f7";

            // Extra Farben
            case "bronze": return "#cd7f32";
            case "lime": return "#84cc16";
            case "aqua": return "#22d3ee";
            case "silver": return "#c0c0c0";
            case "brown": return "#785134";
            case "cranberry": return "#9f1853";
            case "peach": return "#ffb282";
            case "marigold": return "#ffa726";
            case "lightgreen": return "#a7f3d0";
            case "darkgreen": return "#065f46";
            case "lightblue": return "#93c5fd";
            case "darkblue": return "#1e40af";
            case "lavender": return "#c4b5fd";
            case "plum": return "#8e44ad";
            case "lightgrey": case "lightgray": return "#d1d5db";
            case "darkgrey": case "darkgray": return "#4b5563";

            // Unknown names get the same gray as an empty spec.
            default: return "#94a3b8";
        }
    }

    /**
     * Maps a size keyword or a number to a CSS font-size value. null tells the caller to write no
     * size.
     */
    private String resolveSizeKeywordCss(String value) {
        // Gibt einen gültigen CSS font-size Wert zurück (z. B. "12.0px" oder "1.25em") oder null
        if (value == null || value.isEmpty()) return null;
        String v = value.trim().toLowerCase();
        switch (v) {
            case "xs": return "0.7em";
            case "s": return "0.85em";
            case "m": case "md": case "medium": case "default": return "1em";
            case "l": case "lg": case "large": return "1.25em";
            case "xl": return "1.5em";
            case "xxl": case "2xl": return "2em";
            default:
                // Numerische Größe wird als px interpretiert
                try {
                    // "12" gives "12.0px", because a float prints with a decimal part. Other text
                    // gives null.
                    float f = Float.parseFloat(v);
                    return f + "px";
                } catch (Exception e) {
                    return null; // ungültig -> ignorieren
                }
        }
    }

    /**
     * Converts one line of inline markup to HTML by a fixed sequence of replacements. Later steps
     * see the output of earlier ones, so reordering them changes the results.
     */
    private String parseInlineHtml(String text, CreoleProcessor.DocumentConfig config) {
        if (text == null) return "";
        // Whitespace is normalised first: non-breaking spaces, line breaks and tabs become single
        // spaces, so multi-line step bodies become one line.
        text = text.replace("\u00A0", " ").replaceAll("[\\r\\n\\t]+", " ").replaceAll(" +", " ").trim();
        // Icons immer zu Emojis übersetzen (user / mail / phone)
        text = text.replaceAll("(?i)\\[icon=user[^\\]]*\\]", "&#128100;");
        text = text.replaceAll("(?i)\\[icon=mail[^\\]]*\\]", "&#9993;");
        text = text.replaceAll("(?i)\\[icon=phone[^\\]]*\\]", "&#128222;");
        // Inline Code `...` -> <code> mit escapten spitzen Klammern
        Matcher mCode = Pattern.compile("`(.*?)`").matcher(text);
        // Backtick spans are handled before bold and italic markup, and only the angle brackets
        // inside them are escaped.
        StringBuffer sbCode = new StringBuffer();
        while(mCode.find()) {
            String escaped = mCode.group(1).replace("<", "&lt;").replace(">", "&gt;");
            // quoteReplacement keeps $ and backslashes in the code text literal during
            // appendReplacement.
            mCode.appendReplacement(sbCode,
                Matcher.quoteReplacement("<code style='font-family: Consolas, monospace; background-color: " + config.codeBgColor + "; padding: 2px 4px; border-radius: 3px; font-size: 0.9em; color: #d63384;'>" + escaped + "</code>")
            );
        }
        mCode.appendTail(sbCode);
        text = sbCode.toString();

        // [progress color=#rrggbb value=0..100] -> Fortschrittsbalken, Leerfarbe abhängig vom Abschnitt
        Matcher mProg = Pattern.compile("(?i)\\[progress\\s+color=(#[a-fA-F0-9]{3,6})\\s+value=(\\d*)\\s*\\]").matcher(text);
        // The color must be # plus three to six hex digits. The value may be empty, which counts
        // as 0.
        StringBuffer sbProg = new StringBuffer();
        // The empty track color depends on where the walk is, in this priority: dark section with
        // sub-block, sub-block, dark section, plain.
        String emptyC = (config.inSubSection && config.inSectionDark) ? config.progressEmptyColorDarkSub : (config.inSubSection ? config.progressEmptyColorSub : (config.inSectionDark ? config.progressEmptyColorDark : config.progressEmptyColor));
        while(mProg.find()) {
            String c = mProg.group(1);
            String valStr = mProg.group(2);
            // value=150 is clamped to 100. The bar is a 60px track with a fill of that percentage.
            int val = (valStr != null && !valStr.isEmpty()) ? Math.min(100, Math.max(0, Integer.parseInt(valStr))) : 0;
            String bar = "<div style='display:inline-block; width:60px; height:8px; background-color:" + emptyC + "; border-radius:4px; overflow:hidden; vertical-align:middle;'><div style='width: " + val + "%; height:100%; background-color:" + c + ";'></div></div>";
            mProg.appendReplacement(sbProg, Matcher.quoteReplacement(bar));
        }
        mProg.appendTail(sbProg);
        text = sbProg.toString();
        // Leftover table cell tags such as <tC>, <c2>, <r3>, <bg=#eee> or <30> are removed, so
        // "<c2>Total" becomes "Total".
        text = text.replaceAll("(?i)<([tT][LCR]|[vV][TMB]|c\\d+|r\\d+|bg=[^>]+|col=[^>]+|status=[^>]+|\\d+)>", "");
        text = text.replaceAll("(?i)<b\\b[^>]*>(.*?)</b>", "**$1**")
                   .replaceAll("(?i)<strong[^>]*>(.*?)</strong>", "**$1**")
                   .replaceAll("(?i)<i[^>]*>(.*?)</i>", "//$1//")
                   .replaceAll("(?i)<em[^>]*>(.*?)</em>", "//$1//")
                   .replaceAll("(?i)<br\\s*/?>", "<br>")
                   .replaceAll("\\*\\*(.*?)\\*\\*", "<strong>$1</strong>")
                   .replaceAll("(?<!https:)(?<!http:)//(.*?)//", "<em>$1</em>")
                   .replaceAll("\\[color=(#[A-Fa-f0-9]{3,6})\\](.*?)\\[/color\\]", "<span style='color:$1'>$2</span>")
                   .replace("<br>", "<br/>");

        // Tag Styling: [tag=#ff0000]...[/tag] or [tag=DarkBlue]...[/tag] / [tag=green]...[/tag]
        // Erzeugt einen dezenten Badge in der aufgehellten Tag-Farbe
        Pattern tagPat = Pattern.compile("(?i)\\[tag=(#[A-Fa-f0-9]{3,6}|[a-zA-Z][a-zA-Z0-9_]*)\\](.*?)\\[/tag\\]");
        // Tags take a hex color or a name resolved by resolveTagColorHex, as in
        // [tag=green]Done[/tag] or [tag=#3b82f6]New[/tag].
        Matcher tagM = tagPat.matcher(text);
        StringBuffer sbTag = new StringBuffer();
        while(tagM.find()) {
            String spec = tagM.group(1);
            String content = tagM.group(2);
            String hex = resolveTagColorHex(spec);
            // Kurzform #rgb auf #rrggbb erweitern
            if (hex.length() == 4) {
                // Short hex is doubled digit by digit, so #f80 becomes #ff8800.
                hex = "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3);
            }
            // Vier oder fünf Ziffern als Zahl lesen, links mit Nullen auf sechs auffüllen
            else if (hex.length() < 7) hex = "#" + "000000".substring(hex.length() - 1) + hex.substring(1);
            // Parse RGB
            int r = Integer.parseInt(hex.substring(1, 3), 16);
            // hex is now seven characters long. A five-character #abcd became #00abcd above,
            // padded on the left.
            int g = Integer.parseInt(hex.substring(3, 5), 16);
            int b = Integer.parseInt(hex.substring(5, 7), 16);
            
            // 20% Farbanteil, Rest Richtung Weiß für sehr subtilen Hintergrund
            int bgR = Math.round(r * 0.2f + 204f);
            // The background keeps 20% of each channel plus 204, so it stays light and never
            // exceeds 255: red #ef4444 gives 252, 218, 218.
            int bgG = Math.round(g * 0.2f + 204f);
            int bgB = Math.round(b * 0.2f + 204f);
            
            // Text etwas dunkler für Lesbarkeit
            int fgR = Math.round(r * 0.8f);
            // The text keeps 80% of each channel: #ef4444 gives 191, 54, 54, that is #bf3636.
            int fgG = Math.round(g * 0.8f);
            int fgB = Math.round(b * 0.8f);
            
            String bgHex = String.format("#%02x%02x%02x", bgR, bgG, bgB);
            String fgHex = String.format("#%02x%02x%02x", fgR, fgG, fgB);
            
            // Kein Rahmen; Padding 2px oben/unten, 10px links/rechts
            String pill = "<span style='display:inline-block; padding: 2px 10px; border-radius: 999px; background-color: " + bgHex + "; color: " + fgHex + "; font-weight: 600; font-size: 0.85em; letter-spacing: 0.2px; vertical-align: baseline;'>" + content + "</span>";
            // The tag content is not escaped, so it keeps the markup converted by earlier steps.
            tagM.appendReplacement(sbTag, Matcher.quoteReplacement(pill));
        }
        tagM.appendTail(sbTag);
        text = sbTag.toString();

        // [font=Family,size=17,color=red,bold=true,underlined=true] ... [/font]
        Pattern fontPat = Pattern.compile("(?i)\\[font=([^\\]]+)\\]");
        // Each [font=...] becomes an opening span. [/font] is replaced on its own afterwards, so
        // the regex does not pair opening and closing tags.
        Matcher fontM = fontPat.matcher(text);
        StringBuffer sbFont = new StringBuffer();
        while(fontM.find()) {
            String params = fontM.group(1);
            StringBuilder css = new StringBuilder();
            // "[font=Georgia,size=l,color=#336699,bold=true]" gives font-size 1.25em, color
            // #336699, bold and font-family Georgia, in the order written. Flags count when the
            // parameter ends in "true", colors are copied as written, and a parameter without "="
            // is the family name.
            for(String param : params.split(",")) {
                param = param.trim();
                String pl = param.toLowerCase();
                if (pl.startsWith("size=")) {
                    String sv = param.substring(5).trim();
                    String resolved = resolveSizeKeywordCss(sv);
                    if (resolved != null) css.append("font-size:").append(resolved).append(";");
                    // ungültige Größe wird ignoriert
                }
                else if(pl.startsWith("color=")) css.append("color:").append(param.substring(6).trim()).append(";");
                else if(pl.startsWith("bold=") && pl.endsWith("true")) css.append("font-weight:bold;");
                else if(pl.startsWith("italic=") && pl.endsWith("true")) css.append("font-style:italic;");
                else if((pl.startsWith("underlined=") || pl.startsWith("underline=")) && pl.endsWith("true")) css.append("text-decoration:underline;");
                else if(!param.isEmpty() && !pl.contains("=")) css.append("font-family:").append(param).append(";");
            }
            fontM.appendReplacement(sbFont, Matcher.quoteReplacement("<span style='" + css + "'>"));
        }
        fontM.appendTail(sbFont);
        text = sbFont.toString();
        text = text.replaceAll("(?i)\\[/font\\]", "</span>");

        // Eigenständige [size=...] Tags -> span mit font-size, geschlossen durch [/size]
        Pattern sizePat = Pattern.compile("(?i)\\[size=([a-zA-Z0-9.]+)\\]");
        // An invalid size still opens a plain span, so its [/size] closes a matching element.
        Matcher sizeM = sizePat.matcher(text);
        StringBuffer sbSize = new StringBuffer();
        while(sizeM.find()) {
            String sv = sizeM.group(1);
            String resolved = resolveSizeKeywordCss(sv);
            String span = (resolved != null) ? "<span style='font-size:" + resolved + ";'>" : "<span>";
            sizeM.appendReplacement(sbSize, Matcher.quoteReplacement(span));
        }
        sizeM.appendTail(sbSize);
        text = sbSize.toString();
        text = text.replaceAll("(?i)\\[/size\\]", "</span>");

        // Boolean-Icons
        // [x] → ☑ (grau-dunkel), [ ] → ☐ (grau-hell)
        text = text.replaceAll("(?i)\\[x\\]", "<span style='font-family: \"Arial Unicode MS\", \"Segoe UI Symbol\", sans-serif; font-size: 1.2em; color: #333;'>&#9745;</span>");
        // [x] is case-insensitive, while "[ ]" needs exactly one space between the brackets.
        text = text.replace("[ ]", "<span style='font-family: \"Arial Unicode MS\", \"Segoe UI Symbol\", sans-serif; font-size: 1.2em; color: #666;'>&#9744;</span>");

        // Status-Icons als farbige Punkte
        // [status=green], [status=yellow], [status=orange], [status=red], [status=gray]
        text = text.replaceAll("(?i)\\[status=green\\]", "<span style='color:#10b981;'>&#11044;</span>");
        // Only these five names are replaced, so spellings such as grey stay as text.
        text = text.replaceAll("(?i)\\[status=yellow\\]", "<span style='color:#f59e0b;'>&#11044;</span>");
        text = text.replaceAll("(?i)\\[status=orange\\]", "<span style='color:#f97316;'>&#11044;</span>");
        text = text.replaceAll("(?i)\\[status=red\\]", "<span style='color:#ef4444;'>&#11044;</span>");
        text = text.replaceAll("(?i)\\[status=gray\\]", "<span style='color:#94a3b8;'>&#11044;</span>");

        // Trend-Icons
        // [trend=up] → ↑ , [trend=down] → ↓ , [trend=neutral] → →
        text = text.replaceAll("(?i)\\[trend=up\\]\\s*", "<span style='color:#ef4444; font-weight:bold;'>&#8593;&thinsp;</span>");
        // Each arrow also swallows the spaces after its tag and adds a thin space of its own.
        text = text.replaceAll("(?i)\\[trend=down\\]\\s*", "<span style='color:#10b981; font-weight:bold;'>&#8595;&thinsp;</span>");
        text = text.replaceAll("(?i)\\[trend=neutral\\]\\s*", "<span style='color:#94a3b8; font-weight:bold;'>&#8594;&thinsp;</span>");
        // [trend=none] entfernt
        text = text.replaceAll("(?i)\\[trend=none\\]\\s*", "");

        // Button links have three parts, [[url|text|btn=key]], with | or ; as separators.
        Matcher mb = Pattern.compile("\\[\\[(.*?)\\s*[|;]\\s*(.*?)\\s*[|;]\\s*btn=(.*?)\\]\\]").matcher(text);
        StringBuffer sb = new StringBuffer();
        while(mb.find()) {
            String url = mb.group(1).trim(); String linkText = mb.group(2).trim(); String btnKey = mb.group(3).trim();
            // btnKey is looked up in buttonDefs, and an unknown key is used as the definition
            // itself, so an inline "btn=#0284c7,#ffffff,small,6,solid" works. A key without commas
            // falls back to the "default" definition or the built-in one.
            String val = config.buttonDefs.getOrDefault(btnKey, btnKey); 
            if (!val.contains(",")) val = config.buttonDefs.getOrDefault("default", "#333333,#ffffff,14,4,solid");
            String[] parts = val.split(",");
            String bg = parts.length > 0 ? parts[0].trim() : "#333333";
            String fg = parts.length > 1 ? parts[1].trim() : "#ffffff";
            String sizeStr = parts.length > 2 ? parts[2].trim().toLowerCase() : "medium";
            String radius = parts.length > 3 ? parts[3].trim() : "4";
            // The definition fields are background, text color, size, corner radius and style.
            String style = parts.length > 4 ? parts[4].trim().toLowerCase() : "solid";
            
            String fontSize = "14";
            String padding = "12px 24px";
            // Named sizes set the font size and padding together. Any other size is used as a px
            // font size with medium padding.
            if (sizeStr.equals("xsmall")) { fontSize = "10"; padding = "4px 8px"; }
            else if (sizeStr.equals("small")) { fontSize = "12"; padding = "8px 16px"; }
            else if (sizeStr.equals("medium")) { fontSize = "14"; padding = "12px 24px"; }
            else if (sizeStr.equals("large")) { fontSize = "16"; padding = "16px 32px"; }
            else { fontSize = sizeStr; padding = "12px 24px"; }
            
            // outlined draws a transparent button with border and text in the text color. Other
            // styles use the background for both fill and border.
            String renderBg = style.equals("outlined") ? "transparent" : bg;
            String renderBorder = style.equals("outlined") ? fg : bg;
            String renderColor = style.equals("outlined") ? fg : fg;
            
            // url and linkText are inserted into the anchor as written.
            String replacement = "<div style='margin: 15px 0;'><table border='0' cellspacing='0' cellpadding='0' style='display:inline-block;'><tr><td align='center' bgcolor='" + renderBg + "' style='border-radius: " + radius + "px; border: 2px solid " + renderBorder + ";'><a href='" + url + "' target='_blank' style='font-size: " + fontSize + "px; font-family: Arial, sans-serif; color: " + renderColor + "; text-decoration: none; padding: " + padding + "; border-radius: " + radius + "px; display: inline-block; font-weight: bold;'>" + linkText + "</a></td></tr></table></div>";
            mb.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        mb.appendTail(sb); text = sb.toString();

        // [[URL | [img=URL;Breite]]] -> verlinktes Bild
        Matcher mLinkImg = Pattern.compile("\\[\\[(.*?)\\s*[|;]\\s*\\[img=([^\\];]+)(?:;([^\\]]+))?\\]\\s*\\]\\]").matcher(text);
        // Linked images are replaced before plain links, because the plain-link pattern would
        // otherwise stop at the inner "]]" of the image.
        StringBuffer sbLinkImg = new StringBuffer();
        while(mLinkImg.find()) {
            String linkUrl = mLinkImg.group(1).trim(); String imgUrl = mLinkImg.group(2).trim(); String w = mLinkImg.group(3);
            String wCss = (w != null && !w.trim().isEmpty()) ? w.trim() + "px" : "250px";
            mLinkImg.appendReplacement(sbLinkImg, Matcher.quoteReplacement("<a href='" + linkUrl + "' target='_blank'><img src='" + imgUrl + "' style='max-width: 100%; width: " + wCss + "; height: auto; border-radius: 6px; display: inline-block; vertical-align: middle; margin: 10px 0; border: none;'></a>"));
        }
        mLinkImg.appendTail(sbLinkImg); text = sbLinkImg.toString();

        // Labelled links run before bare links, whose pattern would also match "url|text".
        text = text.replaceAll("\\[\\[(.*?)\\s*[|;]\\s*(.*?)\\]\\]", "<a href='$1' target='_blank' style='color: #0284c7; text-decoration: underline;'>$2</a>");
        text = text.replaceAll("\\[\\[([^\\]]+)\\]\\]", "<a href='$1' target='_blank' style='color: #0284c7; text-decoration: underline;'>$1</a>");

        // Images outside links are handled last: [img=photo.png;120] gives a 120px wide image.
        Matcher mImg = Pattern.compile("\\[img=([^\\];]+)(?:;([^\\]]+))?\\]").matcher(text);
        StringBuffer sbImg = new StringBuffer();
        while(mImg.find()) {
            String url = mImg.group(1).trim(); String w = mImg.group(2); 
            String wCss = (w != null && !w.trim().isEmpty()) ? w.trim() + "px" : "250px";
            mImg.appendReplacement(sbImg, Matcher.quoteReplacement("<img src='" + url + "' style='max-width: 100%; width: " + wCss + "; height: auto; border-radius: 6px; display: inline-block; vertical-align: middle; margin: 10px 0;'>"));
        }
        mImg.appendTail(sbImg); text = sbImg.toString();

        return text;
    }
    private String escapeHtml(String s) {
        if (s == null) return "";
        // '&' is replaced first so the '&' inside the entities added by the later replacements is
        // not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Writes the buffered code lines into a pre-wrap box with the configured code background.
     */
    private void flushHtmlCode(List<String> buffer, StringBuilder html, CreoleProcessor.DocumentConfig cfg) {
        // Inline background color from the document config
        html.append("<div style='background-color: ").append(cfg.codeBgColor)
                .append("; padding: 15px; border-radius: 4px; font-family: monospace; font-size: 0.9em; white-space: pre-wrap; margin: 15px 0;'>");
        for(String l : buffer) {
            // Only '&', '<' and '>' are replaced here. Whitespace is kept by pre-wrap, and each
            // buffered line ends with a newline.
            html.append(l.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("\n");
        }
        html.append("</div>\n");
    }

    // Renders a callout box as an HTML <div> with a colored left-border accent and an icon.
    // The optional size scales font size, padding and margin; a plain number is taken as a px font size.
    private void flushHtmlCallout(List<String> buffer, StringBuilder html, String type, String size, CreoleProcessor.DocumentConfig cfg) {
        // Any type other than note, warning or danger renders with the info colors and icon.
        String bg = cfg.infoBg, fg = cfg.infoColor, icon = "i";
        // Each type gets a short text mark as its icon, drawn in the type's foreground color.
        if (type.equals("note"))       { bg = cfg.noteBg; fg = cfg.noteColor; icon = "!"; }
        else if (type.equals("warning")) { bg = cfg.warningBg; fg = cfg.warningColor; icon = "!!"; }
        else if (type.equals("danger"))  { bg = cfg.dangerBg; fg = cfg.dangerColor; icon = "X"; }

        // The defaults match the medium size but write no font-size at all.
        String fontSizeCss = "";
        String padCss = "10px 15px";
        String marginCss = "15px 0";
        if (size != null && !size.isEmpty()) {
            switch (size.toLowerCase()) {
                case "xs": fontSizeCss = "0.7em"; padCss = "5px 10px"; marginCss = "6px 0"; break;
                case "s":  fontSizeCss = "0.85em"; padCss = "7px 12px"; marginCss = "9px 0"; break;
                case "l": case "lg": case "large":
                    fontSizeCss = "1.25em"; padCss = "13px 18px"; marginCss = "18px 0"; break;
                case "xl": fontSizeCss = "1.5em"; padCss = "16px 22px"; marginCss = "22px 0"; break;
                case "xxl": case "2xl": fontSizeCss = "2em"; padCss = "20px 28px"; marginCss = "26px 0"; break;
                case "m": case "md": case "medium": case "default":
                    fontSizeCss = "1em"; padCss = "10px 15px"; marginCss = "15px 0"; break;
                default:
                    try {
                        float f = Float.parseFloat(size);
                        // A plain number becomes px through Float's string form, so "12" yields
                        // "12.0px". Padding and margin keep their medium defaults.
                        fontSizeCss = f + "px";
                    } catch(Exception e) {
                        // not a number: keep the default size
                    }
            }
        }
        // An empty or unparseable size emits no font-size at all, while "m" and its aliases emit
        // an explicit 1em.
        String fontStyle = fontSizeCss.isEmpty() ? "" : "font-size: " + fontSizeCss + "; ";

        // The box carries the background, a 4px left accent in the foreground color, and the
        // size-dependent padding, margin and font size.
        html.append("<div style='background-color: ").append(bg).append("; border-left: 4px solid ").append(fg)
                .append("; border-radius: 4px; padding: ").append(padCss).append("; margin: ").append(marginCss).append(";")
                .append(" display: flex; align-items: flex-start; ").append(fontStyle).append("'>\n");
        html.append("<div style='min-width: 24px; font-weight: bold; font-size: 1.1em; color: ").append(fg).append("; margin-top: 1px;'>").append(icon).append("</div>\n");
        // The text column sets fg as its color, but buildCssFont writes its own color declaration
        // after it, and within one style attribute the later declaration wins.
        html.append("<div style='flex-grow: 1; color: ").append(fg).append("; ").append(buildCssFont(cfg.calloutFontDef)).append("'>\n");

        for(String line : buffer) {
            // Each buffered line gets its own <br>, so source line breaks stay visible inside the
            // callout.
            html.append(parseInlineHtml(line, cfg)).append("<br>\n");
        }
        html.append("</div></div>\n");
    }

    // Renders '*' and '#' list items as nested HTML lists; '#' items get hierarchical numbers (1.2.3.)
    private void flushHtmlList(List<String> listBuffer, StringBuilder html, CreoleProcessor.DocumentConfig cfg) {
        // Counters hold one number per nesting level, ten levels deep, so list depth must stay at
        // ten markers or fewer.
        int[] counters = new int[10];
        int currentLevel = 0;
        for (String item : listBuffer) {
            int level = 0; char type = item.charAt(0);
            // The list type comes from the last marker character, so an item written "*#" is
            // numbered and "#*" is not.
            while (level < item.length() && (item.charAt(level) == '*' || item.charAt(level) == '#')) { type = item.charAt(level); level++; }
            // The markers and the spaces after them are removed before inline parsing.
            String content = parseInlineHtml(item.substring(level).trim(), cfg);
            // Going deeper zeroes the newly opened levels. Going back up zeroes every level below
            // the target but keeps the target's own counter, so the next item at that level
            // continues the count.
            if (level > currentLevel) for (int i = currentLevel; i < level; i++) counters[i] = 0;
            else if (level < currentLevel) for (int i = level; i < counters.length; i++) counters[i] = 0;
            // The bullet-free style is chosen by the item that opens the level, because '#' items
            // print their own number in a span.
            while (currentLevel < level) { html.append(type == '#' ? "<ul style='list-style-type:none; padding-left:20px;'>\n" : "<ul>\n"); currentLevel++; }
            while (currentLevel > level) { html.append("</ul>\n"); currentLevel--; }
            String prefix = "";
            if (type == '#') {
                // Numbers join every level's counter, so the items "#", "##", "##", "#", "##" are
                // numbered 1., 1.1., 1.2., 2., 2.1.
                counters[level - 1]++; StringBuilder sb = new StringBuilder();
                for (int i = 0; i < level; i++) sb.append(counters[i]).append(".");
                prefix = "<span style='font-weight:bold; margin-right:8px;'>" + sb.toString() + "</span>";
            }
            // A deeper level opens its ul directly after the previous li, not inside it.
            html.append("<li>").append(prefix).append(content).append("</li>\n");
        }
        // All levels still open are closed at the end.
        while (currentLevel > 0) { html.append("</ul>\n"); currentLevel--; }
    }

    // Renders a timeline table as HTML/CSS, grouped by phase
    private void flushHtmlTimeline(List<String> tableBuffer, StringBuilder html, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig config) {
        // A null meta falls back to the full timeline.
        boolean compact = meta != null && meta.compact;
        if (compact) {
            flushHtmlTimelineCompact(tableBuffer, html, config);
            return;
        }
        html.append("<div class='timeline' style='margin: 20px 0; font-family: Arial, sans-serif;'>");
        String currentPhase = "";

        // Header rows, meaning any row containing "|=", are skipped.
        for(String row : tableBuffer) {
            if(row.contains("|=")) continue; // Skip header rows

            // Cells are read from index 1, so cells[0] is not used, and rows with fewer than three
            // cells are dropped.
            String[] cells = CreoleProcessor.splitTableRow(row);
            if(cells.length < 3) continue;

            String rawPhase, date, title, resp, status;

            // 5-Column Structure: Phase, Date, Deliverable, Role, Status
            if (cells.length >= 6) {
                // Six or more cells are read as phase, date, deliverable, assignee and status.
                rawPhase = cells[1].trim();
                // Date, assignee and status lose all tags after inline parsing, while the title
                // keeps its markup.
                date     = parseInlineHtml(cells[2].trim(), config).replaceAll("<[^>]*>", ""); // Strip HTML for simple dates
                title    = parseInlineHtml(cells[3].trim(), config);
                resp     = parseInlineHtml(cells[4].trim(), config).replaceAll("<[^>]*>", "");
                // The status words then pick the dot color below: "In progress" gives amber,
                // "Blocked" red, "Done" green, and text matching no group stays gray.
                status   = parseInlineHtml(cells[5].trim(), config).replaceAll("<[^>]*>", "");
            } else if (cells.length >= 4) {
                // 3-Column Structure: Phase, Deliverable, Status
                rawPhase = cells[1].trim(); date = ""; title = parseInlineHtml(cells[2].trim(), config); resp = "";
                // Four or five cells are read as phase, deliverable and status, and date and
                // assignee stay empty.
                status   = parseInlineHtml(cells[3].trim(), config).replaceAll("<[^>]*>", "");
            } else {
                // 2-Column Structure: Phase, Deliverable
                rawPhase = cells[1].trim(); date = ""; title = parseInlineHtml(cells[2].trim(), config); resp = ""; status = "";
            }

            // Map the status to a semantic color
            String color = "#cbd5e1"; // Default Gray
            // The first matching group wins, in green, yellow, orange, red order. Matches are
            // case-insensitive substrings, so a status containing both "done" and "error" is
            // green.
            if (status.contains("🟢") || status.toLowerCase().contains("done") || status.toLowerCase().contains("active") || status.toLowerCase().contains("status=green") || status.toLowerCase().contains("completed")) color = "#10b981";
            else if (status.contains("🟡") || status.toLowerCase().contains("progress") || status.toLowerCase().contains("monitored") || status.toLowerCase().contains("status=yellow") || status.toLowerCase().contains("analyzing") || status.toLowerCase().contains("forwarded")) color = "#f59e0b";
            else if (status.contains("🟠") || status.toLowerCase().contains("warning") || status.toLowerCase().contains("testing") || status.toLowerCase().contains("open")) color = "#f97316";
            else if (status.contains("🔴") || status.toLowerCase().contains("error") || status.toLowerCase().contains("fail") || status.toLowerCase().contains("overdue") || status.toLowerCase().contains("blocked") || status.toLowerCase().contains("status=red") || status.toLowerCase().contains("new")) color = "#ef4444";

            // Remove the status tag so it is not rendered as literal text
            status = status.replaceAll("(?i)<status=[^>]+>", "").trim();

            // A header is written only when the phase differs from the previous kept row. Rows
            // sharing a phase must therefore be adjacent, or the phase header repeats.
            if (!rawPhase.equals(currentPhase)) {
                // Text after ";;" is shown right-aligned in the phase header. Only the left part
                // has "**" removed before inline parsing.
                String[] phaseParts = rawPhase.split(";;");
                String pLeft = parseInlineHtml(phaseParts[0].trim().replaceAll("\\*\\*",""), config); // Strip bold markup
                // The right part is parsed with its bold markup intact.
                String pRight = phaseParts.length > 1 ? parseInlineHtml(phaseParts[1].trim(), config) : "";

                // The phase header uses timelinePhaseFontDef with a 2px underline in baseColor, or
                // light gray when baseColor is null.
                html.append("<div style='").append(buildCssFont(config.timelinePhaseFontDef)).append("; border-bottom: 2px solid ").append(config.baseColor != null ? config.baseColor : "#ccc").append("; padding-bottom: 5px; margin-bottom: 15px; display: flex; justify-content: space-between; align-items: center;'>")
                        .append("<span>").append(pLeft).append("</span>")
                        .append("<span style='font-size: 0.9em; font-weight: normal;'>").append(pRight).append("</span>")
                        .append("</div>");
                currentPhase = rawPhase;
            }

            // Each row is a 100px right-aligned date column, a dot in the status color with a
            // vertical line under it, and the title with an assignee and status line.
            html.append("<div style='display: flex; margin-bottom: 15px;'>")
                    .append("<div style='width: 100px; text-align: right; padding-right: 15px; ").append(buildCssFont(config.timelineDateFontDef)).append("; padding-top: 2px;'>").append(date).append("</div>")
                    .append("<div style='display: flex; flex-direction: column; align-items: center; margin-right: 15px;'>")
                    .append("<div style='width: 12px; height: 12px; border-radius: 50%; background-color: ").append(color).append("; z-index: 1;'></div>")
                    .append("<div style='width: 2px; flex-grow: 1; background-color: #e2e8f0; margin-top: 4px;'></div>")
                    .append("</div>")
                    .append("<div style='flex-grow: 1; padding-bottom: 15px;'>")
                    .append("<div style='").append(buildCssFont(config.timelineTitleFontDef)).append(";'>").append(title).append("</div>")
                    .append("<div style='").append(buildCssFont(config.timelineMetaFontDef)).append(";'>Assignee: ").append(resp).append(" &nbsp;|&nbsp; Status: <span style='color: ").append(color).append("; font-weight: bold;'>").append(status.replaceAll("🟢|🟡|🟠|🔴|⚪|⬤","").trim()).append("</span></div>")
                    .append("</div>")
                    .append("</div>");
        }
        html.append("</div>");
    }

    // Compact HTML timeline: one horizontal row per entry with an arrow-shaped label
    // (per-row color), title, description, and a thin vertical line running the full row height.
    private void flushHtmlTimelineCompact(List<String> tableBuffer, StringBuilder html, CreoleProcessor.DocumentConfig config) {
        // Rows without an explicit color or a recognised status cycle through these six colors.
        String[] palette = {"#f59e0b", "#64748b", "#d946ef", "#8b5cf6", "#14b8a6", "#3b82f6"};

        // Pass 1: parse rows (colors are derived per row from the status,
        // same semantics as the default timeline mode)
        List<String[]> rows = new ArrayList<>(); // {label, title, description, statusForColor, customColor}
        for (String row : tableBuffer) {
            if (row.contains("|=")) continue;
            String[] cells = CreoleProcessor.splitTableRow(row);
            if (cells.length < 3) continue;

            String label, title, description, status;
            if (cells.length >= 6) {
                label = cells[1].trim();
                String date = parseInlineHtml(cells[2].trim(), config).replaceAll("<[^>]*>", "");
                title = parseInlineHtml(cells[3].trim(), config);
                // With five columns the description repeats the title after the date, e.g. "Q1 —
                // Kickoff". Without a date it is the title alone.
                description = (date.isEmpty() ? "" : date + " — ") + title;
                // Only cells 1, 2, 3 and 5 are read, so the assignee cell does not appear in this
                // layout.
                status = parseInlineHtml(cells[5].trim(), config).replaceAll("<[^>]*>", "");
            } else if (cells.length >= 4) {
                label = cells[1].trim();
                title = parseInlineHtml(cells[2].trim(), config);
                description = "";
                status = parseInlineHtml(cells[3].trim(), config).replaceAll("<[^>]*>", "");
            } else {
                label = cells[1].trim();
                title = parseInlineHtml(cells[2].trim(), config);
                description = "";
                status = "";
            }
            // Per-row explicit color, written directly in the Phase column in
            // brackets, e.g. "(#339FFF) Requirements" — takes priority over any
            // status-based/palette-cycled color.
            String customColor = "";
            // The color must open the label, with three to six hex digits. "(#339FFF)
            // Requirements" gives the color #339FFF and the label "Requirements".
            Matcher mLabelColor =
                    Pattern.compile("^\\((#[a-fA-F0-9]{3,6})\\)\\s*").matcher(label);
            if (mLabelColor.find()) {
                customColor = mLabelColor.group(1);
                label = label.substring(mLabelColor.end()).trim();
            }
            // Each row becomes {label, title, description, status, customColor}.
            rows.add(new String[] {label, title, description, status, customColor});
        }

        int total = rows.size();
        html.append("<div style='margin: 12px 0; font-family: Arial, sans-serif; position: relative;'>\n");

        for (int idx = 0; idx < total; idx++) {
            String[] r = rows.get(idx);
            String label = r[0], title = r[1], description = r[2], status = r[3];
            String customColor = r.length > 4 ? r[4] : "";
            // Strip the ";;" suffix and bold markup from the label
            String labelClean = label.replaceAll(";;.*", "").replaceAll("\\*\\*", "");

            String color;
            // Status words are matched in lower case and the emoji as written. The groups follow
            // the full timeline, plus "resolved" and "status=orange".
            String sLow = status.toLowerCase();
            // An explicit per-row color (parsed above) always wins over any
            // status-based color.
            if (!customColor.isEmpty()) {
                color = customColor;
            } else if (sLow.contains("done") || sLow.contains("active") || sLow.contains("completed") || sLow.contains("resolved") || status.contains("🟢") || sLow.contains("status=green")) {
                color = "#10b981"; // Emerald
            } else if (sLow.contains("progress") || sLow.contains("monitored") || sLow.contains("analyzing") || sLow.contains("forwarded") || status.contains("🟡") || sLow.contains("status=yellow")) {
                color = "#f59e0b"; // Amber
            } else if (sLow.contains("warning") || sLow.contains("testing") || sLow.contains("open") || status.contains("🟠") || sLow.contains("status=orange")) {
                color = "#f97316"; // Orange
            } else if (sLow.contains("error") || sLow.contains("fail") || sLow.contains("overdue") || sLow.contains("blocked") || sLow.contains("new") || status.contains("🔴") || sLow.contains("status=red")) {
                color = "#ef4444"; // Red
            } else {
                // The palette index counts kept rows only, since skipped header and short rows
                // never enter rows. The seventh row reuses the first color.
                color = palette[idx % palette.length];
            }

            // The last row gets neither the dashed separator nor the dot at its lower-right
            // corner.
            boolean isLast = idx == total - 1;

            // Each row is a flex line at least 60px high, and its columns stretch to the same
            // height. The label's vertical line spans the full column height, so lines in
            // consecutive rows meet.
            html.append("<div style='display: flex; align-items: stretch; position: relative; min-height: 60px;'>\n");

            // --- Label column (arrow-shaped label with a continuous vertical line behind it) ---
            html.append("<div style='flex: 0 0 18%; position: relative; display: flex; align-items: center;'>\n")
                    .append("<div style='position: absolute; left: 50%; top: 0; bottom: 0; width: 2px; ")
                    .append("transform: translateX(-50%); background-color: ").append(color).append("; z-index: 0;'></div>\n")
                    // The label is indented 8px on the left and drawn above the line
                    .append("<div style='position: relative; z-index: 1; margin-left: 8px; height: 30px; flex: 1; ")
                    .append("background-color: ").append(color).append("; ")
                    .append("clip-path: polygon(0% 0%, calc(100% - 15px) 0%, 100% 50%, calc(100% - 15px) 100%, 0% 100%); ")
                    .append("display: flex; align-items: center; justify-content: center; ")
                    .append("padding: 0 18px 0 4px; box-sizing: border-box; ")
                    .append("color: white; font-weight: 700; font-size: 11pt;'>")
                    .append(parseInlineHtml(labelClean, config))
                    .append("</div>\n")
                    .append("</div>\n");

            // --- Title column ---
            html.append("<div style='flex: 0 0 22%; padding: 12px; display: flex; align-items: center; ")
                    .append("font-weight: 700; color: #0f172a; font-size: 11pt; box-sizing: border-box;'>")
                    .append(title)
                    .append("</div>\n");

            // --- Description column ---
            html.append("<div style='flex: 1; padding: 12px; display: flex; align-items: center; ")
                    .append("box-sizing: border-box; position: relative;");
            // Rows before the last get a dashed bottom rule and a small dot at the corner, while
            // the title column is written as parsed.
            if (!isLast) html.append(" border-bottom: 1px dashed #e2e8f0;");
            // A non-breaking space keeps an empty description cell from collapsing.
            html.append("'>").append(description.isEmpty() ? "&nbsp;" : description);
            if (!isLast) {
                html.append("<span style='position: absolute; right: -2px; bottom: -4px; width: 6px; height: 6px; border-radius: 50%; background-color: #cbd5e1;'></span>");
            }
            html.append("</div>\n");

            html.append("</div>\n");
        }

        html.append("</div>\n");
    }

    // Renders parsed stepper steps ({label, icon, body, color}) as an HTML flex row
    // of step cells, with an optional body line beneath each step.
    private void renderHtmlStepper(StringBuilder html, String style, String fillColor, String activeColor,
                                   String textColor, List<String[]> steps, CreoleProcessor.DocumentConfig config) {
        // An empty step list writes nothing, not even the wrapper.
        if (steps.isEmpty()) return;
        // fillColor and textColor must be non-null, because an empty string selects the default
        // colors.
        String fill = fillColor.isEmpty() ? "#f2dfc7" : fillColor;
        String text = textColor.isEmpty() ? "#334155" : textColor;
        // The style name is compared ignoring case here.
        boolean isWorkflow = "workflow".equalsIgnoreCase(style);
        int n = steps.size();

        // --- Step header row: one flex cell per step ---
        html.append("<div style='display:flex;gap:3px;margin:8px 0 4px 0;width:100%;'>\n");
        for (int i = 0; i < n; i++) {
            String[] s = steps.get(i);
            // A step's own color, if present and non-empty, overrides the shared fill.
            String bg = s[3] != null && !s[3].isEmpty() ? s[3] : fill;
            // Arrow shapes apply only to the "workflow" style. Every other style gets rounded
            // rectangles.
            String clip = isWorkflow ? stepperClipPathFor(i == 0, i == n - 1) : "";
            // Every step cell is 44px high and shares the row width equally with the others.
            html.append("<div style='flex:1;background:").append(bg)
                .append(";height:44px;display:flex;align-items:center;justify-content:center;color:")
                .append(text).append(";font-weight:bold;box-sizing:border-box;padding:0 8px;");
            // A single workflow step gets "none" and so falls back to rounded corners.
            if (!clip.isEmpty() && !clip.equals("none")) {
                html.append("clip-path:").append(clip).append(";");
            } else {
                html.append("border-radius:4px;");
            }
            html.append("'>");
            String iconGlyph = stepperIconGlyphFor(s[1]);
            if (!iconGlyph.isEmpty()) {
                html.append("<span style='margin-right:6px;font-size:14pt;'>").append(iconGlyph).append("</span>");
            }
            // The label is escaped, not inline-parsed, so markup in it shows literally. The body
            // below is inline-parsed.
            html.append(s[0] != null ? escapeHtml(s[0]) : "").append("</div>\n");
        }
        html.append("</div>\n");

        // --- Body row: optional description beneath each step, only if any step has one ---
        boolean anyBody = false;
        // The body row is emitted only if at least one step has a body.
        for (String[] s : steps) if (s[2] != null && !s[2].isEmpty()) { anyBody = true; break; }
        if (anyBody) {
            html.append("<div style='display:flex;gap:3px;margin:2px 0 8px 0;width:100%;'>\n");
            // Every step gets a body cell, even an empty one, so the cells stay under their
            // headers.
            for (String[] s : steps) {
                // Body text is 9pt, centred, in the same text color as the step headers.
                html.append("<div style='flex:1;text-align:center;font-size:9pt;color:")
                    .append(text).append(";padding:0 4px;box-sizing:border-box;'>");
                if (s[2] != null && !s[2].isEmpty()) html.append(parseInlineHtml(s[2], config));
                html.append("</div>\n");
            }
            html.append("</div>\n");
        }
    }

    // Arrow-shaped clip path (15px depth): the first step has no notch, the last no point.
    private String stepperClipPathFor(boolean isFirst, boolean isLast) {
        // A single step has neither a notch nor a point.
        if (isFirst && isLast) return "none";
        // The first step has a flat left edge and a point 15px deep on the right.
        if (isFirst) return "polygon(0% 0%, calc(100% - 15px) 0%, 100% 50%, calc(100% - 15px) 100%, 0% 100%)";
        // The last step has a 15px notch on the left and a flat right edge.
        if (isLast) return "polygon(0% 0%, 100% 0%, 100% 100%, 0% 100%, 15px 50%)";
        // Middle steps have both the notch and the point, so neighbours fit into each other across
        // the 3px gap.
        return "polygon(0% 0%, calc(100% - 15px) 0%, 100% 50%, calc(100% - 15px) 100%, 0% 100%, 15px 50%)";
    }

    /**
     * Lookup is case-insensitive, and several aliases share one glyph. The result is an HTML
     * character reference. An unknown or empty name yields "", and the caller then omits the icon
     * span.
     */
    private String stepperIconGlyphFor(String name) {
        if (name == null || name.isEmpty()) return "";
        switch (name.toLowerCase()) {
            case "glass": case "search": case "magnifier": case "zoom": return "&#8981;";
            case "wrench": case "tool": case "tools": return "&#9874;";
            case "check": case "done": case "ok": case "tick": return "&#10003;";
            case "star": return "&#9733;";
            case "heart": return "&#9829;";
            case "info": return "&#8505;";
            case "warn": case "warning": case "alert": return "&#9888;";
            case "gear": case "settings": case "cog": return "&#9881;";
            case "flag": return "&#9873;";
            case "cross": case "x": case "error": case "fail": return "&#10007;";
            case "arrow": case "next": return "&#10140;";
            case "home": return "&#8962;";
            case "mail": case "email": return "&#9993;";
            case "phone": return "&#9742;";
            case "lock": return "&#128274;";
            case "user": case "person": return "&#9786;";
            default: return "";
        }
    }
	/**
	 * Renders one buffered table using the font and border copies passed in by the body walk. The
	 * optional table entry adds width, alignment, caption, compact, tight, heatmap and border
	 * options.
	 */
	private void flushHtmlTable(List<String> tableBuffer, StringBuilder html, CreoleProcessor.TableEntry meta, CreoleProcessor.DocumentConfig config, String locThFont, String locTdFont, String locThBorder, String locTdBorder, String locTableBorder, String[] locTableBg, int pageCounter, CreoleProcessor processor) {
		if (tableBuffer.isEmpty()) return;
		// Timeline tables are rendered by flushHtmlTimeline instead, and nothing below runs.
		if (meta != null && meta.isTimeline) { flushHtmlTimeline(tableBuffer, html, meta, config); return; }
		// Without a table entry the table is full width and centred.
		String alignCss = "margin: 0 auto;"; String width = "100%";
		if (meta != null) {
			// widthPct is used as given, so 60 gives 60%.
			width = meta.widthPct + "%";
			// alignment must be non-null. Anything other than left or right stays centred.
			if (meta.alignment.equals("left")) alignCss = "margin: 0 auto 0 0;";
			else if (meta.alignment.equals("right")) alignCss = "margin: 0 0 0 auto;";
		}
		// The table border definition is "width,color", e.g. "1.5,#cccccc". Both fields must be
		// present and the width numeric.
		String[] tblBorderArr = locTableBorder.split(","); float tblBorderW = Float.parseFloat(tblBorderArr[0]); String tblBorderC = tblBorderArr[1];
		// Only top and bottom rules are drawn on the table itself.
		if (tblBorderW > 0) alignCss += " border-top: " + tblBorderW + "px solid " + tblBorderC + "; border-bottom: " + tblBorderW + "px solid " + tblBorderC + ";";
		// The creole-table class is what the mail template's narrow-screen rules target.
		html.append("<table class='creole-table' style='width: ").append(width).append("; ").append(alignCss).append("'>\n");
		if (meta != null && meta.caption != null && !meta.caption.trim().isEmpty()) {
			// With noPrefix the caption stands alone. Otherwise tableTemplate with n replaced
			// comes first, e.g. "Table 2:".
			if (meta.noPrefix) html.append("<caption><strong>").append(meta.caption).append("</strong></caption>\n");
			else html.append("<caption><strong>").append(config.tableTemplate.replaceAll("\\bn\\b", String.valueOf(meta.number))).append(":</strong> ").append(meta.caption).append("</caption>\n");
		}

		// dataRowIdx counts rows without "|=", so header rows do not shift the alternating row
		// colors.
		int dataRowIdx = 0;
		for(int i = 0; i < tableBuffer.size(); i++) {
			// A row containing "|=" anywhere counts as a header row for numbering, but each cell
			// still decides on its own between th and td.
			boolean hasHeader = tableBuffer.get(i).contains("|="); if (!hasHeader) dataRowIdx++;
			html.append("<tr>\n"); String[] cells = CreoleProcessor.splitTableRow(tableBuffer.get(i));

			for(int j = 1; j < cells.length; j++) {
				String content = cells[j].trim(); String attribs = ""; String cellAlign = "left";
				// A cell starting with "=" is a header cell, and the sign is removed.
				boolean isHeader = content.startsWith("=");
				if (isHeader) content = content.substring(1).trim();
				String bgOverride = null; String colOverride = null; String statusPrefix = null;
				// Consume leading cell tags (span, alignment, width, colours); stop at regular HTML tags
				while (content.startsWith("<") && !content.startsWith("<<")) {
					// "<c2,tC,bg=#eeeeee>Total" gives colspan 2, centred text and a gray
					// background, leaving "Total" as the content.
					int endIdx = content.indexOf('>'); if (endIdx == -1) break;
					String innerTag = content.substring(1, endIdx).trim();
					// Ordinary HTML tags end the tag scan and stay in the content.
					if (innerTag.matches("^(?i)(/?b|/?i|/?strong|/?em|/?br|/?span|/?a|/?h[1-6]|/?p|/?ul|/?ol|/?li|/?div|/?img)(\\s.*)?$")) break;
					boolean isTableTag = false;
					for (String tag : innerTag.split(",")) {
						tag = tag.trim();
						// Tag names match case-insensitively, while the values after col= and bg=
						// keep their case.
						if (tag.toLowerCase().startsWith("col=")) { colOverride = tag.substring(4); isTableTag = true; }
						else if (tag.toLowerCase().startsWith("bg=")) { bgOverride = tag.substring(3); isTableTag = true; }
						else if (tag.toLowerCase().matches("c\\d+")) { attribs += " colspan='" + tag.substring(1) + "'"; isTableTag = true; }
						else if (tag.toLowerCase().matches("r\\d+")) { attribs += " rowspan='" + tag.substring(1) + "'"; isTableTag = true; }
						else if (tag.toLowerCase().matches("t[lcr]")) {
							// tL, tC and tR set left, centred or right-aligned text.
							String align = tag.substring(1).toUpperCase();
							if(align.equals("R")) cellAlign="right"; else if(align.equals("C")) cellAlign="center"; isTableTag = true;
						}
						else if (tag.matches("\\d+")) { attribs += " width='" + tag + "%'"; isTableTag = true; }
					}
					// A tag with no recognised part ends the scan and stays in the content.
					if (!isTableTag) break; content = content.substring(endIdx + 1).trim();
				}

				Matcher mC = Pattern.compile("<<chart=(\\d+)>>").matcher(content);
				StringBuilder contentHtml = new StringBuilder();
				// A chart placeholder in a cell is rendered as SVG into the cell ahead of its text
				// and removed from the text.
				if (mC.find()) {
					int cIdx = Integer.parseInt(mC.group(1)); if (cIdx < processor.getChartEntries().size()) flushHtmlChart(processor.getChartEntries().get(cIdx), contentHtml, config);
					content = content.replace(mC.group(0), "").trim();
				}
				Matcher mBc = Pattern.compile("<<barcode=(\\d+)>>").matcher(content);
				// Barcode placeholders are handled the same way, after any chart.
				if (mBc.find()) {
					int bIdx = Integer.parseInt(mBc.group(1)); if (bIdx < processor.getBarcodeEntries().size()) flushHtmlBarcode(processor.getBarcodeEntries().get(bIdx), contentHtml);
					content = content.replace(mBc.group(0), "").trim();
				}

				if (!content.isEmpty()) {
					// Cell text is split at <br> tags so that lines starting "* " can become a
					// list.
					String[] contentLines = content.split("(?i)<br\\s*/?>");
					StringBuilder processedContent = new StringBuilder(); boolean inList = false;
					for (String cl : contentLines) {
						String clt = cl.trim();
						if (clt.startsWith("* ")) {
							if (!inList) { processedContent.append("<ul style='margin:2px 0;padding-left:18px;'>"); inList = true; }
							processedContent.append("<li>").append(clt.substring(2).trim()).append("</li>");
						} else {
							if (inList) { processedContent.append("</ul>"); inList = false; }
							// Plain lines after the first are joined by <br>, and empty ones add
							// nothing.
							if (processedContent.length() > 0 && !clt.isEmpty()) processedContent.append("<br>");
							processedContent.append(clt);
						}
					}
					if (inList) processedContent.append("</ul>");
					// Inline markup is applied after the list structure is built.
					contentHtml.append(parseInlineHtml(processedContent.toString(), config));
				}

				boolean hasImg = content.contains("[img=") || (content.contains("[[http") && content.contains("[img="));
				// img-cell lets the mail template move image cells first on narrow screens.
				if (hasImg) attribs += " class='img-cell'";

				// Header cells use thBgColor. Data cells cycle through the row colors by data row,
				// so with two colors rows 1, 2 and 3 get the first, second and first, and an empty
				// color list gives white.
				String cellBg = isHeader ? config.thBgColor : (locTableBg.length > 0 ? locTableBg[Math.max(0, dataRowIdx - 1) % locTableBg.length] : "#ffffff");
				if (bgOverride != null) cellBg = escapeAttributeValue(bgOverride);
				attribs += " style='text-align: " + cellAlign + ";";
				// White and empty backgrounds are left out of the style.
				if (!cellBg.equals("#ffffff") && !cellBg.isEmpty()) attribs += " background-color: " + cellBg + ";";
				if (colOverride != null) attribs += " color: " + escapeAttributeValue(colOverride) + ";";
				else if (pageCounter >= 2 && !isHeader) attribs += " color: #000000;";

				String fontDef = isHeader ? locThFont : locTdFont;
				if(meta != null && meta.isHeatmap) fontDef = makeCompactFont(fontDef, true);
				else if(meta != null && meta.compact) fontDef = makeCompactFont(fontDef, false);

				attribs += " " + buildCssFont(fontDef) + " ";

				// noBorders wins over the cell border definitions.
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

				// tight gives the smallest padding, then compact, then the default 6px 8px.
				String padCss = (meta != null && meta.tight) ? "padding: 4px 6px 2px 6px;" : (meta != null && meta.compact ? "padding: 4px 6px;" : "padding: 6px 8px;");
				// Heatmap cells are fixed at 80px high. In both branches the closing quote ends
				// the style attribute.
				if (meta != null && meta.isHeatmap) attribs += " " + padCss + " vertical-align: top; height: 80px;'"; else attribs += " " + padCss + " vertical-align: top;'";

				String tag = isHeader ? "th" : "td";
				html.append("<").append(tag).append(attribs).append(">").append(contentHtml.toString()).append("</").append(tag).append(">\n");
			} html.append("</tr>\n");
		} html.append("</table>\n");
	}

	/**
	 * Escapes all five special characters, and value must be non-null.
	 */
	private static String escapeAttributeValue(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
