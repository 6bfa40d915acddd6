package AlbeRix;

/**
 * One resolved join of a relationship query: table holds the reference field that points to
 * refTable; main is the main table of the query.
 */
public class JoinEntry
{
    /**
     * Once a role is set it decides the is* answers; until then they are inferred from the entry's
     * fields.
     */
    public enum Role
    {
        IS_MAIN,
        PARENT_OF_MAIN,
        CHILD_OF_MAIN
    }

    public String table;
    public String refTable;
    public String alias;
    public String refAlias;
    public String relationshipName;
    public String childRelationshipName;
    public String path;
    public boolean polymorphic;
    public MainTableInfo main;
    public Comparison condition;

    private JoinType joinType;
    private Role role;

    public JoinType getJoinType()
    {
        return this.joinType;
    }

    public void setJoinType(JoinType joinType)
    {
        this.joinType = joinType;
    }

    public void setRole(Role role)
    {
        this.role = role;
    }

    public boolean hasRole()
    {
        return this.role != null;
    }

    // Before a role is set, the answers come from the entry's own tables.
    public boolean isChildOfMain()
    {
        if (this.role != null)
            return this.role == Role.CHILD_OF_MAIN;
        // Without a role, a non-empty childRelationshipName marks a child of the main table.
        return !StringUtil.isEmpty(this.childRelationshipName);
    }

    public boolean isParentOfMain()
    {
        if (this.role != null)
            return this.role == Role.PARENT_OF_MAIN;
        // Without a role, any path marks a parent of main, so isDerived and isParentOfMain agree.
        return !StringUtil.isEmpty(this.path);
    }

    public boolean isMain()
    {
        if (this.role != null)
            return this.role == Role.IS_MAIN;
        // Case-insensitive match of table against the main table; false while main is unset.
        return this.main != null && StringUtil.equalsIgnoreCase(this.table, this.main.getTable());
    }

    public boolean isChild()
    {
        return isChildOfMain();
    }

    public boolean isChildRelation()
    {
        return isChildOfMain();
    }

    /** A child of the main table joined straight to it. */
    public boolean isDirect()
    {
        // Requires refTable, not table, to name the main table.
        return isChildOfMain() && this.main != null && StringUtil.equalsIgnoreCase(this.refTable, this.main.getTable());
    }

    public boolean isReverse()
    {
        return isParentOfMain();
    }

    /** Reached through another relationship (it has a path). */
    public boolean isDerived()
    {
        return !StringUtil.isEmpty(this.path);
    }

    public boolean isRequired()
    {
        // LEFT, NONE and an unset join type all count as optional.
        return this.joinType == JoinType.INNER;
    }
}
