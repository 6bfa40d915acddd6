package AlbeRix;

import java.util.Hashtable;

/**
 * Values of the adapter options; an option without a value is absent.
 */
public class AdapterSettings {
    /**
     * One shared instance, so a setting applies to every user of it.
     */
    public static final AdapterSettings instance = new AdapterSettings();

    private final Hashtable<AdapterOption, Object> options = new Hashtable<AdapterOption, Object>();

    /**
     * A String, Boolean, Integer or String[] value, or null.
     */
    public Object getOption(AdapterOption option) {
        return options.get(option);
    }

    public void setOption(AdapterOption option, Object value) {
        // Hashtable throws NullPointerException on a null value; an option is absent only while
        // never set.
        options.put(option, value);
    }
}
