// Stand-in for the outside Creole parser library, which no registry serves; written from its callers.
package eu.mrico.creole;

public class CreoleException extends Exception {

    private static final long serialVersionUID = 1L;

    public CreoleException(String message) {
        super(message);
    }
}
