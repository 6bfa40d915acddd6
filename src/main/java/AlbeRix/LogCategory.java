package AlbeRix;

/** A log category of the driver's trace log. */
public class LogCategory
{
    public static final LogCategory FUNCTION = new LogCategory("Function");
    public static final LogCategory FIELD_VALUE_ERROR = new LogCategory("FieldValue");
    public static final LogCategory DRIVER = new LogCategory("Driver");
    public static final LogCategory SOQL = new LogCategory("SOQL");
    public static final LogCategory BATCH = new LogCategory("Batch");
    public static final LogCategory CONNECTOR = new LogCategory("Connector");
    public static final LogCategory PROCEDURE_DESCRIBE_ERROR = new LogCategory("ProcedureDescribe");

    private final String name;

    /**
     * No equals is defined, so two categories of the same name are distinct objects; compare their
     * names.
     */
    public LogCategory(String name)
    {
        this.name = name;
    }

    /** The same category narrowed to one connection, e.g. Driver|conn1. */
    public LogCategory forConnection(String connectionId)
    {
        // Returns a new category and leaves this one as is; calls chain, e.g. Driver|c1|7.
        return new LogCategory(this.name + "|" + connectionId);
    }

    /** The same category narrowed to one statement. */
    public LogCategory withStatement(Object statementId)
    {
        return new LogCategory(this.name + "|" + statementId);
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
