package AlbeRix;

/** Context handed to a result cursor by its owner. */
public interface CursorContext
{
}
