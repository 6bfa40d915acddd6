package AlbeRix;

/** The statestore as the cursors read it. */
public interface StateReader extends StateWriter
{
}
