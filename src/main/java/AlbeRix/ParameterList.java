package AlbeRix;

import java.util.ArrayList;

/** The parameters bound to a statement, in order. */
public class ParameterList extends ArrayList<ParameterBinding>
{
    public ParameterList()
    {
        // Order is the binding order; duplicates are allowed.
        super();
    }
}
