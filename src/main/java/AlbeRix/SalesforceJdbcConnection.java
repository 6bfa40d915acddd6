/*
 * Implements a JDBC Connection over the Salesforce data access by routing SQL to a
 * SalesforceExecModel. The constructor copies the merged properties into a ConnectionConfig,
 * applies adapter options and a logger, then builds the data access and the exec model and opens
 * the exec model, so a returned connection is already logged in. Statements reach the session only
 * through prepare, execute and finish, in that order. A closed flag, checked by checkOpen, guards
 * most calls. Anything beyond forward-only, read-only statements in auto-commit mode throws
 * SQLFeatureNotSupportedException.
 */
package AlbeRix;

import static AlbeRix.SalesforceDriver.unsupported;

import java.io.PrintStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection: the ConnectionConfig with the connection properties, the Salesforce data
 * access and the SalesforceExecModel over it. Opening it logs in and tests the session.
 * Statements hand their SQL to the exec model. Salesforce commits every call, so the connection
 * is always in auto-commit mode.
 */
public class SalesforceJdbcConnection implements Connection
{
    /**
     * The URL exactly as passed to connect; only getUrl reads it.
     */
    private final String url;
    /**
     * Holds a copy of every connection property plus the logger, and after construction the exec
     * model as its data access.
     */
    private final ConnectionConfig config;
    private final SalesforceDataAccess dataAccess;
    private final SalesforceExecModel execModel;
    /**
     * Set to true once by close and never cleared; checkOpen and isValid read it.
     */
    private boolean closed;

    /**
     * props must not be null, because stringPropertyNames is called on it;
     * SalesforceDriver.properties always passes a fresh Properties.
     */
    SalesforceJdbcConnection(String url, Properties props) throws SQLException
    {
        this.url = url;
        this.config = new ConnectionConfig();
        for (String name : props.stringPropertyNames())
            this.config.setProperty(name, props.getProperty(name));
        // the adapter options a connection sets are listed by sys_options
        for (AdapterOption option : AdapterOption.values())
        {
            // Names match enum constant names exactly, since Properties lookup is case-sensitive.
            // The value goes to the static AdapterSettings.instance rather than to this
            // connection's config.
            if (props.getProperty(option.name()) != null)
                AdapterSettings.instance.setOption(option, props.getProperty(option.name()));
        }
        // driver messages are not written anywhere unless a log is configured; JAVALOG://name is a java.util.logging Logger
        String logfile = this.config.getProperty("Logfile");
        // The prefix test is case-sensitive, and Verbosity defaults to 1. Any other Logfile value,
        // including an ordinary file path, falls to the else branch: a level-0 logger with no
        // output stream.
        if (logfile != null && logfile.startsWith("JAVALOG://"))
            this.config.setLogger(new TraceLogger(this.config.getInt("Verbosity", 1), new JavaLogWriter("Salesforce", logfile, null)));
        else
            this.config.setLogger(new TraceLogger(0, (PrintStream) null));
        // Created outside the try, so a failure here is not turned into an 08001 SQLException the
        // way later failures are.
        this.dataAccess = new SalesforceDataAccess(this.config);
        try
        {
            // setDataAccess runs before open, so the config already points to the exec model while
            // the login and test run.
            this.execModel = new SalesforceExecModel(this.config, this.dataAccess);
            // the exec model is the connection's top data access
            this.config.setDataAccess(this.execModel);
            this.execModel.open();
        }
        catch (Exception e)
        {
            // Any failure while opening surfaces as SQLState 08001. An SQLException thrown inside
            // keeps its own state, because toSqlException returns it unchanged.
            throw SalesforceDriver.toSqlException(e, "08001");
        }
    }

    public String getUrl()
    {
        return this.url;
    }

    public ConnectionConfig getConfig()
    {
        return this.config;
    }

    public SalesforceDataAccess getDataAccess()
    {
        return this.dataAccess;
    }

    /**
     * Every method that calls this fails with SQLState 08003 after close.
     */
    void checkOpen() throws SQLException
    {
        if (this.closed)
            throw new SQLException("The connection is closed.", "08003");
    }

    /** Parses the SQL (with QueryPassthrough, SOQL) and makes the exec model's statement for it. */
    ExecutionContext prepare(String sql) throws SQLException
    {
        checkOpen();
        try
        {
            // Filled either by the SQL parser or, in passthrough mode, from the raw SOQL text.
            SessionHolder query;
            try
            {
                query = SessionHolder.parse(sql);
            }
            catch (AuthException e)
            {
                // Without QueryPassthrough the parse error is rethrown and reported as SQLState
                // 42000 below.
                if (!this.config.isQueryPassthrough())
                    throw e;
                // SOQL that is no SQL goes as it stands; only its object is read from it
                query = new SessionHolder(new QueryFilter(new TableRef(new SoqlSchemaParser().parse(sql).getFromTableName(), null)), OperationType.SELECT, sql);
            }
            // Both branches reach this call, so the exec model always gets a QueryInfo even for
            // unparsed SOQL.
            return this.execModel.createStatement(new QueryInfo(query, 0));
        }
        catch (Exception e)
        {
            // Parse and statement-creation errors share SQLState 42000.
            throw SalesforceDriver.toSqlException(e, "42000");
        }
    }

    /** Runs the statement through the exec model; limit 0 reads every row. */
    DataResult execute(ExecutionContext statement, int limit) throws SQLException
    {
        checkOpen();
        // Stats are keyed by this connection's identity hash in hex plus the statement id; an
        // identity hash of 305419896 gives the key "12345678".
        QueryStat stat = QueryStatsRegistry.start(Integer.toHexString(System.identityHashCode(this)), String.valueOf(statement.getId()),
            statement.getQueryInfo().getSession().getText());
        try
        {
            DataResult result = this.execModel.executeStatement(statement, new ParameterList(), limit);
            // A negative update count, such as -1 for a query, is clamped, so Math.max(-1, 0)
            // records 0 affected rows.
            stat.affectedRows = Math.max(result.getUpdateCount(), 0);
            return result;
        }
        catch (Exception e)
        {
            // The statement is finished before the error is rethrown. finish never throws, so the
            // caller always sees the execution error, not a cleanup error.
            finish(statement);
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
        finally
        {
            // Runs on both success and failure. The stat stays registered, and only its running
            // flag changes.
            stat.running = false;
        }
    }

    /** Ends the statement: the exec model and the statement drop its state. */
    void finish(ExecutionContext statement)
    {
        // The exec model drops its state before the statement closes itself.
        try
        {
            this.execModel.finishStatement(statement);
            statement.close();
        }
        catch (Exception e)
        {
            // Cleanup errors are only logged, at level 2; with the level-0 logger set up by
            // default they produce no output.
            TraceLogger logger = this.config.getLogger();
            if (logger != null)
                logger.log(2, "Driver", "Error when finishing a statement: " + StringUtil.describe(e));
        }
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        checkOpen();
        return new SalesforceStatement(this);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // Only forward-only, read-only statements are accepted; anything else throws
        // SQLFeatureNotSupportedException.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
            throw unsupported("Scrollable or updatable result sets");
        return createStatement();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        // Holdability is ignored; only type and concurrency are checked.
        return createStatement(resultSetType, resultSetConcurrency);
    }

    /** Forgets the session; closing twice does nothing. */
    @Override
    public void close() throws SQLException
    {
        if (this.closed)
            return;
        // The flag is set before the exec model closes, so if closing throws, the connection still
        // counts as closed and a second call returns at once.
        this.closed = true;
        try
        {
            this.execModel.close();
        }
        catch (Exception e)
        {
            throw SalesforceDriver.toSqlException(e, "HY000");
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return this.closed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // Validity comes from the closed flag alone: no call goes to Salesforce, and the timeout
        // is only range-checked.
        if (timeout < 0)
            throw new SQLException("The timeout must not be negative.");
        return !this.closed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return new SalesforceDatabaseMetaData(this);
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        checkOpen();
        return true;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkOpen();
        // setAutoCommit(true) is accepted and does nothing; only false is refused.
        if (!autoCommit)
            throw unsupported("Transactions");
    }

    @Override
    public void commit() throws SQLException
    {
        checkOpen();
        // Rejected because auto-commit cannot be turned off, so there is never a pending
        // transaction to commit.
        throw new SQLException("The connection is in auto-commit mode.");
    }

    @Override
    public void rollback() throws SQLException
    {
        checkOpen();
        throw new SQLException("The connection is in auto-commit mode.");
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        checkOpen();
        // Matches the missing transaction support: no isolation level applies.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        checkOpen();
        return false;
    }

    @Override
    public String getCatalog() throws SQLException
    {
        checkOpen();
        // Read from the config, which the connection properties filled.
        return this.config.getCatalog();
    }

    @Override
    public String getSchema() throws SQLException
    {
        checkOpen();
        return this.config.getSchema();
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
        // Unwraps only to an interface or class this connection already implements.
        return SalesforceDriver.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        // Throws even on an open connection and does not call checkOpen, so a closed connection
        // gives the same error.
        throw new SQLClientInfoException("setClientInfo is not supported.", null);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        throw new SQLClientInfoException("setClientInfo is not supported.", null);
    }

    // not supported by the driver
    @Override
    public void abort(Executor executor) throws SQLException { throw unsupported("abort"); }
    /**
     * Each of these throws SQLFeatureNotSupportedException naming the method, without checking
     * whether the connection is closed.
     */
    @Override
    public Array createArrayOf(String name, Object[] values) throws SQLException { throw unsupported("createArrayOf"); }
    @Override
    public Blob createBlob() throws SQLException { throw unsupported("createBlob"); }
    @Override
    public Clob createClob() throws SQLException { throw unsupported("createClob"); }
    @Override
    public NClob createNClob() throws SQLException { throw unsupported("createNClob"); }
    @Override
    public SQLXML createSQLXML() throws SQLException { throw unsupported("createSQLXML"); }
    @Override
    public Struct createStruct(String name, Object[] values) throws SQLException { throw unsupported("createStruct"); }
    @Override
    public Properties getClientInfo() throws SQLException { throw unsupported("getClientInfo"); }
    @Override
    public String getClientInfo(String name) throws SQLException { throw unsupported("getClientInfo"); }
    @Override
    public int getHoldability() throws SQLException { throw unsupported("getHoldability"); }
    @Override
    public int getNetworkTimeout() throws SQLException { throw unsupported("getNetworkTimeout"); }
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported("getTypeMap"); }
    @Override
    public String nativeSQL(String sql) throws SQLException { throw unsupported("nativeSQL"); }
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported("prepareCall"); }
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported("prepareCall"); }
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported("prepareCall"); }
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported("prepareStatement"); }
    @Override
    public PreparedStatement prepareStatement(String sql, String[] values) throws SQLException { throw unsupported("prepareStatement"); }
    @Override
    public PreparedStatement prepareStatement(String sql, int value) throws SQLException { throw unsupported("prepareStatement"); }
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw unsupported("prepareStatement"); }
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw unsupported("prepareStatement"); }
    @Override
    public PreparedStatement prepareStatement(String sql, int[] values) throws SQLException { throw unsupported("prepareStatement"); }
    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported("releaseSavepoint"); }
    @Override
    public void rollback(Savepoint savepoint) throws SQLException { throw unsupported("rollback"); }
    @Override
    public void setCatalog(String name) throws SQLException { throw unsupported("setCatalog"); }
    @Override
    public void setHoldability(int value) throws SQLException { throw unsupported("setHoldability"); }
    @Override
    public void setNetworkTimeout(Executor executor, int value) throws SQLException { throw unsupported("setNetworkTimeout"); }
    @Override
    public void setReadOnly(boolean flag) throws SQLException { throw unsupported("setReadOnly"); }
    @Override
    public Savepoint setSavepoint() throws SQLException { throw unsupported("setSavepoint"); }
    @Override
    public Savepoint setSavepoint(String name) throws SQLException { throw unsupported("setSavepoint"); }
    @Override
    public void setSchema(String name) throws SQLException { throw unsupported("setSchema"); }
    @Override
    public void setTransactionIsolation(int value) throws SQLException { throw unsupported("setTransactionIsolation"); }
    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported("setTypeMap"); }
}
