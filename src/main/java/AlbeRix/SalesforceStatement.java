/*
 * Runs SQL through the owning connection's prepare and execute calls and keeps one current result:
 * either a SalesforceResultSet, when the result has columns, or an update count. That state, with
 * -1 meaning no update count, is reset by closeResult before each execution, when moving past the
 * result, and on close. Most methods first check that both this statement and its connection are
 * open. The maxRows limit is passed into each execution. Batches, cancel, timeouts, generated keys
 * and the other optional features throw through unsupported.
 */
package AlbeRix;

import static AlbeRix.SalesforceDriver.unsupported;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A JDBC statement: hands its SQL to the connection's SalesforceExecModel and reads the result
 * through a forward-only, read-only result set.
 */
public class SalesforceStatement implements Statement
{
    private final SalesforceJdbcConnection connection;
    /**
     * The current result set; null after an update, after closeResult, or before the first
     * execution.
     */
    private SalesforceResultSet resultSet;
    /**
     * -1 follows the JDBC convention for "no update count is current".
     */
    private int updateCount = -1;
    /**
     * 0 means no limit. The value is passed to the connection's execute on each run.
     */
    private int maxRows;
    private int fetchSize;
    private boolean closed;

    SalesforceStatement(SalesforceJdbcConnection connection)
    {
        this.connection = connection;
    }

    private void checkOpen() throws SQLException
    {
        if (this.closed)
            throw new SQLException("The statement is closed.");
        // The connection is checked after the statement's own flag, so a closed connection also
        // makes an open statement unusable.
        this.connection.checkOpen();
    }

    /** Runs the SQL; the result set or the update count becomes the current result. */
    @Override
    public boolean execute(String sql) throws SQLException
    {
        checkOpen();
        // Any result set from an earlier execution is closed before new SQL runs, and the update
        // count goes back to -1.
        closeResult();
        ExecutionContext statement = this.connection.prepare(sql);
        DataResult result = this.connection.execute(statement, this.maxRows);
        ColumnMeta[] columns = result.getColumns();
        // A result counts as a query result only when it has at least one column. A null or empty
        // column array takes the update-count path.
        if (columns != null && columns.length > 0)
        {
            // The result and its prepared context are handed to the result set and left open here,
            // unlike the update path below, which closes and finishes them at once.
            this.resultSet = new SalesforceResultSet(this, result, statement);
            return true;
        }
        this.updateCount = result.getUpdateCount();
        try
        {
            // A failure while closing becomes an SQLException with SQLSTATE HY000 (general error).
            // The finally block still calls finish on the connection whether or not close throws.
            result.close();
        }
        catch (Exception e)
        {
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        finally
        {
            this.connection.finish(statement);
        }
        return false;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        // When this throws, the SQL has already run as an update; only the kind of result was
        // wrong.
        if (!execute(sql))
            throw new SQLException("The statement did not return a result set.");
        return this.resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        // The unexpected result set is closed before throwing, so no open result is left behind on
        // this statement.
        if (execute(sql))
        {
            closeResult();
            throw new SQLException("The statement returned a result set.");
        }
        return this.updateCount;
    }

    private void closeResult() throws SQLException
    {
        if (this.resultSet != null)
            this.resultSet.close();
        this.resultSet = null;
        this.updateCount = -1;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        return this.resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        checkOpen();
        return this.updateCount;
    }

    /** Each statement has one result: moving on closes it. */
    @Override
    public boolean getMoreResults() throws SQLException
    {
        checkOpen();
        // After closeResult the update count is -1, which together with the false return tells a
        // JDBC caller that there are no more results.
        closeResult();
        return false;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        checkOpen();
        return this.connection;
    }

    /**
     * Unlike getConnection, this skips checkOpen, so code in the package can reach the connection
     * even after this statement is closed.
     */
    SalesforceJdbcConnection getJdbcConnection()
    {
        return this.connection;
    }

    @Override
    public void close() throws SQLException
    {
        // A second close does nothing. The current result is closed before the flag is set, so its
        // own close can still see an open statement.
        if (this.closed)
            return;
        closeResult();
        this.closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return this.closed;
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        checkOpen();
        return this.maxRows;
    }

    /** Limits the rows of the next results; 0 means no limit. */
    @Override
    public void setMaxRows(int max) throws SQLException
    {
        checkOpen();
        // A new limit applies from the next execute; a result that is already open keeps the limit
        // it was run with.
        if (max < 0)
            throw new SQLException("The maximum number of rows must not be negative.");
        this.maxRows = max;
    }

    /** A hint only: the operations read Salesforce's pages as they come. */
    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        checkOpen();
        if (rows < 0)
            throw new SQLException("The fetch size must not be negative.");
        this.fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        checkOpen();
        return this.fetchSize;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        checkOpen();
        // These fixed answers describe the only kind of result set this statement builds:
        // forward-only and read-only.
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        checkOpen();
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        checkOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    /** No warnings are kept: problems are thrown. */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        checkOpen();
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        checkOpen();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return SalesforceDriver.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // not supported by the driver
    @Override
    public void addBatch(String sql) throws SQLException { throw unsupported("addBatch"); }
    @Override
    public void cancel() throws SQLException { throw unsupported("cancel"); }
    @Override
    public void clearBatch() throws SQLException { throw unsupported("clearBatch"); }
    @Override
    public void closeOnCompletion() throws SQLException { throw unsupported("closeOnCompletion"); }
    /**
     * Only the single-argument execute and executeUpdate work; every overload that takes
     * generated-key arguments throws.
     */
    @Override
    public boolean execute(String sql, String[] values) throws SQLException { throw unsupported("execute"); }
    @Override
    public boolean execute(String sql, int value) throws SQLException { throw unsupported("execute"); }
    @Override
    public boolean execute(String sql, int[] values) throws SQLException { throw unsupported("execute"); }
    @Override
    public int[] executeBatch() throws SQLException { throw unsupported("executeBatch"); }
    @Override
    public int executeUpdate(String sql, String[] values) throws SQLException { throw unsupported("executeUpdate"); }
    @Override
    public int executeUpdate(String sql, int value) throws SQLException { throw unsupported("executeUpdate"); }
    @Override
    public int executeUpdate(String sql, int[] values) throws SQLException { throw unsupported("executeUpdate"); }
    @Override
    public ResultSet getGeneratedKeys() throws SQLException { throw unsupported("getGeneratedKeys"); }
    @Override
    public int getMaxFieldSize() throws SQLException { throw unsupported("getMaxFieldSize"); }
    @Override
    public boolean getMoreResults(int value) throws SQLException { throw unsupported("getMoreResults"); }
    @Override
    public int getQueryTimeout() throws SQLException { throw unsupported("getQueryTimeout"); }
    @Override
    public int getResultSetHoldability() throws SQLException { throw unsupported("getResultSetHoldability"); }
    @Override
    public boolean isCloseOnCompletion() throws SQLException { throw unsupported("isCloseOnCompletion"); }
    @Override
    public boolean isPoolable() throws SQLException { throw unsupported("isPoolable"); }
    @Override
    public void setCursorName(String name) throws SQLException { throw unsupported("setCursorName"); }
    @Override
    public void setEscapeProcessing(boolean flag) throws SQLException { throw unsupported("setEscapeProcessing"); }
    @Override
    public void setFetchDirection(int value) throws SQLException { throw unsupported("setFetchDirection"); }
    @Override
    public void setMaxFieldSize(int value) throws SQLException { throw unsupported("setMaxFieldSize"); }
    @Override
    public void setPoolable(boolean flag) throws SQLException { throw unsupported("setPoolable"); }
    @Override
    public void setQueryTimeout(int value) throws SQLException { throw unsupported("setQueryTimeout"); }
}
