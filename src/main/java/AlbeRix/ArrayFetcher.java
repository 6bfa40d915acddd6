package AlbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a row source for a connection: initialize, then fetchRows. A failed run is tried again
 * (the sources skip what an earlier run already delivered); the error of the last run is kept.
 */
public class ArrayFetcher {
    private static final int ATTEMPTS = 3;

    private final ConnectionConfig connection;
    private final RowSource source;
    private final List<Exception> errors = new ArrayList<Exception>();

    public ArrayFetcher(ConnectionConfig connection, RowSource source) {
        this.connection = connection;
        this.source = source;
    }

    public void fetch() {
        errors.clear();
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                source.initialize();
                source.fetchRows();
                return;
            } catch (Exception e) {
                TraceLogger logger = (connection == null) ? null : connection.getLogger();
                if (logger != null) {
                    logger.log(2, MessageCatalog2.CONNECTOR, "Attempt " + attempt + " of " + ATTEMPTS + " failed: " + StringUtil.describe(e));
                }
                if (attempt == ATTEMPTS) {
                    errors.add(e);
                }
            }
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
