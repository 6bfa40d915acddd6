/*
 * Takes the object name from ObjectName, or from TableName when that is empty, and describes its
 * columns. For each column whose referenceto attribute lists two or more objects, it commits one
 * output row per referenced object, with Id as both key columns.
 */
package AlbeRix;

/**
 * Lists the objects each polymorphic reference field of an object can point to.
 */
public class GetPolymorphicRelationsCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    String table = StringUtil.firstNonEmpty(context.getInput("ObjectName"), context.getInput("TableName"));
    if (StringUtil.isEmpty(table))
      throw new AuthException("500", "The input 'TableName' is required.");
    for (ColumnMeta column : FieldUtils.describeObject(context, table, false).getColumns()) {
      // A missing attribute becomes "", and an empty or single-entry list gives fewer than two
      // names, so ordinary lookups are skipped.
      String[] references = StringUtil.split(StringUtil.valueOrDefault(column.getAttribute("referenceto"), ""), ",");
      if (references.length < 2)
        continue;
      for (String referenced : references) {
        DataRow row = context.getOutputRow();
        row.set("TableName", table);
        row.set("ColumnName", column.getName());
        row.set("SalesforceType", column.getAttribute("sf_type"));
        row.set("PrimaryKeyName", "Id");
        row.set("RelationshipName", column.getAttribute("relationshipName"));
        row.set("ReferencedTableName", referenced);
        row.set("ReferencedColumnName", "Id");
        // A column WhoId referring to Contact and Lead gives the keys WhoId_Contact and
        // WhoId_Lead.
        row.set("ForeignKeyName", column.getName() + "_" + referenced);
        context.commitRow();
      }
    }
  }
}
