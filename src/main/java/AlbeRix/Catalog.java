/*
 * Keeps the database and schema entries given at construction, added in array order to its own
 * lists, together with the server context. The getters return those same lists rather than copies,
 * so additions made through one caller are seen by all.
 */
package AlbeRix;

public final class Catalog {
	
	private ExpressionList<SchemaEntry> schemaList = new ExpressionList<SchemaEntry>();
	private ExpressionList<DatabaseEntry> databaseList = new ExpressionList<DatabaseEntry>();
    
    private ServerContext provider;

	/**
	 * A null array for either list throws NullPointerException from its for-each loop.
	 */
	public Catalog(DatabaseEntry[] databases, SchemaEntry[] schemas, ServerContext provider) {
		for(SchemaEntry result : schemas) {
			schemaList.add(result);
        }
		for(DatabaseEntry database : databases) {
			databaseList.add(database);
        }
        
        this.provider = provider;
	}
    
	public ExpressionList<SchemaEntry> getSchemas() {
		return schemaList;
	}
    
	public ExpressionList<DatabaseEntry> getDatabases() {
		return databaseList;
	}
    
    public ServerContext getProvider() {
        return provider;
    }
    
}
