/*
 * Draws a double underline under a table cell by tracing two horizontal lines across its bottom
 * edge after layout.
 */
package com.welvoza.adapter.pdf.writer.renderer;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

public class DoubleUnderline implements PdfPCellEvent {

    @Override
    public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
        // The line canvas is layered above cell backgrounds, so the lines are not covered.
        final PdfContentByte canvas = canvases[PdfPTable.LINECANVAS];
        canvas.moveTo(position.getLeft(), position.getBottom());
        canvas.lineTo(position.getRight(), position.getBottom());
        // The second line sits 2 units lower; a bottom of 100 gives lines at 100 and 98.
        canvas.moveTo(position.getLeft(), position.getBottom() - 2F);
        canvas.lineTo(position.getRight(), position.getBottom() - 2F);
        // A single stroke paints both subpaths.
        canvas.stroke();
    }

}
