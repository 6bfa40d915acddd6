/*
 * Holds one name/value pair, created by ConfigEngine.process for each property line or leaf XML
 * element.
 */
package AlbeRix;

/**
 * A name/value entry of a configuration.
 */
public class ConfigEntry {
    private String name;
    private String value;

    public ConfigEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
