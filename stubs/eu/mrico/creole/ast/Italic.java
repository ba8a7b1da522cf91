// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

public class Italic extends Element {

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
