package AlbeRix;

/**
 * Base of the items of a SEQUENCE OF.
 */
class AsnElement extends BaseEncoder {
}
