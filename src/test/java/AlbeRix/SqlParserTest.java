/*
 * Parses statements with SessionHolder.parse and walks the tree it returns: the select node,
 * column and function expressions, conditions, ORDER BY items and joins. The select helper also
 * checks that the statement type is SELECT and that the text is kept exactly as given. The
 * syntaxError helper requires a UserInputException and returns its message, so tests can compare
 * positions given as line and column, both counted from 1.
 */
package AlbeRix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The SQL parser behind SessionHolder.parse: the tree each construct gives and syntax errors. */
public class SqlParserTest
{
    private static QueryFilter select(String sql) throws Exception
    {
        SessionHolder holder = SessionHolder.parse(sql);
        assertEquals(OperationType.SELECT, holder.getType());
        assertEquals(sql, holder.getText());
        return holder.getSelect();
    }

    /**
     * Only an AuthException that is a UserInputException counts. If parsing succeeds, fail throws,
     * and the final return only satisfies the compiler.
     */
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
    public void selectListFromOrderAndTop() throws Exception
    {
        // The five items are a plain column, an AS alias, a qualified column with a bare alias, a
        // bracketed name with a space, and a double-quoted name. Brackets and quotes are stripped
        // from the names.
        QueryFilter q = select("SELECT DISTINCT Id, Name AS n, a.Industry x, [Annual Revenue], \"Type\" "
            + "FROM Account a ORDER BY n DESC, 1 NULLS LAST");
        assertTrue(q.isDistinct());
        assertEquals("Account", q.getTableName());
        assertEquals("a", q.getTable().getAlias());
        ExpressionList<FieldExpression> cols = q.getColumns();
        assertEquals(5, cols.size());
        assertEquals("Name", cols.get(1).getName());
        assertEquals("n", cols.get(1).getAlias());
        // An unqualified column is bound to no table, even with a single table in FROM.
        assertNull(cols.get(1).getTable());
        // a qualifier binds the column to its table
        assertSame(q.getTable(), cols.get(2).getTable());
        assertEquals("Industry", cols.get(2).getName());
        assertEquals("x", cols.get(2).getAlias());
        assertEquals("Annual Revenue", cols.get(3).getName());
        assertEquals("Type", cols.get(4).getName());

        // ORDER BY an alias or an item number names the select item
        OrderByItem first = (OrderByItem)q.getOrderByList().get(0);
        assertTrue(first.isDescending());
        assertEquals("Name", ((ColumnRef)first.getItem()).getName());
        OrderByItem second = (OrderByItem)q.getOrderByList().get(1);
        assertFalse(second.isDescending());
        assertEquals(Boolean.FALSE, second.getNullsFirst());
        assertEquals("Id", ((ColumnRef)second.getItem()).getName());

        // TOP 3 becomes the row limit, and [dbo].[Account] splits into the schema dbo and the
        // table Account.
        QueryFilter top = select("SELECT TOP 3 * FROM [dbo].[Account]");
        assertEquals(3, top.getRowLimit());
        assertTrue(top.getColumns().get(0) instanceof AllColumnsRef);
        assertEquals("dbo", top.getTable().getSchema());
    }

    @Test
    public void conditions() throws Exception
    {
        // OR binds weaker than AND; x NOT LIKE y is NOT over the LIKE
        LogicalExpression mix = (LogicalExpression)select("SELECT Id FROM A WHERE x = 1 OR y = 2 AND Name NOT LIKE 'x%'").getWhere();
        assertEquals(LogicalOperator.Or, mix.getOperator());
        LogicalExpression and = (LogicalExpression)mix.getRight();
        assertEquals(LogicalOperator.And, and.getOperator());
        UnaryExpression notLike = (UnaryExpression)and.getRight();
        assertEquals("NOT", notLike.getOperator());
        assertEquals(ComparisonOperator.LIKE, ((Comparison)notLike.getOperand()).getOperator());

        // literals
        Comparison b = (Comparison)select("SELECT Id FROM A WHERE IsDeleted = TRUE").getWhere();
        assertEquals(ValueType.BOOLEAN, b.getRight().getValue().getType());
        // a bare boolean column stands for "= true"
        assertEquals("true", ((Comparison)select("SELECT Id FROM A WHERE IsActive").getWhere()).getRight().getValue().asString());
        // A leading minus and an exponent are read into a single number: -1.5e2 gives -150.0.
        Comparison neg = (Comparison)select("SELECT Id FROM A WHERE x > -1.5e2").getWhere();
        assertEquals(-150.0, neg.getRight().getValue().getDouble(0), 0.0);
        // The {ts '...'} escape gives a DATETIME value that keeps the text as written.
        Comparison d = (Comparison)select("SELECT Id FROM A WHERE CreatedDate > {ts '2020-01-02 03:04:05'}").getWhere();
        assertEquals(ValueType.DATETIME, d.getRight().getValue().getType());
        assertEquals("2020-01-02 03:04:05", d.getRight().getValue().asString());
    }

    @Test
    public void functionsAndAggregates() throws Exception
    {
        QueryFilter q = select("SELECT COUNT(*), COUNT(DISTINCT Name) AS names, SUM(Amount) total FROM Opportunity");
        // A select list made only of aggregates parses to an AggregateQuery. The GROUP BY query
        // below does not, yet still reports isAggregate.
        assertTrue(q instanceof AggregateQuery);
        FunctionExpression count = (FunctionExpression)q.getColumns().get(0);
        assertEquals("COUNT", count.getName());
        assertEquals(0, count.getArguments().size());
        // an item without alias is named by its text
        assertEquals("COUNT(*)", count.getAlias());
        FunctionExpression distinct = (FunctionExpression)q.getColumns().get(1);
        assertEquals("names", distinct.getAlias());
        // COUNT(DISTINCT Name) holds DISTINCT as a nested function argument.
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
    }

    @Test
    public void joins() throws Exception
    {
        QueryFilter q = select("SELECT c.Name, a.Name, a.* FROM Contact c LEFT OUTER JOIN Account a ON c.AccountId = a.Id "
            + "INNER JOIN [User] u ON a.OwnerId = u.Id WHERE u.IsActive = true");
        // Joins are kept in the order written, and LEFT OUTER JOIN is reported as LEFT.
        assertEquals(2, q.getJoins().size());
        JoinExpression left = q.getJoins().get(0);
        assertEquals(JoinType.LEFT, left.getJoinType());
        assertEquals("Account", left.getTable().getName());
        Comparison on = (Comparison)left.getCondition();
        // The ON columns are bound to the same table objects that the FROM and JOIN clauses
        // produced, not to copies.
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
        // The tables are Contact, Account and User.
        assertEquals(3, q.getTables().size());

        // a qualifier naming no table stays part of the name (a relationship path)
        ColumnRef path = (ColumnRef)select("SELECT Account.Name FROM Contact").getColumns().get(0);
        assertEquals("Account.Name", path.getName());
        assertNull(path.getTable());
    }

    @Test
    public void syntaxErrorsNameThePlace()
    {
        // FORM is taken as the alias of Id, so the parser then meets Account at column 16 and
        // expects the statement to end.
        assertEquals("Malformed SQL statement: unexpected \"Account\" at line 1, column 16; expected end of statement.",
            syntaxError("SELECT Id FORM Account"));
        assertEquals("Malformed SQL statement: unexpected end of statement at line 2, column 6; expected an expression.",
            syntaxError("SELECT Id FROM Account\nWHERE"));
        // The reported column 34 is the opening quote: "SELECT Id FROM Account WHERE x = " is 33
        // characters long.
        assertEquals("Malformed SQL statement: unterminated string literal at line 1, column 34.",
            syntaxError("SELECT Id FROM Account WHERE x = 'abc"));
        // Column 42 is the ")" that follows "'1', ", where another list value was expected.
        assertEquals("Malformed SQL statement: unexpected \")\" at line 1, column 42; expected an expression.",
            syntaxError("SELECT Id FROM Account WHERE Id IN ('1', )"));
        assertTrue(syntaxError("SELECT Id FROM A RIGHT JOIN B ON A.x = B.y").contains("expected JOIN, INNER JOIN or LEFT JOIN"));
        assertTrue(syntaxError("MERGE INTO Account").contains("expected SELECT, INSERT, UPSERT, UPDATE, DELETE or EXEC"));
        assertTrue(syntaxError("SELECT Id FROM Account WHERE Id = #").contains("unexpected character '#'"));
        // A qualifier before * must name a FROM table, unlike a dotted column, which becomes a
        // relationship path.
        assertTrue(syntaxError("SELECT x.* FROM Account").contains("expected a table of the FROM clause"));
        // There is only one select item, so 3 cannot be used as an ORDER BY position.
        assertTrue(syntaxError("SELECT Id FROM A ORDER BY 3").contains("expected the number of a select item"));
        assertTrue(syntaxError("   ").contains("empty"));
    }
}
