/*
 * Percent-encodes the byte input given to setInput: the bytes are turned into text through
 * ByteUtil, URLEncoder encodes that text as UTF-8 form data, and each form-style plus is rewritten
 * as %20.
 */
package AlbeRix;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encoder of a byte input (read as UTF-8); spaces become %20.
 */
public class UrlCodec {
    private Object listener;
    private Object owner;
    private byte[] input = Constants.EMPTY_BYTES;
    private int mode;
    private int flags;

    public UrlCodec(Object listener, Object owner) {
        this.listener = listener;
        this.owner = owner;
    }

    public void setInput(byte[] input) {
        this.input = input;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public byte[] encode() throws SshException {
        try {
            String s = URLEncoder.encode(ByteUtil.fromBytes(input), "UTF-8");
            // URLEncoder turns only spaces into plus signs, because a literal plus is already %2B,
            // so the replace touches just spaces: "a b+c" gives a+b%2Bc, then a%20b%2Bc.
            return ByteUtil.toBytes(s.replace("+", "%20"));
        } catch (UnsupportedEncodingException ex) {
            throw new SshException(ex);
        }
    }
}
