package AlbeRix;

/** An object bound in a SOQL FROM clause, with the relationship path that reaches it. */
public class ObjectRef
{
    public final String objectName;
    public final String name;
    public final Object path;
    public String alias;

    public ObjectRef(String objectName, Object path)
    {
        this.objectName = objectName;
        // name starts equal to objectName; alias is set separately and may stay null.
        this.name = objectName;
        this.path = path;
    }
}
