// Stand-in for the Salesforce org: the SOQL evaluator of SalesforceStandIn; not part of the driver.
package AlbeRix;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the Salesforce org: the SOQL evaluator of SalesforceStandIn. Parses the query text
 * it receives (SELECT fields, relationship paths, child subqueries, aggregates, FROM, WHERE,
 * GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET), runs it over the in-memory records and writes the
 * records as the SOAP API does. Errors are SOAP faults as Salesforce gives them.
 */
class SalesforceStandInSoql
{
	/** The outcome of a query: XML records (or only a count for SELECT COUNT()). */
	static class Result
	{
		boolean countOnly;
		int size;
		List<String> records = new ArrayList<String>();
	}

	// ---------------------------------------------------------------- syntax tree

	static final int IDENT = 0, STRING = 1, NUMBER = 2, DATE = 3, SYM = 4, EOF = 5;

	static class Tok
	{
		int kind;
		String text;
		int pos;

		Tok(int kind, String text, int pos)
		{
			this.kind = kind;
			this.text = text;
			this.pos = pos;
		}
	}

	abstract static class Expr
	{
		int pos;
	}

	static class FieldRef extends Expr
	{
		String path;
		List<SalesforceStandIn.FieldDef> rels = new ArrayList<SalesforceStandIn.FieldDef>();
		List<SalesforceStandIn.SObjectType> types = new ArrayList<SalesforceStandIn.SObjectType>();
		SalesforceStandIn.FieldDef leaf;
	}

	static class Func extends Expr
	{
		String name;
		Expr arg;
	}

	static class Lit
	{
		int kind;
		String text;
		LocalDate from;
		LocalDate to;
	}

	static final int LIT_RANGE = 10, LIT_NULL = 11, LIT_BOOL = 12;

	abstract static class Cond
	{
	}

	static class AndOr extends Cond
	{
		boolean and;
		Cond left;
		Cond right;
	}

	static class Not extends Cond
	{
		Cond inner;
	}

	static class Compare extends Cond
	{
		Expr left;
		String op;
		Lit value;
	}

	static class In extends Cond
	{
		Expr left;
		boolean not;
		String kind;
		List<Lit> values = new ArrayList<Lit>();
		Query sub;
		Set<String> subValues;
	}

	static class SelectItem
	{
		Expr expr;
		String alias;
		Query child;
		int pos;
	}

	static class OrderItem
	{
		Expr expr;
		boolean desc;
		Boolean nullsFirst;
	}

	static class Query
	{
		List<SelectItem> items = new ArrayList<SelectItem>();
		String from;
		int fromPos;
		String alias;
		/** The child relationship of a subquery, without the parent prefix of FROM Account.Contacts. */
		String relationship;
		Cond where;
		List<Expr> groupBy = new ArrayList<Expr>();
		Cond having;
		List<OrderItem> orderBy = new ArrayList<OrderItem>();
		Integer limit;
		Integer offset;
		SalesforceStandIn.SObjectType type;
		boolean aggregate;
		SalesforceStandIn.FieldDef parentField;
	}

	static class Group
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	}

	private static final Set<String> KEYWORDS = new HashSet<String>(java.util.Arrays.asList(new String[] {
		"SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "LIKE", "INCLUDES", "EXCLUDES", "GROUP", "BY", "HAVING",
		"ORDER", "ASC", "DESC", "NULLS", "FIRST", "LAST", "LIMIT", "OFFSET", "USING", "SCOPE", "WITH", "FOR", "NULL",
		"TRUE", "FALSE", "ALL", "ROWS", "UPDATE", "VIEW", "REFERENCE", "TYPEOF" }));

	private static final Set<String> AGGREGATES = new HashSet<String>(java.util.Arrays.asList(new String[] {
		"COUNT", "COUNT_DISTINCT", "SUM", "MIN", "MAX", "AVG" }));

	private final SalesforceStandIn org;
	/** queryAll: deleted records are seen too. */
	boolean all;
	private String soql;
	private List<Tok> toks;
	private int p;

	SalesforceStandInSoql(SalesforceStandIn org)
	{
		this.org = org;
	}

	Result run(String text) throws SalesforceStandIn.Fault
	{
		this.soql = text;
		this.toks = tokenize(text);
		this.p = 0;
		Query q = parseQuery();
		if (peek().kind != EOF)
			throw malformed(peek(), "unexpected token: " + peek().text);
		bind(q, null);
		Result r = new Result();
		if (q.aggregate && q.groupBy.isEmpty() && q.items.size() == 1 && q.items.get(0).expr instanceof Func
			&& ((Func) q.items.get(0).expr).arg == null)
		{
			// SELECT COUNT() FROM ...: only the size is answered
			List<Map<String, String>> rows = filter(q, org.dml.rows(q.type, all));
			r.countOnly = true;
			r.size = window(q, rows).size();
			return r;
		}
		r.records = execute(q, org.dml.rows(q.type, all));
		r.size = r.records.size();
		return r;
	}

	// ---------------------------------------------------------------- tokens

	private List<Tok> tokenize(String s) throws SalesforceStandIn.Fault
	{
		List<Tok> out = new ArrayList<Tok>();
		int i = 0;
		int n = s.length();
		while (i < n)
		{
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			int start = i;
			if (c == '\'')
			{
				StringBuilder b = new StringBuilder();
				i++;
				boolean closed = false;
				while (i < n)
				{
					char d = s.charAt(i);
					if (d == '\\' && i + 1 < n)
					{
						char e = s.charAt(i + 1);
						if (e == 'n')
							b.append('\n');
						else if (e == 't')
							b.append('\t');
						else if (e == 'r')
							b.append('\r');
						else if (e == '%' || e == '_')
							b.append('\\').append(e);
						else
							b.append(e);
						i += 2;
						continue;
					}
					if (d == '\'')
					{
						closed = true;
						i++;
						break;
					}
					b.append(d);
					i++;
				}
				if (!closed)
					throw malformed(new Tok(SYM, "'", start), "unexpected token: '" + s.substring(start));
				out.add(new Tok(STRING, b.toString(), start));
			}
			else if (Character.isDigit(c))
			{
				java.util.regex.Matcher m = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?)?").matcher(s);
				m.region(i, n);
				if (m.lookingAt())
				{
					i = m.end();
					out.add(new Tok(DATE, s.substring(start, i), start));
				}
				else
				{
					while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
						i++;
					java.util.regex.Matcher e = Pattern.compile("[eE][+-]?\\d+").matcher(s);
					e.region(i, n);
					if (e.lookingAt())
						i = e.end();
					out.add(new Tok(NUMBER, s.substring(start, i), start));
				}
			}
			else if (Character.isLetter(c) || c == '_')
			{
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.'))
					i++;
				out.add(new Tok(IDENT, s.substring(start, i), start));
			}
			else
			{
				String two = (i + 1 < n) ? s.substring(i, i + 2) : "";
				if (two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">="))
				{
					out.add(new Tok(SYM, two.equals("<>") ? "!=" : two, start));
					i += 2;
				}
				else if ("=<>(),:-+".indexOf(c) >= 0)
				{
					out.add(new Tok(SYM, String.valueOf(c), start));
					i++;
				}
				else
					throw malformed(new Tok(SYM, String.valueOf(c), start), "unexpected token: '" + c + "'");
			}
		}
		out.add(new Tok(EOF, "<EOF>", n));
		return out;
	}

	private Tok peek()
	{
		return toks.get(p);
	}

	private Tok peek(int ahead)
	{
		return toks.get(Math.min(p + ahead, toks.size() - 1));
	}

	private Tok next()
	{
		Tok t = toks.get(p);
		if (t.kind != EOF)
			p++;
		return t;
	}

	private boolean isKw(Tok t, String kw)
	{
		return t.kind == IDENT && t.text.equalsIgnoreCase(kw);
	}

	private boolean acceptKw(String kw)
	{
		if (isKw(peek(), kw))
		{
			p++;
			return true;
		}
		return false;
	}

	private void expectKw(String kw) throws SalesforceStandIn.Fault
	{
		if (!acceptKw(kw))
			throw malformed(peek(), "unexpected token: " + peek().text);
	}

	private boolean isSym(Tok t, String sym)
	{
		return t.kind == SYM && t.text.equals(sym);
	}

	private void expectSym(String sym) throws SalesforceStandIn.Fault
	{
		if (!isSym(peek(), sym))
			throw malformed(peek(), "unexpected token: " + peek().text);
		p++;
	}

	private boolean isKeyword(Tok t)
	{
		return t.kind == IDENT && KEYWORDS.contains(t.text.toUpperCase(Locale.ROOT));
	}

	// ---------------------------------------------------------------- faults

	/** The query with a caret under the position and Salesforce's ERROR at Row/Column line. */
	private String where(int pos)
	{
		int row = 1;
		int lineStart = 0;
		for (int i = 0; i < pos && i < soql.length(); i++)
		{
			if (soql.charAt(i) == '\n')
			{
				row++;
				lineStart = i + 1;
			}
		}
		int lineEnd = soql.indexOf('\n', lineStart);
		String line = soql.substring(lineStart, lineEnd < 0 ? soql.length() : lineEnd);
		StringBuilder caret = new StringBuilder();
		for (int i = lineStart; i < pos; i++)
			caret.append(' ');
		return "\n" + line + "\n" + caret + "^\nERROR at Row:" + row + ":Column:" + (pos - lineStart + 1) + "\n";
	}

	private SalesforceStandIn.Fault malformed(Tok t, String message)
	{
		return new SalesforceStandIn.Fault("MALFORMED_QUERY", where(t.pos) + message, "MalformedQueryFault");
	}

	private SalesforceStandIn.Fault invalidField(int pos, String message)
	{
		return new SalesforceStandIn.Fault("INVALID_FIELD", where(pos) + message, "InvalidFieldFault");
	}

	// ---------------------------------------------------------------- parser

	private Query parseQuery() throws SalesforceStandIn.Fault
	{
		Query q = new Query();
		expectKw("SELECT");
		do
		{
			q.items.add(parseSelectItem());
		}
		while (isSym(peek(), ",") && next() != null);
		expectKw("FROM");
		Tok from = next();
		if (from.kind != IDENT || isKeyword(from))
			throw malformed(from, "unexpected token: " + from.text);
		q.from = from.text;
		q.fromPos = from.pos;
		if (peek().kind == IDENT && !isKeyword(peek()))
			q.alias = next().text;
		while (true)
		{
			if (acceptKw("USING"))
			{
				expectKw("SCOPE");
				next();
			}
			else if (acceptKw("WHERE"))
				q.where = parseOr();
			else if (acceptKw("GROUP"))
			{
				expectKw("BY");
				do
				{
					q.groupBy.add(parseExpr());
				}
				while (isSym(peek(), ",") && next() != null);
			}
			else if (acceptKw("HAVING"))
				q.having = parseOr();
			else if (acceptKw("ORDER"))
			{
				expectKw("BY");
				do
				{
					OrderItem o = new OrderItem();
					o.expr = parseExpr();
					if (acceptKw("DESC"))
						o.desc = true;
					else
						acceptKw("ASC");
					if (acceptKw("NULLS"))
					{
						if (acceptKw("FIRST"))
							o.nullsFirst = Boolean.TRUE;
						else
						{
							expectKw("LAST");
							o.nullsFirst = Boolean.FALSE;
						}
					}
					q.orderBy.add(o);
				}
				while (isSym(peek(), ",") && next() != null);
			}
			else if (acceptKw("LIMIT"))
				q.limit = Integer.valueOf(intValue());
			else if (acceptKw("OFFSET"))
				q.offset = Integer.valueOf(intValue());
			else
				break;
		}
		return q;
	}

	private int intValue() throws SalesforceStandIn.Fault
	{
		Tok t = next();
		if (t.kind != NUMBER || t.text.indexOf('.') >= 0)
			throw malformed(t, "unexpected token: " + t.text);
		return Integer.parseInt(t.text);
	}

	private SelectItem parseSelectItem() throws SalesforceStandIn.Fault
	{
		SelectItem item = new SelectItem();
		item.pos = peek().pos;
		if (isSym(peek(), "("))
		{
			next();
			item.child = parseQuery();
			expectSym(")");
			return item;
		}
		item.expr = parseExpr();
		if (peek().kind == IDENT && !isKeyword(peek()))
			item.alias = next().text;
		return item;
	}

	private Expr parseExpr() throws SalesforceStandIn.Fault
	{
		Tok t = next();
		if (t.kind != IDENT || isKeyword(t))
			throw malformed(t, "unexpected token: " + t.text);
		if (isSym(peek(), "("))
		{
			next();
			Func f = new Func();
			f.name = t.text.toUpperCase(Locale.ROOT);
			f.pos = t.pos;
			if (isSym(peek(), ")"))
			{
				if (!f.name.equals("COUNT"))
					throw malformed(peek(), "unexpected token: )");
			}
			else
				f.arg = parseExpr();
			expectSym(")");
			return f;
		}
		FieldRef r = new FieldRef();
		r.path = t.text;
		r.pos = t.pos;
		return r;
	}

	private Cond parseOr() throws SalesforceStandIn.Fault
	{
		Cond left = parseAnd();
		while (acceptKw("OR"))
		{
			AndOr c = new AndOr();
			c.left = left;
			c.right = parseAnd();
			left = c;
		}
		return left;
	}

	private Cond parseAnd() throws SalesforceStandIn.Fault
	{
		Cond left = parseNot();
		while (acceptKw("AND"))
		{
			AndOr c = new AndOr();
			c.and = true;
			c.left = left;
			c.right = parseNot();
			left = c;
		}
		return left;
	}

	private Cond parseNot() throws SalesforceStandIn.Fault
	{
		if (acceptKw("NOT"))
		{
			Not n = new Not();
			n.inner = parseNot();
			return n;
		}
		if (isSym(peek(), "("))
		{
			next();
			Cond c = parseOr();
			expectSym(")");
			return c;
		}
		Expr left = parseExpr();
		if (isKw(peek(), "NOT") && (isKw(peek(1), "IN") || isKw(peek(1), "LIKE")))
		{
			next();
			Not n = new Not();
			n.inner = parseIn(left);
			if (n.inner instanceof In)
			{
				((In) n.inner).not = true;
				return n.inner;
			}
			return n;
		}
		if (isKw(peek(), "IN") || isKw(peek(), "LIKE") || isKw(peek(), "INCLUDES") || isKw(peek(), "EXCLUDES"))
			return parseIn(left);
		Tok op = next();
		if (op.kind != SYM || "=!=<<=>>=".indexOf(op.text) < 0 || op.text.equals("(") || op.text.equals(")"))
			throw malformed(op, "unexpected token: " + op.text);
		Compare c = new Compare();
		c.left = left;
		c.op = op.text;
		c.value = parseLit();
		return c;
	}

	private Cond parseIn(Expr left) throws SalesforceStandIn.Fault
	{
		Tok kw = next();
		String kind = kw.text.toUpperCase(Locale.ROOT);
		if (kind.equals("LIKE"))
		{
			Compare c = new Compare();
			c.left = left;
			c.op = "LIKE";
			c.value = parseLit();
			return c;
		}
		In in = new In();
		in.left = left;
		in.kind = kind;
		expectSym("(");
		if (isKw(peek(), "SELECT"))
			in.sub = parseQuery();
		else
		{
			do
			{
				in.values.add(parseLit());
			}
			while (isSym(peek(), ",") && next() != null);
		}
		expectSym(")");
		return in;
	}

	private Lit parseLit() throws SalesforceStandIn.Fault
	{
		Tok t = next();
		Lit l = new Lit();
		l.kind = t.kind;
		l.text = t.text;
		if (t.kind == SYM && (t.text.equals("-") || t.text.equals("+")) && peek().kind == NUMBER)
		{
			l.kind = NUMBER;
			l.text = (t.text.equals("-") ? "-" : "") + next().text;
			return l;
		}
		if (t.kind == STRING || t.kind == NUMBER || t.kind == DATE)
			return l;
		if (t.kind == IDENT)
		{
			String u = t.text.toUpperCase(Locale.ROOT);
			if (u.equals("NULL"))
			{
				l.kind = LIT_NULL;
				return l;
			}
			if (u.equals("TRUE") || u.equals("FALSE"))
			{
				l.kind = LIT_BOOL;
				l.text = u.toLowerCase(Locale.ROOT);
				return l;
			}
			int n = 0;
			if (isSym(peek(), ":"))
			{
				next();
				n = intValue();
			}
			if (dateRange(l, u, n))
				return l;
		}
		throw malformed(t, "unexpected token: " + t.text);
	}

	/** Sets the [from, to) days of a date literal such as TODAY or LAST_N_DAYS:n. */
	private static boolean dateRange(Lit l, String u, int n)
	{
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		LocalDate monthStart = today.withDayOfMonth(1);
		LocalDate yearStart = today.withDayOfYear(1);
		LocalDate qStart = today.with(IsoFields.DAY_OF_QUARTER, 1);
		LocalDate from;
		LocalDate to;
		if (u.equals("TODAY")) { from = today; to = today.plusDays(1); }
		else if (u.equals("YESTERDAY")) { from = today.minusDays(1); to = today; }
		else if (u.equals("TOMORROW")) { from = today.plusDays(1); to = today.plusDays(2); }
		else if (u.equals("THIS_WEEK")) { from = weekStart; to = weekStart.plusWeeks(1); }
		else if (u.equals("LAST_WEEK")) { from = weekStart.minusWeeks(1); to = weekStart; }
		else if (u.equals("NEXT_WEEK")) { from = weekStart.plusWeeks(1); to = weekStart.plusWeeks(2); }
		else if (u.equals("THIS_MONTH")) { from = monthStart; to = monthStart.plusMonths(1); }
		else if (u.equals("LAST_MONTH")) { from = monthStart.minusMonths(1); to = monthStart; }
		else if (u.equals("NEXT_MONTH")) { from = monthStart.plusMonths(1); to = monthStart.plusMonths(2); }
		else if (u.equals("THIS_QUARTER")) { from = qStart; to = qStart.plusMonths(3); }
		else if (u.equals("THIS_YEAR")) { from = yearStart; to = yearStart.plusYears(1); }
		else if (u.equals("LAST_YEAR")) { from = yearStart.minusYears(1); to = yearStart; }
		else if (u.equals("NEXT_YEAR")) { from = yearStart.plusYears(1); to = yearStart.plusYears(2); }
		else if (u.equals("LAST_90_DAYS")) { from = today.minusDays(90); to = today.plusDays(1); }
		else if (u.equals("NEXT_90_DAYS")) { from = today.plusDays(1); to = today.plusDays(91); }
		else if (u.equals("LAST_N_DAYS")) { from = today.minusDays(n); to = today.plusDays(1); }
		else if (u.equals("NEXT_N_DAYS")) { from = today.plusDays(1); to = today.plusDays(n + 1); }
		else
			return false;
		l.kind = LIT_RANGE;
		l.from = from;
		l.to = to;
		return true;
	}

	// ---------------------------------------------------------------- binding names to the schema

	/** Resolves the object, every field path and the aggregate form; outer is set for child subqueries. */
	private void bind(Query q, Query outer) throws SalesforceStandIn.Fault
	{
		SalesforceStandIn.SObjectType parent = (outer == null) ? null : outer.type;
		if (parent == null)
		{
			try
			{
				q.type = org.object(q.from);
			}
			catch (SalesforceStandIn.Fault f)
			{
				throw new SalesforceStandIn.Fault("INVALID_TYPE", where(q.fromPos) + f.getMessage(), f.faultType);
			}
		}
		else
		{
			// FROM Contacts, FROM Account.Contacts or FROM a.Contacts (a the alias of the outer object)
			q.relationship = q.from;
			int dot = q.from.indexOf('.');
			if (dot > 0 && q.from.indexOf('.', dot + 1) < 0)
			{
				String prefix = q.from.substring(0, dot);
				if (prefix.equalsIgnoreCase(parent.name) || (outer.alias != null && prefix.equalsIgnoreCase(outer.alias)))
					q.relationship = q.from.substring(dot + 1);
			}
			for (SalesforceStandIn.SObjectType other : org.objects.values())
			{
				for (SalesforceStandIn.FieldDef f : other.fields)
				{
					if (f.referenceTo != null && f.referenceTo.equalsIgnoreCase(parent.name)
						&& other.labelPlural.replace(" ", "").equalsIgnoreCase(q.relationship))
					{
						q.type = other;
						q.parentField = f;
					}
				}
			}
			if (q.type == null)
				throw new SalesforceStandIn.Fault("INVALID_TYPE", where(q.fromPos) + "Didn't understand relationship '" + q.from
					+ "' in FROM part of query call. If you are attempting to use a custom relationship, be sure to append the '__r' after the custom relationship name. Please reference your WSDL or the describe call for the appropriate names.", "InvalidSObjectFault");
		}
		for (SelectItem item : q.items)
		{
			if (item.child != null)
			{
				if (parent != null)
					throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(item.pos) + "Nesting of child relationship queries is not supported.", "MalformedQueryFault");
				bind(item.child, q);
				if (item.child.aggregate)
					throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(item.pos) + "Aggregate query is not supported in a child relationship query.", "MalformedQueryFault");
			}
			else
			{
				bindExpr(q, item.expr);
				if (isAggregate(item.expr))
					q.aggregate = true;
			}
		}
		for (Expr e : q.groupBy)
			bindExpr(q, e);
		if (!q.groupBy.isEmpty() || q.having != null)
			q.aggregate = true;
		bindCond(q, q.where);
		bindCond(q, q.having);
		for (OrderItem o : q.orderBy)
		{
			Expr aliased = aliasOf(q, o.expr);
			if (aliased != null)
				o.expr = aliased;
			else
				bindExpr(q, o.expr);
		}
		if (q.aggregate)
		{
			for (SelectItem item : q.items)
			{
				if (item.child != null)
					throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(item.pos) + "Aggregate query does not support child relationship queries.", "MalformedQueryFault");
				if (!isAggregate(item.expr) && !grouped(q, item.expr))
					throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(item.pos) + "Field must be grouped or aggregated: " + fieldName(item.expr), "MalformedQueryFault");
			}
			for (OrderItem o : q.orderBy)
			{
				if (!isAggregate(o.expr) && !grouped(q, o.expr))
					throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(o.expr.pos) + "Ordered field must be grouped or aggregated: " + fieldName(o.expr), "MalformedQueryFault");
			}
		}
		else
		{
			for (OrderItem o : q.orderBy)
				if (isAggregate(o.expr))
					throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(o.expr.pos) + "Aggregate functions are only allowed in an aggregate query.", "MalformedQueryFault");
		}
	}

	private Expr aliasOf(Query q, Expr e)
	{
		if (!(e instanceof FieldRef) || ((FieldRef) e).path.indexOf('.') >= 0)
			return null;
		for (SelectItem item : q.items)
			if (item.alias != null && item.alias.equalsIgnoreCase(((FieldRef) e).path))
				return item.expr;
		return null;
	}

	private boolean grouped(Query q, Expr e)
	{
		String key = exprKey(e);
		for (Expr g : q.groupBy)
			if (exprKey(g).equals(key))
				return true;
		return false;
	}

	private static String exprKey(Expr e)
	{
		if (e instanceof FieldRef)
		{
			FieldRef r = (FieldRef) e;
			StringBuilder b = new StringBuilder();
			for (SalesforceStandIn.FieldDef f : r.rels)
				b.append(f.name).append('.');
			return b.append(r.leaf == null ? r.path : r.leaf.name).toString().toLowerCase(Locale.ROOT);
		}
		Func f = (Func) e;
		return f.name + "(" + (f.arg == null ? "" : exprKey(f.arg)) + ")";
	}

	private static boolean isAggregate(Expr e)
	{
		if (e instanceof Func)
			return AGGREGATES.contains(((Func) e).name) || isAggregate(((Func) e).arg);
		return false;
	}

	private void bindCond(Query q, Cond c) throws SalesforceStandIn.Fault
	{
		if (c == null)
			return;
		if (c instanceof AndOr)
		{
			bindCond(q, ((AndOr) c).left);
			bindCond(q, ((AndOr) c).right);
		}
		else if (c instanceof Not)
			bindCond(q, ((Not) c).inner);
		else if (c instanceof Compare)
		{
			Compare cmp = (Compare) c;
			Expr aliased = aliasOf(q, cmp.left);
			if (aliased != null && q.aggregate)
				cmp.left = aliased;
			else
				bindExpr(q, cmp.left);
			checkLiteral(cmp.left, cmp.value, cmp.op);
		}
		else
		{
			In in = (In) c;
			bindExpr(q, in.left);
			if (in.sub != null)
			{
				bind(in.sub, null);
				if (in.sub.items.size() != 1 || in.sub.items.get(0).child != null || in.sub.aggregate)
					throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(in.left.pos) + "The inner select field must be a single field.", "MalformedQueryFault");
			}
			for (Lit l : in.values)
				checkLiteral(in.left, l, "=");
		}
	}

	/** Salesforce refuses a quoted value for a number, date or boolean field and an unquoted one for text. */
	private void checkLiteral(Expr left, Lit l, String op) throws SalesforceStandIn.Fault
	{
		if (!(left instanceof FieldRef) || l.kind == LIT_NULL)
			return;
		SalesforceStandIn.FieldDef f = ((FieldRef) left).leaf;
		String t = f.type;
		String want;
		boolean ok;
		if (numericType(t))
		{
			want = t.equals("int") ? "integer" : "double";
			ok = l.kind == NUMBER;
		}
		else if (t.equals("date") || t.equals("datetime"))
		{
			want = t.equals("date") ? "date" : "dateTime";
			ok = l.kind == DATE || l.kind == LIT_RANGE;
		}
		else if (t.equals("boolean"))
		{
			want = "boolean";
			ok = l.kind == LIT_BOOL;
		}
		else
		{
			want = (t.equals("id") || t.equals("reference")) ? "id" : "string";
			ok = l.kind == STRING;
			if (ok)
				return;
			throw invalidField(left.pos, "value of filter criterion for field '" + f.name + "' must be of type " + want + " and should be enclosed in quotes");
		}
		if (op.equals("LIKE") && !t.equals("boolean"))
			throw new SalesforceStandIn.Fault("INVALID_QUERY_FILTER_OPERATOR", where(left.pos) + "invalid operator on " + want + " field", "InvalidQueryFilterOperatorFault");
		if (!ok)
			throw invalidField(left.pos, "value of filter criterion for field '" + f.name + "' must be of type " + want + " and should not be enclosed in quotes");
	}

	private void bindExpr(Query q, Expr e) throws SalesforceStandIn.Fault
	{
		if (e instanceof Func)
		{
			Func f = (Func) e;
			if (f.arg != null)
				bindExpr(q, f.arg);
			return;
		}
		FieldRef r = (FieldRef) e;
		String[] parts = r.path.split("\\.");
		SalesforceStandIn.SObjectType t = q.type;
		int start = 0;
		// a field may be qualified by the object, its alias or, in a subquery, the child relationship
		if (parts.length > 1 && t.relationship(parts[0]) == null
			&& (parts[0].equalsIgnoreCase(q.alias == null ? "" : q.alias) || parts[0].equalsIgnoreCase(t.name)
				|| parts[0].equalsIgnoreCase(q.relationship == null ? "" : q.relationship)))
			start = 1;
		for (int i = start; i < parts.length - 1; i++)
		{
			SalesforceStandIn.FieldDef rel = t.relationship(parts[i]);
			if (rel == null)
				throw invalidField(r.pos, "Didn't understand relationship '" + parts[i] + "' in field path. If you are attempting to use a custom relationship, be sure to append the '__r' after the custom relationship name. Please reference your WSDL or the describe call for the appropriate names.");
			r.rels.add(rel);
			t = org.object(rel.referenceTo);
			r.types.add(t);
		}
		r.leaf = t.field(parts[parts.length - 1]);
		if (r.leaf == null)
			throw invalidField(r.pos, "No such column '" + parts[parts.length - 1] + "' on entity '" + t.name
				+ "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name. Please reference your WSDL or the describe call for the appropriate names.");
	}

	private static String fieldName(Expr e)
	{
		if (e instanceof FieldRef)
			return ((FieldRef) e).path;
		return ((Func) e).name;
	}

	// ---------------------------------------------------------------- evaluation

	private List<String> execute(Query q, List<Map<String, String>> source) throws SalesforceStandIn.Fault
	{
		List<String> out = new ArrayList<String>();
		List<Map<String, String>> rows = filter(q, source);
		if (!q.aggregate)
		{
			sort(q, rows);
			for (Map<String, String> rec : window(q, rows))
				out.add(record(q, rec));
			return out;
		}
		Map<String, Group> groups = new LinkedHashMap<String, Group>();
		if (q.groupBy.isEmpty())
			groups.put("", new Group());
		for (Map<String, String> rec : rows)
		{
			StringBuilder key = new StringBuilder();
			for (Expr g : q.groupBy)
				key.append(String.valueOf(eval(g, rec))).append('\u0001');
			Group g = groups.get(key.toString());
			if (g == null)
			{
				g = new Group();
				groups.put(key.toString(), g);
			}
			g.rows.add(rec);
		}
		List<Group> kept = new ArrayList<Group>();
		for (Group g : groups.values())
			if (q.having == null || test(q.having, g))
				kept.add(g);
		sort(q, kept);
		for (Group g : window(q, kept))
			out.add(aggregateRecord(q, g));
		return out;
	}

	private List<Map<String, String>> filter(Query q, List<Map<String, String>> source) throws SalesforceStandIn.Fault
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> rec : source)
			if (q.where == null || test(q.where, rec))
				rows.add(rec);
		return rows;
	}

	private static <T> List<T> window(Query q, List<T> rows)
	{
		int from = (q.offset == null) ? 0 : Math.min(rows.size(), q.offset.intValue());
		int to = (q.limit == null) ? rows.size() : Math.min(rows.size(), from + q.limit.intValue());
		return rows.subList(from, to);
	}

	/** Sorts records or, in aggregate queries, groups by the ORDER BY items. */
	private <T> void sort(final Query q, List<T> rows) throws SalesforceStandIn.Fault
	{
		if (q.orderBy.isEmpty())
			return;
		final Map<Object, String[]> keys = new java.util.IdentityHashMap<Object, String[]>();
		for (Object r : rows)
		{
			String[] k = new String[q.orderBy.size()];
			for (int i = 0; i < k.length; i++)
				k[i] = eval(q.orderBy.get(i).expr, r);
			keys.put(r, k);
		}
		Collections.sort(rows, new Comparator<T>()
		{
			public int compare(T a, T b)
			{
				String[] ka = keys.get(a);
				String[] kb = keys.get(b);
				for (int i = 0; i < ka.length; i++)
				{
					OrderItem o = q.orderBy.get(i);
					int c;
					if (ka[i] == null || kb[i] == null)
					{
						if (ka[i] == kb[i])
							continue;
						boolean nullsFirst = (o.nullsFirst != null) ? o.nullsFirst.booleanValue() : !o.desc;
						c = (ka[i] == null) == nullsFirst ? -1 : 1;
						return c;
					}
					c = compareValues(ka[i], kb[i], typeOf(o.expr));
					if (c != 0)
						return o.desc ? -c : c;
				}
				return 0;
			}
		});
	}

	private boolean test(Cond c, Object row) throws SalesforceStandIn.Fault
	{
		if (c instanceof AndOr)
		{
			AndOr a = (AndOr) c;
			return a.and ? (test(a.left, row) && test(a.right, row)) : (test(a.left, row) || test(a.right, row));
		}
		if (c instanceof Not)
			return !test(((Not) c).inner, row);
		if (c instanceof Compare)
		{
			Compare cmp = (Compare) c;
			return compare(eval(cmp.left, row), typeOf(cmp.left), cmp.op, cmp.value);
		}
		In in = (In) c;
		String v = eval(in.left, row);
		String type = typeOf(in.left);
		boolean found = false;
		if (in.kind.equals("INCLUDES") || in.kind.equals("EXCLUDES"))
		{
			Set<String> have = new HashSet<String>();
			if (v != null)
				for (String s : v.split(";"))
					have.add(s.trim().toLowerCase(Locale.ROOT));
			for (Lit l : in.values)
			{
				boolean all = true;
				for (String s : l.text.split(";"))
					all &= have.contains(s.trim().toLowerCase(Locale.ROOT));
				found |= all;
			}
			return in.kind.equals("INCLUDES") ? found : !found;
		}
		if (in.sub != null)
		{
			if (in.subValues == null)
			{
				in.subValues = new HashSet<String>();
				for (Map<String, String> rec : filter(in.sub, in.sub.type.rows))
				{
					String s = eval(in.sub.items.get(0).expr, rec);
					if (s != null)
						in.subValues.add(s.toLowerCase(Locale.ROOT));
				}
			}
			found = v != null && in.subValues.contains(v.toLowerCase(Locale.ROOT));
		}
		else
		{
			for (Lit l : in.values)
				if (compare(v, type, "=", l))
					found = true;
		}
		return in.not ? !found : found;
	}

	/** SOQL comparison: null equals only null; a null field is unequal to every value. */
	private boolean compare(String v, String type, String op, Lit l)
	{
		if (l.kind == LIT_NULL)
		{
			if (op.equals("="))
				return v == null;
			if (op.equals("!="))
				return v != null;
			return false;
		}
		if (v == null)
			return op.equals("!=");
		if (op.equals("LIKE"))
			return like(v, l.text);
		int c;
		if (l.kind == LIT_RANGE)
		{
			LocalDate d = LocalDate.parse(v.substring(0, 10));
			if (op.equals("="))
				return !d.isBefore(l.from) && d.isBefore(l.to);
			if (op.equals("!="))
				return d.isBefore(l.from) || !d.isBefore(l.to);
			if (op.equals("<"))
				return d.isBefore(l.from);
			if (op.equals("<="))
				return d.isBefore(l.to);
			if (op.equals(">"))
				return !d.isBefore(l.to);
			return !d.isBefore(l.from);
		}
		try
		{
			c = compareValues(v, l.text, type);
		}
		catch (RuntimeException e)
		{
			return op.equals("!=");
		}
		if (op.equals("="))
			return c == 0;
		if (op.equals("!="))
			return c != 0;
		if (op.equals("<"))
			return c < 0;
		if (op.equals("<="))
			return c <= 0;
		if (op.equals(">"))
			return c > 0;
		return c >= 0;
	}

	private static boolean like(String v, String pattern)
	{
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length())
			{
				re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			}
			else if (c == '%')
				re.append(".*");
			else if (c == '_')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL).matcher(v).matches();
	}

	private static boolean numericType(String type)
	{
		return "int".equals(type) || "double".equals(type) || "currency".equals(type) || "percent".equals(type);
	}

	/** Orders two non-null values by the field type (numbers, dates, date-times, or text without case). */
	static int compareValues(String a, String b, String type)
	{
		if (numericType(type) || (type == null && isNumber(a) && isNumber(b)))
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		if ("date".equals(type))
			return LocalDate.parse(a.substring(0, 10)).compareTo(LocalDate.parse(b.substring(0, 10)));
		if ("datetime".equals(type))
			return instant(a).compareTo(instant(b));
		return a.compareToIgnoreCase(b);
	}

	private static boolean isNumber(String s)
	{
		try
		{
			new BigDecimal(s.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private static Instant instant(String s)
	{
		if (s.length() == 10)
			return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC);
		String t = s;
		if (t.matches(".*[+-]\\d{4}$"))
			t = t.substring(0, t.length() - 2) + ":" + t.substring(t.length() - 2);
		if (!t.endsWith("Z") && !t.matches(".*[+-]\\d{2}:\\d{2}$"))
			t = t + "Z";
		return OffsetDateTime.parse(t).toInstant();
	}

	/** The type of an expression's values: the field type, or the result type of the function. */
	private static String typeOf(Expr e)
	{
		if (e instanceof FieldRef)
			return ((FieldRef) e).leaf.type;
		Func f = (Func) e;
		if (f.name.equals("COUNT") || f.name.equals("COUNT_DISTINCT") || f.name.startsWith("CALENDAR_")
			|| f.name.startsWith("DAY_IN_") || f.name.startsWith("FISCAL_") || f.name.equals("HOUR_IN_DAY")
			|| f.name.equals("WEEK_IN_YEAR") || f.name.equals("WEEK_IN_MONTH"))
			return "int";
		if (f.name.equals("SUM") || f.name.equals("AVG"))
			return "double";
		if (f.name.equals("DAY_ONLY"))
			return "date";
		return (f.arg == null) ? null : typeOf(f.arg);
	}

	/** The value of an expression for a record or, in aggregate queries, for a group. */
	private String eval(Expr e, Object row) throws SalesforceStandIn.Fault
	{
		if (e instanceof FieldRef)
		{
			Map<String, String> rec;
			if (row instanceof Group)
			{
				List<Map<String, String>> rows = ((Group) row).rows;
				rec = rows.isEmpty() ? null : rows.get(0);
			}
			else
			{
				@SuppressWarnings("unchecked")
				Map<String, String> r = (Map<String, String>) row;
				rec = r;
			}
			return value((FieldRef) e, rec);
		}
		Func f = (Func) e;
		if (AGGREGATES.contains(f.name))
		{
			if (!(row instanceof Group))
				throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(f.pos) + "Aggregate functions are only allowed in an aggregate query.", "MalformedQueryFault");
			return aggregate(f, (Group) row);
		}
		String v = (f.arg == null) ? null : eval(f.arg, row);
		if (v == null)
			return null;
		SalesforceStandIn.FieldDef pick = (f.arg instanceof FieldRef) ? ((FieldRef) f.arg).leaf : null;
		if (f.name.equals("TOLABEL") && pick != null && pick.type.equals("picklist") && pick.extra != null)
			for (String entry : pick.extra.split(","))
				if (SalesforceStandIn.pickList(entry)[0].equals(v))
					return SalesforceStandIn.pickList(entry)[1];
		if (f.name.equals("TOLABEL") || f.name.equals("FORMAT") || f.name.equals("CONVERTCURRENCY"))
			return v;
		LocalDate d;
		int hour = 0;
		if (v.length() > 10)
		{
			OffsetDateTime t = instant(v).atOffset(ZoneOffset.UTC);
			d = t.toLocalDate();
			hour = t.getHour();
		}
		else
			d = LocalDate.parse(v);
		if (f.name.equals("CALENDAR_YEAR") || f.name.equals("FISCAL_YEAR"))
			return String.valueOf(d.getYear());
		if (f.name.equals("CALENDAR_MONTH") || f.name.equals("FISCAL_MONTH"))
			return String.valueOf(d.getMonthValue());
		if (f.name.equals("CALENDAR_QUARTER") || f.name.equals("FISCAL_QUARTER"))
			return String.valueOf((d.getMonthValue() + 2) / 3);
		if (f.name.equals("DAY_IN_MONTH"))
			return String.valueOf(d.getDayOfMonth());
		if (f.name.equals("DAY_IN_WEEK"))
			return String.valueOf(d.getDayOfWeek().getValue() % 7 + 1);
		if (f.name.equals("DAY_IN_YEAR"))
			return String.valueOf(d.getDayOfYear());
		if (f.name.equals("WEEK_IN_YEAR"))
			return String.valueOf((d.getDayOfYear() - 1) / 7 + 1);
		if (f.name.equals("WEEK_IN_MONTH"))
			return String.valueOf((d.getDayOfMonth() - 1) / 7 + 1);
		if (f.name.equals("HOUR_IN_DAY"))
			return String.valueOf(hour);
		if (f.name.equals("DAY_ONLY"))
			return d.toString();
		throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(f.pos) + "Unknown function: " + f.name, "MalformedQueryFault");
	}

	private String aggregate(Func f, Group g) throws SalesforceStandIn.Fault
	{
		if (f.arg == null)
			return String.valueOf(g.rows.size());
		String type = typeOf(f.arg);
		List<String> values = new ArrayList<String>();
		for (Map<String, String> rec : g.rows)
		{
			String v = eval(f.arg, rec);
			if (v != null)
				values.add(v);
		}
		if (f.name.equals("COUNT"))
			return String.valueOf(values.size());
		if (f.name.equals("COUNT_DISTINCT"))
		{
			Set<String> distinct = new HashSet<String>();
			for (String v : values)
				distinct.add(v.toLowerCase(Locale.ROOT));
			return String.valueOf(distinct.size());
		}
		if (values.isEmpty())
			return null;
		if (f.name.equals("MIN") || f.name.equals("MAX"))
		{
			String best = values.get(0);
			for (String v : values)
			{
				int c = compareValues(v, best, type);
				if (f.name.equals("MIN") ? c < 0 : c > 0)
					best = v;
			}
			return best;
		}
		if (!numericType(type))
			throw new SalesforceStandIn.Fault("MALFORMED_QUERY", where(f.pos) + "field " + fieldName(f.arg) + " does not support aggregate operator " + f.name, "MalformedQueryFault");
		BigDecimal sum = BigDecimal.ZERO;
		for (String v : values)
			sum = sum.add(new BigDecimal(v.trim()));
		if (f.name.equals("AVG"))
			sum = sum.divide(new BigDecimal(values.size()), MathContext.DECIMAL64);
		return plain(sum);
	}

	private static String plain(BigDecimal d)
	{
		String s = d.stripTrailingZeros().toPlainString();
		return s.indexOf('.') < 0 ? s + ".0" : s;
	}

	private static String value(FieldRef r, Map<String, String> rec)
	{
		for (int i = 0; i < r.rels.size() && rec != null; i++)
			rec = r.types.get(i).byId(rec.get(r.rels.get(i).name));
		return (rec == null) ? null : rec.get(r.leaf.name);
	}

	// ---------------------------------------------------------------- XML of the records

	/** Fields and relationships to write, in select order; relationship entries hold their own node. */
	static class Node
	{
		SalesforceStandIn.SObjectType type;
		Map<String, Object> entries = new LinkedHashMap<String, Object>();
	}

	private Node shape(Query q)
	{
		Node root = new Node();
		root.type = q.type;
		for (SelectItem item : q.items)
		{
			if (item.child != null)
			{
				root.entries.put("#" + item.child.relationship.toLowerCase(Locale.ROOT), item.child);
				continue;
			}
			Expr e = item.expr;
			while (e instanceof Func)
				e = ((Func) e).arg;
			FieldRef r = (FieldRef) e;
			Node n = root;
			for (int i = 0; i < r.rels.size(); i++)
			{
				String key = r.rels.get(i).relationshipName.toLowerCase(Locale.ROOT);
				Object o = n.entries.get(key);
				if (!(o instanceof Node))
				{
					Node child = new Node();
					child.type = r.types.get(i);
					n.entries.put(key, child);
					o = child;
				}
				n = (Node) o;
			}
			// toLabel of a field of the object itself writes the label under its alias or the field's name
			if (item.expr instanceof Func && ((Func) item.expr).name.equals("TOLABEL") && r.rels.isEmpty())
				n.entries.put((item.alias == null ? r.leaf.name : item.alias).toLowerCase(Locale.ROOT), item);
			else
				n.entries.put(r.leaf.name.toLowerCase(Locale.ROOT), r.leaf);
		}
		return root;
	}

	private String record(Query q, Map<String, String> rec) throws SalesforceStandIn.Fault
	{
		StringBuilder b = new StringBuilder();
		b.append("<records xsi:type=\"sf:").append(q.type.name).append("\">");
		body(b, shape(q), rec);
		b.append("</records>");
		return b.toString();
	}

	private void body(StringBuilder b, Node n, Map<String, String> rec) throws SalesforceStandIn.Fault
	{
		if (!n.entries.containsKey("id"))
			b.append("<sf:Id xsi:nil=\"true\"/>");
		for (Map.Entry<String, Object> entry : n.entries.entrySet())
		{
			Object o = entry.getValue();
			if (o instanceof SalesforceStandIn.FieldDef)
			{
				SalesforceStandIn.FieldDef f = (SalesforceStandIn.FieldDef) o;
				element(b, f.name, rec.get(f.name), null);
			}
			else if (o instanceof SelectItem)
				element(b, ((SelectItem) o).alias == null ? ((FieldRef) ((Func) ((SelectItem) o).expr).arg).leaf.name : ((SelectItem) o).alias,
					eval(((SelectItem) o).expr, rec), null);
			else if (o instanceof Node)
			{
				Node child = (Node) o;
				String relName = null;
				Map<String, String> target = null;
				for (SalesforceStandIn.FieldDef f : n.type.fields)
				{
					if (f.relationshipName != null && f.relationshipName.toLowerCase(Locale.ROOT).equals(entry.getKey()))
					{
						relName = f.relationshipName;
						target = child.type.byId(rec.get(f.name));
					}
				}
				if (target == null)
					b.append("<sf:").append(relName).append(" xsi:nil=\"true\"/>");
				else
				{
					b.append("<sf:").append(relName).append(" xsi:type=\"sf:").append(child.type.name).append("\">");
					body(b, child, target);
					b.append("</sf:").append(relName).append('>');
				}
			}
			else
			{
				Query sub = (Query) o;
				String relName = sub.type.labelPlural.replace(" ", "");
				List<Map<String, String>> children = new ArrayList<Map<String, String>>();
				for (Map<String, String> c : sub.type.rows)
					if (rec.get("Id") != null && rec.get("Id").equals(c.get(sub.parentField.name)))
						children.add(c);
				List<String> records = execute(sub, children);
				if (records.isEmpty())
					b.append("<sf:").append(relName).append(" xsi:nil=\"true\"/>");
				else
				{
					b.append("<sf:").append(relName).append(" xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/>");
					for (String r : records)
						b.append(r);
					b.append("<size>").append(records.size()).append("</size></sf:").append(relName).append('>');
				}
			}
		}
	}

	private static void element(StringBuilder b, String name, String value, String xsdType)
	{
		b.append("<sf:").append(name);
		if (value == null)
		{
			b.append(" xsi:nil=\"true\"/>");
			return;
		}
		if (xsdType != null)
			b.append(" xsi:type=\"").append(xsdType).append('"');
		b.append('>').append(SalesforceStandIn.esc(value)).append("</sf:").append(name).append('>');
	}

	private String aggregateRecord(Query q, Group g) throws SalesforceStandIn.Fault
	{
		StringBuilder b = new StringBuilder("<records xsi:type=\"sf:AggregateResult\">");
		int expr = 0;
		for (SelectItem item : q.items)
		{
			String name = item.alias;
			if (name == null && item.expr instanceof FieldRef)
				name = ((FieldRef) item.expr).leaf.name;
			if (name == null)
				name = "expr" + (expr++);
			String type = typeOf(item.expr);
			element(b, name, eval(item.expr, g), (type == null || type.equals("id") || type.equals("reference")) ? "xsd:string" : SalesforceStandIn.soapType(type));
		}
		b.append("</records>");
		return b.toString();
	}
}
