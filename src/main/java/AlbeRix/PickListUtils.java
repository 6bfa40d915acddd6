package AlbeRix;

/** Picklist translation rules. */
public class PickListUtils
{
    /** toLabel is the SOQL function that translates picklist values. */
    public static boolean isSpecialFunction(String functionName)
    {
        return "TOLABEL".equalsIgnoreCase(functionName);
    }

    /** The picklist translation mode a statement asks for. */
    public static String parseMode(String sqlText)
    {
        // Finds toLabel followed by "(" anywhere, in any case and across lines; the word boundary
        // keeps "xtolabel(" out.
        return (sqlText != null && sqlText.toUpperCase().matches("(?s).*\\bTOLABEL\\s*\\(.*")) ? "TOLABEL" : null;
    }

    /** A statement that calls toLabel reads translated picklist values. */
    public static boolean isSpecialMode(ConnectionConfig connection, String mode)
    {
        return isSpecialFunction(mode);
    }
}
