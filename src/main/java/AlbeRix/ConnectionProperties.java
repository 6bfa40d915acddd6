package AlbeRix;

/**
 * Connection properties read by the engine.
 */
public enum ConnectionProperties {
    /**
     * Read by name() through getStringProperty and getIntProperty, so the names matter.
     */
    PageSizeValueSource,
    FixedPageSize
}
