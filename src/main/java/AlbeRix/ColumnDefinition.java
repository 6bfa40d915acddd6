/*
 * Holds the parsed attributes of one column. toString writes only the name in brackets, the type,
 * the auto-increment flag and any constraint.
 */
package AlbeRix;

/** A column of CREATE / ALTER TABLE: name, data type name, constraint text, auto-increment. */
public class ColumnDefinition
{
    public String name;
    public String dataType;
    public String constraint;
    public boolean autoIncrement;
    public String length;
    public String scale;
    public String defaultValue;
    public boolean nullable = true;
    public boolean primaryKey;

    public ColumnDefinition(String name, String dataType)
    {
        this.name = name;
        this.dataType = dataType;
    }

    @Override
    public String toString()
    {
        // For example, id with type INT, auto-increment and constraint NOT NULL gives [id] INT
        // AUTO_INCREMENT NOT NULL.
        String s = "[" + this.name + "] " + this.dataType;
        if (this.autoIncrement)
            s += " AUTO_INCREMENT";
        if (this.constraint != null && this.constraint.length() > 0)
            s += " " + this.constraint;
        return s;
    }
}
