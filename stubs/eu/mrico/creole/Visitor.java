// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole;

import eu.mrico.creole.ast.*;

/** One visit per AST type. */
public interface Visitor {

    void visit(Document element);

    void visit(Paragraph element);

    void visit(Heading element);

    void visit(Bold element);

    void visit(Italic element);

    void visit(Underline element);

    void visit(HorizontalRule element);

    void visit(Image element);

    void visit(LineBreak element);

    void visit(Link element);

    void visit(List element);

    void visit(ListItem element);

    void visit(Phrase element);

    void visit(Cell element);

    void visit(Row element);

    void visit(Table element);

    void visit(Text element);

    void visit(Preformatted element);

}
