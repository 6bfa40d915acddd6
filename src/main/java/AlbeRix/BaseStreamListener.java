package AlbeRix;

/**
 * Marker of the listeners of a bulk stream.
 */
public interface BaseStreamListener
{
}
