package AlbeRix;

/**
 * Gives the converter that cached rows use to turn values into the requested types.
 */
public interface ResultProvider {
    /**
     * Cached rows convert values through this converter.
     */
    ValueConverter getValueConverter();
}
