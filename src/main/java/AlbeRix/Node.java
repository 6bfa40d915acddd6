package AlbeRix;

/**
 * A node slot of a NodeTriple.
 */
class Node
{
}
