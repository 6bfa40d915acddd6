package AlbeRix;

/**
 * Which key store to load: its type, name, password, host and key type.
 */
public class StoreSpec {
    public final int storeType;
    public final String storeName;
    public final String password;
    public final String hostname;
    public final String keyType;

    /** An empty specification: apply what the control already holds. */
    public StoreSpec() {
        // Type 0 and empty strings, never nulls, so callers can compare without null checks.
        this(0, "", "", "", "");
    }

    /**
     * This form takes password before hostname; the five-argument form takes hostname first, so
     * keep the two orders apart.
     */
    public StoreSpec(int storeType, String storeName, String password, String hostname) {
        this(storeType, storeName, hostname, password, "");
    }

    public StoreSpec(int storeType, String storeName, String hostname, String password, String keyType) {
        this.storeType = storeType;
        this.storeName = storeName;
        this.hostname = hostname;
        this.password = password;
        this.keyType = keyType;
    }
}
