package AlbeRix;

/**
 * Options of the adapter, listed by sys_options.
 */
public enum AdapterOption {
    /**
     * Values are held in AdapterSettings, keyed by these constants.
     */
    CustomizedSysTables,
    ExpandCatalogSchemas,
    SortTables
}
