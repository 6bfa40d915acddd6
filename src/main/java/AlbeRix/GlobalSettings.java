/*
 * Keeps process-wide boolean flags keyed by ConfigKey in the single shared instance current; a key
 * with no entry reads as the caller's default.
 */
package AlbeRix;

import java.util.Hashtable;

/**
 * Process-wide settings.
 */
public class GlobalSettings {
    public static final GlobalSettings current = new GlobalSettings();

    private final Hashtable<ConfigKey, Boolean> properties = new Hashtable<ConfigKey, Boolean>();

    public boolean getProperty(ConfigKey key, boolean defaultValue) {
        Boolean value = properties.get(key);
        return value == null ? defaultValue : value.booleanValue();
    }
}
