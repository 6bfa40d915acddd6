/*
 * Holds one relationship of a described object in final fields: its name, the object it refers to,
 * and whether it is one-to-many.
 */
package AlbeRix;

/** A relationship of a described object. */
public class RelationshipDescribe
{
    public final String name;
    public final String relationshipName;
    public final String referenceTo;
    public final boolean oneToMany;

    public RelationshipDescribe(String name, String referenceTo, boolean namePointing, boolean oneToMany)
    {
        this.name = name;
        // The constructor copies name here too, so relationshipName always equals name.
        this.relationshipName = name;
        this.referenceTo = referenceTo;
        this.oneToMany = oneToMany;
    }
}
