// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

public class Text extends Element {

    private final String value;

    public Text(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
