/*
 * Exposes user-defined views as schema entries: each name in viewNames is paired with the SQL text
 * at the same index in viewQueries. Subclasses fill both arrays through ensureLoaded, which every
 * public lookup calls first, and they decide access through checkPermission. Column metadata for a
 * view is worked out lazily: its query is parsed, checked for view cycles and run through a
 * QueryExecutor. Each result column is copied under the requested catalog, schema and view names
 * and cached by view index. expandNestedView swaps a view reference for a nested-query table
 * reference that carries the view's parsed SELECT.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

abstract class AbstractViewSchemaProxy extends SchemaProxy {


    /**
     * Index-aligned with viewQueries and columnCache; the position StringUtil.indexOf finds here
     * is used to read all three arrays.
     */
    protected String[]
    viewNames;
	
	// SQL queries for each of the views
	protected String viewQueries[];
	// Cached columns of each view
	protected ColumnMeta[][] columnCache;
    /**
     * Supplies the connection for the column query and the caseInsensitive setting that decides
     * name normalization.
     */
    protected ConnectionConfig dataContext;
    /**
     * getViewColumns answers only for this schema, compared ignoring case; it stays null until
     * setSchemaName is called.
     */
    protected String schemaName;
	// Indicates if the Views have been loaded;
	protected boolean loaded;


    public AbstractViewSchemaProxy(ConnectionConfig dataContext) {
        this.dataContext = dataContext;
    }

    @Override
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
	
	@Override
	public String[] getViewNames(String name) throws Exception {
		ensureLoaded();
		return viewNames;
	}

	@Override
	public ColumnMeta[] getViewColumns(String catalog, String schema,
			String view) throws Exception {
        ensureLoaded();
		if(StringUtil.isNullOrEmpty(view)) {
			return null;
		}
        if(!StringUtil.equalsIgnoreCase(schema, schemaName)) {
            return null;
        }
		int ndx = StringUtil.indexOf(viewNames, view);
		if(ndx < 0) {
			return null;
		}
		// The cache is allocated on first use with one slot per view name, so it matches the size
		// viewNames had at that moment.
		if(columnCache == null) {
			columnCache = new ColumnMeta[viewNames.length][];
        }
		ColumnMeta[] cols = columnCache[ndx];
		// A null slot means the view has not been resolved yet; after the first call the same
		// array is returned from the cache.
		if(cols == null) {
			ColumnMeta[] temps = resolveViewColumns(viewQueries[ndx]);
			cols = new ColumnMeta[temps.length];

            // Catalog, schema and view are normalized once so that every copied column carries the
            // same normalized names.
            boolean isCaseInsensitive = dataContext.settings.caseInsensitive;
			if (isCaseInsensitive) {
			    catalog = StringUtil.normalizeCase(catalog);
                schema = StringUtil.normalizeCase(schema);
                view = StringUtil.normalizeCase(view);
            }

			for(int i = 0; i < temps.length; i++)
			{
				ColumnMeta tempCol = temps[i];
		        String actualName = tempCol.getName();

                if (isCaseInsensitive) {
                    actualName = StringUtil.normalizeCase(actualName);
                }

                // Type, size, digits, nullability and the other attributes come unchanged from the
                // resolved column; only the owner names and the column name, each passed twice,
                // are replaced.
                cols[i] = ColumnMeta.copyWith(tempCol, tempCol.getCatalog(), catalog, schema, view, view,
		                actualName, actualName,
		                tempCol.getType(), tempCol.getSize(), tempCol.getDigits(), tempCol.getDecimals(),
		                tempCol.isNullable(), tempCol.isCalculated(), tempCol.isUpdateable(),
		                tempCol.getDefaultValue(), tempCol.getComment(), tempCol.isCaseSensitive(),
		                tempCol.getReference(), tempCol.getRelationship(), tempCol.getPicklistValues(),
                        tempCol.getRawType());
            }

            // cache the view's columns
			columnCache[ndx] = cols;
		}
		return cols;
	}

	@Override
	public TableRef expandNestedView(TableRef table, boolean forUpdate)
	        throws Exception
	{
		ensureLoaded();
		// A read of a table in another schema comes back unchanged; for an update the schema check
		// is skipped and only the name lookup decides.
		if(!forUpdate && !StringUtil.equalsIgnoreCase(table.getSchema(), schemaName))
			return table;
		int ndx = StringUtil.indexOf(viewNames, table.getName());
		if(ndx < 0)
			return table;
		SessionHolder sessionHolder = parseViewQuery(viewQueries[ndx]);
		// The new reference is named "NESTED_QUERY" plus the view name (a view Orders becomes
		// NESTED_QUERYOrders). It keeps the original alias, join, columns, filter, limit and
		// offset and takes its SELECT from the view query.
		return TableRef.create(table.getCatalog(), table.getSchema(), "NESTED_QUERY"
				+ table.getName()).
		        withAlias(table.getAlias()).withJoin(table.getJoin()).
		        withColumns(table.getColumns()).withSelect(sessionHolder.getSelect()).
		        withFilter(table.getFilter()).withLimit(table.getLimit()).
		        withOffset(table.getOffset()).build();
	}

	@Override
	public boolean isLoaded() {
		return loaded;
    }
	
	@Override
	public boolean canRead(String tableName, QueryDefinition userContext) throws Exception {
		// Permission code 0 is used for read, 1 for write and 2 for delete; canDelete passes no
		// user context.
		return checkPermission(0, tableName, userContext);
    }
	
	@Override
	public boolean canWrite(String tableName, QueryDefinition userContext) throws Exception {
		return checkPermission(1, tableName, userContext);
    }
	
	@Override
	public boolean canDelete(String tableName) throws Exception {
		return checkPermission(2, tableName, null);
    }
	
	/**
	 * Must fill viewNames and viewQueries before they are read; each public lookup here calls it
	 * first.
	 */
	protected abstract void ensureLoaded() throws Exception ;
	protected abstract boolean checkPermission(int permission, String tableName,
			QueryDefinition userContext) throws Exception ;

    /**
     * Throws if two views share the same name, ignoring case.
     */
    protected void validateViewNames() throws SchemaException {
        // A null name array passes, and null names inside it are skipped.
        if (viewNames != null) {
            // The case-insensitive ordering makes "Sales" and "SALES" the same key, so the second
            // one triggers the error.
            TreeMap<String,String> definedViewNames = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

            for(int i = 0; i < viewNames.length; i++) {
                String viewName = viewNames[i];

                if(viewName != null) {
                    if(definedViewNames.containsKey(viewName)) {
                        Exception exception = ErrorFactory.create("SchemaProxy",
                                "Invalid User Defined View configuration. There are multiple views with the name: {0}",
                                new Object[]{viewName});
                        throw new SchemaException("SchemaProxy", exception.getMessage(), exception);
                    }
                    definedViewNames.put(viewName, viewName);
                }
            }
        }
    }

    /**
     * Default does nothing; loading happens through ensureLoaded.
     */
    public void load() throws Exception {
    }
	
	/**
	 * Parses the view SQL, rejects a query the cycle checker flags, then runs it with no
	 * parameters and returns only the columns of the result. An AuthException is rewrapped as a
	 * view-column error, and the result and executor are closed in the finally block even when
	 * execution fails.
	 */
	private ColumnMeta[] resolveViewColumns(String sql)	throws Exception {
		QueryResult columnsResult = null;
		QueryExecutor queryExecutor = null;
		SessionHolder sessionHolder = parseViewQuery(sql);
		List<SchemaProxy> views = new ArrayList<SchemaProxy>();
		views.add(this);
		// Only this proxy is passed in, so a cycle reported here means the view query reaches
		// views defined by this same proxy.
		ViewCycleChecker cycleChecker = new ViewCycleChecker(true, false);
		cycleChecker.check(views, sessionHolder);
		if(cycleChecker.hasCycle())
		{
			throw ErrorFactory.create("CustomizedSchemaDataContext",
					"The query \"{0}\" is an invalid user defined view's query. The query contains other user defined views.", new Object[] {sql});
		}
		try {
			queryExecutor = new QueryExecutor();
			queryExecutor.setConnection(dataContext);
			queryExecutor.setQuery(sessionHolder);
			queryExecutor.setMode(1);
			// prepare is called after the connection and query are set on the executor.
			queryExecutor.prepare();
			queryExecutor.setOption(2);
			columnsResult = queryExecutor.execute(new ParameterList());
			return columnsResult.getColumns();
		} catch (AuthException e) {
			throw ErrorFactory.create("CustomizedSchemaDataContext",
					"Retrieving view columns failed.", e, new Object[0]);
		} finally {
			if (columnsResult != null)
				columnsResult.close();
			if (queryExecutor != null)
				queryExecutor.close();
		}
	}

	/**
	 * Rejects null SQL, text that fails to parse and statements without a SELECT; expandNestedView
	 * goes through it too, so expansion fails in the same ways.
	 */
	private SessionHolder parseViewQuery(String sql)
			throws Exception {
		if(sql == null) {
			throw ErrorFactory.create("ViewDefinition",
					"The defined query is null.", new Object[0]);
		}
		SessionHolder sessionHolder = SessionHolder.parse(sql);
		if(sessionHolder.error != null) {
			throw ErrorFactory.create("ViewDefinition",
					"Invalid view query. Query:{0}, Error:{1}", new Object[] {
							sessionHolder.getText(),
							StringUtil.describe(sessionHolder.error) });
		}
		if(sessionHolder.getSelect() == null) 
		{
			throw ErrorFactory.create("ViewDefinition", 
					"The view query must be a select query. Query:{0}.", new Object[] {sessionHolder.getText()});
		}
		return sessionHolder;
	}	

}
