package AlbeRix;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The data providers of a server, by name.
 */
public class ProviderRegistry {
    private Hashtable<String, Object> providers = new Hashtable<String, Object>();

    public void register(String name, Object provider) {
        // A second provider under the same name replaces the first.
        providers.put(name, provider);
    }

    /** Registers a provider under its class name. */
    public void register(Object provider) {
        // Providers are keyed by simple class name, so of two providers of one class only the last
        // is kept.
        register(provider.getClass().getSimpleName(), provider);
    }

    /** Builds the tables of a database from the registered providers. */
    public Hashtable createTables(DatabaseEntry database) throws Exception {
        Hashtable tables = new Hashtable();
        // Every provider must be a BaseProvider, or a ClassCastException is thrown. The order
        // follows Hashtable enumeration, not registration.
        for (Enumeration<Object> e = providers.elements(); e.hasMoreElements();) {
            ((BaseProvider) e.nextElement()).addTables(tables);
        }
        return tables;
    }
}
