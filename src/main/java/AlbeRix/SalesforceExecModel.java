/*
 * Runs statements for a connection, choosing for each one whether to push it to a wrapped data
 * source or evaluate it here. executeStatement is the entry point. Pass-through statements go
 * straight to the source. SELECTs go to executeDecomposed, which asks a native executor how much
 * the source can handle and then bypasses local work, applies a partial or full evaluation to a
 * RecursiveEvaluator, or decomposes the query. UPDATEs whose evaluation is neither Complete nor
 * None have their SET sub-queries resolved first. Tracers are found through an id kept in each
 * statement's state store, and one TransactionState is shared by executors and the statement
 * lifecycle.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SalesforceExecModel implements ExecModel
{
	// endpoints
	private ConnectionConfig connection;
	// data source
	private DataAccess dataAccess;
	// set when the data source is an ExecModel itself; executeQuery then delegates to it
	private boolean delegatesToExecModel;
	/**
	 * Shared by every executor createExecutor builds and by the statement lifecycle:
	 * executeDecomposed calls beginStatement, and finishStatement calls endStatement only when the
	 * pager is inactive or dataAccess is null.
	 */
	private TransactionState transactionState = new TransactionState();
	// pager settings
	private Pager pager;

	// this instance #id
	private static int instanceCounter;
	/**
	 * Each instance takes the next value of the static counter when it is built; the number only
	 * reaches the trace text built by describeInstance and passed to tracer.enter.
	 */
	private int instanceId = instanceCounter++;

	public static boolean globalFlag = false;
	public static int globalLevel = 0;
	public static boolean secondaryFlag = false;
	public static boolean tertiaryFlag = false;

	//Gets current thread name 
	public static String currentThreadName () {
		return Thread.currentThread ().getName ();
	}	
	
	public SalesforceExecModel(ConnectionConfig connection, DataAccess dataAccess) {
		// Every instance built through this constructor receives the same Pager.DEFAULT object,
		// and initPageSize then sets the page size on that object.
		this(connection, dataAccess, Pager.DEFAULT);
	}
	
	public SalesforceExecModel(ConnectionConfig connection, DataAccess dataAccess, Pager pager) {
		this.connection = connection;
		this.dataAccess = dataAccess;

		// open, close, createExecutor and the catalog, schema and flush calls use dataAccess
		// without testing it, so this check is what guards them.
		Assertions.check(this.dataAccess != null, "You should pass data source instance to ExecModel c-tor");
		Assertions.check(this.dataAccess != this, "When class is inherited, you cannot use 'this' instance as " +
			"argument value in c-tor. You should override ExecModel methods instead.");

		// Computed once here; shouldDelegate reads it on every executeQuery and executeStatement
		// call.
		delegatesToExecModel = (this.dataAccess instanceof ExecModel);
		registerTranslators();
		// The pager must be assigned before initPageSize runs, because initPageSize writes the
		// computed page size into it.
		this.pager = pager;
		initPageSize();
	}

	/**
	 * The ConnectionConfig associated with this ExecModel
	 */
	@Override
	public ConnectionConfig getConnection() {
		return connection;
    }

	@Override
	public QueryResult evaluateQuery(ExecutionContext stmt) throws Exception {
		// A data source that implements NativeExecutor evaluates its own queries; otherwise the
		// connection supplies the executor. The choice is made again on every call.
		NativeExecutor nativeExecutor = dataAccess instanceof NativeExecutor ? (NativeExecutor)dataAccess : getConnection().getNativeExecutor();

		long start = System.currentTimeMillis();
		// UPDATE statements go to evaluateUpdate with only the QueryInfo, and everything else goes
		// to evaluate with the whole context. The elapsed time goes to the statement's tracer,
		// which is the NullTracer when none is registered.
		QueryResult  result = stmt.getQueryInfo().getSession().getUpdateStatement() != null?
				nativeExecutor.evaluateUpdate(stmt.getQueryInfo()) :
				nativeExecutor.evaluate(stmt);
		getTracer(stmt).log(String.format("Query has been evaluated in %d msec", System.currentTimeMillis()-start), TraceLevel.INFO);
		return result;
	}

	/**
	 * Pager object
	 */
	@Override
	public Pager getPager() {
		return pager;
	}

	/**
	 * Current DataAccess interface
	 */
	@Override
	public DataAccess getDataAccess() {
		// Returns the connection's DataAccess, not the dataAccess field. The push-down paths
		// (evaluateRecursive, executeUpdatePushed and the UPDATE sub-selects) run against this
		// top-level source, while getDataSource returns the wrapped one.
		return getConnection().getDataAccess();
	}

	/**
	 * Create statement context for a specific query
	 */
	@Override
	public StatementContext createQueryExecution(ExecutionContext stmt, SessionHolder queryInfo, ParameterList params, ExecutionObserver observer) {
		// The new QueryInfo wraps the given session but takes the flags of the outer statement, so
		// sub-statements created from one execution carry its flags.
		StatementContext stmtContext = new QueryExecution(stmt, new QueryInfo(queryInfo, stmt.getQueryInfo().getFlags()), params, observer);
		return stmtContext;
	}

    /**
     * Create an executor for a specific criteria
     */
	@Override
	public Executor executeQuery(Criteria criteria, SessionOptions options, TableRef table, ExecutionMode executionMode) throws Exception
	{
		// Only non-composite criteria are delegated; composite criteria are always executed here
		// by a CompositeExecutor.
		if (shouldDelegate(criteria)) {
			return ((ExecModel)dataAccess).executeQuery(criteria, options, table, executionMode);
		} else {
			return createExecutor(criteria, options, table, executionMode);
		}
	}

	/**
	 * True if the statement is not a statement context
	 */
	public boolean isPlainStatement(ExecutionContext stmt) {
		// Contexts created by createQueryExecution are StatementContext instances, so a false
		// result here marks a nested call and true marks a top-level one.
		return !(stmt instanceof StatementContext);
	}

    /**
     * Statement execution instance description.
     */
	public String describeInstance(int instanceId) {
		return "instance #" + instanceId;
	}

	@Override
	public void logExecutingQuery(ExecutionContext stmt)
	{
		// The local variable shadows the field with the value from getConnection. When the
		// connection has no logger, nothing is logged.
		ConnectionConfig connection = getConnection();
		TraceLogger logger = connection.getLogger();

		if (logger != null) {

			String statement = stmt.getQueryInfo().getSession().getText();
			if (statement == null)
				statement = stmt.getQueryInfo().getSession().getStatement().toString();

			// The message is tagged with the user connection property and the statement id; 3 is
			// the level handed to the logger.
			String connId = connection.getProperty("_userconnection");
			String message = ErrorFactory.format("Executing query: [{0}]", statement);
			logger.log(3, LogCategory.DRIVER.forConnection(connId).withStatement(stmt.getId()), message);
		}
	}

	/**
	 * PageSizeValueSource selects the rule. Fixed uses FixedPageSize times 5, ConnectionString
	 * uses the PageSize property times 5, and anything else (default Other) uses
	 * SQLEngineCacheSize unscaled. Only the first two count as defined, so only they throw when
	 * the result is not positive. Example: FixedPageSize 200 gives 1000, while a missing
	 * FixedPageSize gives -1 * 5 = -5 and construction fails.
	 */
	private void initPageSize() throws RuntimeException {
		String value = null;
		int pageSizeValue = -1;
		boolean isDefined = true;

		value = connection.getStringProperty(ConnectionProperties.PageSizeValueSource, "Other");

		if(StringUtil.isEqual(value, "Fixed"))
			pageSizeValue = 5 * connection.getIntProperty(ConnectionProperties.FixedPageSize, -1);
		else if(StringUtil.isEqual(value, "ConnectionString")) {
			value = connection.getProperty("PageSize");

			if(value != null)
			{
				try
				{
					pageSizeValue = new Integer(value);
				}
				catch(Exception err)
				{
					TraceLogger logger = connection.getLogger();
					if (logger != null) {
						TraceWriter.log(2, "Wrong connection property 'PageSize' value: " + value +
								"[" + err.getMessage() + "]", logger);
					}
				}
			}
			else
			{
				TraceLogger logger = connection.getLogger();
				if (logger != null) {
					TraceWriter.log(2, "Connection property 'PageSize' is not initialized", logger);
				}
			}

			// Scaling also runs after a parse failure or a missing property, which turns the -1
			// default into -5; the check below rejects that value.
			pageSizeValue *= 5;
		} else {
			// In this branch an unset or unparsable SQLEngineCacheSize leaves -1. That value
			// reaches the pager without an error because isDefined is false.
			isDefined = false;
			value = connection.getProperty("SQLEngineCacheSize");

			if(value != null)
			{
				try
				{
					pageSizeValue = new Integer(value);
				}
				catch(Exception err)
				{
					TraceLogger logger = connection.getLogger();
					if (logger != null) {
						TraceWriter.log(2, "Wrong connection property 'SQLEngineCacheSize' (default value will be used): " + value +
								"[" + err.getMessage() + "]", logger);
					}
				}
			}
		}

		if(pageSizeValue <= 0 && isDefined) {
			throw new RuntimeException("Page size is either wrong or not assigned.");
		}

		pager.setPageSize(pageSizeValue);
	}

	private Executor createExecutor(Criteria criteria, SessionOptions options, TableRef table, ExecutionMode executionMode) throws Exception {
		// forwardOnly is true only for a DISTINCT query definition executed with mode NONE; every
		// other case passes false to the executor.
		boolean forwardOnly = executionMode == ExecutionMode.NONE &&
				(criteria instanceof QueryDefinition) && ((QueryDefinition)criteria).isDistinct() ;

		// Composite criteria get a CompositeExecutor over those criteria, and anything else gets a
		// TableExecutor over the given table; both receive this instance's transaction state.
		if (criteria instanceof CompositeCriteria) {
			CompositeCriteria compositeCriteria = (CompositeCriteria) criteria;
			return new CompositeExecutor(dataAccess, this, compositeCriteria, executionMode, transactionState, forwardOnly, options);
		} else {
			return new TableExecutor(dataAccess, this, table, executionMode, transactionState, forwardOnly, options);
		}
	}

	/**
	 * Static and keyed by tracer id, so every instance shares these lookups; Hashtable
	 * synchronizes each get and containsKey.
	 */
	private static Hashtable<String, Tracer> tracerStates = new Hashtable<>();
	public static Tracer getTracer(ExecutionContext stateStore)
	{
		// If null get a dummy tracer
		if(stateStore == null)
			return NullTracer.getInstance();

		// executeStatement stores the thread name under this key for top-level statements. A
		// context without the key, or with an id that has no entry here, gets the NullTracer, and
		// because Hashtable holds no null values the result is never null.
		String id = (String)stateStore.getStateStore().get("TracerIdStatementStateStoreKey");
		Tracer tracer;
		if(id == null || !(tracerStates.containsKey(id)))
			tracer = NullTracer.getInstance();
		else
			tracer = tracerStates.get(id);
		return tracer;

	}

	private DataResult executeEvaluated(StatementContext stmt, int limit, RecursiveEvaluator evaluator, String traceMessage) throws Exception
	{
		// The builder does the work and is also the returned DataResult; build fills it using the
		// evaluator and the limit.
		ResultBuilder builder = new ResultBuilder(this);
		Exception ex = null;
		Tracer tracer = getTracer(stmt);
		try {
			// The trace text gets a distinct-projection prefix only when the query info, session
			// and query definition are all present and the definition is DISTINCT. Each null test
			// guards the call that follows it.
			tracer.begin(stmt, (stmt.getQueryInfo() != null && stmt.getQueryInfo().getSession() != null && stmt.getQueryInfo().getSession().getQueryDefinition() != null && stmt.getQueryInfo().getSession().getQueryDefinition().isDistinct())?
					" ++ distinct projection ++ " + traceMessage : traceMessage);
			builder.build(stmt, limit, evaluator);
		}
		catch (Exception e) {
			// The exception is kept so the finally block can pass it to tracer.end before it
			// propagates; on success ex stays null and tracer.end gets the result.
			ex = e;
			throw e;
		}
		finally {
			tracer.end(ex, builder);
		}

		return builder;
	}

	private DataResult executeUpdatePushed(ExecutionContext stmt, ParameterList params, int limit) throws Exception
	{
		DataResult result = null;
		Exception ex = null;
		Tracer tracer = getTracer(stmt);
		try {
			// Every UPDATE that leaves this model goes through here. The query is written to the
			// connection logger before the trace begins.
			logExecutingQuery(stmt);
			tracer.begin(stmt, "UPDATE pushed to the top data access.");
			result = getDataAccess().executeStatement(stmt, params, limit);
		}
		catch (Exception e) {
			ex = e;
			throw e;
		}
		finally {
			tracer.end(ex, result);
		}

		return result;
	}

	private DataResult executeUpdateWithSubqueries(ExecutionContext execution, UpdateStatement stmt, ParameterList params, int limit) throws Exception
	{
		TableRef tableRef = stmt.getTable();
		ExpressionList joins = stmt.getJoins();
		ExpressionList assignments = stmt.getAssignments();

		// modifiedSetClause gets one entry per assignment, in order, and selectStatements uses the
		// same indexes, so position i in either refers to assignment i. Sub-query positions hold
		// null until resolveSetClause fills them.
		ExpressionList modifiedSetClause = new ExpressionList();
		QueryFilter[] selectStatements = new QueryFilter[assignments.size()];

		// Extract sub-queries from the set clause
		for(int i=0; i<assignments.size(); i++)
		{
			FieldExpression expr = (FieldExpression) assignments.get(i);
			Database op = expr.getValueExpression();
			// A column reference is kept as it is; its select slot is null, so resolveSetClause
			// skips it.
			if (op instanceof FieldExpression)
			{
				selectStatements[i] = null;
				modifiedSetClause.add(((FieldExpression)op));
			}
			else if(op instanceof ValueOperand)
			{
				// This branch leaves selectStatements[i] at the array's default null, so
				// resolveSetClause skips constants as well.
				modifiedSetClause.add(new ConstantItem((ValueOperand)op));
			}
			else if (op instanceof ExpressionWrapper)
			{
				QueryDefinition query = ((ExpressionWrapper)op).getQuery();
				// Only a QueryFilter that is not a ReadOnlyFilter can run as a sub-select. Any
				// other query kind, like any other expression type, rejects the whole UPDATE.
				if(query instanceof QueryFilter && !(query instanceof ReadOnlyFilter))
				{
					selectStatements[i] = (QueryFilter)query;
					modifiedSetClause.add(null);
				}
				else throw new Exception("Expression cannot be assigned in UPDATE statement");
			}
			else throw new Exception("Expression cannot be assigned in UPDATE statement");
		}

		// After this call every entry holds a value: each sub-query placeholder becomes the single
		// value its sub-select returned.
		modifiedSetClause = resolveSetClause(modifiedSetClause, selectStatements, params);

		// With joins, the new values are selected together with the row's identifying columns, and
		// one UPDATE is issued per selected row. Without joins, the UPDATE itself is rewritten
		// with the resolved values and sent once.
		if(joins != null && joins.size() != 0)
		{
			// Build a SELECT that returns the new values and the row identifying columns
			modifiedSetClause.add(new TableColumn(tableRef));

			QueryFilter query = new QueryFilter(stmt.getFrom());
			query.setColumns(modifiedSetClause);
			query.setCondition(stmt.getCondition());
			query.setJoins(joins);
			query.setOptions(stmt.getOptions());

			SessionHolder queryInfo = new SessionHolder(query);
			// This SELECT is built from parts, so it is bound to the connection's binding context
			// here, before a context is created for it.
			SessionHolder.bind(queryInfo, connection, connection.getBindingContext());

			// Execute the query to get the rows to be modified
			StatementContext selectStmt = createQueryExecution(execution, queryInfo, params, null);
			// The row-selecting query gets limit 0; the caller's limit is applied only to each
			// per-row UPDATE.
			DataResult result = getDataAccess().executeStatement(selectStmt, params, 0);

			StringBuilder upd = new StringBuilder("UPDATE ");
			upd.append(SqlDialect.getInstance().format(tableRef)).append(" SET ");
			ParameterList updateParams = new ParameterList();

			ColumnMeta[] columns = result.getColumns();
			// Parameters are named by 1-based position, one per result column, and stay null until
			// a row is read. Example: with SET a=(SELECT ...), b=5 and an added table column that
			// yields Id and Ver, the columns are [a, b, Id, Ver] and the template is UPDATE T SET
			// [a]=@1, [b]=@2.
			for(int i=0; i<columns.length; i++)
			{
				String param = Integer.valueOf(i+1).toString();
				updateParams.add(new ParameterBinding(
					param,
					columns[i].getType(),
					null));
				// The first assignments.size() result columns are the new values and go into SET;
				// the rest are used only in WHERE.
				if(i < assignments.size())
				{
					if(i > 0)
						upd.append(", ");
					upd.append("[").append(((FieldExpression)assignments.get(i)).getColumnName()).append("]");
					upd.append("=").append("@").append(param);
				}
			}

			int updated = 0;
			try {
				while(result.next())
				{
					// Bind row values and execute one UPDATE per row
					StringBuilder whereUpd = new StringBuilder(upd).append(" WHERE ");
					for(int i=0; i<columns.length; i++)
					{
						ParameterBinding paramBinding = updateParams.get(i);
						Object obj = result.getValue(i);
						paramBinding.setValue(obj);
						if(i >= assignments.size())
						{
							// The first identifying column, at index assignments.size(), gets no
							// leading AND.
							if(i > assignments.size())
								whereUpd.append(" AND ");
							whereUpd.append("[").append(columns[i].getName()).append("]");
							if(obj == null)
								whereUpd.append(" IS NULL");
							else
								whereUpd.append("=").append("@").append(paramBinding.getName());
						}
					}
					String statement = whereUpd.toString();

					StatementContext execUpd = createQueryExecution(execution, SessionHolder.parse(statement), params, null);
					DataResult res = executeUpdatePushed(execUpd, updateParams, limit);
					// Row update counts are summed. If one UPDATE throws, the finally block still
					// closes the result, and updates already issued are not undone here.
					updated += res.getUpdateCount();
				}
			} finally {
				result.close();
			}

			return new UpdateCountResult(updated);
		}
		else
		{
			// Entries are compared by identity. Any position whose modifiedSetClause item is not
			// the original assignment object is rebuilt as a ColumnRef with the same table, column
			// and alias and the replacement's value expression.
			UpdateStatement resultStatement = stmt.clone();
			ExpressionList updatedSet = resultStatement.getAssignments();
			for(int i=0; i<assignments.size(); i++)
			{
				FieldExpression expr = (FieldExpression) assignments.get(i);
				if(assignments.get(i) != modifiedSetClause.get(i))
					updatedSet.set(i, new ColumnRef(expr.getTableName(), expr.getColumnName(),
      	            expr.getAlias(), ((FieldExpression)modifiedSetClause.get(i)).getValueExpression()));
			}

			resultStatement.setAssignments(updatedSet);

            StatementContext query = createQueryExecution(execution, new SessionHolder(resultStatement), params, null);
			return executeUpdatePushed(query, params, limit);
		}
	}

	private ExpressionList<FieldExpression> resolveSetClause(ExpressionList<FieldExpression> setClause, QueryFilter[] selectStatements, ParameterList params) throws Exception
	{
		// Runs each non-null sub-select against the top-level data access and stores its value as
		// a constant at the same index. A sub-select must have exactly one column and return
		// exactly one row; zero rows and a second row both throw. Example: a sub-select returning
		// 42 turns slot i into a constant 42, typed by the result column.
		for(int i=0; i<selectStatements.length; i++)
		{
			QueryFilter select = selectStatements[i];
			if(select == null)
				continue;

			if(select.getColumns().size() != 1)
				throw new Exception("Multiple values cannot be assigned in the SET clause");

			// The sub-select gets a new QueryInfo with flags 1 and a context from createStatement,
			// not from createQueryExecution, so it does not take the outer statement's flags.
			QueryInfo stmt = new QueryInfo(new SessionHolder(select), 1);
			ExecutionContext execution = createStatement(stmt);
			DataResult result = getDataAccess().executeStatement(execution, params, 0);
			try {
				result.setLimit(-1);

				boolean hasRows = result.next();
				if(!hasRows)
					throw new Exception("Result of the SELECT query in the SET clause is empty.");

				ConstantItem scalar = new ConstantItem(new ValueOperand(new Value(
					result.getColumns()[0].getType(), result.getValue(0), null)));
				if(result.next())
					throw new Exception("Result of the SELECT query is not scalar value in the SET clause.");
				setClause.set(i, scalar);
			} finally {
				// Closing in finally releases the result on every path, including both cardinality
				// errors.
				result.close();
			}
		}

		return setClause;
	}
	 
	/**
	 * Classifies by the session's query type; for an enum, compareTo returns 0 only for the same
	 * constant, so this is an equality test.
	 */
	static class  SelectChecker
	{
		public static boolean isSelectQuery(QueryInfo stmt)throws Exception
		{
			return (stmt.getSession().getQueryType().compareTo(QueryType.SELECT) == 0);
		}
	}

	@Override
	public DataResult evaluateRecursive(StatementContext stmt, int limit, boolean isPlainExecute) throws Exception
	{
		Tracer tracer  = getTracer(stmt);
		// A plain statement is evaluated and built here. A nested one is accepted only when it is
		// a SELECT, and it is then handed whole to the top-level data access.
		if (isPlainExecute) {
			QueryInfo query = stmt.getQueryInfo();
			Criteria origin = query.getSession().getStatement();

			RecursiveEvaluator evaluator = new RecursiveEvaluator(origin, getConnection(), pager, tracer);

			// skip the evaluation when the query definition does not require it

			boolean isScalarQueryEvaluated = (query.getSession().getQueryDefinition() instanceof ReevaluableQuery) ? ((ReevaluableQuery)query.getSession().getQueryDefinition()).requiresEvaluation() : true;
			if (isScalarQueryEvaluated) {
				QueryResult result = evaluateQuery(stmt);
				evaluator.applyEvaluation(result, true);
				tracer.logEvaluation(result, evaluator.getPlan());
			}
			return executeEvaluated(stmt, limit, evaluator, "Direct recursion" + (isScalarQueryEvaluated ? "" : " (re-evaluation bypassed)"));

		} else {
			if(!SelectChecker.isSelectQuery(stmt.getQueryInfo())) {
				throw new Exception("Provider doesn't support query: " +
					SqlDialect.getInstance().format(stmt.getQueryInfo().getSession().getStatement()));
			}

			tracer.log("Pushing query to the top IDataAccess recursively", TraceLevel.ACTION);
			logExecutingQuery(stmt);

			DataAccess top = getDataAccess();
			tracer.logPush(stmt);
			return top.executeStatement(stmt, stmt.getParameters(), limit);
		}
	}

	@Override
	public void open() throws Exception {
		// open and close go to the wrapped dataAccess field, not to the connection's DataAccess
		// that getDataAccess returns.
		dataAccess.open();
	}

	@Override
	public void close() throws Exception {
		dataAccess.close();
	}

	@Override
	public DataAccess getDataSource() throws Exception {
		return dataAccess;
	}

	private DataResult executeWithLog(ExecutionContext execution, ParameterList params, int limit, String traceMessage, boolean wrapResult) throws Exception
	{
		DataResult result = null;
		Exception ex = null;
		Tracer tracer  = getTracer(execution);
		try {
			tracer.begin(execution, traceMessage);
			// Runs on the wrapped dataAccess, unlike the push-down paths. Only the Complete bypass
			// in executeDecomposed asks for wrapping, so row limits are counted only on that path.
			result = dataAccess.executeStatement(execution, params, limit);
			return (wrapResult ? wrapResult(execution, result) : result);
		}
		catch (Exception e) {
			ex = e;
			throw e;
		}
		finally {
			tracer.end(ex, result);
		}
	}

	/**
	 * Execute with decomposition.
	 */
	private DataResult executeDecomposed(ExecutionContext execution, ParameterList params, int limit, String traceMessage) throws Exception {
		QueryInfo query = execution.getQueryInfo();
		QueryDefinition queryStatement = query.getSession().getQueryDefinition();
		
		// fail when there is no query definition
		if (queryStatement == null) {
			Exception ex = query.getSession().error;
			if (ex == null) {
				ex = new Exception("Wrong query object");
			}
			throw ex;
		}
		// bounds on one column that another bound makes redundant are dropped (the pass matches
		// columns by name, so only where one table has them)
		if (queryStatement.getTables().size() == 1)
			new CombineCriteriaVisitor(null, new ArrayList<Exception>(), queryStatement).visit(queryStatement, null);

		DataResult result = null;
		Exception ex = null;
		Tracer tracer  = getTracer(execution);
		try {
			tracer.begin(queryStatement, traceMessage);

			//
			// Decompose query to sub queries if needed
			//
			getTransactionState().beginStatement();
			RecursiveEvaluator evaluator = new RecursiveEvaluator(queryStatement, getConnection(), pager, tracer);

			StatementContext stmt = null;

			// Contexts already flagged as sub-select decomposition skip native evaluation and go
			// straight to executeEvaluated.
			boolean isSubSelectDecomposition = (execution instanceof StatementContext) && ((StatementContext)execution).isSubSelectDecomposition();

			if (!isSubSelectDecomposition && dataAccess != null) {
				QueryResult qresult = evaluateQuery(execution);

				ResultState resultState = qresult.getState();
				// Complete means the source processes the whole query, so the query runs there
				// with row-limit wrapping. Partial applies the evaluation with false, and every
				// other state, such as None, applies it with true.
				switch(resultState)
				{
					case Complete:
					{
						result = executeWithLog(execution, params, limit,
								"ExecModel is bypassed because the source is able to process the whole query.",
								true);
						return result;
					}
					case Partial:
						evaluator.applyEvaluation(qresult, false);
						break;
					default:
						evaluator.applyEvaluation(qresult, true);
						break;

				}

				tracer.logEvaluation(qresult, evaluator.getPlan());
				// A nested context is reused. A plain one gets a new QueryExecution over its own
				// session, so the evaluator always receives a StatementContext.
				stmt = execution instanceof StatementContext ? (StatementContext) execution : createQueryExecution(execution, execution.getQueryInfo().getSession(), params, null);

				DataResult evaluationResult = evaluator.execute(stmt, limit, this, connection);
				// fall back to decomposition when the evaluator returns no result
				if (evaluationResult != null) {
					result = evaluationResult;
					return result;
				}
			} else {
				stmt = execution instanceof StatementContext? (StatementContext)execution : createQueryExecution(execution, execution.getQueryInfo().getSession(), params, null);				
			}

			// perform decomposition
			result = executeEvaluated(stmt, limit, evaluator, "Decompose and execute evaluated query");
            return result;
		}
		catch (Exception e) {
			ex = e;
			throw e;
		}
		finally {
			tracer.end(ex, result);
		}
	}

	/**
	 * Primary entry point to execute statement in execution context. The following rules apply:
	 * 1) Pass-through statements are sent directly to the data source
	 * 2) SELECT statements are decomposed and executed by the ExecModel; on a re-execution
	 *    signal the query is modified and executed once more
	 * 3) UPDATE statements with joins or sub-queries in the SET clause have their sub-queries resolved first
	 * 4) Any other statement is pushed down to the data source
	 */
	@Override
	public DataResult executeStatement(final ExecutionContext stmt, ParameterList params, int limit) throws Exception {

		// A plain context marks a new top-level query: the thread name becomes its tracer id and
		// the tracer is started. Nested contexts do neither.
		final boolean isPlainExecute = isPlainStatement(stmt);

		if (isPlainExecute) {
            stmt.getStateStore().put("TracerIdStatementStateStoreKey", currentThreadName());
		}
		
		final Tracer tracer  = getTracer(stmt);

		if (isPlainExecute) {
			tracer.start();
		}

		QueryInfo query = stmt.getQueryInfo();
		
		// connection is a ConnectionConfig whenever it is non-null, so its isQueryPassthrough
		// setting decides.
		boolean passDown = connection instanceof ConnectionConfig
				? connection.isQueryPassthrough()
				: StringUtil.toBoolean(connection.getProperty("QueryPassthrough"), false);

		// pass-through statement directly to data access and get results after execution
		if (passDown) {
			return executeWithLog(stmt, params, limit, "Pass through statement. Bypassing ExecModel.",
					false);
		}

		// SELECT queries are executed by the ExecModel
		else if(SelectChecker.isSelectQuery(query) && !shouldDelegate(query.getSession().getStatement())) {

			DataResult result = null;
			Exception ex = null;
			try {
				if (isPlainExecute) {
					// true marks a new query in the trace and nested calls enter with false; both
					// pass instanceId so entries from different instances can be told apart.
					tracer.enter(stmt, "Entering ExecModel (" + describeInstance(instanceId) + "). New Query.", true,
							instanceId);
					tracer.log("ExecModel is going to execute new query", TraceLevel.COMMENTS);
				} else {
					tracer.enter(stmt, "Entering ExecModel (" + describeInstance(instanceId) + ").", false, instanceId);
				}

				ReexecutionSignal signal = null;
				// The counter starts at 1, so the original run plus one rewritten
				// re-execution are tried; a second ReexecutionSignal throws.
				int counter = 1; // only 2 execution iterations are allowed
				while (true) {
					try {
						String executionTrace = null;
						
						// modification requested?
						if (signal != null) {

							SessionHolder session = stmt.getQueryInfo().getSession();

							RewriteStep rewrite = null;
							
							// Only these two kinds produce a rewrite; any other kind leaves
							// rewrite null, and the check below throws.
							switch (signal.getKind()) {
							
								case JOIN_INVERSION:
									
									rewrite =  new InvertedJoinStep(session.getStatement(), signal, tracer);
									executionTrace = "Re-execution with inverted join";
									break;
									
								case JOIN_SUBQUERY_FILTER_EXECUTION:
									
									// The IN sub-query is executed first, and its values replace
									// the sub-query node, so the re-run query contains a plain
									// value list.
									SubqueryFilterInfo subqueryFilterInfo = (SubqueryFilterInfo)signal.getPayload();
									InSubqueryFilter subselect = subqueryFilterInfo.getFilter();
									
									Comparison comparison = executeInSubquery(stmt, subselect, params, subqueryFilterInfo.getSessionContext());
									
									rewrite = new SubqueryToListStep(subselect, comparison);
									executionTrace = "Re-execution with sub-query node converted to expression list";
								    break;
						
							}
							
							// The rewrite changes the session object that executeDecomposed reads
							// on the next pass, so that pass sees the modified statement. If apply
							// returns false, the loop stops with an error.
							if (rewrite == null || !rewrite.apply(session)) {
								// internal query modification error
								throw new Exception("Internal query modification error.");
							}
						}

						String traceMessage = executionTrace != null ? executionTrace : "Executing input query";
						result = executeDecomposed(stmt, params, limit, traceMessage);
						return result;
					} catch (ReexecutionSignal reexecution) {
						signal = reexecution;
						if (counter-- <= 0) {
							// internal query modification error
							throw new Exception("Internal query modification error.");
						}
					}
				}

			} catch (Exception e) {
				ex = e;
				throw e;
			} finally {
				// Closes the single enter of this call on success, on failure and when the
				// re-execution limit is exceeded.
				tracer.end(ex, result);
			}
		} else if (dataAccess != null) { // execute through the data source

			// check whether we need to pre-select sub-queries in an update statement

			if (isUpdateWithSubquery(stmt)) {

				DataResult result = null;
				Exception ex = null;
				try {
					// Reached only when evaluateQuery reported neither Complete nor None for this
					// UPDATE.
					UpdateStatement updateStmt = query.getSession().getUpdateStatement();
					tracer.begin(updateStmt, "Joined UPDATE or UPDATE with SELECT queries in the SET is being executed.");
					result = executeUpdateWithSubqueries(stmt, updateStmt, params, limit);
				} catch (Exception e) {
					ex = e;
					throw e;
				} finally {
					tracer.end(ex, result);
				}
				return result;
			} else {
				// UPDATEs the source fully handles, and other non-SELECT statements, go to the
				// wrapped data source without row-limit wrapping.
				return executeWithLog(stmt, params, limit, "Query is not executed by ExecModel; pushing it down.", false);
			}
		} else {
			// Reached only when dataAccess is null, which the constructor's check rules out for
			// instances built through it.
			throw new Exception("Provider doesn't support query: " +
				query.getSession().getText());
		}
	}

    /**
     * Wrap result with limits counting feature.
     */
	private DataResult wrapResult(ExecutionContext stmt, DataResult result) {
		QueryDefinition queryDefinition = stmt.getQueryInfo().getSession().getQueryDefinition();
		if (queryDefinition == null) {
			return result;
		}

		// check whether rows limit should be applied
		int limit = queryDefinition.getRowLimit();
		// A negative row limit means the query has no limit. Example: a row limit of 10 over a
		// CursorDataResult gives a CountingResult with 10, and any other result type gets a
		// LimitedResult.
		if (limit < 0) {
			return result;
		}

		// add counting wrapper to keep track rows number
		return (result instanceof CursorDataResult) ? new CountingResult((CursorDataResult)result, limit) : new LimitedResult(result, limit);

	}

	/**
	 * Check if statement is UPDATE which contains subselects to be firstly evaluated
	 */
	private boolean isUpdateWithSubquery(ExecutionContext stmt) throws Exception {
		 QueryInfo query = stmt.getQueryInfo();
		 if (query.getSession().getStatement() instanceof UpdateStatement) {
		     // Deciding costs one native evaluation of the UPDATE before it is executed.
		     QueryResult qresult = evaluateQuery(stmt);
             boolean isUpdateSelect;
             ResultState resultState = qresult.getState();
             // Complete and None lead to direct execution; Partial and any other state select the
             // sub-query path.
             switch (resultState) {
                 case Complete:
                     isUpdateSelect = false;
                     break;
                 case None:
                     isUpdateSelect = false;
                     break;
                 case Partial:
                     isUpdateSelect = true;
                     break;
                 default:
                     isUpdateSelect = true;
                     break;
             }
			 return isUpdateSelect;
		 }
		 return false;
	}

	/**
	 * True if associated data access interface is capable of optimize and perform
	 */
	private boolean shouldDelegate(Criteria criteria) {
		return delegatesToExecModel && !(criteria instanceof CompositeCriteria);
	}


	private void registerTranslators()
	{
		// Each construction adds all eighteen translators to the connection, in this order.
		if(connection == null)
			return;
		connection.addTranslator(new SqlTranslator1());
		connection.addTranslator(new SqlTranslator2());
		connection.addTranslator(new SqlTranslator3());
		connection.addTranslator(new SqlTranslator4());
		connection.addTranslator(new SqlTranslator5());
		connection.addTranslator(new SqlTranslator6());
		connection.addTranslator(new SqlTranslator7());
		connection.addTranslator(new SqlTranslator8());
		connection.addTranslator(new SqlTranslator9());
		connection.addTranslator(new SqlTranslator10());
		connection.addTranslator(new SqlTranslator11());
		connection.addTranslator(new SqlTranslator12());
		connection.addTranslator(new SqlTranslator13());
		connection.addTranslator(new SqlTranslator14());
		connection.addTranslator(new SqlTranslator15());
		connection.addTranslator(new SqlTranslator16());
		connection.addTranslator(new SqlTranslator17());
		connection.addTranslator(new SqlTranslator18());
	}

	/**
	 * Utility method to execute an IN sub-query and convert result to simple expression list.
	 */
	private Comparison executeInSubquery(ExecutionContext stmt, InSubqueryFilter sql, ParameterList params, SessionSettings sessionContext) throws Exception {
		// The sub-query gets its own QueryExecution over a new session and runs through
		// executeDecomposed with limit 0. It bypasses executeStatement, so neither pass-through
		// nor the re-execution loop applies to it.
		StatementContext execution = createQueryExecution(stmt, new SessionHolder(sql.getSubquery()), params, null);
		Database leftOperand = sql.getLeftOperand();
		List<Database> expressions = new ArrayList<Database>();

		DataResult result = null;
		try {
			result = executeDecomposed(execution, params, 0, "Executing sub-query IN (SELECT ...) filter");
            boolean hasRows = result.next();
			while (hasRows) {
				// Only the first column is read. Each value is turned into text by the session
				// settings and stored as a STRING constant, so results 7 and 9 become the list
				// '7', '9'; no rows give an empty IN list.
				String value = sessionContext.toText(result.getValue(0));
				expressions.add(new ValueOperand(new Value(ValueType.STRING, value)));
				hasRows = result.next();
			}
		} finally {
			if (result != null)
				result.close();
		}
			
		ValueList valueList = new ValueList(expressions.toArray(new Database[expressions.size()]));
		Comparison comparison = new Comparison(leftOperand, ComparisonOperator.IN, valueList);
		return comparison;
	}

	@Override
	public ExecutionContext createStatement(QueryInfo statementInfo) throws Exception {
		// The data source may supply its own context. A null from it, or a null dataAccess, falls
		// back to a SimpleExecutionContext over this connection.
		ExecutionContext execution = dataAccess == null ? null : dataAccess.createStatement(statementInfo);
		return execution != null ? execution : new SimpleExecutionContext(getConnection(), statementInfo);
	}

	@Override
	public ExecutionInfo getStatementInfo(ExecutionContext stmt) throws Exception {
		return dataAccess == null ? null : dataAccess.getStatementInfo(stmt);
	}

	@Override
	public void dispose() throws Exception {
	}

	@Override
	public CatalogMetadata[] listCatalogs() throws Exception {
		return getCatalogs();
	}

	@Override
	public SchemaMetadata[] getSchemas(String catalog) throws Exception {
		return querySchemas(catalog);
	}

	@Override
	public void flush() throws Exception {
		flushDataAccess();
	}

	@Override
	public boolean getAutoCommit() throws Exception
	{
		return onGetAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception
	{
		onSetAutoCommit(autoCommit);
	}

	@Override
	public void beginTransaction() throws Exception
	{
		onBeginTransaction();
	}

	@Override
	public void commitTransaction() throws Exception
	{
		onCommitTransaction();
	}

	@Override
	public void rollbackTransaction() throws Exception
	{
		onRollbackTransaction();
	}

	@Override
	public void setIsolationLevel(int level) throws Exception
	{
		onSetIsolationLevel(level);
	}

	@Override
	public TableMetadata[] getTables(String catalogName, String schemaName, String tableName, String[] tableTypes) throws Exception {
		return onGetTables(catalogName, schemaName, tableName, tableTypes);
	}

	@Override
	public ColumnMeta[] getColumns(String catalogName, String schemaName, String tableName, String filter) throws Exception {
		// System tables are answered from SystemTables' fixed result without reaching the data
		// source.
		if(SystemTables.isSystemTable(tableName))
            return SystemTables.getResult().getColumns();

        return onGetColumns(catalogName, schemaName, tableName, filter);
	}

	@Override
	public PrimaryKeyMetadata[] getPrimaryKeys(String catalogName, String schemaName, String tblName) throws Exception {
		return onGetPrimaryKeys(catalogName, schemaName, tblName);
	}

	@Override
	public ForeignKeyMetadata[] getForeignKeys(String catalogName, String schemaName, String tblName, int relationship) throws Exception {
		return onGetForeignKeys(catalogName, schemaName, tblName, relationship);
	}

	@Override
	public IndexMetadata[] getIndexes(String catalogName, String schemaName, String tblName) throws Exception {
		return onGetIndexes(catalogName, schemaName, tblName);
	}

	@Override
	public ProcedureMetadata[] getProcedures(String catalogName, String schemaName, String procedureName) throws Exception {
		return onGetProcedures(catalogName, schemaName, procedureName);
	}

	@Override
	public ProcedureParamMetadata[] getProcedureParameters(String catalogName, String schemaName, String procedureName) throws Exception {
		return onGetProcedureParameters(catalogName, schemaName, procedureName);
	}

	@Override
	public ProcedureMetadata[] getFunctions(String catalogName, String schemaName, String functionName) throws Exception {
		return onGetFunctions(catalogName, schemaName, functionName);
	}

	@Override
	public ProcedureParamMetadata[] getFunctionParameters(String catalogName, String schemaName, String functionName) throws Exception {
		return onGetFunctionParameters(catalogName, schemaName, functionName);
	}

	@Override
	public void finishStatement(ExecutionContext stmtState) throws Exception
	{
		// With an active pager and a data source, ending the statement is left to the source;
		// otherwise the shared transaction state ends it.
		if(dataAccess != null && pager.isActive())
			dataAccess.finishStatement(stmtState);
		else
			getTransactionState().endStatement();
	}

	protected TransactionState getTransactionState()
	{
		return transactionState;
	}

	/**
	 * Internal non-supported method to check transaction.<br><br>
	 *
	 * @return <b>true</b> if commit automatically, <b>false</b> otherwise.
	 * @throws Exception on error
	 */
	protected boolean onGetAutoCommit() throws Exception
	{
		// Each on-method asserts a data source before forwarding to it; the assertion message
		// names the method a subclass should override.
		Assertions.check(dataAccess != null, "You should override the method: onGetAutoCommit");
		return dataAccess.getAutoCommit();
	}

	/**
	 * Internal non-supported method to switch transaction auto commit.<br><br>
	 *
	 * @param autoCommit Specifies if the transaction should commit after the method.
	 * @throws Exception on error
	 */
	protected void onSetAutoCommit(boolean autoCommit) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onSetAutoCommit");
		dataAccess.setAutoCommit(autoCommit);
	}

	/**
	 * Begin transaction method.
	 * @throws Exception on error
	 */
	protected void onBeginTransaction() throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onBeginTransaction");
		dataAccess.beginTransaction();
	}

	/**
	 * Commit transaction method.
	 * @throws Exception on error
	 */
	protected void onCommitTransaction() throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onCommitTransaction");
		dataAccess.commitTransaction();
	}

	/**
	 * Rollback transaction method.
	 * @throws Exception on error
	 */
	protected void onRollbackTransaction() throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onRollbackTransaction");
		dataAccess.rollbackTransaction();
	}

	/**
	 * Internal non-supported method to set the transaction isolation level.<br><br>
	 *
	 * @param level The transaction isolation level to set.
	 * @throws Exception on error
	 */
	protected void onSetIsolationLevel(int level) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onSetIsolationLevel");
		dataAccess.setIsolationLevel(level);
	}

	protected TableMetadata[] onGetTables(String catalogName, String schemaName, String tableName, String[] tableTypes) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onGetTables");
		return dataAccess.getTables(catalogName, schemaName, tableName, tableTypes);
	}

	protected ColumnMeta[] onGetColumns(String catalogName, String schemaName, String tableName, String columnNamePattern) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onGetColumns");
		return dataAccess.getColumns(catalogName, schemaName, tableName, columnNamePattern);
	}

	protected PrimaryKeyMetadata[] onGetPrimaryKeys(String catalogName, String schemaName, String table) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: getPrimaryKeys");
		return dataAccess.getPrimaryKeys(catalogName, schemaName, table);
	}

	protected ForeignKeyMetadata[] onGetForeignKeys(String catalogName, String schemaName, String originTable, int keysRelationship) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: getForeignKeys");
		return dataAccess.getForeignKeys(catalogName, schemaName, originTable, keysRelationship);
	}

	protected IndexMetadata[] onGetIndexes(String catalogName, String schemaName, String tableName) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onGetIndexes");
		return dataAccess.getIndexes(catalogName, schemaName, tableName);
	}

	protected ProcedureMetadata[] onGetProcedures(String catalogName, String schemaName, String procedureName) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onGetProcedures");
		return dataAccess.getProcedures(catalogName, schemaName, procedureName);
	}

	protected ProcedureParamMetadata[] onGetProcedureParameters(String catalogName, String schemaName, String procName) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onGetProcedureParameters");
		return dataAccess.getProcedureParameters(catalogName, schemaName, procName);
	}

	protected ProcedureMetadata[] onGetFunctions(String catalogName, String schemaName, String functionName) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onGetFunctions");
		return dataAccess.getFunctions(catalogName, schemaName, functionName);
	}

	protected ProcedureParamMetadata[] onGetFunctionParameters(String catalogName, String schemaName, String funcName) throws Exception
	{
		Assertions.check(dataAccess != null, "You should override the method: onGetFunctionParameters");
		return dataAccess.getFunctionParameters(catalogName, schemaName, funcName);
	}

	public CatalogMetadata[] getCatalogs() throws Exception {
		// getCatalogs, querySchemas and flushDataAccess forward to the wrapped source without the
		// assertion the on-methods use.
		return dataAccess.listCatalogs();
	}

	public SchemaMetadata[] querySchemas(String catalogName) throws Exception {
		return dataAccess.getSchemas(catalogName);
	}

	public void flushDataAccess() throws Exception {
		dataAccess.flush();
	}
}
