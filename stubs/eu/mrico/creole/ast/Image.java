// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

public class Image extends Element {

    private final String source;

    public Image(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
