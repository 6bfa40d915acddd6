package AlbeRix;

import java.util.Hashtable;

/** The open driver connection: its options and its logger. */
public class ConnectionConfig
{
    private final Hashtable<SessionKey, Object> options = new Hashtable<SessionKey, Object>();
    private TraceLogger logger;

    public Object get(SessionKey key)
    {
        return this.options.get(key);
    }

    public void set(SessionKey key, Object value)
    {
        if (value == null)
            this.options.remove(key);
        else
            this.options.put(key, value);
    }

    // connection properties by name, ignoring case
    private final java.util.TreeMap<String, String> properties = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final java.util.ArrayList<Object> translators = new java.util.ArrayList<Object>();
    private DataAccess dataAccess;
    private NativeExecutor nativeExecutor;
    private Object bindingContext;
    public final SessionSettings settings = new SessionSettings(this);

    public String getProperty(String name)
    {
        return this.properties.get(name);
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        String value = getProperty(name);
        return value == null || value.trim().length() == 0 ? defaultValue : "true".equalsIgnoreCase(value.trim());
    }

    public void setProperty(String name, String value)
    {
        if (value == null)
            this.properties.remove(name);
        else
            this.properties.put(name, value);
    }

    public String getStringProperty(ConnectionProperties key, String defaultValue)
    {
        String value = getProperty(key.name());
        return (value == null) ? defaultValue : value;
    }

    public int getIntProperty(ConnectionProperties key, int defaultValue)
    {
        String value = getProperty(key.name());
        if (value == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** A setting given as "true"/"false" (or 1/0); the default when absent or other text. */
    public boolean getProperty(ConfigKey key, boolean defaultValue)
    {
        String value = getProperty(key.name());
        if (value == null)
            return defaultValue;
        value = value.trim();
        if (value.equalsIgnoreCase("true") || value.equals("1"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equals("0"))
            return false;
        return defaultValue;
    }

    public boolean isQueryPassthrough()
    {
        String value = getProperty("QueryPassthrough");
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    public DataAccess getDataAccess()
    {
        return this.dataAccess;
    }

    public void setDataAccess(DataAccess dataAccess)
    {
        this.dataAccess = dataAccess;
    }

    /** Tells the SQL engine what the source can run. */
    public NativeExecutor getNativeExecutor()
    {
        return this.nativeExecutor;
    }

    public void setNativeExecutor(NativeExecutor nativeExecutor)
    {
        this.nativeExecutor = nativeExecutor;
    }

    /** Context handed to SessionHolder.bind for statements built by the engine. */
    public Object getBindingContext()
    {
        return this.bindingContext;
    }

    public void setBindingContext(Object bindingContext)
    {
        this.bindingContext = bindingContext;
    }

    public void addTranslator(Object translator)
    {
        this.translators.add(translator);
    }

    /** The tables of the source matching the names (null matches all) and types. */
    public java.util.List<TableRecord> listTables(String catalog, String schema, String table, String[] tableTypes, TableQueryOptions options) throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public TraceLogger getLogger()
    {
        return this.logger;
    }

    public void setLogger(TraceLogger logger)
    {
        this.logger = logger;
    }
}
