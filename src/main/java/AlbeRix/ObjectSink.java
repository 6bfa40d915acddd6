/*
 * Declares a single callback that receives one object at a time.
 */
package AlbeRix;

interface ObjectSink {
    void accept(Object obj);
}
