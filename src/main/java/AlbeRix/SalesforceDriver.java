package AlbeRix;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver. URL: jdbc:salesforce:Name=Value;Name=Value;... with the connection
 * properties the driver reads (User, Password, SecurityToken, LoginURL, ...). Properties given
 * to DriverManager.getConnection add to those of the URL; the URL's win.
 */
public class SalesforceDriver implements Driver
{
    public static final String URL_PREFIX = "jdbc:salesforce:";
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;

    static
    {
        try
        {
            // Loading the class registers one instance, so Class.forName or service loading is
            // enough before DriverManager.getConnection.
            DriverManager.registerDriver(new SalesforceDriver());
        }
        catch (SQLException e)
        {
            // A failed registration fails the class load rather than leaving a driver that
            // DriverManager never sees.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url)
    {
        // The prefix match ignores case, so "JDBC:Salesforce:" is accepted, and a null URL is
        // refused.
        return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    /** Opens a connection: logs in and tests it. Null for a URL of another driver. */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        // Under the Driver contract, null tells DriverManager to try the next registered driver,
        // so a foreign URL must not throw.
        if (!acceptsURL(url))
            return null;
        return new SalesforceJdbcConnection(url, properties(url, info));
    }

    /** The properties of the URL and of info. */
    static Properties properties(String url, Properties info) throws SQLException
    {
        Properties props = new Properties();
        // Info goes in first so that URL entries of the same name replace it.
        if (info != null)
            props.putAll(info);
        try
        {
            Hashtable<String, String> fromUrl = FieldUtils.parseProperties(url.substring(URL_PREFIX.length()));
            Enumeration<String> names = fromUrl.keys();
            while (names.hasMoreElements())
            {
                String name = names.nextElement();
                props.setProperty(name, fromUrl.get(name));
            }
        }
        catch (AuthException e)
        {
            // Only the prefix is shown, because the rest of the URL may hold the Password. 08001
            // is the SQLState for a connection that could not be made.
            throw new SQLException("The URL " + URL_PREFIX + "... cannot be read: " + e.getMessage(), "08001", e);
        }
        return props;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        Properties props = properties(url, info);
        DriverPropertyInfo[] result = new DriverPropertyInfo[props.size()];
        int i = 0;
        for (String name : props.stringPropertyNames())
            result[i++] = new DriverPropertyInfo(name, props.getProperty(name));
        return result;
    }

    @Override
    public int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw unsupported("getParentLogger");
    }

    /** The error of a failed call as an SQLException carrying its message. */
    static SQLException toSqlException(Exception e, String sqlState)
    {
        // An SQLException passes through unchanged, keeping its own SQLState.
        if (e instanceof SQLException)
            return (SQLException) e;
        String message = e.getMessage();
        // An empty message falls back to toString, which at least names the exception class.
        if (message == null || message.length() == 0)
            message = e.toString();
        return new SQLException(message, sqlState, e);
    }

    static SQLFeatureNotSupportedException unsupported(String method)
    {
        return new SQLFeatureNotSupportedException(method + " is not supported.");
    }

    /** Wrapper.unwrap of the driver's JDBC objects: the object itself when it is an iface. */
    static <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException
    {
        if (iface.isInstance(wrapper))
            return iface.cast(wrapper);
        throw new SQLException("Not a wrapper for " + iface.getName() + ".");
    }
}
