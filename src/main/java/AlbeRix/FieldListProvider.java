/*
 * Lists the statement's table columns from the metadata provider, in the provider's order, and
 * keeps a column reference, named by the column name twice, for each selectable one.
 */
package AlbeRix;

public class FieldListProvider implements FieldListSource {

    @Override
    public ExpressionList<FieldExpression> listFields(MetaDataProvider metaDataProvider, QueryNode statement) throws Exception {
        ExpressionList<FieldExpression> fieldList = new ExpressionList<FieldExpression>();
        TableRef table = statement.getTable();
        
        for (ColumnMeta field : metaDataProvider.getColumns(table.getCatalog(), table.getSchema(), table.getName())) {
            String fieldName = field.getName();
            if (field.isSelectable()) {
                fieldList.add(new ColumnRef(fieldName, fieldName));
            }
        }
        return fieldList;
    }
}
