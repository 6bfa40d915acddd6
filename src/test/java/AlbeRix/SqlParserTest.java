package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Types;

import org.junit.Test;

/** The SQL parser behind SessionHolder.parse: the tree each construct gives, parameters and syntax errors. */
public class SqlParserTest
{
    private static QueryFilter select(String sql) throws Exception
    {
        SessionHolder holder = SessionHolder.parse(sql);
        assertEquals(OperationType.SELECT, holder.getType());
        assertEquals(sql, holder.getText());
        return holder.getSelect();
    }

    private static String syntaxError(String sql)
    {
        try
        {
            SessionHolder.parse(sql);
        }
        catch (AuthException e)
        {
            assertTrue(e instanceof UserInputException);
            return e.getMessage();
        }
        fail("no error for " + sql);
        return null;
    }

    @Test
    public void selectListFromWhereOrderLimit() throws Exception
    {
        QueryFilter q = select("SELECT DISTINCT Id, Name AS n, a.Industry x, [Annual Revenue], \"Type\", 'k' AS tag "
            + "FROM Account a WHERE a.Name = 'O''Brien' ORDER BY n DESC, 1 NULLS LAST LIMIT 10 OFFSET 5");
        assertTrue(q.isDistinct());
        assertEquals("Account", q.getTableName());
        assertEquals("a", q.getTable().getAlias());
        ExpressionList<FieldExpression> cols = q.getColumns();
        assertEquals(6, cols.size());
        assertEquals("Name", cols.get(1).getName());
        assertEquals("n", cols.get(1).getAlias());
        assertNull(cols.get(1).getTable());
        // a qualifier binds the column to its table
        assertSame(q.getTable(), cols.get(2).getTable());
        assertEquals("Industry", cols.get(2).getName());
        assertEquals("x", cols.get(2).getAlias());
        assertEquals("Annual Revenue", cols.get(3).getName());
        assertEquals("Type", cols.get(4).getName());
        assertTrue(cols.get(5) instanceof ConstantItem);
        assertEquals("tag", cols.get(5).getAlias());

        Comparison where = (Comparison)q.getWhere();
        assertEquals(ComparisonOperator.EQUAL, where.getOperator());
        assertSame(q.getTable(), ((ColumnRef)where.getLeft()).getTable());
        assertEquals("O'Brien", where.getRight().getValue().asString());
        assertEquals(ValueType.STRING, where.getRight().getValue().getType());

        // ORDER BY an alias or an item number names the select item
        OrderByItem first = (OrderByItem)q.getOrderByList().get(0);
        assertTrue(first.isDescending());
        assertEquals("Name", ((ColumnRef)first.getItem()).getName());
        OrderByItem second = (OrderByItem)q.getOrderByList().get(1);
        assertFalse(second.isDescending());
        assertEquals(Boolean.FALSE, second.getNullsFirst());
        assertEquals("Id", ((ColumnRef)second.getItem()).getName());

        assertEquals(10, q.getRowLimit());
        assertEquals(5, q.getOffset().getValue().getInt(-1));
        assertEquals(3, select("SELECT TOP 3 * FROM Account").getRowLimit());
        assertTrue(select("SELECT * FROM Account").getColumns().get(0) instanceof AllColumnsRef);
        assertSame(QueryFilter.class, select("SELECT Id FROM [dbo].[Account]").getClass());
        assertEquals("dbo", select("SELECT Id FROM [dbo].[Account]").getTable().getSchema());
    }

    @Test
    public void conditions() throws Exception
    {
        Expression w = select("SELECT Id FROM Account WHERE Name LIKE 'A%' AND (Amount >= 10 OR NOT Amount <> 5) "
            + "AND Rating IS NOT NULL AND Site IS NULL AND Score BETWEEN 1 AND 2 AND Name NOT LIKE 'x%'").getWhere();
        // AND is left-associative: ((((a AND b) AND c) AND d) AND e) AND f
        LogicalExpression top = (LogicalExpression)w;
        assertEquals(LogicalOperator.And, top.getOperator());
        UnaryExpression notLike = (UnaryExpression)top.getRight();
        assertEquals("NOT", notLike.getOperator());
        assertEquals(ComparisonOperator.LIKE, ((Comparison)notLike.getOperand()).getOperator());
        LogicalExpression l1 = (LogicalExpression)top.getLeft();
        ParenExpression between = (ParenExpression)l1.getRight();
        LogicalExpression range = (LogicalExpression)between.getInner();
        assertEquals(ComparisonOperator.BIGGER_EQUAL, ((Comparison)range.getLeft()).getOperator());
        assertEquals(ComparisonOperator.SMALLER_EQUAL, ((Comparison)range.getRight()).getOperator());
        LogicalExpression l2 = (LogicalExpression)l1.getLeft();
        Comparison isNull = (Comparison)l2.getRight();
        assertEquals(ComparisonOperator.IS, isNull.getOperator());
        assertEquals(ValueType.NULL, isNull.getRight().getValue().getType());
        LogicalExpression l3 = (LogicalExpression)l2.getLeft();
        assertEquals(ComparisonOperator.IS_NOT, ((Comparison)l3.getRight()).getOperator());
        LogicalExpression l4 = (LogicalExpression)l3.getLeft();
        assertEquals(ComparisonOperator.LIKE, ((Comparison)l4.getLeft()).getOperator());
        LogicalExpression or = (LogicalExpression)((ParenExpression)l4.getRight()).getInner();
        assertEquals(LogicalOperator.Or, or.getOperator());
        Comparison ne = (Comparison)((UnaryExpression)or.getRight()).getOperand();
        assertEquals(ComparisonOperator.NOT_EQUAL, ne.getOperator());
        assertEquals(ValueType.NUMBER, ne.getRight().getValue().getType());

        // OR binds weaker than AND
        LogicalExpression mix = (LogicalExpression)select("SELECT Id FROM A WHERE x = 1 OR y = 2 AND z = 3").getWhere();
        assertEquals(LogicalOperator.Or, mix.getOperator());
        assertEquals(LogicalOperator.And, ((LogicalExpression)mix.getRight()).getOperator());

        // literals
        Comparison b = (Comparison)select("SELECT Id FROM A WHERE IsDeleted = TRUE").getWhere();
        assertEquals(ValueType.BOOLEAN, b.getRight().getValue().getType());
        Comparison neg = (Comparison)select("SELECT Id FROM A WHERE x > -1.5e2").getWhere();
        assertEquals(-150.0, neg.getRight().getValue().getDouble(0), 0.0);
        Comparison d = (Comparison)select("SELECT Id FROM A WHERE CreatedDate > {ts '2020-01-02 03:04:05'}").getWhere();
        assertEquals(ValueType.DATETIME, d.getRight().getValue().getType());
        assertEquals("2020-01-02 03:04:05", d.getRight().getValue().asString());
    }

    @Test
    public void inListsAndSubqueries() throws Exception
    {
        QueryFilter q = select("SELECT Id FROM Account a WHERE Id IN ('1', '2') AND Id NOT IN (SELECT AccountId FROM Contact c WHERE c.AccountId = a.Id)");
        LogicalExpression and = (LogicalExpression)q.getWhere();
        Comparison in = (Comparison)and.getLeft();
        assertFalse(in instanceof InComparison);
        assertEquals(ComparisonOperator.IN, in.getOperator());
        assertEquals(2, ((ValueList)in.getRight()).getValues().length);
        InComparison sub = (InComparison)and.getRight();
        assertEquals(ComparisonOperator.NOT_IN, sub.getOperator());
        QueryDefinition inner = sub.getSubquery().getQuery();
        assertEquals("Contact", inner.getTableName());
        // a correlated qualifier binds to the outer table
        Comparison corr = (Comparison)inner.getWhere();
        assertSame(inner.getTable(), ((ColumnRef)corr.getLeft()).getTable());
        assertSame(q.getTable(), ((ColumnRef)corr.getRight()).getTable());
        assertTrue(q.hasNestedQuery());

        QueryFilter derived = select("SELECT t.Name FROM (SELECT Id, Name FROM Account) t WHERE t.Name = 'x'");
        assertTrue(derived.getTable().isSubquery());
        assertEquals("Account", QueryUtil.getTableName(derived));
        assertSame(derived.getTable(), derived.getColumns().get(0).getTable());
    }

    @Test
    public void functionsAndAggregates() throws Exception
    {
        QueryFilter q = select("SELECT COUNT(*), COUNT(DISTINCT Name) AS names, SUM(Amount) total FROM Opportunity");
        assertTrue(q instanceof AggregateQuery);
        FunctionExpression count = (FunctionExpression)q.getColumns().get(0);
        assertEquals("COUNT", count.getName());
        assertEquals(0, count.getArguments().size());
        // an item without alias is named by its text
        assertEquals("COUNT(*)", count.getAlias());
        FunctionExpression distinct = (FunctionExpression)q.getColumns().get(1);
        assertEquals("names", distinct.getAlias());
        assertEquals("DISTINCT", ((FunctionExpression)distinct.getArguments().get(0)).getName());
        assertEquals("total", q.getColumns().get(2).getAlias());

        QueryFilter g = select("SELECT StageName, MAX(Amount) FROM Opportunity GROUP BY StageName HAVING COUNT(Id) > 1 ORDER BY COUNT(Id) DESC");
        assertFalse(g instanceof AggregateQuery);
        assertTrue(g.isAggregate());
        assertEquals("StageName", g.getGroupBy().get(0).getName());
        Comparison having = (Comparison)g.getHaving();
        assertEquals("COUNT", ((FunctionExpression)having.getLeft()).getName());
        assertEquals("Id", ((ColumnRef)((FunctionExpression)having.getLeft()).getArguments().get(0)).getName());
        assertTrue(((OrderByItem)g.getOrderByList().get(0)).getItem() instanceof FunctionExpression);

        QueryFilter s = select("SELECT UPPER(Name) u, {fn UCASE(Name)}, CAST(Amount AS VARCHAR(10)), Amount * 2 + 1 FROM A WHERE LOWER(Name) LIKE 'a%' AND IsActive");
        assertEquals("u", s.getColumns().get(0).getAlias());
        assertEquals("UCASE", s.getColumns().get(1).getName());
        FunctionExpression cast = (FunctionExpression)s.getColumns().get(2);
        assertEquals("VARCHAR(10)", cast.getArguments().get(1).getValue().asString());
        FunctionExpression plus = (FunctionExpression)s.getColumns().get(3);
        assertEquals("+", plus.getName());
        assertEquals("*", ((FunctionExpression)plus.getArguments().get(0)).getName());
        LogicalExpression w = (LogicalExpression)s.getWhere();
        assertTrue(((Comparison)w.getLeft()).getLeft() instanceof FunctionExpression);
        // a bare boolean column stands for "= true"
        assertEquals("true", ((Comparison)w.getRight()).getRight().getValue().asString());
    }

    @Test
    public void joins() throws Exception
    {
        QueryFilter q = select("SELECT c.Name, a.Name, a.* FROM Contact c LEFT OUTER JOIN Account a ON c.AccountId = a.Id "
            + "INNER JOIN [User] u ON a.OwnerId = u.Id WHERE u.IsActive = true");
        assertEquals(2, q.getJoins().size());
        JoinExpression left = q.getJoins().get(0);
        assertEquals(JoinType.LEFT, left.getJoinType());
        assertEquals("Account", left.getTable().getName());
        Comparison on = (Comparison)left.getCondition();
        assertSame(q.getTable(), ((ColumnRef)on.getLeft()).getTable());
        assertSame(left.getTable(), ((ColumnRef)on.getRight()).getTable());
        assertEquals(JoinType.INNER, q.getJoins().get(1).getJoinType());
        assertSame(left.getTable(), q.getColumns().get(1).getTable());
        assertTrue(q.getColumns().get(2) instanceof AllColumnsRef);
        assertSame(left.getTable(), q.getColumns().get(2).getTable());
        // the tables are chained through their joins
        assertSame(left, q.getTable().getJoin());
        assertSame(q.getJoins().get(1), left.getTable().getJoin());
        assertTrue(q.hasRelationships());
        assertEquals(3, q.getTables().size());

        // a qualifier naming no table stays part of the name (a relationship path)
        ColumnRef path = (ColumnRef)select("SELECT Account.Name FROM Contact").getColumns().get(0);
        assertEquals("Account.Name", path.getName());
        assertNull(path.getTable());
    }

    @Test
    public void parametersAndUpdate() throws Exception
    {
        SessionHolder h = SessionHolder.parse("SELECT Id FROM Account WHERE Id = ? AND Name = @nm AND Rating IN (?, NULL) LIMIT @max");
        assertEquals(4, h.getParameters().size());
        ParameterList params = new ParameterList();
        params.add(new ParameterBinding("1", Types.VARCHAR, "001"));
        params.add(new ParameterBinding("nm", Types.VARCHAR, null));
        try
        {
            SessionHolder.bind(h, null, params);
            fail("@max has no value");
        }
        catch (MissingParameterException e)
        {
            assertEquals("Missing required parameter(s): @max", e.getMessage());
        }
        params.add(new ParameterBinding("@max", Types.INTEGER, Integer.valueOf(7)));
        SessionHolder.bind(h, null, params);
        QueryFilter q = h.getSelect();
        LogicalExpression and = (LogicalExpression)q.getWhere();
        Comparison id = (Comparison)((LogicalExpression)and.getLeft()).getLeft();
        Comparison name = (Comparison)((LogicalExpression)and.getLeft()).getRight();
        Comparison in = (Comparison)and.getRight();
        // ? 1 takes the binding named 1, @nm the one named nm, ? 2 (no binding named 2) the second binding
        assertEquals("001", id.getRight().getValue().asString());
        assertTrue(((ValueOperand)name.getRight()).isNull());
        assertTrue(((ValueOperand)((ValueList)in.getRight()).getValues()[0]).isNull());
        assertEquals(7, q.getRowLimit());
        assertEquals(Integer.valueOf(7), q.getLimit().getValue().getData());

        SessionHolder u = SessionHolder.parse("UPDATE [Account] SET [Name]=@1, Industry = (SELECT Name FROM Contact WHERE Id = '1') WHERE [Id]=@2");
        assertEquals(OperationType.UPDATE, u.getType());
        UpdateStatement up = u.getUpdateStatement();
        assertEquals("Account", up.getTableName());
        FieldExpression set = up.getAssignments().get(0);
        assertEquals("Name", set.getName());
        assertSame(up.getTable(), set.getTable());
        assertTrue(set.getValueExpression() instanceof ParameterOperand);
        assertTrue(up.getAssignments().get(1).getValueExpression() instanceof ExpressionWrapper);
        assertEquals(2, u.getParameters().size());
    }

    @Test
    public void syntaxErrorsNameThePlace()
    {
        assertEquals("Malformed SQL statement: unexpected \"Account\" at line 1, column 16; expected end of statement.",
            syntaxError("SELECT Id FORM Account"));
        assertEquals("Malformed SQL statement: unexpected end of statement at line 2, column 6; expected an expression.",
            syntaxError("SELECT Id FROM Account\nWHERE"));
        assertEquals("Malformed SQL statement: unterminated string literal at line 1, column 34.",
            syntaxError("SELECT Id FROM Account WHERE x = 'abc"));
        assertEquals("Malformed SQL statement: unexpected \")\" at line 1, column 42; expected an expression.",
            syntaxError("SELECT Id FROM Account WHERE Id IN ('1', )"));
        assertTrue(syntaxError("SELECT Id FROM A RIGHT JOIN B ON A.x = B.y").contains("expected JOIN, INNER JOIN or LEFT JOIN"));
        assertTrue(syntaxError("DELETE FROM Account").contains("expected SELECT or UPDATE"));
        assertTrue(syntaxError("SELECT Id FROM Account WHERE Id = #").contains("unexpected character '#'"));
        assertTrue(syntaxError("SELECT Id, FROM Account").contains("unexpected \"FROM\""));
        assertTrue(syntaxError("SELECT x.* FROM Account").contains("expected a table of the FROM clause"));
        assertTrue(syntaxError("SELECT Id FROM A ORDER BY 3").contains("expected the number of a select item"));
        assertTrue(syntaxError("   ").contains("empty"));
    }
}
