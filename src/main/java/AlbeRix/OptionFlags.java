/*
 * Public option switches: includeNulls, caseSensitive and trimValues start on, and the rest start
 * off.
 */
package AlbeRix;

class OptionFlags
{
	public boolean includeNulls = true;
	public boolean caseSensitive = true;
	public boolean trimValues = true;
	public boolean failOnError = false;
	public boolean verbose = false;
	public boolean debug = false;
}
