package AlbeRix;

public final class Catalog {
	
	private ExpressionList<Schema> schemaList = new ExpressionList<Schema>();
	private ExpressionList<Database> databaseList = new ExpressionList<Database>();
    
    private ServerContext provider;

	/**
	 * The order of the given arrays is kept in both lists.
	 */
	public Catalog(Database[] databases, Schema[] schemas, ServerContext provider) {
		for(Schema result : schemas) {
			schemaList.add(result);
        }
		for(Database database : databases) {
			databaseList.add(database);
        }
        
        this.provider = provider;
	}
    
	public ExpressionList<Schema> getSchemas() {
		return schemaList;
	}
    
	public ExpressionList<Database> getDatabases() {
		return databaseList;
	}
    
    public ServerContext getProvider() {
        return provider;
    }
    
}
