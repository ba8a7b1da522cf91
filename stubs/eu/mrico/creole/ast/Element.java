// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole.ast;

import eu.mrico.creole.Visitor;

import java.util.ArrayList;
import java.util.Iterator;

/** A node of the parsed document; iterating it gives its children in order. */
public abstract class Element implements Iterable<Element> {

    private final java.util.List<Element> children = new ArrayList<>();

    public abstract void accept(Visitor visitor);

    public void add(Element child) {
        children.add(child);
    }

    @Override
    public Iterator<Element> iterator() {
        return children.iterator();
    }
}
