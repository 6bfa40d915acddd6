/*
 * Reports availability for a connection and supplies primary and secondary batch handlers.
 */
package AlbeRix;

public abstract interface ValueSource
{
    public abstract boolean isAvailable(ConnectionConfig context);

    public abstract BatchAware getPrimaryBatch();

    public abstract BatchAware getSecondaryBatch();
}
