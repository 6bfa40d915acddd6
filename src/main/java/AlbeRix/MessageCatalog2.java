package AlbeRix;

/** A log category of the driver's trace log. */
public class MessageCatalog2
{
    public static final MessageCatalog2 LOG_CATEGORY = new MessageCatalog2("Function");
    public static final MessageCatalog2 FIELD_VALUE_ERROR = new MessageCatalog2("FieldValue");
    public static final MessageCatalog2 INSTANCE = new MessageCatalog2("Driver");
    public static final MessageCatalog2 SOQL = new MessageCatalog2("SOQL");
    public static final MessageCatalog2 BATCH = new MessageCatalog2("Batch");
    public static final MessageCatalog2 CONNECTOR = new MessageCatalog2("Connector");
    public static final MessageCatalog2 PROCEDURE_DESCRIBE_ERROR = new MessageCatalog2("ProcedureDescribe");

    private final String name;

    public MessageCatalog2(String name)
    {
        this.name = name;
    }

    /** The same category narrowed to one connection, e.g. Driver|conn1. */
    public MessageCatalog2 forConnection(String connectionId)
    {
        return new MessageCatalog2(this.name + "|" + connectionId);
    }

    /** The same category narrowed to one statement. */
    public MessageCatalog2 withStatement(Object statementId)
    {
        return new MessageCatalog2(this.name + "|" + statementId);
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
