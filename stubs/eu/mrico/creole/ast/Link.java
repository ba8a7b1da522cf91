// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

/** A link; its children are the link text. */
public class Link extends Element {

    private final String target;

    public Link(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
