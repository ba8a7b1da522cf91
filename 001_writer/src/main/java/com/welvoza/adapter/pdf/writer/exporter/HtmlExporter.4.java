package com.welvoza.adapter.pdf.writer.exporter;

import java.util.Locale;

public class HtmlExporter {

    // ================== CHART FLUSHER (SVG FOR HTML) ==================
    private void flushHtmlChart(CreoleProcessor.ChartEntry chart, StringBuilder html, CreoleProcessor.DocumentConfig config) {
        String type = chart.type.toLowerCase();
        boolean isRelative = type.equals("bar_stacked_horizontal_relative");
        // "donout" is accepted as well as "donut"; both are drawn as a ring through the "don"
        // prefix test below.
        boolean isPie = type.equals("pie") || type.equals("donut") || type.equals("donout");
        boolean isGauge = type.equals("gauge");
        boolean isTrend = type.equals("trend");
        boolean isStacked = type.equals("bar_stacked");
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
        int plotW = chartW - pl - pr, plotH = chartH - pt - pb;

        if (isGauge) {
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
            double cy = chartH - Math.max(30, valueBelowSpace);
            // Size the gauge to fit both width and height constraints
            double outerR = Math.min(chartW / 2.0 - 10, cy - 15);
            double thickness = chart.ringWidth > 0 ? chart.ringWidth : (outerR * 0.35);
            double innerR = outerR - thickness;
            double r = outerR - thickness / 2.0;
            double circ = 2 * Math.PI * r;

            // Raw sum of all data
            double rawTotal = 0;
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
                if (val == 0) continue;

                // Extend only the last segment visually by the gap
                if (i == lastSegIdx) val += extraLastSegment;

                // The gauge uses only the upper half of the ring, so each slice gets its share of
                // half the circumference. With r = 50 the circumference is about 314.16, and a
                // value of 25 out of a total of 100 draws an arc of about 39.27.
                double sliceLen = (circ * (val / total) * 0.5);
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
            double needleTip = outerR - thickness * 0.1;
            double tipX = cx + Math.cos(needleAngle) * needleTip;
            double tipY = cy - Math.sin(needleAngle) * needleTip;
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
            html.append(String.format(Locale.US,
                    "<circle r=\"3\" cx=\"%f\" cy=\"%f\" fill=\"white\" />\n", cx, cy));

            // Value text BELOW the gauge if enabled — size adapts to ring thickness
            double valFontSize = Math.min(28, innerR * 0.55);
            if (chart.showValue) {
                // The 8 + 10 matches hubAndGap above: the hub radius plus a gap.
                double valueY = cy + 8 + 10 + valFontSize * 0.35;
                if (!chart.valueFormatted.isEmpty()) {
                    // A two-character backslash pair in the text starts a new line.
                    String valText = chart.valueFormatted.replace("\\\\", "\n");
                    String[] valLines = valText.split("\n");
                    double lineH = valFontSize * 1.3;
                    for (int li = 0; li < valLines.length; li++) {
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

            // 3. Plot Data Points and Polylines
            double stepX = (double)plotW / (chart.data.size() > 1 ? chart.data.size() - 1 : 1);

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
                        html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%d\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#334155\" text-anchor=\"middle\" transform=\"rotate(-45 %f %d)\">%s</text>\n",
                                x, pt + plotH + 20, x, pt + plotH + 20, escapeXml(chart.labels.get(i))));
                    }
                }
            }
        }
        else if (isPie) {
            // LEGEND
            int legX = 20; int legY = 15;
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
            double cy = pt + (plotH / 2.0);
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
            if (total == 0) total = 1;

            double accumulatedLen = 0;
            for (int i = 0; i < chart.data.size(); i++) {
                double[] row = chart.data.get(i);
                if (row == null || row.length == 0) continue;
                double val = row[0];
                if (val == 0) continue;

                double sliceLen = circ * (val / total);
                String col = escapeXml(chart.rowColors.get(i % chart.rowColors.size()));

                // rotate(-90) starts the first slice at the top, running clockwise.
                html.append(String.format(Locale.US,
                        "<circle r=\"%f\" cx=\"%f\" cy=\"%f\" fill=\"transparent\" stroke=\"%s\" stroke-width=\"%f\" " +
                                "stroke-dasharray=\"%f %f\" stroke-dashoffset=\"%f\" transform=\"rotate(-90 %f %f)\" />\n",
                        r, cx, cy, col, sw, sliceLen, circ, -accumulatedLen, cx, cy));

                // Data Labels
                if (chart.showLabels && (val / total > 0.04)) {
                    double labelR = type.startsWith("don") ? r : (outerR * 0.6);
                    double angle = -Math.PI / 2 + ((accumulatedLen + sliceLen / 2) / circ * 2 * Math.PI);
                    double textX = cx + Math.cos(angle) * labelR;
                    double textY = cy + Math.sin(angle) * labelR;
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
                    String tLabel = isRelative ? (int)tickVal + "%" : String.valueOf((int)tickVal);
                    html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%d\" class=\"axis-text\" font-family=\"Arial\" font-size=\"11\" fill=\"#64748b\" text-anchor=\"middle\">%s</text>\n", x, pt + plotH + 15, tLabel));
                }
                // Y-Axis Line
                html.append(String.format(Locale.US, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#94a3b8\" stroke-width=\"2\" />\n", pl, pt, pl, pt + plotH));

                // Rows split the plot height evenly, and each bar fills 60% of its row, centred.
                double rowH = (double)plotH / chart.data.size();
                double barH = rowH * 0.6;
                for (int i = 0; i < chart.data.size(); i++) {
                    double y = pt + (i * rowH) + (rowH - barH) / 2;
                    html.append(String.format(Locale.US, "<text x=\"%d\" y=\"%f\" font-family=\"Arial\" font-size=\"13\" font-weight=\"bold\" fill=\"#334155\" text-anchor=\"end\">%s</text>\n", pl - 15, y + barH / 2 + 4, escapeXml(chart.labels.get(i))));
                    double currentX = pl;
                    double rowTotal = 0;
                    double[] rowData = chart.data.get(i);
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
                        currentX += barW;
                    }
                }
            } else {
                // Vertical Charts (Simple, Stacked, Grouped)
                double maxDisplay = isGroupedVert ? chart.maxSingleVal : chart.maxVal;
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

                for (int i = 0; i < chart.data.size(); i++) {
                    double groupX = pl + (i * groupW);
                    html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%d\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#334155\" text-anchor=\"middle\">%s</text>\n", groupX + groupW / 2, pt + plotH + 20, escapeXml(chart.labels.get(i))));

                    if (isGroupedVert) {
                        // Group bars side by side
                        double barW = (groupW * 0.8) / chart.seriesNames.size();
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
                                html.append(String.format(Locale.US, "<text x=\"%f\" y=\"%f\" font-family=\"Arial\" font-size=\"11\" font-weight=\"bold\" fill=\"#333\" text-anchor=\"middle\">%d</text>\n", x + barW / 2, y - 5, (int)val));
                            }
                        }
                    } else {
                        // Stacked bars In the middle
                        double barW = groupW * 0.6;
                        double startX = groupX + (groupW * 0.2);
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

}
