package AlbeRix;

/**
 * Configuration built from one field value.
 */
class TunedConfig {
    private Object value;

    private TunedConfig(Object value) {
        this.value = value;
    }

    /**
     * The only way to build one, since the constructor is private.
     */
    static TunedConfig of(Object value) {
        return new TunedConfig(value);
    }
}
