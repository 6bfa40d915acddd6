package AlbeRix;

/** A polymorphic lookup column of a DML statement with its type and external id companions. */
public class PolymorphicRelation
{
    public String columnName;
    public String value;
    public String relationshipName;
    /**
     * All fields start null and are set directly by callers.
     */
    public String typeValue;
    public String externalFieldValue;
}
