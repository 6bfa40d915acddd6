package AlbeRix;

/**
 * The names a tag may be written under (plain and with its namespace prefixes).
 */
public class TagAliases
{
    private String[] names;

    public TagAliases(String... names)
    {
        this.names = names;
    }

    /** The alias the element is written under; an element of another name throws. */
    public String resolve(ScriptElement element) throws TagException
    {
        // Matching ignores case, but the spelling returned is the one stored here.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(element.getName())) {
                return names[i];
            }
        }
        // At least one name must be given; names[0] is the one reported in the error.
        throw new TagException(names[0], "Unexpected tag \"" + element.getName() + "\".", element);
    }

    /** localName with the namespace prefix of tagName ("rsb:try", "finally" gives "rsb:finally"). */
    public static String qualify(String tagName, String localName)
    {
        // A null tag name, or one without a colon, returns localName unchanged.
        int colon = tagName == null ? -1 : tagName.indexOf(':');
        return colon < 0 ? localName : tagName.substring(0, colon + 1) + localName;
    }
}
