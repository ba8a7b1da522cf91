package com.welvoza.adapter.pdf.writer.exporter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.List;

public class PdfExporter {

    // Builds a chart as a PDF template and wraps the result in an image, covering gauge,
    // traffic light, trend, pie and bar charts.
    private Image generatePdfChartImage(CreoleProcessor.ChartEntry chart, Document document, PdfWriter writer, CreoleProcessor.DocumentConfig config, boolean isFirstOnPage, int pageCounter, CreoleProcessor processor, float maxWidth) throws DocumentException {
        // Any type not matched here, including unknown ones, takes the vertical stacked bar
        // layout.
        String type = chart.type.toLowerCase();
        boolean isPie = type.equals("pie") || type.equals("donut") || type.equals("donout");
        boolean isGauge = type.equals("gauge");
        boolean isTrend = type.equals("trend");
        boolean isStacked = type.equals("bar_stacked");
        boolean isGroupedVert = type.equals("bar");
        boolean isHoriz = type.equals("bar_stacked_horizontal") || type.equals("bar_stacked_horizontal_relative");
        boolean isRelative = type.equals("bar_stacked_horizontal_relative");
        boolean isTrafficLight = type.equals("trafficlight");

        float w = maxWidth > 0 ? maxWidth : (document.right() - document.left());
        float h;
        if (isGauge) {
            float gaugeR = (w / 2f) - 10;
            
            // Compute the space needed below the gauge centre for the hub and the value text
            float valueBelowSpace = 0f;
            if (chart.showValue) {
                float estFontSize = chart.fontSize > 0 ? chart.fontSize : Math.min(28f, gaugeR * 0.30f);
                float estHubR = Math.max(3f, gaugeR * 0.08f);
                float hubAndGap = estHubR + 6f;
                
                if (!chart.valueFormatted.isEmpty()) {
                    // A pair of backslash characters and any case of <br>, <br/> or <br /> all act
                    // as line breaks, and the resulting line count sets the reserved height.
                    String[] estLines = chart.valueFormatted.replace("\\\\", "<br>").split("(?i)<br\\s*/?>");
                    valueBelowSpace = hubAndGap + estFontSize + (estLines.length - 1) * (estFontSize * 1.3f) + 3f;
                } else {
                    valueBelowSpace = hubAndGap + estFontSize + 3f;
                }
            }
            
            float baselineY = Math.max(15f, valueBelowSpace);
            h = gaugeR + baselineY + 5f;
            
            // Scale up the vertical height by a quarter.
            h *= 1.25f;
        } else if (isTrafficLight) {
            h = chart.height > 0 ? chart.height : 130;
        } else if (isPie && maxWidth > 0) {
            // A square plot plus 30pt for the legend.
            h = w + 30;
        } else {
            // Keeps the chart's aspect ratio at the available width. For example, 400x300 at w =
            // 500 gives 375, which is then capped to 350 below.
            h = chart.height * (w / chart.width);
        }
        // Gauges and traffic lights size themselves from their content, so only the other charts
        // are capped.
        if (!isGauge && !isTrafficLight && h > 350) h = 350;

        PdfContentByte cb = writer.getDirectContent();
        PdfTemplate tp = cb.createTemplate(w, h);

        // Trend, pie and bar charts overwrite pt from their legend layout; gauges and traffic
        // lights do not use it.
        float pt = 20;
        // Trend charts reserve 55pt at the bottom for x labels rotated by 45 degrees.
        float pb = isTrend ? 55 : 25;
        // Horizontal bars need 120pt on the left for row labels, which are right-aligned 10pt left
        // of the axis.
        float pl = (isPie || isGauge || isTrafficLight) ? 0F : (isHoriz ? 120F : 50F);
        float pr = (isPie || isGauge || isTrafficLight) ? 0F : 10F;

        if (isGauge) {
            float cx = w / 2f;
            
            // Compute the vertical baseline of the gauge centre
            float valueBelowSpace = 0f;
            float estHubR2 = Math.max(3f, ((w / 2f) - 10.0f) * 0.08f);
            if (chart.showValue) {
                float estFontSize = chart.fontSize > 0 ? chart.fontSize : 28f;
                float hubAndGap = estHubR2 + 6f;
                if (!chart.valueFormatted.isEmpty()) {
                    String[] estLines = chart.valueFormatted.replace("\\\\", "<br>").split("(?i)<br\\s*/?>");
                    float estLineH = estFontSize * 1.3f;
                    valueBelowSpace = hubAndGap + estFontSize + (estLines.length - 1) * estLineH + 3f;
                } else {
                    valueBelowSpace = hubAndGap + estFontSize + 3f;
                }
            }
            float baselineY = Math.max(20f, valueBelowSpace);
            float cy = baselineY;
            // The radius is bounded by half the width and by the height left above the baseline,
            // so a baseline raised by multi-line value text shrinks the arc rather than pushing it
            // out of the template. With w = 200 and no value shown, h = (90 + 15 + 5) * 1.25 =
            // 137.5, the baseline is 20, and outerR = min(90, 112.5) = 90.
            float outerR = Math.min((w / 2f) - 10.0f, h - baselineY - 5f);
            float thickness = chart.ringWidth > 0 ? (float) chart.ringWidth : outerR * 0.35f;
            float innerR = outerR - thickness;

            float startAngle = 180f;
            double rawTotal = 0;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row == null || row.length == 0) continue;
                rawTotal += row[0];
            }
            // A zero sum becomes 1 so the divisions by total below stay finite.
            if (rawTotal == 0) rawTotal = 1;

            // Allow target values above rawTotal to extend the scale
            double effectiveTarget = chart.targetValue;
            double total = rawTotal;
            double extraLastSegment = 0.0;
            // A target above the data sum stretches the scale up to the target and adds the excess
            // to the last positive segment, so the bands still fill exactly 180 degrees. For
            // example, data 30 and 50 with target 100 give segments 30 and 70 over a total of 100.
            if (effectiveTarget > rawTotal) {
                extraLastSegment = effectiveTarget - rawTotal;
                total = effectiveTarget;
            } else if (effectiveTarget < 0) {
                effectiveTarget = 0;
            }

            int lastSegIdx = -1;
            // Finds the last row with a positive value; only that row absorbs the extension up to
            // the target. If no row is positive, the extension is drawn on no band.
            for (int i = chart.data.size() - 1; i >= 0; i--) {
                double[] row = chart.data.get(i);
                if (row != null && row.length > 0 && row[0] > 0) {
                    lastSegIdx = i;
                    break;
                }
            }

            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row == null || row.length == 0) continue;
                double val = row[0];
                if (val <= 0) continue;

                if (i == lastSegIdx) {
                    val += extraLastSegment;
                }

                // Negative extents sweep clockwise from the left end at 180 degrees toward the
                // right end at 0 degrees, and each band starts where the previous one ended.
                float extent = -((float) val / (float) total) * 180f;
                tp.setColorFill(parseColor(chart.rowColors.get(i % chart.rowColors.size())));
                drawArcBand(tp, cx, cy, outerR, innerR, startAngle, extent);
                startAngle += extent;
            }

            // Draw gauge needle
            Color needleColor = parseColor(chart.valueFontColor);
            // The needle runs from pi at value 0 (left end) to 0 at the full total (right end), so
            // target 50 of total 100 points straight up. Because the target was clamped to 0 and
            // total is at least the target, the needle stays on the half circle.
            double needleAngle = Math.PI - (effectiveTarget / total) * Math.PI;
            float needleTip = outerR - (thickness * 0.10f);
            float tipX = cx + (float) Math.cos(needleAngle) * needleTip;
            float tipY = cy + (float) Math.sin(needleAngle) * needleTip;
            float baseHalf = Math.max(2f, outerR * 0.06f);
            float perpAngle = (float) needleAngle + (float) (Math.PI / 2.0);
            float bx1 = cx + baseHalf * (float) Math.cos(perpAngle);
            float by1 = cy + baseHalf * (float) Math.sin(perpAngle);
            float bx2 = cx - baseHalf * (float) Math.cos(perpAngle);
            float by2 = cy - baseHalf * (float) Math.sin(perpAngle);
            tp.setColorFill(needleColor);
            tp.moveTo(bx1, by1);
            tp.lineTo(tipX, tipY);
            tp.lineTo(bx2, by2);
            tp.closePath();
            tp.fill();

            // Drawn after the needle so the hub covers the needle base; the white inner disc turns
            // the hub into a ring.
            float hubR = Math.max(3f, outerR * 0.08f);
            float hubInnerR = Math.max(1f, hubR * 0.40f);
            tp.setColorFill(needleColor);
            tp.circle(cx, cy, hubR);
            tp.fill();
            tp.setColorFill(Color.WHITE);
            tp.circle(cx, cy, hubInnerR);
            tp.fill();

            if (chart.showValue) {
                float valFontSize = chart.fontSize > 0 ? chart.fontSize : Math.min(28f, innerR * 0.55f);
                // The first value line sits 6pt below the hub and each further line steps down by
                // 1.3 times the font size, matching the space reserved for the baseline.
                float valueY = cy - hubR - 6.0f - valFontSize;
                
                if (!chart.valueFormatted.isEmpty()) {
                    String valText = chart.valueFormatted.replace("\\\\", "<br>");
                    String valFontDef = "Helvetica," + valFontSize + ",normal," + chart.valueFontColor + ",0,0";
                    String[] valLines = valText.split("(?i)<br\\s*/?>");
                    float lineHeight = valFontSize * 1.3f;
                    
                    for (int li = 0; li < valLines.length; li++) {
                        float lineY = valueY - (li * lineHeight);
                        Phrase phrase = parseInlinePdfFormatting(valLines[li].trim(), valFontDef, parseColor(chart.valueFontColor), processor.inlineImages, config, writer);
                        ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, phrase, cx, lineY, 0);
                    }
                } else {
                    Font valFont = new Font(Font.HELVETICA, valFontSize, Font.BOLD, parseColor(chart.valueFontColor));
                    // Without formatted text, the target is shown truncated toward zero to an int.
                    ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)chart.targetValue), valFont), cx, valueY, 0);
                }
            }
        } else if (isTrafficLight) {
            // ── Three aligned vertical stoplights ──
            int n = chart.labels.size();
            // Each label gets one stoplight in its own slot; an empty label list leaves the
            // template blank.
            if (n > 0) {
                float padX = 8f, padY = 6f;
                float slotW = (w - 2f * padX) / n;
                // The housing is at most 45% of its slot and never wider than 50pt. With w = 300
                // and three labels, slotW is about 94.7, housingW about 42.6, lampR about 12.8 and
                // housingH about 101.
                float housingW = Math.min(slotW * 0.45f, 50f);
                float lampR = housingW * 0.30f;
                float gap = lampR * 0.50f;
                float housingPad = lampR * 0.45f;
                float housingH = 2f * housingPad + 6f * lampR + 2f * gap;

                float titleSize = chart.fontSize > 0 ? (float) chart.fontSize : 9.5f;
                float descSize = Math.max(7.5f, titleSize * 0.85f);
                float titleGap = 5f;
                float descGap = 3f;
                float titleBlockH = titleSize * 1.2f;
                float descBlockH = descSize * 1.25f;

                // Recompute content block total to centre vertically if h differs from the estimate.
                float contentH = padY + housingH + titleGap + titleBlockH + descGap + descBlockH + padY;
                // When the content is taller than the requested height, a taller template replaces
                // the first one, which also changes the final image height. This must happen
                // before anything is drawn, since the first template is discarded. For example,
                // with w = 300 and three labels, contentH is about 142.5, above the default of
                // 130.
                if (contentH > h) {
                    h = contentH;
                    tp = cb.createTemplate(w, h);
                }
                // Spare height is split evenly above and below so the block is centred vertically.
                float yOffset = (h > contentH) ? ((h - contentH) / 2f) : 0f;
                float housingTopY = h - yOffset - padY;
                float housingBottomY = housingTopY - housingH;

                // Palette
                Color housingFill = parseColor("#1f2937");
                Color redLit = parseColor("#ef4444");
                Color yellowLit = parseColor("#f59e0b");
                Color greenLit = parseColor("#10b981");
                Color dimRed = mixColor(redLit, housingFill, 0.78f);
                Color dimYellow = mixColor(yellowLit, housingFill, 0.78f);
                Color dimGreen = mixColor(greenLit, housingFill, 0.78f);

                String titleFontDef = "Helvetica," + titleSize + ",bold,#0f172a,0,0";
                String descFontDef = "Helvetica," + descSize + ",normal,#475569,0,0";

                for (int i = 0; i < n; i++) {
                    float slotCx = padX + slotW * (i + 0.5f);
                    float housingLeft = slotCx - housingW / 2f;

                    // Housing
                    tp.setColorFill(housingFill);
                    float cr = Math.min(6f, housingW * 0.18f);
                    tp.roundRectangle(housingLeft, housingBottomY, housingW, housingH, cr);
                    tp.fill();

                    // Determine which lamp is lit (case-insensitive). Anything blank / "off" renders all dim.
                    String state = chart.labels.get(i) == null ? "" : chart.labels.get(i).trim().toLowerCase();
                    // Only "red", "yellow" or "amber", and "green" light a lamp. "off", "none",
                    // "dark", blank and any other text leave all three lamps dim.
                    boolean lampOn = !state.equals("off") && !state.equals("none") && !state.equals("dark") && !state.isEmpty();
                    Color cTop = (lampOn && state.equals("red")) ? redLit : dimRed;
                    Color cMid = (lampOn && (state.equals("yellow") || state.equals("amber"))) ? yellowLit : dimYellow;
                    Color cBot = (lampOn && state.equals("green")) ? greenLit : dimGreen;

                    float topLampY = housingTopY - housingPad - lampR;
                    float midLampY = topLampY - 2f * lampR - gap;
                    float botLampY = midLampY - 2f * lampR - gap;

                    tp.setColorFill(cTop);
                    tp.circle(slotCx, topLampY, lampR);
                    tp.fill();
                    tp.setColorFill(cMid);
                    tp.circle(slotCx, midLampY, lampR);
                    tp.fill();
                    tp.setColorFill(cBot);
                    tp.circle(slotCx, botLampY, lampR);
                    tp.fill();

                    // Title under the housing
                    String titleText = i < chart.cellTitles.size() ? chart.cellTitles.get(i) : "";
                    if (titleText != null && !titleText.isEmpty()) {
                        // Placing the baseline 0.7 of a font size below the gap puts the top of
                        // the text near the gap.
                        float titleY = housingBottomY - titleGap - titleSize * 0.7f;
                        Phrase tp2 = parseInlinePdfFormatting(titleText, titleFontDef, parseColor("#0f172a"), processor.inlineImages, config, writer);
                        ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, tp2, slotCx, titleY, 0);
                    }

                    // Description (single line)
                    String descText = i < chart.cellDescriptions.size() ? chart.cellDescriptions.get(i) : "";
                    if (descText != null && !descText.isEmpty()) {
                        // Collapse line breaks to a single line for the description.
                        String firstLine = descText.replace("\\\\", " ").replaceAll("(?i)<br\\s*/?>", " ").trim();
                        if (!firstLine.isEmpty()) {
                            float descY = housingBottomY - titleGap - titleBlockH - descGap - descSize * 0.7f;
                            Phrase dp = parseInlinePdfFormatting(firstLine, descFontDef, parseColor("#475569"), processor.inlineImages, config, writer);
                            ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, dp, slotCx, descY, 0);
                        }
                    }
                }
            }
        } else if (isTrend) {
            List<String> legNames = chart.seriesNames;
            Font legendFont = new Font(Font.HELVETICA, 8f, Font.NORMAL, parseColor("#475569"));
            // The legend width is an estimate of 4.5pt per character, plus 13pt for the swatch and
            // 15pt spacing. It only centres the first row; items that would pass w - 10 start a
            // new row 15pt lower.
            float totalLegW = 0; for (String name : legNames) totalLegW += 13f + name.length() * 4.5f + 15;
            float legX = (w / 2f) - (totalLegW / 2f); if (legX < 10f) legX = 10f; float legY = h - 15f;
            for (int i = 0; i < legNames.size(); i++) {
                float itemW = 13f + legNames.get(i).length() * 4.5f + 15f; if (legX + itemW > w - 10) { legX = 10f; legY -= 15f; }
                tp.setColorFill(parseColor(chart.seriesColors.get(i))); tp.roundRectangle(legX, legY, 8f, 8f, 1.5f); tp.fill();
                ColumnText.showTextAligned(tp, Element.ALIGN_LEFT, new Phrase(legNames.get(i), legendFont), legX + 12f, legY, 0); legX += itemW;
            }
            // The top padding is recomputed from the lowest legend row, so the plot always starts
            // below however many rows the legend wrapped into.
            pt = h - legY + 25f; float plotH = h - pt - pb; float plotW = w - pl - pr;
            float scaleY = (float) (plotH / chart.maxVal);
            float trendFontSize = chart.fontSize > 0 ? chart.fontSize : 8f;
            Font axisFont = new Font(Font.HELVETICA, trendFontSize, Font.NORMAL, parseColor("#64748b"));
            Font labelFont = new Font(Font.HELVETICA, trendFontSize, Font.BOLD, parseColor("#334155"));
            tp.setLineWidth(0.5f); tp.setLineDash(3f, 3f); tp.setColorStroke(parseColor("#e2e8f0"));
            for (int i = 0; i <= chart.tickCount; i++) {
                float tickVal = (float) (i * chart.tickStep); float y = pb + (tickVal * scaleY); tp.moveTo(pl, y); tp.lineTo(pl + plotW, y); tp.stroke();
                ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(String.valueOf((int)tickVal), axisFont), pl - 5f, y - 3f, 0);
            }
            tp.setLineDash(0f); tp.setLineWidth(1.5f); tp.setColorStroke(parseColor("#94a3b8")); tp.moveTo(pl, pb); tp.lineTo(pl + plotW, pb); tp.stroke(); tp.moveTo(pl, pb); tp.lineTo(pl, pb + plotH); tp.stroke();
            // Points span the full plot width; a single row lands on the y axis because the
            // divisor falls back to 1.
            float stepX = plotW / (chart.data.size() > 1 ? chart.data.size() - 1 : 1);
            for (int j = 0; j < chart.seriesNames.size(); j++) {
                tp.setColorStroke(parseColor(chart.seriesColors.get(j))); tp.setLineWidth(2f); boolean firstPoint = true;
                for (int i = 0; i < chart.data.size(); i++) {
                    double[] row = chart.data.get(i);
                    // Rows with no value for this series are skipped, so the line joins the
                    // neighbouring points across the gap.
                    if (row != null && j < row.length) {
                        float x = pl + (i * stepX); float y = pb + (float) (row[j] * scaleY);
                        if (firstPoint) { tp.moveTo(x, y); firstPoint = false; } else { tp.lineTo(x, y); }
                    }
                }
                tp.stroke(); tp.setColorFill(parseColor(chart.seriesColors.get(j)));
                for (int i = 0; i < chart.data.size(); i++) {
                    double[] row = chart.data.get(i);
                    if (row != null && j < row.length) {
                        float x = pl + (i * stepX); float y = pb + (float) (row[j] * scaleY);
                        tp.circle(x, y, 3f); tp.fill();
                        // X labels are drawn once, during the first series, and only for rows that
                        // hold a value for it.
                        if (j == 0) ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(chart.labels.get(i), labelFont), x - 5f, pb - 15f, 45f);
                    }
                }
            }
        } else if (isPie) {
            // PDF: Legend rows wrap across the top of the chart
            List<String> legNames = chart.labels;
            float pieFontSize = chart.fontSize > 0 ? chart.fontSize : 8f;
            Font legendFont = new Font(Font.HELVETICA, pieFontSize, Font.NORMAL, parseColor("#475569"));
            float totalLegW = 0;
            float legSq = pieFontSize;
            for (String name : legNames) totalLegW += (legSq + 5f + name.length() * (pieFontSize * 0.55f) + 12f);
            float legX = (w / 2f) - (totalLegW / 2f);
            if (legX < 5f) legX = 5f;
            float legY = h - 12f;
            for (int i = 0; i < legNames.size(); i++) {
                float itemW = legSq + 5f + legNames.get(i).length() * (pieFontSize * 0.55f) + 12f;
                if (legX + itemW > w - 5f) { legX = 5f; legY -= (pieFontSize + 4f); }
                tp.setColorFill(parseColor(chart.rowColors.get(i % chart.rowColors.size())));
                tp.roundRectangle(legX, legY, legSq, legSq, 1.5f); tp.fill();
                ColumnText.showTextAligned(tp, Element.ALIGN_LEFT, new Phrase(legNames.get(i), legendFont), legX + legSq + 3f, legY, 0);
                legX += itemW;
            }
            pt = h - legY + 15f; float plotH = h - pt - pb;
            // The radius has a floor of 20pt regardless of the plot size.
            float cx = w / 2f; float cy = pb + plotH / 2f; float outerR = Math.min(w, plotH) / 2f - 10f; if (outerR < 20f) outerR = 20f;
            // A given ring width is capped at 60% of the radius; the default is 40%.
            float thickness = chart.ringWidth > 0 ? Math.min((float) chart.ringWidth, outerR * 0.6f) : outerR * 0.4f;
            float innerR = Math.max(1f, outerR - thickness);
            // 90 degrees is 12 o'clock, and negative extents run clockwise from there.
            float startAngle = 90f; double total = 0; for (int i = 0; i < chart.data.size(); i++) { double[] row = chart.data.get(i); if (row != null && row.length > 0) total += row[0]; }
            if (total == 0) total = 1; 
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i); if (row == null || row.length == 0) continue; float val = (float) row[0]; if (val <= 0) continue;
                float extent = -(val / (float) total) * 360f; tp.setColorFill(parseColor(chart.rowColors.get(i % chart.rowColors.size())));
                drawPieWedge(tp, cx, cy, outerR, startAngle, extent); startAngle += extent;
            }
            // The "don" prefix covers both "donut" and "donout"; the hole is a white disc painted
            // over the wedges.
            if (type.startsWith("don")) { tp.setColorFill(Color.WHITE); tp.circle(cx, cy, innerR); tp.fill(); }
            // PDF: White bold labels
            Font valFont = new Font(Font.HELVETICA, chart.fontSize > 0 ? chart.fontSize : 8f, Font.BOLD, Color.WHITE);
            // Labels are drawn in a second pass so they lie on top of every wedge and of the donut
            // hole. This loop must skip the same rows as the wedge loop to keep the angles
            // aligned.
            startAngle = 90f;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i); if (row == null || row.length == 0) continue; float val = (float) row[0]; if (val <= 0) continue;
                float extent = -(val / (float) total) * 360f;
                // Only slices wider than 10 degrees, about 2.8% of the total, get a label.
                if (chart.showLabels && Math.abs(extent) > 10f) {
                    // Donut labels sit in the middle of the ring; pie labels sit at 65% of the
                    // radius.
                    float labelR = type.startsWith("don") ? (outerR - thickness / 2f) : outerR * 0.65f;
                    double rad = Math.toRadians(startAngle + extent / 2f);
                    float txtX = cx + (float) Math.cos(rad) * labelR; float txtY = cy + (float) Math.sin(rad) * labelR;
                    ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)val), valFont), txtX, txtY - 3f, 0);
                }
                startAngle += extent;
            }
        } else {
            List<String> legNames = chart.seriesNames;
            Font legendFont = new Font(Font.HELVETICA, 8f, Font.NORMAL, parseColor("#475569"));
            float totalLegW = 0; for (String name : legNames) totalLegW += 13f + name.length() * 4.5f + 15f;
            float legX = (w / 2f) - (totalLegW / 2f); if (legX < 10f) legX = 10f; float legY = h - 15f;
            for (int i = 0; i < legNames.size(); i++) {
                float itemW = 13f + legNames.get(i).length() * 4.5f + 15f; if (legX + itemW > w - 10) { legX = 10f; legY -= 15f; }
                tp.setColorFill(parseColor(chart.seriesColors.get(i))); tp.roundRectangle(legX, legY, 8f, 8f, 1.5f); tp.fill();
                ColumnText.showTextAligned(tp, Element.ALIGN_LEFT, new Phrase(legNames.get(i), legendFont), legX + 12f, legY, 0); legX += itemW;
            }
            pt = h - legY + 15f; float plotH = h - pt - pb; float plotW = w - pl - pr;
            float chartFontSize = chart.fontSize > 0 ? chart.fontSize : 8f;
            Font axisFont = new Font(Font.HELVETICA, chartFontSize, Font.NORMAL, parseColor("#64748b"));
            Font labelFont = new Font(Font.HELVETICA, chartFontSize + 1f, Font.BOLD, parseColor("#334155"));
            // PDF: White bold labels
            Font valFont = new Font(Font.HELVETICA, chartFontSize, Font.BOLD, Color.WHITE);
            Font valFontDark = new Font(Font.HELVETICA, chartFontSize, Font.BOLD, parseColor("#333333"));
            if (isHoriz) {
                float scaleX = (float) (plotW / chart.maxVal);
                tp.setLineWidth(0.5f); tp.setLineDash(3f, 3f); tp.setColorStroke(parseColor("#e2e8f0"));
                for (int i = 0; i <= chart.tickCount; i++) {
                    float tickVal = (float) (i * chart.tickStep); float x = pl + (tickVal * scaleX); tp.moveTo(x, pb); tp.lineTo(x, pb + plotH); tp.stroke();
                    String tLabel = isRelative ? (int)tickVal + "%" : formatNumber((long)tickVal); 
                    ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(tLabel, axisFont), x, pb - 12f, 0);
                }
                tp.setLineDash(0f); tp.setLineWidth(1.5f); tp.setColorStroke(parseColor("#94a3b8")); tp.moveTo(pl, pb); tp.lineTo(pl, pb + plotH); tp.stroke();
                // Rows run top to bottom, with row 0 in the top band, and bars take 60% of each
                // row height.
                float rowH = plotH / chart.data.size(); float barH = rowH * 0.6f;
                for (int i = 0; i < chart.data.size(); i++) {
                    float y = pb + plotH - ((i + 1) * rowH) + (rowH - barH) / 2f;
                    ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(chart.labels.get(i), labelFont), pl - 10f, y + barH / 2f - 3f, 0);
                    float currentX = pl; double rowTotal = 0; double[] rowArr = chart.data.get(i); if (rowArr == null) rowArr = new double[0];
                    // In relative mode each row is scaled to its own sum so its bars fill the plot
                    // width; values 1 and 3 give 25% and 75%. A zero sum becomes 1.
                    if(isRelative) { for(int j=0; j<chart.seriesNames.size(); j++) { if(j < rowArr.length) rowTotal += rowArr[j]; } if(rowTotal == 0) rowTotal = 1; }
                    for (int j = 0; j < chart.seriesNames.size(); j++) {
                        if (j >= rowArr.length) continue; float val = (float) rowArr[j]; if (val <= 0) continue; 
                        float barW; String labelText;
                        if (isRelative) { double pct = (val / rowTotal) * 100.0; barW = (float)((pct / 100.0) * plotW); labelText = Math.round(pct) + "%"; } 
                        else { barW = val * scaleX; labelText = formatNumber((long)val); }
                        tp.setColorFill(parseColor(chart.seriesColors.get(j))); tp.rectangle(currentX, y, barW, barH); tp.fill();
                        // Labels appear only on segments wider than 15pt.
                        if (chart.showLabels && barW > 15f) ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(labelText, valFont), currentX + barW / 2f, y + barH / 2f - 3f, 0);
                        currentX += barW;
                    }
                }
            } else {
                // Grouped bars stand side by side, so they scale to chart.maxSingleVal; stacked
                // bars use chart.maxVal.
                float scaleY = (float) (plotH / (isGroupedVert ? chart.maxSingleVal : chart.maxVal));
                tp.setLineWidth(0.5f); tp.setLineDash(3f, 3f); tp.setColorStroke(parseColor("#e2e8f0"));
                for (int i = 0; i <= chart.tickCount; i++) {
                    float tickVal = (float) (i * chart.tickStep); float y = pb + (tickVal * scaleY); tp.moveTo(pl, y); tp.lineTo(pl + plotW, y); tp.stroke();
                    ColumnText.showTextAligned(tp, Element.ALIGN_RIGHT, new Phrase(String.valueOf((int)tickVal), axisFont), pl - 5f, y - 3f, 0);
                }
                tp.setLineDash(0f); tp.setLineWidth(1.5f); tp.setColorStroke(parseColor("#94a3b8")); tp.moveTo(pl, pb); tp.lineTo(pl + plotW, pb); tp.stroke(); tp.moveTo(pl, pb); tp.lineTo(pl, pb + plotH); tp.stroke();
                float groupW = plotW / chart.data.size();
                for (int i = 0; i < chart.data.size(); i++) {
                    float groupX = pl + (i * groupW); ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(chart.labels.get(i), axisFont), groupX + groupW / 2f, pb - 15f, 0);
                    if (isGroupedVert) {
                        // Series share 80% of the group width with a 10% margin on each side, and
                        // each bar is drawn 1pt narrower to leave a gap.
                        float barW = (groupW * 0.8f) / chart.seriesNames.size(); float startX = groupX + groupW * 0.1f; double[] rowA = chart.data.get(i); if (rowA == null) rowA = new double[0];
                        for (int j = 0; j < chart.seriesNames.size(); j++) {
                            if (j >= rowA.length) continue; float val = (float) rowA[j]; if (val <= 0) continue; float barH = val * scaleY; float x = startX + (j * barW);
                            tp.setColorFill(parseColor(chart.seriesColors.get(j))); tp.rectangle(x, pb, barW - 1f, barH); tp.fill();
                            if (chart.showLabels) ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)val), valFontDark), x + barW / 2f, pb + barH + 2f, 0);
                        }
                    } else {
                        // Stacked bars take 60% of the group, centred, and each segment starts at
                        // the top of the previous one. Labels go inside a segment only when it is
                        // taller than 12pt.
                        float barW = groupW * 0.6f; float startX = groupX + groupW * 0.2f; float currentY = pb; double[] rowB = chart.data.get(i); if (rowB == null) rowB = new double[0];
                        for (int j = 0; j < chart.seriesNames.size(); j++) {
                            if (j >= rowB.length) continue; float val = (float) rowB[j]; if (val <= 0) continue; float barH = val * scaleY;
                            tp.setColorFill(parseColor(chart.seriesColors.get(j))); tp.rectangle(startX, currentY, barW, barH); tp.fill();
                            if (chart.showLabels && barH > 12f) ColumnText.showTextAligned(tp, Element.ALIGN_CENTER, new Phrase(String.valueOf((int)val), valFont), startX + barW / 2f, currentY + barH / 2f - 3f, 0);
                            currentY += barH;
                        }
                    }
                }
            }
        }
        Image img = Image.getInstance(tp);
        // From page 2 onward, the first image on a page takes its spacing from topReserve instead
        // of the fixed 15pt.
        if (isFirstOnPage && pageCounter >= 2) img.setSpacingBefore(topReserve(document)); else img.setSpacingBefore(15f);
        // Traffic lights get no spacing after them.
        img.setSpacingAfter(isTrafficLight ? 0f : 15f); return img;
    }
}
