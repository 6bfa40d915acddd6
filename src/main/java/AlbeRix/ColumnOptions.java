/*
 * Holds four per-column flags; a new instance starts enabled, visible, unlocked and writable.
 */
package AlbeRix;

class ColumnOptions
{
	public boolean enabled = true;
	public boolean visible = true;
	public boolean locked = false;
	public boolean readOnly = false;
}
