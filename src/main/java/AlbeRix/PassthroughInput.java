/*
 * Collects the settings of a pass-through query through setters: a basic-count flag that can only
 * be switched on, the output column names, a list of binding strings and a map of aggregate names.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;

/** Inputs of a pass-through query: output columns, bindings and aggregate names. */
public class PassthroughInput
{
	private final CommandContext context;
	private boolean basicCount;
	private String[] outputColumns = new String[0];
	/**
	 * These begin empty, not null; the setters replace the whole list or map rather than adding to
	 * it.
	 */
	private ArrayList<String> pmBindings = new ArrayList<String>();
	private HashMap<String, String> aggregateColumns = new HashMap<String, String>();

	public PassthroughInput(CommandContext context)
	{
		this.context = context;
	}

	public void setBasicCount()
	{
		this.basicCount = true;
	}

	public boolean isBasicCount()
	{
		return this.basicCount;
	}

	public void setOutputColumns(String[] outputColumns)
	{
		this.outputColumns = outputColumns;
	}

	public void setPmBindings(ArrayList<String> pmBindings)
	{
		this.pmBindings = pmBindings;
	}

	public void setAggregateColumns(HashMap<String, String> aggregateColumns)
	{
		this.aggregateColumns = aggregateColumns;
	}
}
