package AlbeRix;

/**
 * A server that can be configured, licensed and shut down by its host.
 */
public interface RemotingService {
    void shutdown() throws Exception;

    /**
     * Options are keyed by name and their values are untyped.
     */
    void setOption(String key, Object value) throws Exception;

    /**
     * Like the other calls, a failure surfaces as an exception.
     */
    void checkLicense(String licenseType, String serialNumber) throws Exception;
}
