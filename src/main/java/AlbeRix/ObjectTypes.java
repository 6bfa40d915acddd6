package AlbeRix;

/** Names of the functions SOQL accepts in a WHERE clause or a select list. */
public class ObjectTypes
{
    /**
     * The array is public and mutable, so writing to an element changes the list for every reader.
     */
    public static final String[] NAMES = {
        "AVG", "COUNT", "COUNT_DISTINCT", "MAX", "MIN", "SUM",
        "CALENDAR_MONTH", "CALENDAR_QUARTER", "CALENDAR_YEAR",
        "DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY",
        "FISCAL_MONTH", "FISCAL_QUARTER", "FISCAL_YEAR",
        "HOUR_IN_DAY", "WEEK_IN_MONTH", "WEEK_IN_YEAR",
        "FORMAT", "GROUPING", "DISTANCE", "GEOLOCATION"
    };
}
