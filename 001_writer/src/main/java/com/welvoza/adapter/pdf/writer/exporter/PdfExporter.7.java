package com.welvoza.adapter.pdf.writer.exporter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;

/**
 * Exports content to PDF format using OpenPDF.
 * TOC entries are resolved in two passes: the first pass records page numbers,
 * the final pass places the local destinations.
 */
public class PdfExporter {
// config: "font, size, style, color, spacingBefore, spacingAfter"
private Font parsePdfFont(String configStr, int styleOverride, Color colorOverride) {
    if (configStr==null||configStr.isEmpty())
        return new Font(Font.HELVETICA,11,styleOverride!=-1 ? styleOverride : Font.NORMAL,colorOverride!=null ? colorOverride : Color.BLACK);
    // Fields are positional: font, size, style, colour, spacingBefore, spacingAfter. A non-numeric
    // size throws NumberFormatException.
    String[] p=configStr.split(",");
    int style=Font.NORMAL;
    if (p.length>2) {
        String s=p[2].trim().toLowerCase();
        if (s.contains("bold"))  style|=Font.BOLD;
        if (s.contains("italic")) style|=Font.ITALIC;
    }
    // A styleOverride other than -1 replaces the parsed style entirely instead of being combined
    // with it.
    if (styleOverride!=-1) style=styleOverride;
    Color color=Color.BLACK;
    if (p.length>3) color=parseColor(p[3]);
    if (colorOverride!=null) color=colorOverride;
    String fontName=p[0].trim().toLowerCase();
    float size=p.length>1 ? Float.parseFloat(p[1].trim()) : 11f;
    // Unrecognised font names fall back to Helvetica.
    int fontFamily=Font.HELVETICA;
    if (fontName.contains("times")) fontFamily=Font.TIMES_ROMAN;
    else if (fontName.contains("courier")) fontFamily=Font.COURIER;
    return new Font(fontFamily,size,style,color);
}
/**
 * Claims the TOC entry at tocIndex[0] and advances that shared counter, so both passes must reach
 * headings in the same order for entries to line up. Once every entry is claimed, further calls do
 * nothing and the counter stays put.
 */
private void claimTocEntry(boolean isFinalPass, int[] tocIndex, CreoleProcessor processor, PdfWriter writer, Document document, Paragraph headingAnchor) {
    if (tocIndex[0]>=processor.getTocEntries().size())
        return;
    CreoleProcessor.TocEntry entry=processor.getTocEntries().get(tocIndex[0]);
    if (isFinalPass) {
        // The destination needs visible content to attach to, so a 1pt white space is used to keep
        // the anchor practically invisible.
        Font tinyFont=new Font(Font.HELVETICA,1,Font.NORMAL,Color.WHITE);
        Chunk anchor=new Chunk(" ",tinyFont);
        anchor.setLocalDestination(entry.id);
        // Attaching to the heading puts the link target on the heading itself; otherwise a
        // standalone paragraph is added.
        if (headingAnchor!=null)
            headingAnchor.add(anchor);
        else
            try {
                Paragraph p=new Paragraph();
                // Leading of 1 and zero spacing keep the anchor-only paragraph from pushing the
                // following content down.
                p.setLeading(1f);
                p.setSpacingBefore(0f);
                p.setSpacingAfter(0f);
                p.add(anchor);
                document.add(p);
            }
            catch (DocumentException ignored) {
            }
    }
    else
        entry.pageNumber=writer.getPageNumber();
    tocIndex[0]++;
}
private void applyPdfSpacing(Paragraph p, String configStr) {
    if (configStr==null||configStr.isEmpty()) return;
    // Only the fifth and sixth fields are read here. Missing fields leave the paragraph's spacing
    // unchanged.
    String[] parts=configStr.split(",");
    if (parts.length>4) p.setSpacingBefore(Float.parseFloat(parts[4].trim()));
    if (parts.length>5) p.setSpacingAfter(Float.parseFloat(parts[5].trim()));
}
/**
 * Linear RGB mix - {@code ratio} 0 keeps {@code base}, 1 fully {@code alpha}.
 */
private Color mixColor(Color base, Color alpha, float ratio) {
    // Ratios outside 0..1 are clamped. For example, white mixed with black at 0.25 gives 255*0.75
    // = 191.25, rounded to 191 per channel.
    float a=Math.max(0f, Math.min(1f, ratio));
    int r=Math.round(base.getRed()   *(1f-a)+alpha.getRed()  *a);
    int g=Math.round(base.getGreen() *(1f-a)+alpha.getGreen()*a);
    int b=Math.round(base.getBlue()  *(1f-a)+alpha.getBlue() *a);
    return new Color(Math.max(0,Math.min(255,r)),Math.max(0,Math.min(255,g)),Math.max(0,Math.min(255,b)));
}
// accepts hex values (e.g. "#ff0066") as well as named colour and status tokens
private Color resolveTagColor(String spec) {
    if (spec==null||spec.isEmpty()) return new Color(148,163,184);
    String s=spec.trim();
    if (s.startsWith("#")) return parseColor(s);
    // Whitespace, underscores and hyphens are removed, so "In Progress", "in_progress" and
    // "in-progress" all match "inprogress".
    switch (s.toLowerCase().replaceAll("[\\s_-]","")) {
        case "green":
            return new Color(16,185,129);
        case "yellow":
            return new Color(245,158,11);
        case "red":
            return new Color(239,68,68);
        case "grey":
        case "gray":
            return new Color(148,163,184);
        case "blue":
            return new Color(59,130,246);
        case "orange":
            return new Color(249,115,22);
        case "purple":
        case "violet":
            return new Color(139,92,246);
        case "pink":
        case "magenta":
            return new Color(236,72,153);
        case "teal":
        case "cyan":
            return new Color(20,184,166);
        case "slate":
            return new Color(100,116,139);
        case "white":
            return new Color(255,255,255);
        case "black":
            return new Color(15,23,42);
        case "open":
            return new Color(148,163,184);
        case "inprogress":
        case "progress":
        case "ongoing":
            return new Color(59,130,246);
        case "completed":
        case "complete":
        case "done":
        case "resolved":
        case "success":
        case "active":
            return new Color(16,185,129);
        case "warning":
        case "pending":
        case "waiting":
            return new Color(245,158,11);
        case "danger":
        case "critical":
        case "error":
        case "failed":
        case "fail":
        case "blocked":
        case "rejected":
            return new Color(239,68,68);
        case "info":
        case "information":
            return new Color(59,130,246);
        case "note":
        case "neutral":
        case "inactive":
        case "disabled":
            return new Color(148,163,184);
        case "review":
        case "draft":
            return new Color(168,85,247);
        case "bronze":
            return new Color(205,127,50);
        case "lime":
            return new Color(132,204,22);
        case "aqua":
            return new Color(34,211,238);
        case "silver":
            return new Color(192,192,192);
        case "brown":
            return new Color(120,81,52);
        case "cranberry":
            return new Color(159,24,83);
        case "peach":
            return new Color(255,178,130);
        case "marigold":
            return new Color(255,167,38);
        case "lightgreen":
            return new Color(167,243,208);
        case "darkgreen":
            return new Color(6,95,70);
        case "lightblue":
            return new Color(147,197,253);
        case "darkblue":
            return new Color(30,64,175);
        case "lavender":
            return new Color(196,181,253);
        case "plum":
            return new Color(142,68,173);
        case "lightgrey":
        case "lightgray":
            return new Color(209,213,219);
        case "darkgrey":
        case "darkgray":
            return new Color(75,85,99);
        // Unknown names get the same grey as an empty spec.
        default:
            return new Color(148,163,184);
    }
}
/**
 * Resolves a size keyword to an absolute fontSize.
 *
 * @param value    the keyword string: "xs", "s", "m", "md", "l", "lg", "xl", "xxl", "2xl", or a number (parsed as points)
 * @param baseSize the current tag fontSize used as the "m" (medium) baseline
 * @return the computed fontSize in points, or -1 if value is null/empty or not recognised
 */
private float resolveSizeKeyword(String value, float baseSize) {
    if (value==null||value.isEmpty()) return -1;
    String v=value.trim().toLowerCase();
    switch (v) {
        case "xs":
            // The floor keeps small text legible: with a base of 8, 8*0.7 = 5.6 becomes 6.
            return Math.max(6f,baseSize*0.7f);
        case "s":
            return Math.max(7f,baseSize*0.85f);
        case "m":
        case "md":
        case "medium":
        case "default":
            return baseSize;
        case "l":
        case "lg":
        case "large":
            // For example, a base of 12 gives 15.
            return baseSize*1.25f;
        case "xl":
            return baseSize*1.5f;
        case "xxl":
        case "2xl":
            return baseSize*2f;
        default:
            // Any other value is tried as a point size. Unparseable text yields -1.
            try { return Float.parseFloat(v); } catch (Exception e) { return -1; }
    }
}
}
