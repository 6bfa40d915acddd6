/*
 * Holds one parsed statement and answers questions about it for query building. For QueryFilter
 * statements, prepare runs once: it may rewrite pick-list fields, creates a QueryBuilder that
 * shares the rows list, and records join facts. Most getters call prepare first and then ask that
 * builder. For TableCommand statements, prepare only sets the entity name and no builder is made,
 * so builder-backed getters need a QueryFilter statement. Separate helpers read column values to
 * build relationship and polymorphic-field data.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

public class QueryMetadata extends QueryMetadataBase {

    /**
     * Cached by getAlias once the builder returns a non-null alias; a null result is asked for
     * again on the next call.
     */
    private String alias = null;
    /**
     * Set by prepare to the query's table name, replaced by the resolver's main table when joins
     * are present.
     */
    private String resolvedName = null;
    private QueryBuilder builder;
    private boolean prepared = false;
    private boolean multi = false;
    private boolean innerJoin = false;

    private final boolean translatePickList;
    private final ConnectionConfig connection;

    /**
     * Passed to the QueryBuilder at prepare time; getRows and getUnsupportedClauses return this
     * same list object.
     */
    private final ArrayList<Object> rows;
    private final boolean reportErrors;
    private final boolean nameMapping;
    private QueryNode statement;

    public QueryMetadata(ConnectionConfig connection, QueryNode statement, boolean reportErrors) {
        this.statement = statement;
        this.connection = connection;

        this.reportErrors = reportErrors;
        rows = new ArrayList<Object>();
        nameMapping = BaseCommand.usesNameMapping(connection);
        // Read once from the connection property, defaulting to false. It only takes effect in
        // prepare when reportErrors is false.
        translatePickList = this.connection.getBoolean("TranslatePickListFields", false);
    }

    public String getValue(String name) throws AuthException {
        this.prepare();
        return builder.getValue(name);
    }

    public String getObjectName() throws AuthException {
        this.prepare();
        return builder.getObjectName();
    }

    public String getFromAlias() throws AuthException {
        this.prepare();
        return builder.getFromAlias();
    }

    public String getAlias() throws AuthException {
        this.prepare();
        if (alias != null) {
            return alias;
        }
        alias = builder.getAlias();
        return alias;
    }

    public String getSobjectName() throws AuthException {
        this.prepare();
        return builder.getSobjectName();
    }

    /**
     * The answer depends only on the statement type, but prepare still runs first.
     */
    public boolean isAggregate() throws AuthException {
        this.prepare();
        return statement instanceof AggregateQuery;
    }

    public String getRelationshipName() throws AuthException {
        this.prepare();
        return builder.getRelationshipResolver().getRelationshipName();
    }

    public void initialize() throws AuthException {
        this.prepare();
    }

    /**
     * Reads multi without calling prepare, so it stays false until another method has prepared a
     * QueryFilter statement with joins.
     */
    public boolean hasRelations() throws AuthException {
        return multi;
    }

    public boolean isInnerJoin() throws AuthException {
        this.prepare();
        return innerJoin;
    }

    public String getFilter() throws AuthException {
        this.prepare();
        return builder.getFilter();
    }

    public Hashtable<String, String> getRelationFields() {
        Hashtable<String, String> relations = new Hashtable<String, String>();

        for (int i = 0; i < statement.getColumns().size(); ++i) {
            String fullName = statement.getColumns().get(i).getName();
            String lowerName = fullName.toLowerCase();
            // Matches names like account__r.name: "__r." appears after index 0, the first dot is
            // the one right after "__r", and at least one character follows it.
            if (lowerName.indexOf("__r.") > 0
                    && ((lowerName.indexOf("__r.") + 3) == lowerName.indexOf("."))
                    && lowerName.length() > (lowerName.indexOf(".") + 1)) {

                // Relationship and field names come from the lower-cased name; for example,
                // Account__r.Name gives key account__r and field name. An empty value adds
                // nothing, and a later column with the same key replaces an earlier one.
                String relationShip = lowerName.substring(0, lowerName.indexOf('.'));
                String fieldName = lowerName.substring(relationShip.length() + 1);
                String value = getFieldValue(i);

                if (!value.equals("")) {
                    relations.put(relationShip, StringUtil.format("<{0}>{1}</{0}>", new String[]{StringUtil.toElementName(fieldName), value}));
                }

            } else if (fullName.indexOf(".") > 0) {
                String[] fields = StringUtil.split(fullName, true, '.');
                // Other dotted names count only when they split into exactly two parts and the
                // first part is not the statement's table, compared ignoring case. The key gets
                // the suffix @cdata_relation and keeps the original case.
                if (fields.length == 2 && !StringUtil.equalsIgnoreCase(fields[0], statement.getTableName())) {
                    String value = getFieldValue(i);
                    if (!value.equals("")) {
                        relations.put(fields[0] + "@cdata_relation", StringUtil.format("<{0}>{1}</{0}>", new String[]{fields[1], value}));
                    }
                }
            }
        }
        return relations;
    }

    /**
     * Works in two passes. The first collects columns the table metadata marks IsPolymorphic. The
     * second attaches each one's type and external field values and keeps only entries where both
     * are non-empty.
     */
    public ArrayList<PolymorphicRelation> getPolymorphicFields() throws AuthException {
        ArrayList<PolymorphicRelation> relations = new ArrayList<PolymorphicRelation>();
        ColumnSet objMetadata = FieldUtils.getTableMetadata(connection, statement.getTableName());
        ExpressionList<FieldExpression> columns = statement.getColumns();

        for (int i = 0; i < columns.size(); ++i) {
            String fullName = columns.get(i).getName();

            // Only columns the table metadata knows, by name and alias, can qualify.
            if (objMetadata.hasColumn(fullName, columns.get(i).getAlias())) {
                ColumnMeta fieldMetadata = objMetadata.getColumn(fullName);
                if (StringUtil.parseBoolean(fieldMetadata.getAttribute("IsPolymorphic"), false)) {
                    PolymorphicRelation relation = new PolymorphicRelation();
                    relation.columnName = BaseCommand.getInternalColumnName(nameMapping, objMetadata, fullName);
                    relation.value = getFieldValue(i);
                    relation.relationshipName = fieldMetadata.getAttribute("RelationShipName");
                    relations.add(relation);
                }
            }
        }

        // This is a new list, separate from the rows field it shadows.
        ArrayList<PolymorphicRelation> rows = new ArrayList<PolymorphicRelation>();
        for (PolymorphicRelation relation : relations) {
            // Companion columns are found by suffix on the internal column name: a column ParentId
            // pairs with ParentIdType and ParentIdExternalFieldName, matched ignoring case.
            String typeField = relation.columnName + "Type";
            String idField = relation.columnName + "ExternalFieldName";

            for (int i = 0; i < columns.size(); ++i) {
                if (StringUtil.equalsIgnoreCase(typeField, columns.get(i).getName())) {
                    relation.typeValue = getFieldValue(i);
                } else if (StringUtil.equalsIgnoreCase(idField, columns.get(i).getName())) {
                    relation.externalFieldValue = getFieldValue(i);
                }
            }

            if (!StringUtil.isNullOrEmpty(relation.typeValue)
                    && !StringUtil.isNullOrEmpty(relation.externalFieldValue)) {
                rows.add(relation);
            }
        }
        return rows;
    }

    /**
     * Evaluates the i-th column's value as a string with "" as default. Any failure is logged at
     * level 3 when a logger exists and also yields "", so callers' empty checks cover both cases.
     */
    private String getFieldValue(int i) {
        String value = "";
        try {
            value = statement.getColumns().get(i).getValue().evaluate().asString("");
        } catch (Exception e) {
            if (connection.getLogger() != null) {
                connection.getLogger().log(3, LogCategory.FIELD_VALUE_ERROR, e);
            }
        }
        return value;
    }

    public ExpressionList<ColumnDefinition> getCreateTableColumns() throws AuthException {
        // Statements of other types get an empty list; a failure reading the definitions is
        // rethrown as SoapFaultException with its message.
        if (statement instanceof CreateTableStatement) {
            try {
                return ((CreateTableStatement) statement).getColumnDefinitions();
            } catch (Exception e) {
                throw new SoapFaultException("Create table exception: " + StringUtil.getMessage(e));
            }
        }
        return new ExpressionList<ColumnDefinition>();
    }

    public ExpressionList<ColumnDefinition> getAlterTableColumns() throws AuthException {
        if (statement instanceof AlterTableStatement) {
            try {
                return ((AlterTableStatement) statement).getAlteration().getColumnDefinitions();
            } catch (Exception e) {
                throw new SoapFaultException("Alter table exception: " + StringUtil.getMessage(e));
            }
        }
        return new ExpressionList<ColumnDefinition>();
    }

    public AlterTableInfo getAlterTableInfo() throws SoapFaultException {
        // Unlike the column getters, any other statement type raises an error here instead of
        // returning an empty result.
        if (statement instanceof AlterTableStatement) {
            return ((AlterTableStatement) statement).getAlteration().getInfo();
        }
        throw new SoapFaultException("Invalid statement type");
    }

    public void prepare() throws AuthException {
        if (statement instanceof QueryFilter) {
            // The prepared flag means the builder and join facts are computed once; later calls
            // reuse them.
            if (!prepared) {
                QueryFilter query = (QueryFilter) statement;

                // Pick-list translation runs only when enabled and reportErrors is false. If it
                // throws, query keeps the untranslated statement, because it is reassigned only
                // after translate returns.
                if (translatePickList && !reportErrors) {
                    try {
                        SessionHolder holder = new SessionHolder(query).build();
                        new PickListTranslator(connection).translate(holder);
                        query = (QueryFilter) holder.getStatement();
                    } catch (Exception ignore) {
                    }
                }

                resolvedName = QueryUtil.getTableName(query);
                builder = new QueryBuilder(connection, query, rows, nameMapping, reportErrors);

                // Join facts change only when the query has joins and the resolver found at least
                // one entry. Otherwise multi and innerJoin stay false and the name stays the
                // query's.
                if (query.getJoins() != null && query.getJoins().size() > 0) {
                    RelationshipResolver resolver = builder.getRelationshipResolver();
                    if (resolver.getEntryCount() > 0) {
                        multi = resolver.getChildCount() > 0;
                        innerJoin = resolver.getMainType() == JoinType.INNER;
                        resolvedName = resolver.getMainTable();
                    }
                }
                prepared = true;
            }
        } else if (statement instanceof TableCommand) {
            resolvedName = statement.getTableName();
        }
    }

    public ArrayList<Integer> getOrdinals() throws AuthException {
        this.prepare();
        return builder.getOrdinals();
    }

    public ResultMetadata getResultMetadata() throws AuthException {
        this.prepare();
        return builder.getResultMetadata();
    }

    public SourceMetadata getSourceMetadata() throws AuthException {
        this.prepare();
        return builder.getSourceMetadata();
    }

    public FilterInfo getFilterInfo() throws AuthException {
        this.prepare();
        return builder.getFilterInfo();
    }

    public QueryNode getStatement() {
        return statement;
    }

    public String getEntityName() throws AuthException {
        this.prepare();
        return resolvedName;
    }

    public ArrayList<Object> getRows() throws AuthException {
        this.prepare();
        return rows;
    }

    /** The whole SOQL statement for the given object. */
    public String buildQuery(String table) throws AuthException {
        this.prepare();
        return builder.buildQuery(table);
    }

    public String getSelectList() throws AuthException {
        this.prepare();
        return builder.getSelectList();
    }

    public String getAliasMap() throws AuthException {
        this.prepare();
        return builder.getAliasMap();
    }

    public String getJoinTableName() throws AuthException {
        this.prepare();
        return builder.getJoinTableName();
    }

    public String getJoinTables() throws AuthException {
        this.prepare();
        return builder.getJoinTables();
    }

    public String getGroupByClause() throws AuthException {
        this.prepare();
        return builder.getGroupByClause();
    }

    public String getHavingClause() throws AuthException {
        this.prepare();
        return builder.getHavingClause();
    }

    public String getWhereClause() throws AuthException {
        this.prepare();
        return builder.getWhereClause();
    }

    /**
     * Casts without preparing; a statement that is not a QueryFilter causes a ClassCastException.
     */
    public QueryFilter getSelect() {
        return (QueryFilter) statement;
    }

    public ArrayList<Integer> getBinaryFields() throws AuthException {
        this.prepare();
        return builder.getBinaryFields();
    }

    public FormulaSqlBuilder getFormulaBuilder() throws AuthException {
        this.prepare();
        return builder.getFormulaBuilder();
    }

    public void analyzeJoins() throws AuthException {
        this.prepare();
        builder.getRelationshipResolver().resolve();
    }

    public boolean hasJoins() throws AuthException {
        this.prepare();
        return builder.getRelationshipResolver().getEntryCount() > 0;
    }

    /** The nodes that could not be pushed: unsupported criteria and unresolved joins. */
    public ArrayList<Object> getUnsupportedClauses() throws AuthException {
        // Same as getRows: prepares, then returns the shared rows list.
        return getRows();
    }

    public SoqlFieldBuilder getSelectBuilder() throws AuthException {
        this.prepare();
        return builder.getSelectBuilder();
    }

    /**
     * Gives the same result as getHavingClause; buildWhere below likewise matches getWhereClause.
     */
    public String buildHaving() throws AuthException {
        this.prepare();
        return builder.getHavingClause();
    }

    public String buildWhere() throws AuthException {
        this.prepare();
        return builder.getWhereClause();
    }
}
