package AlbeRix;

/**
 * Counts the statements open in the current transaction.
 */
public class TransactionState {
    private int openStatements;

    public synchronized void beginStatement() {
        openStatements++;
    }

    public synchronized void endStatement() {
        // Never goes below zero; an extra endStatement is ignored.
        if (openStatements > 0)
            openStatements--;
    }
}
