package AlbeRix;

/**
 * A field of one TYPEOF branch: the field path, the polymorphic field (e.g. Owner) and the
 * object type of the branch (e.g. User).
 */
public class TypeOfField {
    private FieldPath path;
    private String typeName;
    private String objectName;

    public TypeOfField(FieldPath path, String typeName, String objectName) {
        this.path = path;
        this.typeName = typeName;
        this.objectName = objectName;
    }

    public FieldPath getPath() {
        return path;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getObjectName() {
        return objectName;
    }

    @Override
    public String toString() {
        // Only the path is printed, or "null" when there is none. Neither type name appears.
        return String.valueOf(path);
    }
}
