package AlbeRix;

import java.util.Properties;

/**
 * Options handed to a server session when it is created.
 */
public class SessionOptions {
    public boolean useSsl;
    public boolean trace;
    /**
     * No defaults: the booleans start false and the references null.
     */
    public Properties properties;
    public Connector connector;
    public DatabaseList databases;
}
