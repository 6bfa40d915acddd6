/*
 * Gives typed access to the inherited items list, casting each element to Item.
 */
package AlbeRix;

class ItemList extends AbstractItemList
{
    public Item getItem (int i)
    {
        return (Item) items.get (i);
    }
}
