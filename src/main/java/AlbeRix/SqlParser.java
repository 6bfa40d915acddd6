/*
 * Parses one SQL statement into the tree held by SessionHolder, in two passes. tokenize first
 * turns the whole text into a token list that ends in an END token. Recursive-descent methods then
 * walk that list through the shared index pos. Expressions go parseOr, parseAnd, parseNot,
 * parsePredicate, parseAdditive, parseMultiplicative, parseUnary, parsePrimary, so each later
 * method binds tighter. A stack of scopes holds each open query's tables, and makeColumn binds
 * qualifiers against it. SELECT and UPDATE jump ahead to read FROM before their lists, then jump
 * back. The static collectParameters and bindParameters walk a finished tree to fill in parameter
 * values.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Recursive-descent parser from SQL text to the statement tree (SELECT, INSERT, UPSERT, UPDATE,
 * DELETE and EXEC).
 *
 * Tree shapes: IN (list) is a Comparison with a ValueList, IN (SELECT ...) an InComparison with a
 * SubqueryOperand; NOT LIKE and NOT BETWEEN are a "NOT" UnaryExpression; BETWEEN is a parenthesised
 * pair of >= and <= comparisons; COUNT(*) is a COUNT call without arguments and COUNT(DISTINCT x) a
 * COUNT call whose argument is a DISTINCT call; arithmetic and || are calls named by the operator;
 * ORDER BY items are OrderByItems (an alias or item number gives a copy of that select item);
 * ? and @name are ParameterOperands, given values by SessionHolder.bindParameters.
 * A qualifier is bound to the table of the FROM clause (or of an enclosing query) whose alias or
 * name it matches; a qualifier that matches none stays part of the column name (Account.Name).
 */
class SqlParser
{
    /**
     * These are the token kinds. Keywords are IDENT tokens too: isKeyword recognises them by their
     * text. END is the sentinel that is always the last token in the list.
     */
    private static final int IDENT = 1;
    private static final int QUOTED = 2;
    private static final int STRING = 3;
    private static final int NUMBER = 4;
    private static final int PARAM = 5;
    private static final int SYMBOL = 6;
    private static final int END = 7;

    /**
     * A word in this set cannot be an implicit alias or a bare column name; parseAlias and
     * parsePrimary check it ignoring case. A reserved word followed by a dot is still read as a
     * name part.
     */
    private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(new String[] {
        "SELECT", "FROM", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "LIMIT", "OFFSET", "JOIN", "INNER",
        "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "ON", "AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL",
        "BETWEEN", "AS", "DISTINCT", "UNION", "ALL", "ASC", "DESC", "TOP", "SET", "VALUES", "INTO",
        "CASE", "WHEN", "THEN", "ELSE", "END", "EXISTS", "FETCH", "TRUE", "FALSE" }));

    /**
     * allAggregates checks these names ignoring case. A select list made only of these calls, with
     * no GROUP BY, yields an AggregateQuery.
     */
    private static final String[] AGGREGATES = { "COUNT", "COUNT_DISTINCT", "COUNT_BIG", "SUM", "AVG", "MIN", "MAX" };

    private static final class Token
    {
        final int kind;
        final String text;
        /**
         * start and end are character offsets into sql, so error messages and select-item texts
         * are cut from the original spelling. For strings and quoted names, text is the unquoted
         * content.
         */
        final int start;
        final int end;

        Token(int kind, String text, int start, int end)
        {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private final String sql;
    private final ArrayList<Token> tokens;
    private int pos;
    private int markers;
    /** Tables visible to column qualifiers, innermost query last. */
    private final ArrayList<ArrayList<TableRef>> scopes = new ArrayList<ArrayList<TableRef>>();

    private SqlParser(String sql) throws AuthException
    {
        this.sql = sql;
        // The whole text is tokenized here, so a lexical error such as an unterminated string is
        // thrown before any parsing starts.
        this.tokens = tokenize(sql);
    }

    /** Parses one statement; a syntax error throws UserInputException naming the line, column and token. */
    static SessionHolder parse(String sql) throws AuthException
    {
        // Null or whitespace-only text is rejected before tokenizing.
        if (sql == null || sql.trim().length() == 0)
            throw new UserInputException("Malformed SQL statement: the statement is empty.");
        return new SqlParser(sql).parseStatement();
    }

    // ---- tokens

    private ArrayList<Token> tokenize(String s) throws AuthException
    {
        ArrayList<Token> list = new ArrayList<Token>();
        int n = s.length();
        int i = 0;
        while (i < n)
        {
            char c = s.charAt(i);
            // d is the next character, or 0 at the end, so the two-character checks below need no
            // bounds test.
            char d = (i + 1 < n) ? s.charAt(i + 1) : 0;
            int start = i;
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '-' && d == '-')
            {
                // A -- comment runs up to the newline, which the whitespace branch then skips. At
                // the end of the text it simply stops.
                while (i < n && s.charAt(i) != '\n')
                    i++;
            }
            else if (c == '/' && d == '*')
            {
                int e = s.indexOf("*/", i + 2);
                if (e < 0)
                    throw syntaxError(start, "unterminated comment", null);
                i = e + 2;
            }
            else if (c == '\'' || ((c == 'N' || c == 'n') && d == '\''))
            {
                // For N'...' the N is skipped, giving the same STRING token as '...'. The token's
                // start stays at the N, so errors point there.
                if (c != '\'')
                    i++;
                StringBuilder sb = new StringBuilder();
                i = readQuoted(s, i + 1, '\'', sb, start, "string literal");
                list.add(new Token(STRING, sb.toString(), start, i));
            }
            else if (c == '[' || c == '"' || c == '`')
            {
                StringBuilder sb = new StringBuilder();
                // Names in [...], "..." or `...` become QUOTED tokens and are never taken as
                // keywords. The closing character is ] for [ and the same character otherwise.
                i = readQuoted(s, i + 1, (c == '[') ? ']' : c, sb, start, "quoted name");
                list.add(new Token(QUOTED, sb.toString(), start, i));
            }
            else if (Character.isDigit(c) || (c == '.' && Character.isDigit(d)))
            {
                // A number may start with a dot, as in .5. An exponent is taken only when a digit,
                // or a sign and a digit, follows the e: 1.5e-3 is one token, but 2e is 2 followed
                // by the name e.
                while (i < n && Character.isDigit(s.charAt(i)))
                    i++;
                if (i < n && s.charAt(i) == '.')
                {
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i)))
                        i++;
                }
                if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')
                    && (Character.isDigit(s.charAt(i + 1))
                        || ((s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-') && i + 2 < n && Character.isDigit(s.charAt(i + 2)))))
                {
                    i += 2;
                    while (i < n && Character.isDigit(s.charAt(i)))
                        i++;
                }
                list.add(new Token(NUMBER, s.substring(start, i), start, i));
            }
            else if (Character.isLetter(c) || c == '_')
            {
                // '#' inside a name: temp tables such as Account#TEMP
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$' || s.charAt(i) == '#'))
                    i++;
                // Names start with a letter or _ and may go on with digits, $ and #. Keywords are
                // produced as IDENT tokens here as well.
                list.add(new Token(IDENT, s.substring(start, i), start, i));
            }
            else if (c == '?')
            {
                // Each ? is its own PARAM token; makeParameter gives it its position later.
                list.add(new Token(PARAM, "?", start, ++i));
            }
            else if (c == '@')
            {
                i++;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
                    i++;
                // An @ with no name character after it is an error, so a lone @ or an @ followed
                // by a space is rejected.
                if (i == start + 1)
                    throw syntaxError(start, "unexpected '@'", "a parameter name");
                list.add(new Token(PARAM, s.substring(start, i), start, i));
            }
            else
            {
                String two = s.substring(i, Math.min(n, i + 2));
                // Two-character operators are tried first, so <= is one token rather than < and =.
                // == is read as equality by comparisonOperator.
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||") || two.equals("=="))
                {
                    i += 2;
                    list.add(new Token(SYMBOL, two, start, i));
                }
                else if ("=<>(),.*+-/%;{}".indexOf(c) >= 0)
                {
                    i++;
                    list.add(new Token(SYMBOL, String.valueOf(c), start, i));
                }
                else
                    throw syntaxError(start, "unexpected character '" + c + "'", null);
            }
        }
        // The END sentinel sits at offset n, so an error at the end reports the position after the
        // last character.
        list.add(new Token(END, "", n, n));
        return list;
    }

    /** Reads up to the closing quote (a doubled quote stands for itself); returns the index after it. */
    private int readQuoted(String s, int i, char close, StringBuilder sb, int start, String what) throws AuthException
    {
        int n = s.length();
        while (true)
        {
            if (i >= n)
                throw syntaxError(start, "unterminated " + what, null);
            char c = s.charAt(i);
            if (c == close)
            {
                // A doubled close character stands for one of itself, so 'it''s' reads as it's and
                // [a]]b] as a]b.
                if (i + 1 < n && s.charAt(i + 1) == close)
                {
                    sb.append(c);
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            sb.append(c);
            i++;
        }
    }

    private Token peek()
    {
        return this.tokens.get(this.pos);
    }

    private Token peek(int ahead)
    {
        // Lookahead is clamped to the last index, so peeking past the end returns END instead of
        // throwing.
        return this.tokens.get(Math.min(this.pos + ahead, this.tokens.size() - 1));
    }

    private Token next()
    {
        Token t = this.tokens.get(this.pos);
        // pos never moves past END, so repeated next calls at the end keep returning END.
        if (t.kind != END)
            this.pos++;
        return t;
    }

    private static boolean isKeyword(Token t, String keyword)
    {
        // Keywords match IDENT tokens only, so a quoted name like [FROM] never counts as the
        // keyword.
        return t.kind == IDENT && t.text.equalsIgnoreCase(keyword);
    }

    private static boolean isSymbol(Token t, String symbol)
    {
        return t.kind == SYMBOL && t.text.equals(symbol);
    }

    private static boolean isReserved(Token t)
    {
        return t.kind == IDENT && RESERVED.contains(t.text.toUpperCase());
    }

    private boolean atKeyword(String keyword)
    {
        return isKeyword(peek(), keyword);
    }

    private boolean atSymbol(String symbol)
    {
        return isSymbol(peek(), symbol);
    }

    private boolean acceptKeyword(String keyword)
    {
        if (!atKeyword(keyword))
            return false;
        this.pos++;
        return true;
    }

    private boolean acceptSymbol(String symbol)
    {
        if (!atSymbol(symbol))
            return false;
        this.pos++;
        return true;
    }

    private void expectKeyword(String keyword) throws AuthException
    {
        if (!acceptKeyword(keyword))
            throw error(peek(), keyword);
    }

    private void expectSymbol(String symbol) throws AuthException
    {
        if (!acceptSymbol(symbol))
            throw error(peek(), "'" + symbol + "'");
    }

    private AuthException error(Token t, String expected)
    {
        String near;
        // The message quotes the token's original text. A STRING shows its unquoted value in
        // single quotes, and END reads as an unexpected end.
        if (t.kind == END)
            near = "unexpected end of statement";
        else if (t.kind == STRING)
            near = "unexpected '" + t.text + "'";
        else
            near = "unexpected \"" + this.sql.substring(t.start, t.end) + "\"";
        return syntaxError(t.start, near, expected);
    }

    private AuthException syntaxError(int offset, String what, String expected)
    {
        int line = 1;
        int column = 1;
        for (int i = 0; i < offset && i < this.sql.length(); i++)
        {
            if (this.sql.charAt(i) == '\n')
            {
                line++;
                column = 1;
            }
            else
                column++;
        }
        String message = "Malformed SQL statement: " + what + " at line " + line + ", column " + column
            + ((expected == null) ? "." : "; expected " + expected + ".");
        return new UserInputException(message);
    }

    // ---- statements

    private SessionHolder parseStatement() throws AuthException
    {
        Criteria statement;
        OperationType type;
        // A leading ( is read as a parenthesised query.
        if (atKeyword("SELECT") || atSymbol("("))
        {
            statement = parseQuery();
            type = OperationType.SELECT;
        }
        else if (atKeyword("UPDATE"))
        {
            statement = parseUpdate();
            type = OperationType.UPDATE;
        }
        else if (atKeyword("INSERT") || atKeyword("UPSERT"))
        {
            // The type is decided before parseInsert consumes the INSERT or UPSERT word.
            type = atKeyword("INSERT") ? OperationType.INSERT : OperationType.UPSERT;
            statement = parseInsert();
        }
        else if (acceptKeyword("DELETE"))
        {
            expectKeyword("FROM");
            TableRef table = parseTableRef();
            ArrayList<TableRef> scope = new ArrayList<TableRef>();
            scope.add(table);
            // DELETE pushes a scope holding its table, so qualified columns in WHERE bind to it.
            this.scopes.add(scope);
            statement = new DeleteStatement(table, acceptKeyword("WHERE") ? parseCondition() : null);
            type = OperationType.DELETE;
        }
        else if (acceptKeyword("EXEC") || acceptKeyword("EXECUTE"))
        {
            statement = parseExec();
            // EXEC and the table commands are not data operations, so they get
            // OperationType.UNKNOWN.
            type = OperationType.UNKNOWN;
        }
        else if (atKeyword("CREATE") || atKeyword("ALTER") || atKeyword("DROP"))
        {
            statement = parseTableCommand();
            type = OperationType.UNKNOWN;
        }
        else
            throw error(peek(), "SELECT, INSERT, UPSERT, UPDATE, DELETE or EXEC");
        // One trailing semicolon is allowed, and any token after it throws, so exactly one
        // statement is parsed.
        acceptSymbol(";");
        if (peek().kind != END)
            throw error(peek(), "end of statement");
        return new SessionHolder(statement, type, this.sql);
    }

    /** CREATE TABLE t (col, ...), ALTER TABLE t ADD [COLUMN] col, ... | DROP [COLUMN] name, DROP TABLE t. */
    private TableCommand parseTableCommand() throws AuthException
    {
        // The verb is CREATE, ALTER or DROP, since parseStatement routes only those words here.
        String verb = next().text.toUpperCase();
        expectKeyword("TABLE");
        ArrayList<String> parts = parseNameParts();
        // Only the last name part is kept, so dbo.Account names the table Account.
        TableRef table = new TableRef(null, null, parts.get(parts.size() - 1));
        ExpressionList<ColumnDefinition> columns = new ExpressionList<ColumnDefinition>();
        if (verb.equals("DROP"))
            return new DropTableStatement(table);
        if (verb.equals("CREATE"))
        {
            expectSymbol("(");
            do
                columns.add(parseColumnDefinition());
            while (acceptSymbol(","));
            expectSymbol(")");
            return new CreateTableStatement(table, columns, null);
        }
        String action = next().text.toUpperCase();
        if (!action.equals("ADD") && !action.equals("DROP"))
            throw error(this.tokens.get(this.pos - 1), "ADD or DROP");
        acceptKeyword("COLUMN");
        // ADD takes full column definitions and DROP takes bare names. Every entry shares the one
        // action, so a single ALTER cannot mix ADD and DROP.
        do
            columns.add(action.equals("ADD") ? parseColumnDefinition() : new ColumnDefinition(parseNameParts().get(0), null));
        while (acceptSymbol(","));
        return new AlterTableStatement(table, new Alteration(columns, new AlterTableInfo(action, null)));
    }

    /** name type[(length[, scale])] [NOT NULL | NULL | DEFAULT value | PRIMARY KEY]... */
    private ColumnDefinition parseColumnDefinition() throws AuthException
    {
        // The type is whatever token follows the name. The length and scale also keep their token
        // text, so VARCHAR(255) gives type VARCHAR and length 255.
        ColumnDefinition column = new ColumnDefinition(parseNameParts().get(0), next().text);
        if (acceptSymbol("("))
        {
            column.length = next().text;
            if (acceptSymbol(","))
                column.scale = next().text;
            expectSymbol(")");
        }
        // Constraints repeat in any order until a word that is not one of them. A plain NULL is
        // accepted and changes nothing.
        while (true)
        {
            if (acceptKeyword("NOT"))
            {
                expectKeyword("NULL");
                column.nullable = false;
            }
            else if (acceptKeyword("DEFAULT"))
                column.defaultValue = next().text;
            else if (acceptKeyword("PRIMARY"))
            {
                expectKeyword("KEY");
                column.primaryKey = true;
            }
            else if (!acceptKeyword("NULL"))
                return column;
        }
    }

    private QueryFilter parseQuery() throws AuthException
    {
        // Parentheses around a query are dropped, so ((SELECT ...)) gives the same tree as SELECT
        // ....
        if (acceptSymbol("("))
        {
            QueryFilter inner = parseQuery();
            expectSymbol(")");
            return inner;
        }
        return parseSelect();
    }

    private QueryFilter parseSelect() throws AuthException
    {
        expectKeyword("SELECT");
        // ALL is accepted only when DISTINCT is absent.
        boolean distinct = acceptKeyword("DISTINCT");
        if (!distinct)
            acceptKeyword("ALL");
        Database top = null;
        if (acceptKeyword("TOP"))
        {
            // Both TOP n and TOP (n) are accepted. The count must be a whole number or a
            // parameter.
            boolean paren = acceptSymbol("(");
            top = parseRowCount();
            if (paren)
                expectSymbol(")");
        }
        ArrayList<TableRef> scope = new ArrayList<TableRef>();
        // This query's scope is pushed before FROM is read, and the finally block pops it.
        this.scopes.add(scope);
        try
        {
            // The FROM clause is read first, so that qualifiers in the select list find their tables.
            int itemsStart = this.pos;
            int fromAt = findFrom(itemsStart);
            TableRef source = null;
            ExpressionList<JoinExpression> joins = new ExpressionList<JoinExpression>();
            int afterFrom = -1;
            if (fromAt >= 0)
            {
                // FROM and its joins are parsed at fromAt + 1, filling the scope. The position
                // after them is kept, and pos returns to the start of the select list.
                this.pos = fromAt + 1;
                source = parseFrom(scope, joins);
                afterFrom = this.pos;
                this.pos = itemsStart;
            }
            ExpressionList<FieldExpression> items = new ExpressionList<FieldExpression>();
            do
                items.add(parseSelectItem());
            while (acceptSymbol(","));
            if (fromAt >= 0)
            {
                // After the select list, pos must sit exactly on FROM. In SELECT a b c FROM t, the
                // alias b leaves c in between, and the error names c.
                if (this.pos != fromAt)
                    throw error(peek(), "FROM");
                this.pos = afterFrom;
            }

            Expression where = acceptKeyword("WHERE") ? parseCondition() : null;
            GroupBy groupBy = new GroupBy();
            if (acceptKeyword("GROUP"))
            {
                expectKeyword("BY");
                do
                    groupBy.add(parseGroupItem());
                while (acceptSymbol(","));
            }
            if (acceptKeyword("HAVING"))
                groupBy.setExpression(parseCondition());
            ExpressionList<FieldExpression> orderBy = new ExpressionList<FieldExpression>();
            if (acceptKeyword("ORDER"))
            {
                expectKeyword("BY");
                do
                    orderBy.add(parseOrderItem(items));
                while (acceptSymbol(","));
            }
            Database limit = null;
            Database offset = null;
            if (acceptKeyword("LIMIT"))
            {
                limit = parseRowCount();
                if (acceptKeyword("OFFSET"))
                    offset = parseRowCount();
                else if (acceptSymbol(","))
                {
                    // LIMIT a, b is read as offset a then limit b, so LIMIT 10, 20 skips 10 rows
                    // and takes 20.
                    offset = limit;
                    limit = parseRowCount();
                }
            }
            else if (acceptKeyword("OFFSET"))
            {
                offset = parseRowCount();
                // In OFFSET n [ROW|ROWS] FETCH FIRST|NEXT m ROW|ROWS ONLY, the word after the
                // offset is optional, but the word after the fetch count is required.
                if (!acceptKeyword("ROWS"))
                    acceptKeyword("ROW");
                if (acceptKeyword("FETCH"))
                {
                    if (!acceptKeyword("FIRST"))
                        expectKeyword("NEXT");
                    limit = parseRowCount();
                    if (!acceptKeyword("ROWS"))
                        expectKeyword("ROW");
                    expectKeyword("ONLY");
                }
            }

            // A query with no GROUP BY whose items are all aggregate calls, such as SELECT
            // COUNT(*), MAX(x) FROM t, becomes an AggregateQuery.
            QueryFilter query = (groupBy.size() == 0 && allAggregates(items)) ? new AggregateQuery(source) : new QueryFilter(source);
            query.setColumns(items);
            query.setDistinct(distinct);
            query.setTop(top);
            query.setJoins(joins);
            query.setCondition(where);
            query.setGroupBy(groupBy);
            query.setOrderBy(orderBy);
            query.setLimit(limit);
            query.setOffset(offset);
            return query;
        }
        finally
        {
            // The scope is popped even when parsing throws, so an enclosing query's scope is on
            // top again.
            this.scopes.remove(this.scopes.size() - 1);
        }
    }

    /** Index of the FROM keyword of the query whose select list starts at start, or -1. */
    private int findFrom(int start)
    {
        // Scans the tokens without parsing them. depth counts parentheses so that a FROM inside a
        // subquery or call is skipped. A ) at depth 0 ends the search, since the list then belongs
        // to an enclosing subquery. A clause keyword, ; or END at depth 0 means this query has no
        // FROM.
        int depth = 0;
        for (int i = start; i < this.tokens.size(); i++)
        {
            Token t = this.tokens.get(i);
            if (t.kind == END)
                return -1;
            if (isSymbol(t, "("))
                depth++;
            else if (isSymbol(t, ")"))
            {
                if (depth == 0)
                    return -1;
                depth--;
            }
            else if (depth == 0 && (isSymbol(t, ";") || isKeyword(t, "WHERE") || isKeyword(t, "GROUP")
                || isKeyword(t, "HAVING") || isKeyword(t, "ORDER") || isKeyword(t, "LIMIT") || isKeyword(t, "UNION")))
                return -1;
            else if (depth == 0 && isKeyword(t, "FROM"))
                return i;
        }
        return -1;
    }

    private TableRef parseFrom(ArrayList<TableRef> scope, ExpressionList<JoinExpression> joins) throws AuthException
    {
        TableRef first = parseTableRef();
        scope.add(first);
        TableRef last = first;
        while (true)
        {
            JoinType type;
            // JOIN and INNER JOIN give INNER, LEFT [OUTER] JOIN gives LEFT, and a comma gives NONE
            // with no ON clause. RIGHT, FULL and CROSS are rejected by name.
            if (acceptKeyword("JOIN"))
                type = JoinType.INNER;
            else if (atKeyword("INNER"))
            {
                this.pos++;
                expectKeyword("JOIN");
                type = JoinType.INNER;
            }
            else if (atKeyword("LEFT"))
            {
                this.pos++;
                acceptKeyword("OUTER");
                expectKeyword("JOIN");
                type = JoinType.LEFT;
            }
            else if (acceptSymbol(","))
                type = JoinType.NONE;
            else if (atKeyword("RIGHT") || atKeyword("FULL") || atKeyword("CROSS"))
                throw error(peek(), "JOIN, INNER JOIN or LEFT JOIN");
            else
                break;
            TableRef table = parseTableRef();
            // Each joined table enters the scope before its ON condition is parsed, so ON can name
            // that table and any earlier one.
            scope.add(table);
            Expression on = null;
            if (type != JoinType.NONE)
            {
                expectKeyword("ON");
                on = parseCondition();
            }
            JoinExpression join = new JoinExpression(table, type, on);
            // Joins form a chain in which each table's setJoin points to the join of the next
            // table. joins also receives them in order.
            last.setJoin(join);
            last = table;
            joins.add(join);
        }
        return first;
    }

    private TableRef parseTableRef() throws AuthException
    {
        if (acceptSymbol("("))
        {
            // A derived table uses its alias as both name and alias. The alias is null when none
            // follows.
            QueryFilter sub = parseQuery();
            expectSymbol(")");
            String alias = parseAlias();
            TableRef derived = new TableRef(alias, alias);
            derived.setSubquery(sub);
            return derived;
        }
        ArrayList<String> parts = parseNameParts();
        int n = parts.size();
        // The last part is the table, the one before it the schema, and the one before that the
        // catalog: a.b.c gives catalog a, schema b and table c.
        TableRef table = new TableRef((n >= 3) ? parts.get(n - 3) : null, (n >= 2) ? parts.get(n - 2) : null, parts.get(n - 1));
        String alias = parseAlias();
        if (alias != null)
            table.setAlias(alias);
        return table;
    }

    /** [AS] alias, or null when none follows. */
    private String parseAlias() throws AuthException
    {
        if (acceptKeyword("AS"))
        {
            Token t = next();
            // After AS, a string literal is also accepted as an alias, as in AS 'Total'.
            if (t.kind == IDENT || t.kind == QUOTED || t.kind == STRING)
                return t.text;
            throw error(t, "an alias");
        }
        Token t = peek();
        // Without AS, only a quoted name or a non-reserved word is an alias, so FROM t WHERE stops
        // before WHERE.
        if (t.kind == QUOTED || (t.kind == IDENT && !isReserved(t)))
            return next().text;
        return null;
    }

    /** name(.name)*; any word is taken as a name part. */
    private ArrayList<String> parseNameParts() throws AuthException
    {
        ArrayList<String> parts = new ArrayList<String>();
        while (true)
        {
            Token t = peek();
            if (t.kind != IDENT && t.kind != QUOTED)
                throw error(t, "a name");
            parts.add(next().text);
            Token after = peek(1);
            // A dot joins the next part only when a name follows it, so t.* stops after t and
            // leaves . and * for the caller.
            if (!atSymbol(".") || (after.kind != IDENT && after.kind != QUOTED))
                return parts;
            this.pos++;
        }
    }

    /** INSERT|UPSERT INTO t [(c, ...)] VALUES (v, ...), ... | SELECT ... */
    private InsertStatement parseInsert() throws AuthException
    {
        // Skips the INSERT or UPSERT word, which parseStatement has already checked.
        next();
        expectKeyword("INTO");
        TableRef table = parseTableRef();
        ArrayList<String> columns = new ArrayList<String>();
        if (acceptSymbol("("))
        {
            do
            {
                // Relationship.Key names a lookup through a key field of the related record
                columns.add(String.join(".", parseNameParts()));
            }
            while (acceptSymbol(","));
            expectSymbol(")");
        }
        ExpressionList<ValueList> rows = new ExpressionList<ValueList>();
        // A SELECT, or a parenthesised query, after the table or column list gives an insert from
        // a query with no value rows.
        if (atKeyword("SELECT") || atSymbol("("))
            return new InsertStatement(table, columns, rows, parseQuery());
        expectKeyword("VALUES");
        do
        {
            expectSymbol("(");
            // Several rows may follow VALUES, as in VALUES (1, 2), (3, 4); each becomes one
            // ValueList.
            rows.add(parseValueList());
        }
        while (acceptSymbol(","));
        return new InsertStatement(table, columns, rows, null);
    }

    /** v, ... ) after the "(" of a value list */
    private ValueList parseValueList() throws AuthException
    {
        ArrayList<Database> values = new ArrayList<Database>();
        // Values are parsed at additive level, so a row value can be arithmetic or a subquery but
        // not a bare condition.
        do
            values.add(parseAdditive());
        while (acceptSymbol(","));
        expectSymbol(")");
        return new ValueList(values.toArray(new Database[values.size()]));
    }

    /** EXEC name [@p = value, ...] */
    private ExecStatement parseExec() throws AuthException
    {
        ArrayList<String> parts = parseNameParts();
        ExpressionList<FieldExpression> params = new ExpressionList<FieldExpression>();
        // Parameters are @name = value pairs separated by commas. A ? cannot name a parameter, and
        // a missing comma ends the list.
        while (peek().kind == PARAM && !atSymbol("?"))
        {
            String name = next().text.substring(1);
            expectSymbol("=");
            params.add(new ColumnRef((TableRef)null, name, null, parseAdditive()));
            if (!acceptSymbol(","))
                break;
        }
        // Only the last name part is used as the procedure name.
        return new ExecStatement(new TableRef(parts.get(parts.size() - 1), null), params);
    }

    private UpdateStatement parseUpdate() throws AuthException
    {
        expectKeyword("UPDATE");
        ArrayList<TableRef> scope = new ArrayList<TableRef>();
        this.scopes.add(scope);
        try
        {
            TableRef target = parseTableRef();
            scope.add(target);
            expectKeyword("SET");
            int setStart = this.pos;
            // UPDATE t SET ... FROM ... works like SELECT: FROM is read first, and pos then
            // returns to the SET list.
            int fromAt = findFrom(setStart);
            TableRef from = null;
            ExpressionList<JoinExpression> joins = new ExpressionList<JoinExpression>();
            int afterFrom = -1;
            if (fromAt >= 0)
            {
                this.pos = fromAt + 1;
                // The target leaves the scope while FROM is parsed and is then matched to a FROM
                // table by alias or name. In UPDATE x SET ... FROM Account x, the target becomes
                // that aliased Account table. With no match, the target is put back first in the
                // scope.
                scope.remove(target);
                from = parseFrom(scope, joins);
                // UPDATE x SET ... FROM T x (or FROM x ...): the target is that table of the FROM clause
                TableRef named = null;
                for (TableRef t : scope)
                {
                    if (named == null && (target.getName().equalsIgnoreCase(t.getAlias()) || target.getName().equalsIgnoreCase(t.getName())))
                        named = t;
                }
                if (named != null)
                    target = named;
                else
                    scope.add(0, target);
                afterFrom = this.pos;
                this.pos = setStart;
            }
            ExpressionList<FieldExpression> assignments = new ExpressionList<FieldExpression>();
            do
            {
                ArrayList<String> parts = parseNameParts();
                expectSymbol("=");
                Database value = parseAdditive();
                // A subquery assigned as a value is replaced by an ExpressionWrapper around its
                // query.
                if (value instanceof SubqueryOperand)
                    value = new ExpressionWrapper(((SubqueryOperand)value).getQuery());
                // A plain column belongs to the target. A qualified column belongs to the table
                // its qualifier names; otherwise it goes to the target with the dotted name kept,
                // e.g. Owner.Name.
                if (parts.size() == 1)
                    assignments.add(new ColumnRef(target, parts.get(0), null, value));
                else
                {
                    ColumnRef c = makeColumn(parts);
                    assignments.add((c.getTable() != null) ? new ColumnRef(c.getTable(), c.getName(), null, value)
                        : new ColumnRef(target, c.getName(), null, value));
                }
            }
            while (acceptSymbol(","));
            if (fromAt >= 0)
            {
                if (this.pos != fromAt)
                    throw error(peek(), "FROM");
                this.pos = afterFrom;
            }
            Expression where = acceptKeyword("WHERE") ? parseCondition() : null;
            UpdateStatement update = new UpdateStatement(target, assignments, where);
            if (from != null)
            {
                update.setFrom(from);
                update.setJoins(joins);
            }
            return update;
        }
        finally
        {
            this.scopes.remove(this.scopes.size() - 1);
        }
    }

    // ---- select list, GROUP BY, ORDER BY

    private FieldExpression parseSelectItem() throws AuthException
    {
        if (acceptSymbol("*"))
            return new AllColumnsRef();
        Token first = peek();
        // For t.*, t must be an alias or table name in a visible scope; pos then skips the three
        // tokens.
        if ((first.kind == IDENT || first.kind == QUOTED) && isSymbol(peek(1), ".") && isSymbol(peek(2), "*"))
        {
            TableRef table = findTable(first.text);
            if (table == null)
                throw error(first, "a table of the FROM clause");
            this.pos += 3;
            return new AllColumnsRef(table);
        }
        Database expr = parseOr();
        // text is the item as written, from its first token to its last, and names an unaliased
        // function item, so COUNT( * ) keeps its spacing.
        String text = this.sql.substring(first.start, this.tokens.get(this.pos - 1).end).trim();
        String alias = parseAlias();
        if (expr instanceof ColumnRef)
        {
            ColumnRef c = (ColumnRef)expr;
            if (alias == null)
                return c;
            // A new ColumnRef carries the alias, keeping the bound table when there is one.
            return (c.getTable() != null) ? new ColumnRef(c.getTable(), c.getName(), alias, null) : new ColumnRef((String)null, c.getName(), alias, null);
        }
        if (expr instanceof FunctionExpression)
        {
            FunctionExpression f = (FunctionExpression)expr;
            return new FunctionExpression(f.getName(), (alias != null) ? alias : text, f.getArguments());
        }
        // Constants are allowed as select items. Conditions and any other nodes throw.
        if (expr instanceof ValueOperand)
            return new ConstantItem((ValueOperand)expr, alias);
        throw error(first, "a column, function or value in the select list");
    }

    private FieldExpression parseGroupItem() throws AuthException
    {
        Token first = peek();
        Database expr = parseAdditive();
        if (expr instanceof ColumnRef || expr instanceof FunctionExpression)
            return (FieldExpression)expr;
        throw error(first, "a column or function in GROUP BY");
    }

    private FieldExpression parseOrderItem(ExpressionList<FieldExpression> items) throws AuthException
    {
        Token first = peek();
        Database expr = parseAdditive();
        FieldExpression item = null;
        if (expr instanceof ValueOperand && first.kind == NUMBER && first.text.matches("[0-9]+"))
        {
            // ORDER BY 2: the second select item
            int n = Integer.parseInt(first.text);
            // n must lie between 1 and the number of items and must not point at a *. With two
            // items, ORDER BY 3 throws.
            if (n < 1 || n > items.size() || items.get(n - 1) instanceof AllColumnsRef)
                throw error(first, "the number of a select item");
            item = copyItem(items.get(n - 1));
        }
        else if (expr instanceof ColumnRef)
        {
            ColumnRef c = (ColumnRef)expr;
            item = c;
            // ORDER BY alias: the aliased select item
            if (c.getTable() == null)
            {
                for (FieldExpression f : items)
                {
                    // A function is compared through its qualifier (its alias or written text) and
                    // a column through its alias. A match counts only when that differs from the
                    // item's name, so a plain column is not swapped for itself.
                    String written = (f instanceof FunctionExpression) ? ((FunctionExpression)f).getQualifier() : f.getAlias();
                    if (!(f instanceof AllColumnsRef) && written != null && !written.equals(f.getName()) && written.equalsIgnoreCase(c.getName()))
                    {
                        item = copyItem(f);
                        break;
                    }
                }
            }
        }
        else if (expr instanceof FunctionExpression)
            item = (FieldExpression)expr;
        // Constant select items cannot be ordered by, whether named by number or by alias.
        if (item == null || item instanceof ConstantItem)
            throw error(first, "a column, alias, function or item number in ORDER BY");
        boolean descending = acceptKeyword("DESC");
        if (!descending)
            acceptKeyword("ASC");
        // nullsFirst stays null when no NULLS clause is written.
        Boolean nullsFirst = null;
        if (acceptKeyword("NULLS"))
        {
            if (acceptKeyword("FIRST"))
                nullsFirst = Boolean.TRUE;
            else
            {
                expectKeyword("LAST");
                nullsFirst = Boolean.FALSE;
            }
        }
        return new OrderByItem(item, descending, nullsFirst);
    }

    /** A new node for the same select item. */
    private static FieldExpression copyItem(FieldExpression f)
    {
        // The copy shares the table and the argument nodes. A ConstantItem is returned as it is.
        if (f instanceof FunctionExpression)
        {
            FunctionExpression fn = (FunctionExpression)f;
            return new FunctionExpression(fn.getName(), fn.getQualifier(), fn.getArguments());
        }
        if (f instanceof ConstantItem)
            return f;
        if (f.getTable() != null)
            return new ColumnRef(f.getTable(), f.getName(), null, null);
        return new ColumnRef((String)null, f.getName(), null, null);
    }

    private Database parseRowCount() throws AuthException
    {
        Token t = next();
        // Only a plain digit sequence or a parameter counts as a row count, so 1.5, -1 and
        // expressions throw.
        if (t.kind == NUMBER && t.text.matches("[0-9]+"))
            return new ValueOperand(ValueType.NUMBER, t.text);
        if (t.kind == PARAM)
            return makeParameter(t);
        throw error(t, "a row count");
    }

    private static boolean allAggregates(ExpressionList<FieldExpression> items)
    {
        // An empty list is never all aggregates.
        if (items.size() == 0)
            return false;
        for (FieldExpression f : items)
        {
            if (!(f instanceof FunctionExpression) || !isAggregate(f.getName()))
                return false;
        }
        return true;
    }

    static boolean isAggregate(String name)
    {
        for (String a : AGGREGATES)
        {
            if (a.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    // ---- conditions and expressions

    private Expression parseCondition() throws AuthException
    {
        Token first = peek();
        return toCondition(parseOr(), first);
    }

    /** A condition node; a bare column or function stands for "= true". */
    private Expression toCondition(Database node, Token at) throws AuthException
    {
        if (node instanceof ConditionExpression)
            return (Expression)node;
        // A bare column or call in a condition is compared with true, so WHERE IsActive becomes
        // IsActive = true. Values and other nodes throw.
        if (node instanceof ColumnRef || node instanceof FunctionExpression)
            return new Comparison(node, ComparisonOperator.EQUAL, new ValueOperand(ValueType.BOOLEAN, "true"));
        throw error(at, "a condition");
    }

    private Database parseOr() throws AuthException
    {
        Token first = peek();
        Database left = parseAnd();
        while (atKeyword("OR"))
        {
            Token op = next();
            Database right = parseAnd();
            // Both sides of OR must be conditions, and chains are left-associative: a OR b OR c
            // gives (a OR b) OR c. An error on the left side points at the first token of the
            // chain.
            left = new LogicalExpression((ConditionExpression)toCondition(left, first), LogicalOperator.Or,
                (ConditionExpression)toCondition(right, op));
        }
        return left;
    }

    private Database parseAnd() throws AuthException
    {
        Token first = peek();
        Database left = parseNot();
        while (atKeyword("AND"))
        {
            Token op = next();
            Database right = parseNot();
            left = new LogicalExpression((ConditionExpression)toCondition(left, first), LogicalOperator.And,
                (ConditionExpression)toCondition(right, op));
        }
        return left;
    }

    private Database parseNot() throws AuthException
    {
        if (atKeyword("NOT"))
        {
            Token op = next();
            // NOT applies to the next NOT or predicate, so NOT NOT x nests two NOT nodes.
            return new UnaryExpression("NOT", toCondition(parseNot(), op));
        }
        return parsePredicate();
    }

    private Database parsePredicate() throws AuthException
    {
        Database left = parseAdditive();
        Token t = peek();
        ComparisonOperator op = comparisonOperator(t);
        // A predicate takes at most one comparison. In a = b = c the second = is left unparsed,
        // and the statement later fails on it.
        if (op != null)
        {
            this.pos++;
            return new Comparison(left, op, parseAdditive());
        }
        boolean negated = false;
        // NOT is taken here only before LIKE, IN or BETWEEN; any other NOT is left to parseNot.
        if (atKeyword("NOT") && (isKeyword(peek(1), "LIKE") || isKeyword(peek(1), "IN") || isKeyword(peek(1), "BETWEEN")))
        {
            this.pos++;
            negated = true;
        }
        if (acceptKeyword("LIKE"))
        {
            Expression like = new Comparison(left, ComparisonOperator.LIKE, parseAdditive());
            return negated ? new UnaryExpression("NOT", like) : like;
        }
        if (acceptKeyword("IN"))
        {
            ComparisonOperator in = negated ? ComparisonOperator.NOT_IN : ComparisonOperator.IN;
            expectSymbol("(");
            // Only IN ( directly followed by SELECT becomes an InComparison. IN ((SELECT ...)) is
            // a value list holding one subquery operand.
            if (atKeyword("SELECT"))
            {
                QueryFilter sub = parseQuery();
                expectSymbol(")");
                return new InComparison(left, in, new SubqueryOperand(sub));
            }
            return new Comparison(left, in, parseValueList());
        }
        if (acceptKeyword("BETWEEN"))
        {
            Database low = parseAdditive();
            expectKeyword("AND");
            Database high = parseAdditive();
            // BETWEEN 1 AND 5 becomes (x >= 1 AND x <= 5), with the same left node used in both
            // comparisons.
            Expression between = new ParenExpression(new LogicalExpression(
                new Comparison(left, ComparisonOperator.BIGGER_EQUAL, low), LogicalOperator.And,
                new Comparison(left, ComparisonOperator.SMALLER_EQUAL, high)));
            return negated ? new UnaryExpression("NOT", between) : between;
        }
        if (acceptKeyword("IS"))
        {
            ComparisonOperator is = acceptKeyword("NOT") ? ComparisonOperator.IS_NOT : ComparisonOperator.IS;
            expectKeyword("NULL");
            // IS NULL and IS NOT NULL compare with the null value.
            return new Comparison(left, is, new ValueOperand(Value.nullValue()));
        }
        // With no predicate word, the operand itself is returned, and toCondition may later wrap
        // it.
        return left;
    }

    private static ComparisonOperator comparisonOperator(Token t)
    {
        if (t.kind != SYMBOL)
            return null;
        if (t.text.equals("=") || t.text.equals("=="))
            return ComparisonOperator.EQUAL;
        if (t.text.equals("!=") || t.text.equals("<>"))
            return ComparisonOperator.NOT_EQUAL;
        if (t.text.equals("<"))
            return ComparisonOperator.SMALLER;
        if (t.text.equals("<="))
            return ComparisonOperator.SMALLER_EQUAL;
        if (t.text.equals(">"))
            return ComparisonOperator.BIGGER;
        if (t.text.equals(">="))
            return ComparisonOperator.BIGGER_EQUAL;
        return null;
    }

    private Database parseAdditive() throws AuthException
    {
        Database left = parseMultiplicative();
        // || binds like + and -, and all three are left-associative: a - b - c is (a - b) - c.
        while (atSymbol("+") || atSymbol("-") || atSymbol("||"))
        {
            String op = next().text;
            left = operatorCall(op, left, parseMultiplicative());
        }
        return left;
    }

    private Database parseMultiplicative() throws AuthException
    {
        Database left = parseUnary();
        while (atSymbol("*") || atSymbol("/") || atSymbol("%"))
        {
            String op = next().text;
            left = operatorCall(op, left, parseUnary());
        }
        return left;
    }

    private static FunctionExpression operatorCall(String op, Database left, Database right)
    {
        ExpressionList<Database> args = new ExpressionList<Database>();
        args.add(left);
        args.add(right);
        // The operator text names the call, with no qualifier, and the two operands are its
        // arguments.
        return new FunctionExpression(op, null, args);
    }

    private Database parseUnary() throws AuthException
    {
        // A unary plus is dropped.
        if (acceptSymbol("+"))
            return parseUnary();
        if (atSymbol("-"))
        {
            this.pos++;
            // A minus before a number folds into a negative literal, so -5 is the number -5, while
            // -x is a "-" call with one argument.
            if (peek().kind == NUMBER)
                return new ValueOperand(ValueType.NUMBER, "-" + next().text);
            ExpressionList<Database> args = new ExpressionList<Database>();
            args.add(parseUnary());
            return new FunctionExpression("-", null, args);
        }
        return parsePrimary();
    }

    private Database parsePrimary() throws AuthException
    {
        Token t = peek();
        switch (t.kind)
        {
            case NUMBER:
                this.pos++;
                return new ValueOperand(ValueType.NUMBER, t.text);
            case STRING:
                this.pos++;
                return new ValueOperand(ValueType.STRING, t.text);
            case PARAM:
                this.pos++;
                return makeParameter(t);
            case QUOTED:
                return makeColumn(parseNameParts());
            case SYMBOL:
                if (acceptSymbol("("))
                {
                    if (atKeyword("SELECT"))
                    {
                        QueryFilter sub = parseQuery();
                        expectSymbol(")");
                        return new SubqueryOperand(sub);
                    }
                    Database inner = parseOr();
                    expectSymbol(")");
                    // A parenthesised condition is kept in a ParenExpression so the grouping
                    // survives. A parenthesised value is returned bare, since (a + b) * c needs no
                    // extra node.
                    return (inner instanceof ConditionExpression) ? new ParenExpression(inner) : inner;
                }
                if (acceptSymbol("{"))
                    return parseEscape(t);
                throw error(t, "an expression");
            case IDENT:
                break;
            default:
                throw error(t, "an expression");
        }
        if (isKeyword(t, "NULL"))
        {
            this.pos++;
            return new ValueOperand(Value.nullValue());
        }
        if (isKeyword(t, "TRUE") || isKeyword(t, "FALSE"))
        {
            this.pos++;
            return new ValueOperand(ValueType.BOOLEAN, t.text.toLowerCase());
        }
        // DATE, TIME or TIMESTAMP followed by a string gives a datetime value. The word counts
        // only when a string follows, so a column named Date still parses.
        if ((isKeyword(t, "DATE") || isKeyword(t, "TIMESTAMP") || isKeyword(t, "TIME")) && peek(1).kind == STRING)
        {
            this.pos++;
            return new ValueOperand(ValueType.DATETIME, next().text);
        }
        // Any word directly before ( is parsed as a call, and this is checked before the
        // reserved-word test.
        if (isSymbol(peek(1), "("))
            return parseCall();
        // A reserved word is accepted as a name only when a dot follows it, as in Order.Id.
        if (isReserved(t) && !isSymbol(peek(1), "."))
            throw error(t, "an expression");
        return makeColumn(parseNameParts());
    }

    /** ODBC escapes: {d '...'}, {t '...'}, {ts '...'} and {fn name(...)}. */
    private Database parseEscape(Token open) throws AuthException
    {
        Token kind = next();
        Database result;
        // The escape kind words d, t, ts and fn are matched ignoring case.
        if ((isKeyword(kind, "d") || isKeyword(kind, "t") || isKeyword(kind, "ts")) && peek().kind == STRING)
            result = new ValueOperand(ValueType.DATETIME, next().text);
        else if (isKeyword(kind, "fn") && peek().kind == IDENT && isSymbol(peek(1), "("))
            result = parseCall();
        else
            throw error(kind, "d, t, ts or fn");
        expectSymbol("}");
        return result;
    }

    private FunctionExpression parseCall() throws AuthException
    {
        String name = next().text;
        expectSymbol("(");
        ExpressionList<Database> args = new ExpressionList<Database>();
        if (name.equalsIgnoreCase("CAST"))
        {
            // CAST(x AS type) yields two arguments: x and the type text cut verbatim from the
            // source, so CAST(x AS DECIMAL(10, 2)) gives x and 'DECIMAL(10, 2)'.
            args.add(parseOr());
            expectKeyword("AS");
            Token typeStart = peek();
            parseNameParts();
            if (acceptSymbol("("))
            {
                // Size parts of the type are skipped one token each, without checking them.
                do
                    next();
                while (acceptSymbol(","));
                expectSymbol(")");
            }
            args.add(new ValueOperand(ValueType.STRING, this.sql.substring(typeStart.start, this.tokens.get(this.pos - 1).end)));
            expectSymbol(")");
            return new FunctionExpression(name, null, args);
        }
        if (atSymbol("*") && isSymbol(peek(1), ")"))
        {
            // COUNT(*) counts rows: no argument
            this.pos += 2;
            return new FunctionExpression(name, null, args);
        }
        // An empty argument list, as in NOW(), gives a call with no arguments.
        if (acceptSymbol(")"))
            return new FunctionExpression(name, null, args);
        if (acceptKeyword("DISTINCT"))
        {
            // DISTINCT wraps all the remaining arguments in a single DISTINCT call, so
            // COUNT(DISTINCT a, b) has one argument.
            ExpressionList<Database> inner = new ExpressionList<Database>();
            do
                inner.add(parseOr());
            while (acceptSymbol(","));
            args.add(new FunctionExpression("DISTINCT", null, inner));
        }
        else
        {
            do
                args.add(parseOr());
            while (acceptSymbol(","));
        }
        expectSymbol(")");
        return new FunctionExpression(name, null, args);
    }

    private ParameterOperand makeParameter(Token t)
    {
        if (t.text.equals("?"))
        {
            // Positions follow parse order. Since FROM is read before the select list, a ? in an
            // ON clause is numbered before a ? in the select list.
            this.markers++;
            return new ParameterOperand(null, this.markers);
        }
        return new ParameterOperand(t.text.substring(1), 0);
    }

    /** A column from its name parts, bound to the table its qualifier names. */
    private ColumnRef makeColumn(ArrayList<String> parts)
    {
        int n = parts.size();
        if (n > 1)
        {
            // The first part is tried as a qualifier, so a.Name with alias a binds to that table
            // and keeps the rest as the column name.
            TableRef table = findTable(parts.get(0));
            if (table != null)
                return new ColumnRef(table, joinParts(parts, 1, n), null, null);
            if (n > 2)
            {
                // schema.table.column
                table = findTable(parts.get(n - 2));
                if (table != null)
                    return new ColumnRef(table, parts.get(n - 1), null, null);
            }
        }
        // With no matching qualifier, the dotted name stays whole, so Account.Name is a column
        // named Account.Name.
        return new ColumnRef((String)null, joinParts(parts, 0, n), null, null);
    }

    private static String joinParts(ArrayList<String> parts, int from, int to)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
        {
            if (i > from)
                sb.append('.');
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /** The table of the innermost query whose alias (or name) is qualifier, or null. */
    private TableRef findTable(String qualifier)
    {
        // Inner scopes are searched first, so a subquery's tables shadow outer ones. Within a
        // scope aliases beat names: in FROM Account a, Contact Account, the qualifier Account
        // finds Contact.
        for (int i = this.scopes.size() - 1; i >= 0; i--)
        {
            for (TableRef t : this.scopes.get(i))
            {
                if (qualifier.equalsIgnoreCase(t.getAlias()))
                    return t;
            }
            for (TableRef t : this.scopes.get(i))
            {
                if (qualifier.equalsIgnoreCase(t.getName()))
                    return t;
            }
        }
        return null;
    }

    // ---- parameters

    /** Every parameter of the statement tree, in tree order. */
    static ExpressionList<ParameterOperand> collectParameters(Object node)
    {
        ExpressionList<ParameterOperand> found = new ExpressionList<ParameterOperand>();
        // seen records each visited node by identity, so a node reached twice is visited once,
        // such as the left side shared by the two BETWEEN comparisons.
        collect(node, found, new ArrayList<Object>());
        return found;
    }

    private static void collect(Object node, ExpressionList<ParameterOperand> found, ArrayList<Object> seen)
    {
        if (node == null)
            return;
        // The search is a linear identity check, so equal but distinct nodes are still both
        // visited.
        for (Object s : seen)
        {
            if (s == node)
                return;
        }
        seen.add(node);
        if (node instanceof ParameterOperand)
            found.add((ParameterOperand)node);
        else if (node instanceof Criteria)
        {
            Criteria c = (Criteria)node;
            // Parts are visited in a fixed order: source, columns, update FROM, insert rows and
            // select, joins, condition, GROUP BY and HAVING, ORDER BY, then TOP, LIMIT, OFFSET and
            // union. This order sets the order of the returned parameters.
            collect(c.getSource(), found, seen);
            for (FieldExpression f : c.getColumns())
                collect(f, found, seen);
            if (c instanceof UpdateStatement)
                collect(((UpdateStatement)c).getFrom(), found, seen);
            if (c instanceof InsertStatement)
            {
                for (ValueList row : ((InsertStatement)c).getRows())
                    collect(row, found, seen);
                collect(((InsertStatement)c).getSelect(), found, seen);
            }
            for (JoinExpression j : c.getJoins())
                collect(j, found, seen);
            collect(c.getCondition(), found, seen);
            for (FieldExpression f : c.getGroupBy())
                collect(f, found, seen);
            collect(c.getGroupBy().getExpression(), found, seen);
            for (FieldExpression f : c.getOrderByList())
                collect(f, found, seen);
            if (c instanceof QueryDefinition)
            {
                collect(((QueryDefinition)c).getTop(), found, seen);
                collect(((QueryDefinition)c).getLimit(), found, seen);
                collect(((QueryDefinition)c).getOffset(), found, seen);
            }
            if (c instanceof QueryFilter)
                collect(((QueryFilter)c).getUnion(), found, seen);
        }
        else if (node instanceof TableRef)
            collect(((TableRef)node).getSubquery(), found, seen);
        else if (node instanceof JoinExpression)
        {
            collect(((JoinExpression)node).getTable(), found, seen);
            collect(((JoinExpression)node).getCondition(), found, seen);
        }
        else if (node instanceof ComputedColumn)
        {
            // For a computed column, the expression is visited before its parameters, which may be
            // null.
            collect(((ComputedColumn)node).getExpression(), found, seen);
            if (((ComputedColumn)node).getParameters() != null)
            {
                for (Database a : ((ComputedColumn)node).getParameters())
                    collect(a, found, seen);
            }
        }
        else if (node instanceof FieldExpression && !(node instanceof FunctionExpression))
            collect(((FieldExpression)node).getValueExpression(), found, seen);
        else if (node instanceof SubqueryOperand)
            collect(((SubqueryOperand)node).getQuery(), found, seen);
        else if (node instanceof ExpressionWrapper)
            collect(((ExpressionWrapper)node).getQuery(), found, seen);
        else if (node instanceof Database)
        {
            // operators, functions and value lists: their operands
            for (Database child : ExpressionUtil.children((Database)node))
                collect(child, found, seen);
        }
    }

    /**
     * Sets each parameter's value: @name from the binding of that name, ? from the binding named by
     * its position, else the binding at that position. Unmatched parameters throw.
     */
    static void bindParameters(Object statement, ParameterList params) throws AuthException
    {
        ArrayList<String> missing = new ArrayList<String>();
        for (ParameterOperand p : collectParameters(statement))
        {
            // The parameter's name is tried first. A positional marker falls back to the binding
            // at its 1-based position when the list is long enough.
            ParameterBinding binding = findBinding(params, p.getName());
            if (binding == null && p.isPositional() && params != null && p.getPosition() <= params.size())
                binding = params.get(p.getPosition() - 1);
            if (binding == null)
            {
                // Each unmatched parameter is listed once, however often it appears.
                if (!missing.contains(p.toString()))
                    missing.add(p.toString());
                continue;
            }
            Object value = binding.getValue();
            // A Value binding is used as it is. Any other object is wrapped with the binding's
            // type.
            if (value instanceof Value)
                p.bind((Value)value);
            else
                p.bind(new Value(binding.getType(), value, null));
        }
        // Every matched parameter is bound before the missing ones are reported together in one
        // exception.
        if (missing.size() > 0)
            throw new MissingParameterException("MissingParameter", missing.toArray(new String[missing.size()]));
    }

    private static ParameterBinding findBinding(ParameterList params, String name)
    {
        if (params == null)
            return null;
        for (ParameterBinding b : params)
        {
            String n = b.getName();
            // Binding names may carry a leading @, so @id and id both match a parameter named id,
            // ignoring case.
            if (n != null && n.startsWith("@"))
                n = n.substring(1);
            if (name.equalsIgnoreCase(n))
                return b;
        }
        return null;
    }
}
