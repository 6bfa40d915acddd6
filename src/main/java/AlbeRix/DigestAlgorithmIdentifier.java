package AlbeRix;

/**
 * DigestAlgorithmIdentifier of the DigestAlgorithmIdentifiers set: an alias that adds nothing to AlgorithmIdentifier.
 */
class DigestAlgorithmIdentifier extends AlgorithmIdentifier
{
}
