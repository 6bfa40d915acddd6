package AlbeRix;

/**
 * Four values that name a certificate or a crypto operation: a type (store type or mode), a source
 * (store or input file), a secret or target (password or output file) and a subject (certificate
 * subject or recipient id).
 */
public class CryptoParams {
    public final int type;
    public final String source;
    public final String target;
    public final String subject;

    /** Parameters for text given directly. */
    public CryptoParams(String text) {
        // Type 0 with the text as the source; target and subject are empty strings, never null.
        this(0, text, "", "");
    }

    public CryptoParams(int type, String source, String target, String subject) {
        this.type = type;
        this.source = source;
        this.target = target;
        this.subject = subject;
    }
}
