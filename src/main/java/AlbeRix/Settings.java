/*
 * Keeps server settings as strings under lower-cased keys, so lookups ignore case, and reports
 * each set call to the optional listener. getBoolean reads a value as a flag with a default, and
 * getProperties copies every stored pair into a new Properties.
 */
package AlbeRix;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Server settings: string values under case-insensitive keys; every change is told to the listener.
 */
public class Settings {
    /**
     * These names are stored lower-cased like any key. hasKey treats all four as known even before
     * a value is set.
     */
    public static final String MAX_CONNECTIONS = "MaxConnections";
    public static final String MAX_SESSIONS = "max_sessions";
    public static final String USE_SSL = "UseSSL";
    public static final String TRACE = "Trace";

    private static final String[] KNOWN_KEYS = { MAX_CONNECTIONS, MAX_SESSIONS, USE_SSL, TRACE };

    private SettingsListener listener;
    private Map<String, String> values;
    private boolean enabled;

    public Settings(SettingsListener listener) {
        this(listener, new PropertyMap());
    }

    protected Settings(SettingsListener listener, Map<String, String> values) {
        this.listener = listener;
        this.values = values;
    }

    public String get(String key) {
        return values.get(normalize(key));
    }

    public void set(String key, String value) {
        String k = normalize(key);
        // A null value removes the entry, and the listener is still told, with value null.
        if (value == null) {
            values.remove(k);
        } else {
            values.put(k, value);
        }
        if (listener != null) {
            // The listener receives the key as the caller wrote it, not the lower-cased form used
            // for storage.
            listener.onEvent(key, value);
        }
    }

    /** True for the keys these settings know. */
    public boolean hasKey(String key) {
        if (key == null) {
            return false;
        }
        for (int i = 0; i < KNOWN_KEYS.length; i++) {
            if (KNOWN_KEYS[i].equalsIgnoreCase(key)) {
                return true;
            }
        }
        return values.containsKey(normalize(key));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = get(key);
        if (v == null || v.trim().length() == 0) {
            return defaultValue;
        }
        v = v.trim();
        // After trimming, only "true", "yes" (any case) and "1" read as true. Any other non-empty
        // text, such as "on" or "0", gives false, not the default.
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
    }

    /** A copy of all values. */
    public Properties getProperties() {
        Properties p = new Properties();
        for (Iterator<Map.Entry<String, String>> it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> e = it.next();
            // Keys come out lower-cased, as stored.
            p.setProperty(e.getKey(), e.getValue());
        }
        return p;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static String normalize(String key) {
        return key == null ? "" : key.toLowerCase();
    }
}
