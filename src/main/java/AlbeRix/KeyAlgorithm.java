package AlbeRix;

/**
 * The algorithm object a KeyMaterialSpec belongs to; it carries nothing of its own.
 */
class KeyAlgorithm {
}
