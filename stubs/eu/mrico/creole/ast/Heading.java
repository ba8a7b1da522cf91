// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

public class Heading extends Element {

    private final int level;
    private final String value;

    public Heading(int level, String value) {
        this.level = level;
        this.value = value;
    }

    public int getLevel() {
        return level;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
