package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The per-call context an operation runs in: its input settings, the services of the
 * connection (connection, query, statement, statestore, ...), the current output row and
 * the rows emitted so far. Sub-operations run in child contexts.
 */
public class CommandContext implements RequestDispatcher {
  private final CommandContext parent;
  private final Hashtable<String, Object> attributes;
  private final DataRow inputs;
  private DataRow output = new DataRow();
  private final List<DataRow> rows = new ArrayList<DataRow>();
  private ContentAware sink;
  private Object target;
  private final ArrayList<String> columns = new ArrayList<String>();
  private ExecutorService executor;

  public CommandContext()
  {
    this(null, new DataRow());
  }

  public CommandContext(DataRow inputs)
  {
    this(null, inputs);
  }

  /** A child context of parent: shares its services, reads the given inputs. */
  public CommandContext(CommandContext parent, DataRow inputs)
  {
    this.parent = parent;
    // A child shares the parent's attribute table itself, so a setAttribute in any context is seen
    // by the whole tree.
    this.attributes = (parent == null) ? new Hashtable<String, Object>() : parent.attributes;
    // A null inputs row becomes an empty one, so the getters never see null.
    this.inputs = (inputs == null) ? new DataRow() : inputs;
    // The target is copied once, so a later setTarget on the parent does not reach an existing
    // child.
    if (parent != null)
      this.target = parent.target;
  }

  // services and attributes

  public Object getService(String name)
  {
    return this.attributes.get(name);
  }

  public Object getAttribute(String name)
  {
    return this.attributes.get(name);
  }

  public Object getObject(String name)
  {
    return this.attributes.get(name);
  }

  public void setAttribute(String name, Object value)
  {
    // A Hashtable rejects null values, so null means removal here.
    if (value == null)
      this.attributes.remove(name);
    else
      this.attributes.put(name, value);
  }

  // inputs

  public String getInput(String name)
  {
    return this.inputs.get(name);
  }

  public String getString(String name)
  {
    return this.inputs.get(name);
  }

  public String getParameter(String name)
  {
    return this.inputs.get(name);
  }

  public String getValue(String name)
  {
    return this.inputs.get(name);
  }

  public String getProperty(String name)
  {
    return this.inputs.get(name);
  }

  public int getInputCount(String name)
  {
    return this.inputs.getCount(name);
  }

  public int countParams(String name)
  {
    return this.inputs.getCount(name);
  }

  public String getInputValue(String name, int index)
  {
    return this.inputs.getAt(name, index);
  }

  public String getParam(String name, int index)
  {
    return this.inputs.getAt(name, index);
  }

  public DataRow getInputs()
  {
    return this.inputs;
  }

  public DataRow getSettings()
  {
    return this.inputs;
  }

  public DataRow getParameters()
  {
    return this.inputs;
  }

  public DataRow getInputRow()
  {
    return this.inputs;
  }

  public DataRow getArguments()
  {
    return this.inputs;
  }

  public DataRow getRow()
  {
    return this.inputs;
  }

  /** The session settings of the operation. */
  public DataRow getSession()
  {
    return this.inputs;
  }

  public String getSessionId()
  {
    return this.inputs.get("sessionid");
  }

  public String getClientName()
  {
    return this.inputs.get("clientname");
  }

  public String getConnectionString()
  {
    return this.inputs.get("connectionstring");
  }

  /** A fresh settings row for a sub-operation. */
  public DataRow newSettings()
  {
    return new DataRow();
  }

  public DataRow createSettings()
  {
    return new DataRow();
  }

  /** Copies each input setting the row does not have yet into the row. */
  public void applySettings(SettingsHandler handler, DataRow row)
  {
    // The row is this context's own inputs, so there is nothing to copy.
    if (row == this.inputs)
      return;
    String[] names = this.inputs.getNames();
    for (int i = 0; i < names.length; i++)
    {
      // Values already in the row are kept. Only names with no value at all are filled, one value
      // each via get.
      if (row.getCount(names[i]) == 0)
        row.set(names[i], this.inputs.get(names[i]));
    }
  }

  public DataRow newRow()
  {
    return new DataRow();
  }

  // output

  public void setOutput(String name, String value)
  {
    this.output.set(name, value);
  }

  public void setValue(String name, String value)
  {
    this.output.set(name, value);
  }

  public void setParameter(String name, String value)
  {
    this.output.set(name, value);
  }

  public void setColumn(String name, String value)
  {
    this.output.set(name, value);
  }

  public void putResult(String name, String value)
  {
    this.output.set(name, value);
  }

  public void writeField(String name, String value) throws AuthException
  {
    this.output.set(name, value);
  }

  /** Emits the current row as the schema row of the column name (baseName: its name at the source). */
  public void commitColumn(String name, String baseName) throws AuthException
  {
    // These overwrite any ColumnName or BaseColumnName already set in the current row.
    this.output.set("ColumnName", name);
    this.output.set("BaseColumnName", baseName);
    emit();
  }

  /** Names the output columns; "*" exposes all of them. */
  public void addColumn(String name)
  {
    if (!this.columns.contains(name))
      this.columns.add(name);
  }

  public DataRow currentRow()
  {
    return this.output;
  }

  public DataRow getCurrentRow()
  {
    return this.output;
  }

  public DataRow getOutputRow()
  {
    return this.output;
  }

  /** Emits the current output row: to the sink when there is one, else to the row list. */
  protected void emit() throws AuthException
  {
    DataRow row = this.output;
    // A fresh row is swapped in before delivery, so later writes cannot change a delivered row. A
    // dropped marker row is discarded all the same.
    this.output = new DataRow();
    // a row telling that a bulk download goes on carries no data
    if (row.get("_refreshTimeOutIterator") == null)
      deliver(row);
  }

  private void deliver(DataRow row) throws AuthException
  {
    // With a sink, rows are not kept, and getRows does not return them.
    if (this.sink != null)
      this.sink.processRow(row);
    else
      this.rows.add(row);
  }

  /** Emits the current output row when it holds values. */
  public void commit() throws AuthException
  {
    // Unlike pushRow and the other emit variants, this skips an empty row.
    flush();
  }

  public void pushRow() throws AuthException
  {
    emit();
  }

  public void submit() throws AuthException
  {
    emit();
  }

  public void commitRow() throws AuthException
  {
    emit();
  }

  /** Emits the row (a row a sub-operation handed over) in place of the current output row. */
  public void commitRow(DataRow row) throws AuthException
  {
    // Any values set in the current output row and not yet emitted are discarded.
    this.output = row;
    emit();
  }

  public void finish() throws AuthException
  {
    emit();
  }

  public void forwardRow() throws AuthException
  {
    emit();
  }

  public void endRow() throws AuthException
  {
    emit();
  }

  public void nextRow() throws AuthException
  {
    emit();
  }

  /** Emits the current output row when it holds values. */
  public void flush() throws AuthException
  {
    if (this.output.getNames().length > 0)
      emit();
  }

  /** The rows emitted so far. */
  public DataRow[] getRows()
  {
    // This is a snapshot; rows emitted later are not in it.
    return this.rows.toArray(new DataRow[this.rows.size()]);
  }

  /** The output columns. */
  public TableInfo getTable()
  {
    return new TableInfo(this.columns);
  }

  /** The current output row as a query result. */
  public QueryOutput getQuery()
  {
    return new QueryOutput(this.output);
  }

  public OutputWriter getWriter()
  {
    return new OutputWriter(this);
  }

  public Progress getProgress()
  {
    return new Progress(HttpOptions.fromContext(this));
  }

  public Object getTarget()
  {
    return this.target;
  }

  public void setTarget(Object target)
  {
    this.target = target;
  }

  /** A bulk download worker running the task on a thread of its own. */
  public BulkWorker createWorker(BulkWorkerTask task, Object executor)
  {
    return new BulkWorker(task, executor);
  }

  /** The worker pool of the sub-operations; a thread ends with its task, so none keeps the program alive. */
  public synchronized ExecutorService getExecutor()
  {
    // Children use the root context's pool, so a tree has one pool.
    if (this.parent != null)
      return this.parent.getExecutor();
    if (this.executor == null)
      this.executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
    return this.executor;
  }

  // running sub-operations

  private CommandContext child(DataRow settings, ContentAware sink)
  {
    CommandContext ctx = new CommandContext(this, settings);
    ctx.sink = sink;
    return ctx;
  }

  /** Runs op; its rows become rows of this context. */
  public void execute(BatchAware op, DataRow settings) throws AuthException
  {
    // With no sink, the child keeps its rows. They pass through this context only after op
    // returns, so a throw from op delivers none of them.
    CommandContext ctx = child(settings, null);
    op.execute(ctx);
    for (DataRow row : ctx.rows)
      deliver(row);
  }

  /** Runs op; its rows are fed to sink. */
  public void execute(BatchAware op, DataRow settings, ContentAware sink) throws AuthException
  {
    // Rows go straight to sink and do not pass through this context.
    op.execute(child(settings, sink));
  }

  public void executeWithCallback(BatchAware op, DataRow settings, ContentAware sink, Object target) throws AuthException
  {
    CommandContext ctx = child(settings, sink);
    // This overrides the target the child copied from this context.
    ctx.target = target;
    op.execute(ctx);
  }

  public void call(BatchAware op, DataRow settings, ContentAware sink) throws AuthException
  {
    op.execute(child(settings, sink));
  }

  public void dispatch(BatchAware op, DataRow settings, ContentAware sink) throws AuthException
  {
    op.execute(child(settings, sink));
  }

  public void dispatch(BatchAware op, DataRow settings) throws AuthException
  {
    execute(op, settings);
  }

  /** Runs op with this context's own inputs; its rows become rows of this context. */
  public void run(BatchAware op) throws AuthException
  {
    // The child reads the very same inputs object as this context.
    execute(op, this.inputs);
  }

  /** Runs op and returns its rows. */
  public DataRow[] run(BatchAware op, DataRow settings) throws AuthException
  {
    // The rows are returned, not delivered through this context.
    CommandContext ctx = child(settings, null);
    op.execute(ctx);
    return ctx.getRows();
  }

  /** Runs op on a worker thread; the handle waits for it and hands back its result. */
  public BatchHandle submit(BatchAware op, DataRow settings)
  {
    return new BatchHandle(this, op, settings);
  }

  /** Runs op; its rows are fed to sink. */
  public void run(BatchAware op, DataRow settings, ContentAware sink) throws AuthException
  {
    op.execute(child(settings, sink));
  }

  public DataRow[] runCommand(BatchAware op, DataRow settings) throws AuthException
  {
    return run(op, settings);
  }

  public DataRow[] query(BatchAware op, DataRow settings) throws AuthException
  {
    return run(op, settings);
  }
}
