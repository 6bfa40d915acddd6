package AlbeRix;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/** Formatting context of a session: the connection settings, the locale and the known table schemas. */
public class SessionSettings
{
    private final ConnectionConfig config;
    // names are reported in one case
    public boolean caseInsensitive;
    private final Hashtable<Object, Map<String, Object>> schemas = new Hashtable<Object, Map<String, Object>>();

    public SessionSettings(ConnectionConfig config)
    {
        this.config = config;
    }

    public ConnectionConfig getConfig()
    {
        return this.config;
    }

    /** Locale of a culture name such as "de-DE"; the default locale when none is given. */
    public static Locale getLocale(String culture)
    {
        // A null or blank culture gives the JVM default locale.
        if (culture == null || culture.trim().length() == 0)
            return Locale.getDefault();
        // Underscores become hyphens, so "de_DE" reads as "de-DE".
        return Locale.forLanguageTag(culture.trim().replace('_', '-'));
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        return this.config.getBoolean(name, defaultValue);
    }

    public String toText(Object value)
    {
        // Null stays null rather than becoming "null".
        return (value == null) ? null : String.valueOf(value);
    }

    /** Table schemas (ColumnSet) of a schema context, by lower-case table name. */
    public Map<String, Object> getSchemas(Object schemaContext)
    {
        // The first lookup of a context creates and keeps an empty map; a null context throws in
        // Hashtable.
        Map<String, Object> map = this.schemas.get(schemaContext);
        if (map == null)
        {
            map = new HashMap<String, Object>();
            this.schemas.put(schemaContext, map);
        }
        return map;
    }
}
