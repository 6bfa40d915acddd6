/*
 * Typed view over the inherited items list, returning entries as ResultItem.
 */
package AlbeRix;

class ItemCollection extends AbstractItemList {

	public ResultItem getItem (int row) {
		return (ResultItem) items.get(row);
	}
}
