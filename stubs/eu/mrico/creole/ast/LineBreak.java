// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

/** A forced line break, or a page break that may turn the following pages to landscape. */
public class LineBreak extends Element {

    private final boolean pageBreak;
    private final boolean pageLandscape;

    public LineBreak(boolean pageBreak, boolean pageLandscape) {
        this.pageBreak = pageBreak;
        this.pageLandscape = pageLandscape;
    }

    public boolean isPageBreak() {
        return pageBreak;
    }

    public boolean isPageLandscape() {
        return pageLandscape;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
