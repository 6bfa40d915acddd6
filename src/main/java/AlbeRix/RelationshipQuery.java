/*
 * Builds SOQL field and aggregate lists for queries that may join child tables of the main table.
 * With children, buildFieldName gives child-table columns an empty name and collects them in
 * childFields, and buildFieldList appends them through joinWriter after the parent list. GROUP BY
 * queries get generated group-field aliases, and combining GROUP BY with child joins is rejected.
 * getColumns drops pseudo and nested-table columns and adds an Id column per table when the query
 * has no grouping or aggregates.
 */
package AlbeRix;

import java.util.ArrayList;

class RelationshipQuery extends SoqlFieldBuilder {

	private RelationshipResolver relation; 
	/**
	 * Allocated only when the relation has children, like joinWriter; both stay null otherwise and
	 * are used only in that case.
	 */
	private ArrayList<FieldExpression> childFields;
	private SubqueryBuilder joinWriter;
	/**
	 * Shared across aliasGroupField calls; it moves only when a generic GroupFieldN name was
	 * produced, so generic names never repeat.
	 */
	private int groupFieldIndex = 1;

	public RelationshipQuery(QueryOptions options, FormulaSqlBuilder formulaBuilder, RelationshipResolver relationshipResolver, ConnectionConfig context, QueryFilter filter) throws AuthException {
		super(options, formulaBuilder, context, filter);
		this.relation = relationshipResolver;
		
		if(this.relation.getChildCount() > 0)
		{
			this.childFields = new ArrayList<FieldExpression>();
			joinWriter = new SubqueryBuilder(nameMapping, alwaysConvertCurrency, context, filter, relation);
		}
	}
	
	
	
	@Override
	public String buildAggregateList() throws AuthException {
		
		// This local counter hides the field, so aggregate-list numbering restarts at 1 on each
		// call and leaves the field-name counter untouched.
		int groupFieldIndex = 1;
		ArrayList<String> keyList = new ArrayList<String>();
        ExpressionList<FieldExpression> fields = query.getColumns();
        
		// if there are no columns, we're done
		if (fields == null)
			return "";
		
		ArrayList<String> aliasKeys = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for(FieldExpression field : fields) {
            checkProjection(field);
        	if (field instanceof FunctionExpression) {
        		FunctionExpression fn = (FunctionExpression) field;
        		String qualifiedTableName = StringUtil.qualify(fn.getTableName(), query.getDefaultTableName());
        		ColumnSet table = FieldUtils.findTable(connection, qualifiedTableName);
        		// COUNT columns map to the size alias unless the table's Id column has a custom suffix
    			if(StringUtil.equalsIgnoreCase(fn.getField(), "Count") &&
    					!BaseCommand.hasCustomSuffix(table.toInternalName(BaseCommand.getIdColumnNameFromTable(nameMapping, table)))) {
        			sb.append("size=").append(fn.getAlias()).append(";" );
        		} else {
        			// expression columns get a generated unique alias instead of the expression itself
        			sb.append(StringUtil.uniqueName(aliasKeys, "rsbexpr", true)).append("=").append(fn.getAlias()).append(";" );
        		}
            }
        	// keyList ensures each field key adds at most one group entry, and only when the query
        	// has GROUP BY and the field names a table.
        	if (!keyList.contains(field.getKey())) {
        		ExpressionList<FieldExpression> group = query.getGroupBy();
				if (group != null && group.size() > 0 && !StringUtil.isNullOrEmpty(field.getTableName())) {
        			String groupField = QueryUtil.groupFieldName(field.getTableName() + "_" + field.getField(), groupFieldIndex);
	        		sb.append(groupField + "=" + field.getTableRef().getAlias() + "." + field.getField() + ";" );
                    // When the generated name equals GroupField plus the current index, the
                    // counter advances so the next generic name is different.
                    if (StringUtil.equalsIgnoreCase(groupField, "GroupField" + groupFieldIndex)) {
                	    groupFieldIndex++;
                    }
	        		keyList.add(field.getKey());
        		}
        	}
        }
        // The whole list is lowercased, aliases included: "size=Cnt;" becomes "size=cnt;".
        return sb.toString().toLowerCase();
	}

	
    @Override
	public String buildFieldName(FieldExpression field, int index) throws AuthException {
		String value = "";
		
		if(relation.getChildCount() == 0)
		{
			value = super.buildFieldName(field,index);
		}
		else
		{
			// With child joins every function expression is rejected with code 300 before any name
			// is built.
			if((field instanceof FunctionExpression) && relation.getChildCount() > 0)
				throw new AuthException("300", "Formulas on parent fields cannot be honoured properly in p2c queries and formulas of child fields cannot be appended in sub SOQL.");

			// Child columns get an empty name so they are left out of the parent list and later
			// appended to the sub-query.
			value = isChildColumn(field) ? "" : super.buildFieldName(field, index);
			
			// An empty name marks a child column; binary columns are excluded so they are not
			// appended to the sub-query.
			if(StringUtil.isNullOrEmpty(value) && !binaryColumnIndexes.contains(index))
				childFields.add(field);
		}
		// The suffix is empty without GROUP BY; with GROUP BY and child joins, aliasGroupField
		// throws.
		return value + aliasGroupField(field.getTableName(), field.getField());
	}

	
    @Override
	public String buildFieldList() throws AuthException
	{
		if(relation.getChildCount() == 0)
		{
			return super.buildFieldList();
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			sb.append(super.buildFieldList());
			// Child fields go after the parent fields, so the ones collected by buildFieldName end
			// up in the sub-query part.
			joinWriter.appendChildFields(childFields, sb);
	
			return sb.toString();
		}
	}
	
    @Override
	public ArrayList<FieldExpression> getColumns(ExpressionList<FieldExpression> fields) throws AuthException {
		ArrayList<FieldExpression> list = new ArrayList<FieldExpression>();
			
		if (fields != null) {
			ExpressionList<FieldExpression> groupFields = query.getGroupBy();
			
			//Without GROUP BY or aggregate columns, the Id column of each table is added below.
			boolean shouldAdd = (groupFields.size()==0);
			String lastTable = "";
			ColumnSet t = null;
			for(FieldExpression field :fields) {
	            checkProjection(field);
    			if (field instanceof ColumnRef) { 
                    // Columns of nested table references are dropped here.
                    if(field.getTableRef() != null && field.getTableRef().isNested()) {
                        continue;
                    }
                    // A table is looked up again only when the table name changes between fields;
                    // a field without one falls back to the default table.
                    if (!StringUtil.isNullOrEmpty(field.getTableName()) && !lastTable.equals(field.getTableName())) {
                        lastTable = field.getTableName();
                        t = FieldUtils.findTable(connection, lastTable);
                    }
				    if(StringUtil.isNullOrEmpty(lastTable)) {
					    lastTable = query.getDefaultTableName();
                        t = FieldUtils.findTable(connection, lastTable);
                    }
					if(QueryUtil.isPseudoColumn(t, field.getField())) {
						continue;
                    }
	    		}
	        	list.add(field);
	            // Known-object-type functions and aggregates turn off the Id additions, as a
	            // non-empty GROUP BY does.
	            if (field instanceof FunctionExpression && QueryUtil.isKnownObjectType((FunctionExpression) field)) {
	    			shouldAdd = false;
                }
	    		else if(field instanceof AggregateExpression) {
		    		shouldAdd = false;
	    		}
	        }
	        // Example: selecting Name from one table with no grouping returns Name followed by
	        // that table's Id column.
	        if(shouldAdd) {
			    for (TableRef table : QueryUtil.collectTables(query)) {
				    list.add(new ColumnRef(table, "Id"));
			    }
    		}
		}
		return list;
	}

	/** True for a column of a table joined as a child of the main table (it goes to the sub-query). */
	private boolean isChildColumn(FieldExpression field) throws AuthException {
		// Only column references with a table reference can belong to a child table.
		if (!(field instanceof ColumnRef) || field.getTableRef() == null)
			return false;
		for (JoinEntry entry : relation.getEntries()) {
			if (entry.isChildOfMain() && QueryUtil.matchesField(entry, field.getTableRef(), relation.getDuplicateNames()))
				return true;
		}
		return false;
	}

	private String aliasGroupField(String table, String field)throws AuthException {
		String prefix = "";
        if(query.getGroupBy()!= null && query.getGroupBy().size()> 0) {
    		if(this.relation.getChildCount() > 0 ) {
    			throw new AuthException("InvalidQuery", "GROUP BY clause cannot be used with parent-to-child relationship (join) queries.");
    		}
    		if(!StringUtil.isNullOrEmpty(table)) {
    			String groupField = QueryUtil.groupFieldName(table + "_" + field, groupFieldIndex);
                if (StringUtil.equalsIgnoreCase(groupField, "GroupField" + groupFieldIndex)) {
                    groupFieldIndex++;
                }
    			// The alias is prefixed with a space so it follows the field name in the select
    			// list.
    			prefix += " " + groupField;
    		}
        }
		return prefix;
	}

}
