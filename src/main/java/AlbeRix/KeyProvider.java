package AlbeRix;

/**
 * Marker of the key source handed to TextProcessor.
 */
public interface KeyProvider {
}
