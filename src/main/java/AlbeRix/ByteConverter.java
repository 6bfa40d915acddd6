package AlbeRix;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes for script output.
 */
public class ByteConverter
{
    public static byte[] toBytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** One byte per char (the low 8 bits). */
    public static byte[] toRawBytes(String s)
    {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }
}
