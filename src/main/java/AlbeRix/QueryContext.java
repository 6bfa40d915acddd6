package AlbeRix;

/** A function-like node: a name applied to arguments. */
public interface QueryContext
{
    String getName();

    Iterable<Database> getArguments();
}
