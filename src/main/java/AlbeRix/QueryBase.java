package AlbeRix;

/**
 * Adds no members; it only fixes a package-private type over BaseEncoder.
 */
class QueryBase extends BaseEncoder {
    QueryBase() {
    }
}
