package AlbeRix;

/**
 * An element of an ItemList.
 */
class Item
{
}
