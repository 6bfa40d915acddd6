package AlbeRix;

/**
 * Shared constant values.
 */
public class Constants {
    /**
     * One shared zero-length array; every caller gets the same instance.
     */
    public static byte[] EMPTY_BYTES = new byte[0];
}
