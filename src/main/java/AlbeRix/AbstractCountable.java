/*
 * Declares one abstract size() count that each subclass must supply.
 */
package AlbeRix;

abstract class AbstractCountable {
    public abstract int size();
}
