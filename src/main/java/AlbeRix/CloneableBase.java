package AlbeRix;

/**
 * Abstract base class for cloneable types.
 *
 */
public abstract class CloneableBase implements Cloneable {

    /**
     *	The default Constructor for <code>CloneableBase</code>.
     */
    CloneableBase() {}
}
