package AlbeRix;

/** Objects whose queries are not pushed to the server: big objects and event monitoring objects. */
public class SpecialObjects
{
    public static boolean isSpecial(ConnectionConfig connection, String objectName) throws AuthException
    {
        // Either naming option set means names are aliased; both options default to false.
        boolean aliasing = connection.getBoolean("StripCustomSuffix", false) || connection.getBoolean("UseDisplayNames", false);
        return QueryUtil.isSpecialField(connection, objectName, aliasing);
    }
}
