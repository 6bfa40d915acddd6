package AlbeRix;

/**
 * Block-cipher text engine behind TextProcessor.
 */
public class TextEngine {
    public boolean initializing;

    private TextTransformer events;
    private Object owner;
    private boolean active;
    private int mode;
    private int timeout;
    private int blockSize;
    private byte[] key;
    private byte[] iv;
    private boolean padding;
    private int encoding;

    public TextEngine(TextTransformer events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setActive(boolean active) throws SshException {
        this.active = active;
    }

    public void setMode(int mode) throws SshException {
        this.mode = mode;
    }

    public void setTimeout(int timeout) throws SshException {
        this.timeout = timeout;
    }

    public void setBlockSize(int blockSize) throws SshException {
        this.blockSize = blockSize;
    }

    public void setKey(byte[] key) throws SshException {
        this.key = key;
    }

    public void setIV(byte[] iv) throws SshException {
        this.iv = iv;
    }

    public void setPadding(boolean padding) throws SshException {
        this.padding = padding;
    }

    public void setEncoding(int encoding) throws SshException {
        this.encoding = encoding;
    }

    /** Processes the text with the current key, IV and mode. */
    public String process(String text) throws SshException {
        throw new UnsupportedOperationException();
    }
}
