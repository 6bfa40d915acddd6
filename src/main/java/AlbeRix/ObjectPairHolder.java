package AlbeRix;

/**
 * A Holder class for the combination of two objects.
 */
public class ObjectPairHolder extends PairHolder {

    /**
     * Creates a holder initialized with the given pair of objects.
     * 
     * @param first
     *            first object of the pair
     * @param second
     *            second object of the pair
     */
    public ObjectPairHolder( Object first, Object second ) {
        super( first, second );
        // Kind is always 1 for this class and is set after the base stores the pair.
        setKind( 1 );
    }
}
