/*
 * Prepares and runs one SessionHolder query on a connection through a SalesforceExecModel. Callers
 * set the connection and query, and optionally mode and option, then call prepare to build the
 * model and statement, and only then call execute. The overload taking a QueryRequest does all of
 * these steps itself and returns a cursor. close drops the statement and model, so prepare must
 * run again before the next execute.
 */
package AlbeRix;

/**
 * Runs one parsed query on a connection through the SQL engine.
 */
public class QueryExecutor {
    private ConnectionConfig connection;
    private SessionHolder query;
    private int mode;
    private int option;
    private SalesforceExecModel model;
    private ExecutionContext statement;

    public void setConnection(ConnectionConfig connection) {
        this.connection = connection;
    }

    public void setQuery(SessionHolder query) {
        this.query = query;
    }

    /**
     * 1 reads only the columns of the result.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public void prepare() throws AuthException {
        // Only the connection and the query are checked here; mode and option may stay at their
        // default of 0.
        if (connection == null || query == null)
            throw new AuthException("QueryExecutor", "The connection and the query must be set before the query is prepared.");
        try {
            model = new SalesforceExecModel(connection, connection.getDataAccess());
            statement = model.createStatement(new QueryInfo(query, option));
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthException("QueryExecutor", String.valueOf(e.getMessage()), e);
        }
    }

    public QueryResult execute(ParameterList params) throws AuthException {
        if (statement == null)
            throw new AuthException("QueryExecutor", "The query is not prepared.");
        DataResult result = null;
        try {
            // Mode 1 passes 0 as the last argument and every other mode passes -1.
            result = model.executeStatement(statement, params, mode == 1 ? 0 : -1);
            return new QueryResult(ResultState.Complete, result.getColumns());
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthException("QueryExecutor", String.valueOf(e.getMessage()), e);
        } finally {
            // The result is closed whether the columns were read or an exception was thrown; a
            // failure while closing is swallowed so it cannot replace the returned value or the
            // original exception.
            if (result != null) {
                try {
                    result.close();
                } catch (Exception ignore) {
                    // the columns are read already
                }
            }
        }
    }

    /**
     * Runs the statement of the request and returns a cursor over its rows (flags 0: default
     * behaviour).
     */
    public ResultCursor execute(QueryRequest request, QueryOptions options, int flags) throws AuthException {
        setConnection(request.getConnection());
        setQuery(new SessionHolder(request.getStatement().getQuery().getSelect()));
        setOption(request.getStatement().getFlags());
        prepare();
        try {
            // The cursor keeps the live result, so unlike the other execute method this one does
            // not close it.
            return new DataResultCursor(model.executeStatement(statement, new ParameterList(), -1), false, null);
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthException("QueryExecutor", String.valueOf(e.getMessage()), e);
        }
    }

    public void close() throws Exception {
        if (statement != null)
            statement.close();
        // With the statement cleared, a later execute(ParameterList) fails with "not prepared".
        statement = null;
        model = null;
    }
}
