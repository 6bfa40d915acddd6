package AlbeRix;

/**
 * Marker of the objects a TextEngine reports to.
 */
public interface TextTransformer {
}
