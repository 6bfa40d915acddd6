/*
 * Serves a virtual table of context names and their JSON definitions, loading one resource file
 * for each name in ResourceIndex.HIERARCHY_CONTEXTS. A Context criterion in the query narrows the
 * result to the matching name.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Tabla que devuelve, por cada contexto, la definicion JSON leida
 * desde el folder de resources.
 */
class ConnectionHierarchyTable extends VirtualTable {

	public static final String[] resourceNames = ResourceIndex.HIERARCHY_CONTEXTS;

	public ConnectionHierarchyTable() throws Exception {
		super("sys_connection_hierarchy");
	}

	@Override
	public void initColumns() throws Exception {
		// Column order matters: select fills value 0 with the name and value 1 with the JSON.
		columns = new ColumnMeta[2];
		columns[0] = stringColumn(0, "Context", 255);
		columns[1] = stringColumn(1, "Definition", 20000);
		super.initColumns();
	}

	@Override
	public List<DataRow> select(QueryScope scope, QueryDefinition query, ParameterList params) throws Exception {
		String context = getCriteriaValue(query, "Context", params);
		List rows = new ArrayList();
		ColumnMeta[] cols = selectColumns(columns, null);
		HashMap colsMap = indexColumns(cols);
		for (int i = 0; i < resourceNames.length; i++) {
			String resourceName = resourceNames[i];
			// With no Context criterion every name yields a row; otherwise only names equal to it
			// ignoring case.
			if (context == null || StringUtil.equalsIgnoreCase(context, resourceName)) {
				// The first character of the name is dropped, so a name "Xcrm" maps to
				// "/resources/crm.json".
				String res = "/resources/" + resourceName.substring(1) + ".json";
				String json;
				try {
					json = StringUtil.readResource(res);
				} catch (Exception ex) {
					// A missing or unreadable file fails the whole query, with the resource path
					// in the message.
					throw ErrorFactory.newException("Core", "Error reading the resource file : \'{0}\'", ex, new Object[] { res });
				}
				Vector<String> valList = new Vector<String>(cols.length);
				// setSize fills the vector with nulls so set(0) and set(1) are in range.
				valList.setSize(cols.length);
				valList.set(0, resourceName);
				valList.set(1, json);
				rows.add(new RecordRow(new Record("", new RowData(false, colsMap, valList, null)), true));
			}
		}
		return rows;
	}

}
