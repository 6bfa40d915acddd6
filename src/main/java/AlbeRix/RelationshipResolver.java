/*
 * Turns the join clauses of a query into join entries, each tying a referencing table to the table
 * it points at, and picks the main table the joins are built around. resolve walks the joins once:
 * findRelationship checks each two-field comparison against table metadata, createEntry fills in
 * names and aliases, and tryAddEntry assigns a role relative to the main table or rejects the
 * entry. Joins not turned into an entry go to the caller's output list. Every public getter except
 * getDuplicateNames runs resolve first, so the first call does the work and later calls read the
 * shared entries, childCount and mainFound state.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;

public class RelationshipResolver {

    public RelationshipResolver(ConnectionConfig connection, QueryFilter statement, ArrayList<Object> output, ExpressionList<TableRef> aliasTables, boolean aliasing) {
        this.aliasTables = aliasTables;
        this.connection = connection;
        this.aliasing = aliasing;
        this.statement = statement;
        this.output = output;
        // Must run after aliasTables is assigned above, since it counts the names in that list.
        collectDuplicateNames(duplicateNames);
    }

    /*
     * Resolves the join specs into entries, only once. A join spec without a condition, one beyond the
     * limit of 39 entries or one that cannot be resolved is added to the output list and ends the
     * resolution. A join spec that repeats an already known relationship is added to the output list,
     * its entry is kept as well.
     */

    public void resolve() throws AuthException {
        if (loaded)
            return;
        /* foreach joinspecs */
        ExpressionList expressions = statement.getJoins();
        // The FROM table's parent serves as the main table until an entry exists; createEntry then
        // copies the main from the first entry.
        TableRef mainRef = QueryUtil.resolveParentTable(statement.getFrom());
        for (JoinExpression joinSpec : (ExpressionList<JoinExpression>)expressions) {
            if (joinSpec.getCondition() == null) {
                output.add(joinSpec);
                break;
            }
            // At 39 entries, counting helper entries tryAddEntry may have added, this join goes to
            // output and later joins are not visited.
            if (entries.size() >= 39) {
                output.add(joinSpec);
                break;
            }
            try {
                JoinEntry entry = findRelationship(joinSpec, mainRef);
                if (entry != null) {
                    /* the first join and child-of-main joins are not checked for repeats */
                    boolean unique = true;
                    // The list already holds any helper entry tryAddEntry added for this join. A
                    // later entry that is not child-of-main repeats when an earlier non-child
                    // entry has the same non-empty relationship name, or any earlier entry has the
                    // same non-empty path, compared ignoring case.
                    if (entries.size() > 0) {
                        if (!entry.isChildOfMain()) {
                            for (JoinEntry tmp : entries) {
                                if (!tmp.isChildOfMain() && !StringUtil.isEmpty(tmp.relationshipName)
                                        && StringUtil.equalsIgnoreCase(tmp.relationshipName, entry.relationshipName)) {
                                    unique = false;
                                    break;
                                }
                                if (!StringUtil.isEmpty(tmp.path) && StringUtil.equalsIgnoreCase(tmp.path, entry.path)) {
                                    unique = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (!unique) {
                        output.add(joinSpec);
                    }
                    entries.add(entry);
                } else {
                    output.add(joinSpec);
                    break;
                }
            } catch (Exception ex) {
                // Any exception, such as a failed metadata lookup or an alias that cannot be
                // picked, sends the join to output and stops the loop.
                output.add(joinSpec);
                break;
            }
        }
        // Set even when the loop stopped early, so rejected joins are not retried.
        loaded = true;
    }

    private JoinEntry findRelationship(JoinExpression joinSpec, TableRef mainRef) throws AuthException {
        JoinType joinType = joinSpec.getJoinType();
        Expression on = joinSpec.getCondition();
        // Only inner and left joins whose condition compares two fields of non-derived tables can
        // become entries.
        if (joinType != JoinType.INNER && joinType != JoinType.LEFT)
            return null;
        if (on instanceof Comparison) {
            Comparison com = (Comparison)on;
            if (!(com.getLeft() instanceof FieldExpression) || !(com.getRight() instanceof FieldExpression)) {
                return null;
            }
            FieldExpression left = (FieldExpression)com.getLeft();
            FieldExpression right = (FieldExpression)com.getRight();
            if (left.getTable().isDerived() || right.getTable().isDerived())
                return null;
            String leftIdentifier = left.getTableName();
            String rightIdentifier = right.getTableName();
            String leftAlias = left.getTable().getAlias();
            String rightAlias = right.getTable().getAlias();
            final ColumnSet leftFs = FieldUtils.getTableMetadata(connection, leftIdentifier);
            ColumnMeta leftFd = leftFs.getField(left.getColumnName());
            final ColumnSet rightFs = FieldUtils.getTableMetadata(connection, rightIdentifier);
            ColumnMeta rightFd = rightFs.getField(right.getColumnName());
            // The referencing side becomes the entry's table, trying the left field first: for
            // T1.P = T2.Id, where Id resolves to id and P's referenceto names T2, T1 is the
            // entry's table and T2 its refTable.
            if (isReferenceTo(leftFd, rightIdentifier, rightFd.getName())) {
                return createEntry(com, joinType, leftIdentifier, leftAlias, leftFd, rightIdentifier, rightAlias, rightFd, mainRef.getName(), true);
            } else if (isReferenceTo(rightFd, leftIdentifier, leftFd.getName())) {
                return createEntry(com, joinType, rightIdentifier, rightAlias, rightFd, leftIdentifier, leftAlias, leftFd, mainRef.getName(), true);
            }
        }
        return null;
    }

    private JoinEntry createEntry(Comparison com, JoinType joinType, String identifier, String alias, ColumnMeta fs, String refIdentifier, String refAlias, ColumnMeta fs2, String mainTableIdentifier, boolean isNew)
            throws AuthException {
        JoinEntry entry = new JoinEntry();
        entry.setJoinType(joinType);
        entry.table = identifier;
        entry.refTable = refIdentifier;
        // Before any entry exists the main is the FROM table with an alias looked up in
        // aliasTables; afterwards it copies the first entry's main table and alias.
        entry.main = new MainTableInfo(resolveMainAlias(mainTableIdentifier), resolveMainTable(mainTableIdentifier), this.aliasing, connection);
        entry.alias = pickAlias(identifier, alias);
        entry.refAlias = pickAlias(refIdentifier, refAlias);
        entry.relationshipName = fs.getProperty("relationshipname");
        entry.polymorphic = StringUtil.toBoolean(fs.getProperty("isPolymorphic"), false);
        // A child relationship name is looked up only for a left join whose referenced table is
        // the main table; every other entry gets an empty string.
        entry.childRelationshipName = (joinType == JoinType.INNER || !StringUtil.equalsIgnoreCase(refIdentifier, mainTableIdentifier)) ? "" : findChildRelationshipName(fs2, identifier, fs.getName());
        entry.condition = com;
        // Entries from findRelationship pass isNew true and go through tryAddEntry; helper entries
        // built inside tryAddEntry pass false and skip that check, which avoids recursion and
        // leaves their role to the caller.
        if (isNew) {
            if (tryAddEntry(entry)) {
                return entry;
            } else {
                return null;
            }
        } else
            return entry;
    }

    private boolean tryAddEntry(JoinEntry entry) throws AuthException {
        JoinType entryType = entry.getJoinType();
        String entryIdentifier = entry.table;
        String entryRelation = entry.refTable;
        String entryAlias = entry.alias;
        String entryReference = entry.refAlias;
        if (entries.size() > 0) {
            // All entries must share the first entry's join type; a join of the other type is
            // rejected.
            if (entryType != entries.get(0).getJoinType()) {
                // mixed join types
                return false;
            }
        }
        if (entryType == JoinType.INNER) {
            if (entry.polymorphic) {
                // inner joins on polymorphic fields are not supported
                return false;
            }
            // For inner joins the first entry's own table and alias become the main.
            if (entries.size() == 0) {
                entry.main = new MainTableInfo(entryIdentifier, entryAlias, aliasing, connection);
                entry.setRole(JoinEntry.Role.IS_MAIN);
            } else {
                // all known entries are on the same table and alias, accept as is
                boolean skip = true;
                for (JoinEntry existing : entries) {
                    if (!StringUtil.equalsIgnoreCase(existing.table, entryIdentifier) || !StringUtil.equalsIgnoreCase(existing.alias, entryAlias)) {
                        skip = false;
                        break;
                    }
                }
                if (skip)
                    return true;
                // Looks for a field of the main table that references the entry's table;
                // resolveMainAlias("") here yields the first entry's main table.
                final ColumnSet mainfs = FieldUtils.getTableMetadata(connection, resolveMainAlias(""));
                ColumnMeta mainToChildFs = findRelationshipFor(entryIdentifier, BaseCommand.getIdColumnName(aliasing, connection, entryIdentifier), mainfs);
                if (mainToChildFs != null) {
                    // this is main to child relationship
                    boolean childFound = false;
                    for (JoinEntry existing : entries) {
                        if (StringUtil.equalsIgnoreCase(existing.refTable, entryIdentifier) && StringUtil.equalsIgnoreCase(existing.refAlias, entryAlias)) {
                            childFound = true;
                        }
                    }
                    // When no earlier entry points at this table and alias, a main table that also
                    // references the entry's refTable gets the join rejected.
                    if (!childFound) {
                        ColumnMeta childToParentFs = findRelationshipFor(entryRelation, BaseCommand.getIdColumnName(aliasing, connection, entryRelation), mainfs);
                        if (childToParentFs != null) {
                            // both parent and child as main relationship, skip
                            return false;
                        }
                    }
                    entry.main = entries.get(0).main;
                    entry.setRole(JoinEntry.Role.PARENT_OF_MAIN);
                    // For a main field with relationship name Owner and an entry relationship
                    // Manager the path is Owner.Manager.
                    entry.path = (mainToChildFs.getProperty("relationshipname") + "." + entry.relationshipName);
                } else {
                    // Only one inner join may move the main: it must point at the current main
                    // table and alias, and it then becomes the main itself.
                    if (!mainFound) {
                        String mainIdentifier = entry.main.getTable();
                        if (StringUtil.equalsIgnoreCase(entryRelation, mainIdentifier)) {
                            if (StringUtil.equalsIgnoreCase(entryReference, entry.main.getAlias())) {
                                mainFound = true;
                                // Every earlier entry whose main table differs from the new table
                                // becomes a parent of the new main, with this entry's relationship
                                // name put in front of its path.
                                reparentEntries(entry.relationshipName, entryIdentifier, entryAlias);
                                entry.main = new MainTableInfo(entryIdentifier, entryAlias, aliasing, connection);
                                entry.setRole(JoinEntry.Role.IS_MAIN);
                            } else {
                                return false;
                            }
                        } else {
                            // not parent to main or main to parent, skip
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        } else if (entryType == JoinType.LEFT) {
            if (entry.hasRole()) {
                if (entry.polymorphic && !entry.isChildOfMain()) {
                    // we don't support Many-to-Many relationships
                    return false;
                } else {
                    if (entry.isChildOfMain()) {
                        // A child-of-main entry is accepted only if it is the first or shares its
                        // child relationship name with an existing entry; childCount counts the
                        // accepted ones.
                        if (childCount > 0) {
                            if (!hasSameReference(entry)) {
                                return false;
                            }
                        }
                        entry.setRole(JoinEntry.Role.CHILD_OF_MAIN);
                        childCount++;
                    } else if (entry.isMain()) {
                        entry.setRole(JoinEntry.Role.IS_MAIN);
                    }
                    return true;
                }
            } else {
                if (entry.polymorphic) {
                    // we don't support Many-to-Many relationships, or
                    // polymorphic fields
                    return false;
                } else if (entry.isMain()) {
                    // the main table's reference to a parent: its path gives nulls where no parent is set
                    entry.setRole(JoinEntry.Role.IS_MAIN);
                } else {
                    // Two lookups follow: a field of the entry's table referencing the main table,
                    // then a field of the main table referencing the entry's table; with neither
                    // the join is rejected.
                    String mainIdentifier = entry.main.getTable();
                    final ColumnSet withparentFs = FieldUtils.getTableMetadata(connection, entryIdentifier);
                    final ColumnSet parentFs = FieldUtils.getTableMetadata(connection, mainIdentifier);
                    ColumnMeta mainToParentFs = findRelationshipFor(mainIdentifier, BaseCommand.getIdColumnNameFromTable(aliasing, parentFs), withparentFs);
                    if (mainToParentFs != null) {
                        JoinEntry parentEntry = null;
                        for (JoinEntry existing : entries) {
                            if (existing.isChildOfMain()) {
                                if (StringUtil.equalsIgnoreCase(existing.table, entryIdentifier) && StringUtil.equalsIgnoreCase(existing.alias, entryAlias)) {
                                    parentEntry = existing;
                                }
                            }
                        }
                        // With no matching child entry yet, a helper child-of-main entry from the
                        // entry's table to the main table's id field is added first, but only
                        // while no child exists.
                        if (parentEntry == null) {
                            if (childCount > 0) {
                                // we don't support multiple parent-to-child
                                // references
                                return false;
                            }
                            parentEntry =
                                    createEntry(entry.condition, entryType, entryIdentifier, entryAlias, mainToParentFs, mainIdentifier, entry.main.getTable(),
                                            parentFs.getField(BaseCommand.getIdColumnNameFromTable(aliasing, parentFs)), mainIdentifier, false);
                            parentEntry.setRole(JoinEntry.Role.CHILD_OF_MAIN);
                            entries.add(parentEntry);
                            childCount++;

                        }
                        entry.setRole(JoinEntry.Role.CHILD_OF_MAIN);
                        // For an entry table resolving to object O1 and relationship R the path is
                        // O1.R.
                        entry.path =
                                (BaseCommand.resolveObjectName(aliasing, connection, entryIdentifier) + "." + entry.relationshipName);
                        return true;
                    }
                    ColumnMeta parentToMainFs = findRelationshipFor(entryIdentifier, BaseCommand.getIdColumnNameFromTable(aliasing, withparentFs), parentFs);
                    if (parentToMainFs != null) {
                        // parent to child relationship
                        JoinEntry parentEntry = null;
                        // important: we should also check for parent aliases
                        for (JoinEntry existing : entries) {
                            if (existing.isParentOfMain()) {
                                if (StringUtil.equalsIgnoreCase(existing.refTable, entryIdentifier) && StringUtil.equalsIgnoreCase(existing.refAlias, entryAlias)) {
                                    parentEntry = existing;
                                }
                            }
                        }
                        // A helper entry from the main table to the entry's table is added when no
                        // parent-of-main entry covers this table and alias; the path then starts
                        // with the found field's relationship name, otherwise with the existing
                        // parent's.
                        if (parentEntry == null) {
                            entries.add(
                                    createEntry(entry.condition, entryType, mainIdentifier, entry.main.getTable(), parentToMainFs, entryIdentifier, entryAlias, null, mainIdentifier, false));
                        }
                        entry.setRole(JoinEntry.Role.PARENT_OF_MAIN);
                        entry.path = ((parentEntry == null ? parentToMainFs.getProperty("relationshipname") : parentEntry.relationshipName) + "." + entry.relationshipName);

                    } else {
                        return false;
                    }
                }
            }
        } else {
            // findRelationship lets only inner and left joins through, so this branch only
            // rejects.
            return false;
        }
        return true;
    }

    /**
     * True when any entry, of any role, has the same child relationship name, compared ignoring
     * case.
     */
    private boolean hasSameReference(JoinEntry entry) {
        for (JoinEntry cand : entries) {
            if (StringUtil.equalsIgnoreCase(cand.childRelationshipName, entry.childRelationshipName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the main of every entry not on newTable; entries already on newTable keep their
     * role and path.
     */
    private void reparentEntries(String oldRelationName, String newTable, String newTableAlias) {
        for (JoinEntry tmp : entries) {
            if (!StringUtil.equalsIgnoreCase(tmp.main.getTable(), newTable)) {
                tmp.setRole(JoinEntry.Role.PARENT_OF_MAIN);
                tmp.path = (oldRelationName + "." + tmp.relationshipName);
                tmp.main = new MainTableInfo(newTable, newTableAlias, aliasing, connection);
            }
        }
    }

    /**
     * childtables, childtablerelatedfields and relationshipnames are parallel comma lists on the
     * parent field: with A,B and X,Y and As,Bs, child B referred to through field Y gives Bs. The
     * last matching position wins, and no match throws AuthException.
     */
    private String findChildRelationshipName(ColumnMeta childFs, String fromTable, String toTable) throws AuthException {
        // get the parent-reference-field of childTable to parentTable
        String refRelationToParentTable = BaseCommand.resolveFieldName(aliasing, connection, fromTable, toTable);
        String child = BaseCommand.resolveObjectName(aliasing, connection, fromTable);
        String[] childTables = StringUtil.split(childFs.getProperty("childtables"), ",");
        String[] childTableRefs = StringUtil.split(childFs.getProperty("childtablerelatedfields"), ",");
        String childRelationName = "";
        for (int i = 0; i < childTables.length; i++) {
            if (StringUtil.equalsIgnoreCase(child, childTables[i]) && StringUtil.equalsIgnoreCase(refRelationToParentTable, childTableRefs[i])) {
                childRelationName = StringUtil.split(childFs.getProperty("relationshipnames"), ",")[i];
            }
        }
        if (StringUtil.isEmpty(childRelationName)) {
            throw new AuthException("", "Could not find valid Parent To Child relationship for " + childFs.getTableName() + "," + child + " tables!");
        }
        return childRelationName;
    }

    private String pickAlias(String identifier, String tmpAlias) throws AuthException {
        // An explicit alias differing from the table name wins, as does an alias equal to the name
        // when that name occurs more than once in aliasTables; otherwise the first aliasTables
        // entry with the same name supplies the alias, and none throws AuthException.
        if (!StringUtil.isEmpty(tmpAlias) && !StringUtil.equalsIgnoreCase(identifier, tmpAlias)
                || StringUtil.equalsIgnoreCase(tmpAlias, identifier) && duplicateNames.contains(identifier.toLowerCase())) {
            return tmpAlias;
        }
        // now try to find from aliases
        for (TableRef ref : aliasTables) {
            if (StringUtil.equalsIgnoreCase(identifier, ref.getName())) {
                return ref.getAlias();
            }
        }
        throw new AuthException("", "Error picking up alias for table: " + identifier);
    }

    private String resolveMainAlias(String tmp) {
        return entries.size() > 0 ? entries.get(0).main.getTable() : tmp;
    }

    private String resolveMainTable(String tmp) throws AuthException {
        return entries.size() > 0 ? entries.get(0).main.getAlias() : pickAlias(tmp, null);
    }

    private boolean isReferenceTo(ColumnMeta fs, String fromTable, String refRelation) throws AuthException {
        // get the parent-reference-field of childTable to parentTable
        String refRelationToParentTable = BaseCommand.resolveFieldName(aliasing, connection, fromTable, refRelation);
        String child = BaseCommand.resolveObjectName(aliasing, connection, fromTable);
        // if parent reference is Id, then this is true, otherwise it depends
        // on type
        if (StringUtil.equalsIgnoreCase(refRelationToParentTable, "id")) {
            // particular care must be given to polymorphic fields, check list
            // of references and decide
            if (StringUtil.toBoolean(fs.getProperty("isPolymorphic"), false) || StringUtil.toBoolean(fs.getProperty("other:namepointing"), false)) {
                String[] references = StringUtil.split(fs.getProperty("referenceto"), ",");
                for (String reference : references) {
                    if (StringUtil.equalsIgnoreCase(reference, child)) {
                        return true;
                    }
                }
                return false;
            } else {
                // simply check the reference table name
                return StringUtil.equalsIgnoreCase(fs.getProperty("referenceto"), child) && !StringUtil.isEmpty(fs.getProperty("relationshipName"));
            }
        } else {
            return false;
        }
    }

    public String toFieldList() throws AuthException {
        resolve();
        HashMap<String, String> fields = new HashMap<String, String>();
        // Map keys deduplicate the output, so the first entry producing a key decides its value;
        // main table keys are the lowercased table name plus alias, relationship keys keep their
        // case.
        for (JoinEntry tmp : entries) {
            String interAlias = tmp.main.getTable();
            String interAliasFS = tmp.main.getAlias();
            // For main table T with alias t and resolved name N the key is tt and the value N=t.
            String tmpStr = (interAlias + interAliasFS).toLowerCase();
            if (!fields.containsKey(tmpStr)) {
                fields.put(tmpStr, tmp.main.getResolvedName() + "=" + interAliasFS);
            }
            if (!tmp.hasRole()) {
                String relStr = tmp.relationshipName;
                if (!fields.containsKey(relStr)) {
                    fields.put(relStr, relStr + "=" + tmp.refAlias);
                }
            } else {
                if (tmp.isChildOfMain()) {
                    String relStr = tmp.childRelationshipName;
                    if (!fields.containsKey(relStr)) {
                        // Child entries are listed by child relationship name as table||alias, for
                        // example Kids=T2||k.
                        fields.put(relStr, relStr + "=" + tmp.table + "||" + tmp.alias);
                    }
                } else {
                    // the main table's parents and their parents (reached by a path) by relationship name
                    String relStr = tmp.relationshipName;
                    if (!fields.containsKey(relStr)) {
                        fields.put(relStr, relStr + "=" + tmp.refAlias);
                    }
                }
            }

        }
        StringBuilder tmpSb = new StringBuilder();
        // Values are joined with commas in the key order from StringUtil.sortedKeys; with no
        // entries the result is empty.
        for (String tmpStr : StringUtil.sortedKeys(fields, true)) {
            if (tmpSb.length() > 0) {
                tmpSb.append(",");
            }
            tmpSb.append(fields.get(tmpStr));
        }
        return tmpSb.toString();
    }

    private ColumnMeta findRelationshipFor(String fromTable, String refRelation, ColumnSet baseFs) throws AuthException {
        // iterate over tablefs and return the fs having refto = fromTable
        for (ColumnMeta fs : baseFs.getFields()) {
            if (isReferenceTo(fs, fromTable, refRelation)) {
                return fs;
            }
        }
        return null;
    }

    /**
     * For names A, a and B in aliasTables, a is recorded since counting ignores case.
     */
    private void collectDuplicateNames(ArrayList<String> duplicateNames) {
        HashMap<String, Integer> names = new HashMap<String, Integer>();
        for (TableRef ref : aliasTables) {
            String tmp = ref.getName().toLowerCase();
            if (!names.containsKey(tmp)) {
                names.put(tmp, 1);
            } else {
                names.put(tmp, names.get(tmp) + 1);
            }
        }
        for (String k : StringUtil.keysOf(names)) {
            if (names.get(k) > 1) {
                duplicateNames.add(k);
            }
        }
    }

    /**
     * Filled in by the constructor, so no resolve is needed.
     */
    public ArrayList<String> getDuplicateNames() {
        return duplicateNames;
    }

    public String getMainTable() throws AuthException {
        resolve();
        // Main table, alias, join type and relationship name all come from the first entry, with
        // null or JoinType.NONE when no join resolved.
        if (entries.size() > 0) {
            return entries.get(0).main.getTable();
        }
        return null;
    }

    public String getMainTableAlias() throws AuthException {
        resolve();
        if (entries.size() > 0) {
            return entries.get(0).main.getResolvedName();
        }
        return null;
    }

    public JoinType getMainType() throws AuthException {
        resolve();
        if (entries.size() > 0) {
            return entries.get(0).getJoinType();
        }
        return JoinType.NONE;
    }

    public int getChildCount() throws AuthException {
        resolve();
        return childCount;
    }

    public int getEntryCount() throws AuthException {
        resolve();
        return entries.size();
    }

    public ArrayList<JoinEntry> getEntries() throws AuthException {
        resolve();
        return entries;
    }

    /**
     * Caller's list; receives the join specs not kept as entries, plus those kept but found to
     * repeat.
     */
    private final ArrayList<Object> output;
    private final boolean aliasing;
    private final ExpressionList<TableRef> aliasTables;
    private final ConnectionConfig connection;
    private final QueryFilter statement;
    /**
     * Lowercased table names that appear more than once in aliasTables.
     */
    private final ArrayList<String> duplicateNames = new ArrayList<String>();
    private final ArrayList<JoinEntry> entries = new ArrayList<JoinEntry>();
    /**
     * Number of child-of-main entries accepted, helper entries included.
     */
    private int childCount = 0;
    private boolean loaded = false;
    /**
     * Becomes true once an inner join has moved the main; later joins that would move it again are
     * rejected.
     */
    private boolean mainFound = false;

    public String getRelationshipName() throws AuthException {
        resolve();
        if (entries.size() > 0) {
            return entries.get(0).relationshipName;
        }
        return null;
    }
}
