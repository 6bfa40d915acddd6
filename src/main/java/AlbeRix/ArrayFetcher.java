package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a row source for a connection: initialize, then fetchRows; the error of the run is kept.
 */
public class ArrayFetcher {
    private final RowSource source;
    private final List<Exception> errors = new ArrayList<Exception>();

    public ArrayFetcher(ConnectionConfig connection, RowSource source) {
        this.source = source;
    }

    public void fetch() {
        // Errors of an earlier run are cleared, so getErrors reflects only the last fetch.
        errors.clear();
        try {
            source.initialize();
            source.fetchRows();
        } catch (Exception e) {
            // A failure in initialize skips fetchRows; each run keeps at most one error.
            errors.add(e);
        }
    }

    public void execute() {
        fetch();
    }

    /** The errors of the last fetch; empty when it succeeded. */
    public List getErrors() {
        return errors;
    }
}
