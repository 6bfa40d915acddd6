package AlbeRix;

/**
 * One field of a described SObject: its name and its metadata.
 */
public class FieldDescribe {
    public String name;
    public ColumnMeta metadata;

    /**
     * Both fields are public and mutable and keep the references passed in.
     */
    public FieldDescribe(String name, ColumnMeta metadata) {
        this.name = name;
        this.metadata = metadata;
    }
}
