// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

/** A table cell; without attributes one column wide, one row high, with a border, width 1. */
public class Cell extends Element {

    private final boolean heading;
    private int colspan = 1;
    private int rowspan = 1;
    private String halign;
    private int borderwidth = 1;
    private int width = 1;

    public Cell(boolean heading) {
        this.heading = heading;
    }

    public boolean isHeading() {
        return heading;
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getRowspan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }

    public String getHalign() {
        return halign;
    }

    public void setHalign(String halign) {
        this.halign = halign;
    }

    public int getBorderwidth() {
        return borderwidth;
    }

    public void setBorderwidth(int borderwidth) {
        this.borderwidth = borderwidth;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
