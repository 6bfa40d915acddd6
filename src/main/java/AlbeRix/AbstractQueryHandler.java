/*
 * Base for query handlers. Subclasses must report whether they are open, decide whether they
 * accept a column layout, open against a connection, executor and table, and run SQL. The
 * transaction, fetch, close and release hooks do nothing by default, and fetch returns null.
 * Static helpers compare column layouts by name, join column names into one string, and run a
 * statement that must return at most one row.
 */
package AlbeRix;

abstract class AbstractQueryHandler {

    public abstract boolean isOpen();

    public abstract boolean accepts(ColumnMeta[] metaEntry);

    public abstract AbstractQueryHandler open(ConnectionConfig connection,
                                              Executor executor, TableRef meta, OpenOptions options);

    public abstract Object query(String sql, Handle ctx) throws Exception;

    public void begin() throws Exception {}

    public void commit() throws Exception {}

    public Handle fetch(FetchKey key, String query,
                                       String flags) throws Exception{ return null; }

    public void close(Handle id) throws Exception {}

    public void release(Handle ctx) throws Exception {}

    /**
     * True when both arrays have the same length and every name in b is found in a's column set,
     * so order does not matter: [x,y] against [y,x] gives true.
     */
    protected static boolean sameColumns(ColumnMeta[] a, ColumnMeta[] b) {
        if (a.length != b.length)
            return false;
        ColumnSet setA = new ColumnSet(a);
        for (int i = 0; i < a.length; i++) {
            if (!setA.containsColumn(b[i].getName()))
                return false;
        }
        return true;
    }

    /**
     * Joins the names with ", ", so [a,b] gives "a, b" and an empty array gives an empty string.
     */
    protected static String columnNames(ColumnMeta[] entries) {
        StringBuilder sb = new StringBuilder();
        for (ColumnMeta entry : entries) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(entry.getName());
        }
        return sb.toString();
    }    
    
	/**
	 * Returns the first row's values, sized to the cursor's column count, or null when no row
	 * comes back. A second row throws. The finally block closes the cursor before the statement
	 * and swallows close errors, so they cannot replace an exception already thrown.
	 */
	protected static Object[] fetchSingle(Executor executor, String query, ParameterList parameters) throws Exception{		
		Object[] vals= null;		
        ResultCursor scope = null;
        ExecutionContext statement = null;
		
		try{
	        statement = executor.prepare(new ParamSpec(SessionHolder.parse(query), 1));    
	        scope = executor.execute(statement, parameters, 0);
			
			if (scope.next()){
				vals = new Object[scope.getColumns().length];
	    		for (int i=0;i<vals.length;i++){
	    			vals[i] = scope.getValue(i);    			
	    		}    	        
	        
		        if (scope.next()){
		        	throw new Exception("More than one record retrieved from Server."); //NON-NLS
		        } //second iteration
		        
			} //first iteration
		} 
		finally{ 
			if (scope != null){
				try{scope.close();} catch(Exception ignore){}
			}
			if (statement != null){
				try{statement.close();} catch(Exception ignore){}
			}
		}
		
		return vals;	
	}
}
