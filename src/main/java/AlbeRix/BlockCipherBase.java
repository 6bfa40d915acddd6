package AlbeRix;

/**
 * Marker base of the block cipher helpers.
 */
public class BlockCipherBase {
}
