package AlbeRix;

public abstract interface ValueSource
{
    public abstract boolean isAvailable(SessionContext2 context);

    public abstract BatchAware getPrimaryBatch();

    public abstract BatchAware getSecondaryBatch();
}
