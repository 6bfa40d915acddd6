/*
 * Callback that takes an entry together with the name it is under.
 */
package AlbeRix;

interface EntryVisitor
{
    public void visit(String name, Entry entry);
}
