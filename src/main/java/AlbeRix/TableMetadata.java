/*
 * Describes one table or view: its name and kind are fixed at construction, while alias, column
 * definitions, index definitions and description are set later and stay null until then.
 */
package AlbeRix;

import java.util.List;

class TableMetadata
{
	// columnType of a table and of a view
	public static final int TABLE = 0;
	public static final int VIEW = 1;

	private String name;
	private String alias;
	/**
	 * Set only by the constructor; any int is stored without checking it against TABLE or VIEW.
	 */
	private int columnType;
	private List<ColumnDef> columns;
	private List<IndexDef> indexes;
	private String description;

	public String getName()
	{
		return name;
	}

	public int getColumnType()
	{
		return columnType;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String value)
	{
		alias = value;
	}

	public List<ColumnDef> getColumns()
	{
		return columns;
	}

	public void setColumns(List<ColumnDef> value)
	{
		columns = value;
	}

	public List<IndexDef> getIndexes()
	{
		return indexes;
	}

	public void setIndexes(List<IndexDef> value)
	{
		indexes = value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String value)
	{
		description = value;
	}

	public TableMetadata(String name,int columnType)
	{
		this.name = name;
		this.columnType = columnType;
	}
}
