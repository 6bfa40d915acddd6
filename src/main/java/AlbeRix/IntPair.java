/*
 * Mutable pair of int fields, start and end, that callers set directly.
 */
package AlbeRix;

class IntPair
{
    int start;
    int end;
}
