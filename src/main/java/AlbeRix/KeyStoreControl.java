package AlbeRix;

/**
 * Key store engine behind KeyStoreFacade: loads, converts and exports key stores.
 */
public class KeyStoreControl {
    public boolean initializing;

    private KeyStoreEvents events;
    private Object owner;
    private boolean active;
    private int option;
    private byte[] keyBytes;
    private byte[] certBytes;
    private String storeName;
    private byte[] storeBytes;
    private String storePassword;
    private boolean readOnly;
    private boolean autoCommit;
    private boolean exportable;
    private boolean includeChain;
    private String charset = "UTF-8";
    private KeyInfo keyInfo = new KeyInfo();

    public KeyStoreControl(KeyStoreEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setActive(boolean active) throws SshException {
        this.active = active;
    }

    public void setOption(int option) throws SshException {
        this.option = option;
    }

    public void setKeyBytes(byte[] keyBytes) throws SshException {
        this.keyBytes = keyBytes;
    }

    public void setCertBytes(byte[] certBytes) throws SshException {
        this.certBytes = certBytes;
    }

    public void setStoreName(String storeName) throws SshException {
        this.storeName = storeName;
    }

    public void setStoreBytes(byte[] storeBytes) throws SshException {
        this.storeBytes = storeBytes;
    }

    public byte[] getStoreBytes() {
        return storeBytes;
    }

    public void setStorePassword(String storePassword) throws SshException {
        this.storePassword = storePassword;
    }

    public void setReadOnly(boolean readOnly) throws SshException {
        this.readOnly = readOnly;
    }

    public void setAutoCommit(boolean autoCommit) throws SshException {
        this.autoCommit = autoCommit;
    }

    public void setExportable(boolean exportable) throws SshException {
        this.exportable = exportable;
    }

    public void setIncludeChain(boolean includeChain) throws SshException {
        this.includeChain = includeChain;
    }

    /** The charset of text given for the store (base-64 data, passwords). */
    public String getCharset() {
        return charset;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    /** Loads or converts the store the specification names. */
    public void configure(StoreSpec spec) throws SshException {
        throw new UnsupportedOperationException();
    }

    /** The value of a named property. */
    public String getProperty(String name) throws SshException {
        throw new UnsupportedOperationException();
    }

    /** Drops the loaded store and the key settings. */
    public void reset() throws SshException {
        keyBytes = null;
        certBytes = null;
        storeName = "";
        storeBytes = null;
        storePassword = "";
        keyInfo = new KeyInfo();
    }

    /**
     * Password, key password, store flags and subject of the key to load, and the text of the last
     * error.
     */
    public static class KeyInfo {
        private byte[] passwordBytes;
        private String keyPassword = "";
        private int flags;
        private String subject = "";
        private String lastErrorText = "";

        public void setPasswordBytes(byte[] passwordBytes) throws SshException {
            this.passwordBytes = passwordBytes;
        }

        public void setKeyPassword(String keyPassword) throws SshException {
            this.keyPassword = keyPassword;
        }

        public void setFlags(int flags) throws SshException {
            this.flags = flags;
        }

        public void setSubject(String subject) throws SshException {
            this.subject = subject;
        }

        public String getLastErrorText() {
            return lastErrorText;
        }
    }
}
