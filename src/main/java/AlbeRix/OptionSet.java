package AlbeRix;

import java.util.Vector;

/**
 * The command line options of a program, in the order added.
 */
public class OptionSet
{
    /**
     * A raw Vector that holds OptionEntry items; duplicates are kept.
     */
    private Vector options = new Vector();

    public OptionSet add(OptionEntry option)
    {
        options.addElement(option);
        // Returns this so that calls to add can be chained.
        return this;
    }

    /** The live list of OptionEntry items (the help printer sorts it in place). */
    public Vector getOptions()
    {
        return options;
    }
}
