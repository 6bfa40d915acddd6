package AlbeRix;

/** A column of CREATE TABLE / ALTER TABLE ADD, as a Salesforce custom field. */
public class CustomFieldDef
{
  public String name;
  public String dataType;
  /**
   * Length and scale are held as text, not as numbers.
   */
  public String length;
  public String scale;
  public String defaultValue;
  public boolean nullable;
  public boolean primaryKey;
}
