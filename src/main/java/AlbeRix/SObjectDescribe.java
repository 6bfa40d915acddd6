package AlbeRix;

import java.util.HashMap;

/** A described object: its fields and relationships by lower-case name. */
public class SObjectDescribe
{
    public final String name;
    /**
     * Keyed by lower-case name, so lower-case a name before looking it up.
     */
    public final HashMap<String, FieldDescribe> fields = new HashMap<String, FieldDescribe>();
    public final HashMap<String, RelationshipDescribe> relationships = new HashMap<String, RelationshipDescribe>();

    public SObjectDescribe(String name)
    {
        this.name = name;
    }
}
