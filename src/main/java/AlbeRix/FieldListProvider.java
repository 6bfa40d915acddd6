package AlbeRix;

public class FieldListProvider implements FieldListSource {

    @Override
    public ExpressionList<SoapRequest> listFields(MetaDataProvider metaDataProvider, QueryNode statement) throws Exception {
        ExpressionList<SoapRequest> fieldList = new ExpressionList<SoapRequest>();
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
