package AlbeRix;

/**
 * Keys of the settings that shape the system tables.
 */
public enum ConfigKey {
    /**
     * Each constant's name is the property read, so renaming one changes the setting looked up.
     */
    CustomizedSysTables,
    ExpandCatalogSchemas,
    SortTables
}
