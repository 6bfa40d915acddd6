/*
 * Uploads rows from a registry table as bulk ingest jobs, one job per chunk of rows. execute opens
 * the table and stops when there are no rows. runBulkUpload then creates, uploads and closes each
 * job through helper commands, and can poll each one until it finishes. Afterwards recordResults
 * writes job info into a temp table. When a LastResultInfo table exists, per-record or per-job
 * results go to the result table; otherwise the affected row count is set as output. The same
 * jobInfo row is reused and mutated across every command call, so keys set by earlier steps stay
 * in later calls.
 */
package AlbeRix;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BulkUploadOperation extends BaseCommand implements BatchAware{
	private ParamRegistry registry;
	/**
	 * Order matters: successful records are queried and added before failed ones.
	 */
	private static final String[] RECORD_STATES = new String[] { "successful", "failed" };
	private RowReader bulkData;
	private String tableName;
	/**
	 * Stays "id" unless the bulk data's first row names another column, and any other value forces
	 * an upsert in createJob.
	 */
	private String externalIdField = "id";
	private String targetName;

	@Override
	public String getPrefix() {
		return "";
	}
	
	@Override
	public void execute(CommandContext context) throws AuthException {
		setup(context);

		targetName = query.getTarget().getName();
		tableName = getDmlTarget();
		
		registry = connection.getRegistry();

		try {
			// openBulkTable returns null for a missing or empty table instead of throwing, so the
			// catch only sees failures outside that method; with no rows there is nothing to upload.
			bulkData = openBulkTable(registry, tableName);
		} catch (Exception e) {
			throw ErrorFactory.create("500","Bulk data couldn't be retrieved.");
		}
				
		if (bulkData != null)
			runBulkUpload(context);
		
	}

	private void runBulkUpload(CommandContext context) throws AuthException{
		// WaitForBulkResults defaults to false. Without it, jobs are not polled and the row count
		// comes from the source table instead of the server.
		boolean waitForBulk = StringUtil.toBoolean(settings.getProperty("WaitForBulkResults"),false);

		boolean lastBulkResult = false;
		try {
			// A LastResultInfo table switches the output from @affectedrows to rows in the result
			// table.
			lastBulkResult = registry.hasTable("LastResultInfo");
		} catch (Exception e) {
			throw ErrorFactory.create("500","Table for bulk data couldn't be found.");
		}
		
		String objectName = FieldUtils.resolveObject(connection, query.getTarget().getName(), false).get("internal");
				
		DataRow jobInfo =	context.newRow();
		StringUtil.applyParameters(context.getParameters(), jobInfo, false);
		SessionLoader.configure(context, jobInfo);
	
		refreshBulkData();
		
		int rowsExported = 0;
		// BulkUploadLimit sets the rows per job chunk, 100 by default. For example, 250 rows with
		// the default give three jobs.
		int chunkSize = StringUtil.toInt(connection.getProperty("BulkUploadLimit"), 100);
		
		CsvRowWriter dataWriter = new CsvRowWriter(this.context, bulkData);
		ResultBatcher contentStream = new ResultBatcher(dataWriter, chunkSize);
		
		ArrayList<BatchInfo> jobs = new ArrayList<BatchInfo>();
		// Each pass turns the next chunk into one job, in this order: create, upload content,
		// close, then optionally wait.
		while (dataWriter.hasMoreRows()) {
			dataWriter.next();
			
			DataRow newJob = createJob(context, jobInfo, objectName);
			String jobId = newJob.get("id");
			
			String contentUrl = newJob.get("contenturl");
			uploadContent(context, jobInfo, contentUrl, contentStream);
			
			closeJob(context, jobInfo, jobId);

			if (waitForBulk) {
				DataRow retrievedJobInfo = awaitJobCompletion(context, jobInfo, jobId);
				// A job that reports an ErrorMessage ends the whole upload and leaves the
				// remaining chunks unsent.
				if (retrievedJobInfo != null && !StringUtil.isEmpty(retrievedJobInfo.get("ErrorMessage"))){
					throw ErrorFactory.create("500", retrievedJobInfo.get("ErrorMessage"));				
				}
				
				if (retrievedJobInfo != null)
					rowsExported += StringUtil.toInt(retrievedJobInfo.get("NumberRecordsProcessed"), 0);
			}
			
			// Stores the job id with the writer's row count as it stands after this job.
			jobs.add(new BatchInfo(jobId, dataWriter.getRowCount()));
			// The batcher is reset after each job so the next job reads the next chunk instead
			// of reporting an end of stream.
			contentStream.reset();
		}
			
		recordResults(jobs, objectName, lastBulkResult, waitForBulk);
		
		if (!waitForBulk)
			rowsExported = bulkData.getRowCount();
		
		if (!lastBulkResult){
			this.context.setOutput("@affectedrows", StringUtil.valueOf(rowsExported));
			this.context.finish();
		}
	
	}
	
	/**
	 * Maps the query's DML type to the job Action. Any type other than the four handled leaves a
	 * previous Action, if any, in the reused jobInfo.
	 */
	private DataRow createJob(CommandContext context, DataRow jobInfo, String objectName) throws AuthException {
		OperationType dmlType = query.getDmlType();
		// a custom external id column requires an upsert
		if (!StringUtil.isSame(externalIdField, "id"))
			dmlType = OperationType.UPSERT;

		jobInfo.set("ObjectName", objectName);
		
		if (dmlType == OperationType.INSERT) {
			jobInfo.set("Action", "insert");
		} else if (dmlType == OperationType.UPDATE) {
			jobInfo.set("Action", "update");
		} else if (dmlType == OperationType.UPSERT) {
			jobInfo.set("Action", "upsert");
			jobInfo.set("externalIdColumn", externalIdField);
		} else if (dmlType == OperationType.DELETE) {
			jobInfo.set("Action", "delete");
		}

		// The caret delimiter and CRLF line ending are also used by the record-results query in
		// recordResults.
		jobInfo.set("ColumnDelimiter", "CARET");
		jobInfo.set("LineEnding", "CRLF");

		DataRow createJobInfo = runAndGetFirst(context, new CreateJobCommand(), jobInfo);
		if (createJobInfo == null)
			throw ErrorFactory.create("500","Job couldn't be created");
		
		return createJobInfo;					
	}
	
	/**
	 * The row stream reaches the upload command through the context attribute "stream:content",
	 * not through jobInfo.
	 */
	private void uploadContent(CommandContext context, DataRow jobInfo, String contentUrl, InputStream rowStream) throws AuthException {
		jobInfo.set("ContentUrl", contentUrl);
		context.setAttribute("stream:content", rowStream);
		runAndGetFirst(context, new UploadContentCommand(), jobInfo);				
	}
	
	private void closeJob(CommandContext context, DataRow jobInfo, String jobId) throws AuthException {
		jobInfo.set("JobId", jobId);
		jobInfo.set("State", "UploadComplete");
		jobInfo.set("JobType", "Ingest");
		runAndGetFirst(context, new CloseJobCommand(), jobInfo);
	}

	private DataRow getJobInfo(CommandContext context, DataRow jobInfo, String jobId) throws AuthException {
		jobInfo.set("JobId", jobId);
		jobInfo.set("JobType", "Ingest");
		DataRow retrievedJobInfo = runAndGetFirst(context, new GetJobCommand(), jobInfo);
		if (retrievedJobInfo == null)
			throw ErrorFactory.create("500","Job info couldn't be retrieved");
			
		return retrievedJobInfo;
	}

	/**
	 * Polls at BulkPollingInterval milliseconds, 500 by default, until the state is JobComplete or
	 * Failed (case-insensitive) or null. The state starts as "UNKNOWN", so at least one poll runs,
	 * and getJobInfo throws instead of returning null. An "aborted" state read by a poll throws on
	 * the next pass.
	 */
	private DataRow awaitJobCompletion(CommandContext context, DataRow jobInfo, String jobId) throws AuthException {
		int pollingInterval =  StringUtil.toInt(connection.getProperty("BulkPollingInterval"), 500);
		DataRow retrievedJobInfo = null;
		String state = "UNKNOWN";
		String[] endStates = new String[] { "JobComplete", "Failed" };
		while (state != null && !StringUtil.contains(endStates, state, true)) {
			// The checks never match the first pass, so a state only triggers this after
			// it has been read back from a poll.
			if (state.equalsIgnoreCase("aborted") || state.equalsIgnoreCase("failed")){
				throw ErrorFactory.create("500", StringUtil.format("Bulk statement failed with state: [{0}]", state));
			}
			sleep(pollingInterval);
			retrievedJobInfo = getJobInfo(context, jobInfo, jobId);
			state = retrievedJobInfo.get("State");
		}
		return retrievedJobInfo;
	}
	
	/**
	 * Reads the external id column from the first row, then reopens the table so the writer built
	 * next gets a newly opened reader.
	 */
	private void refreshBulkData() throws AuthException{
		bulkData.moveFirst();
		
		// take the external id column from the bulk data when one is given
		int externalIdColumnLocation = bulkData.findColumn("externalidcolumn");
		String externalId = bulkData.getString(externalIdColumnLocation);
		if (!StringUtil.isEmpty(externalId)){
			this.externalIdField = externalId;
		}
		
		try {
			bulkData = openBulkTable(registry, tableName);
		} catch (Exception e) {
			throw ErrorFactory.create("500","Bulk data couldn't be retrieved.");
		}
	}
	
	/**
	 * Every job gets a temp-table row whose BatchId and JobId are both the job id.
	 */
	private void recordResults(ArrayList<BatchInfo> jobs, String objectName, boolean lastBulkResult, boolean waitForBulk) throws AuthException {		
		ColumnMeta[] fields = new ColumnMeta[3];
		fields[0] = new ColumnMeta("BatchId", Types.VARCHAR, 30);
		fields[1] = new ColumnMeta("JobId", Types.VARCHAR, 30);
		fields[2] = new ColumnMeta("TableName", Types.VARCHAR, 255);		
		createTempTable("Info#TEMP", fields, registry);
	
		// With display names, the result table gains an extra id column, matching the extra value
		// added to each record row below.
		if (lastBulkResult && waitForBulk && useDisplayNames){
			List<ColumnMeta> sysFields = registry.getColumns();		
			String idColumn = getIdColumnName(useDisplayNames, connection, targetName);
			
			sysFields.add(new ColumnMeta(idColumn, Types.VARCHAR, 255));
			registry.getResultTable().setColumns(sysFields.toArray(new ColumnMeta[0]));
		}
		
		try {
			for (BatchInfo job : jobs){
				DataRow row = context.newRow();
				row.set("BatchId", job.getId());
				row.set("JobId", job.getId());
				row.set("TableName", objectName);	
				registry.insertRow("Info#TEMP", row);
			}
			
			if (lastBulkResult){				
				if (waitForBulk){
					// successful records first, then failed ones
					for (String rstate : RECORD_STATES){				
						// Job ids are quoted and escaped by joinBatchIds, so ids a and b'c give IN
						// ('a','b''c').
						String query =  "SELECT * FROM [JobRecordResultsV2] WHERE JobId IN (" + joinBatchIds(jobs) + ") AND RecordState='" + rstate + "' AND ColumnDelimiter='CARET'";
						DataRow[] recordInfos = QueryRunner.run(query, connection);
						boolean success = StringUtil.isSame(rstate, "successful");
						for (DataRow recordInfo : recordInfos) {
							// Success rows hold "true","0","","","1",job,job,object,record id.
							// Failed rows hold "false","1",error twice (or the id when there is no
							// error),"0",job,job,object,original CSV row. A row that fails to add
							// is skipped, and the loop goes on.
							try {
								Vector<String> row = new Vector<String>();
								row.add(success ? "true" : "false");
								row.add(success? "0" : "1");
								row.add(success? "" : StringUtil.coalesce(recordInfo.get("Error"), recordInfo.get("id")));
								row.add(success? "" : StringUtil.coalesce(recordInfo.get("Error"), recordInfo.get("id")));
								row.add(success? "1" : "0");
								row.add(recordInfo.get("JobId"));
								row.add(recordInfo.get("JobId"));
								row.add(objectName);
								row.add(success ? recordInfo.get("id") : recordInfo.get("RowFromOriginalCSV"));
								
								if (useDisplayNames)
									row.add(recordInfo.get("id"));
	
								registry.addRow(ParamRegistry.RESULT_TABLE, row);	
							} catch (Exception e) {}
						}
					} //for every rstate
				}
				else { //no wait
					// Without polling, the per-record outcome is unknown, so each job gets one row
					// with its row count and nulls for the error and record fields.
					for (BatchInfo job : jobs){
						Vector<String> row = new Vector<String>();
						row.add("true");
						row.add(null);
						row.add(null);
						row.add(null);
						row.add(StringUtil.valueOf(job.getRowCount()));
						row.add(job.getId());
						row.add(job.getId());
						row.add(objectName);
						row.add(null);
						registry.addRow(ParamRegistry.RESULT_TABLE, row);	
					}			
				}
			} //if (lastBulkResult)


		} catch (Exception e) {
			throw ErrorFactory.create("500","Couldn't retrieve bulk data results");
		}
		
	}
	
	/**
	 * Returns the command's first result row, or null when it returns none.
	 */
	private DataRow runAndGetFirst(CommandContext context, BatchAware command, DataRow connectionInfo) throws AuthException{
		DataRow[] commandResult =  context.run(command, connectionInfo);
		if (commandResult.length>0)
			return commandResult[0];
		else
			return null;	
	}
	
	/**
	 * Any failure, including a missing or non-SessionHolder "query" attribute, yields false.
	 */
	public static boolean isBulkEnabled(CommandContext context){
		try{		
			return FieldUtils.isBulkQuery(((SessionHolder)context.getAttribute("query")).getStatement());
		} catch (Exception e){
			return false;
		}
	}
	/**
	 * Opens the table by the name part of the parsed reference. It returns null for a missing
	 * table, a table with zero rows, or any exception.
	 */
	public static RowReader openBulkTable(ParamRegistry registry, String tableName){
		try{		
			RowReader bulkTable = registry.openTable(TableRef.parse(tableName).getName());
			if (bulkTable != null && bulkTable.getRowCount()>0){
				return bulkTable;
			}
			else 
				return null;
		} catch (Exception e){
			return null;
		}
	}
	
	private String joinBatchIds(ArrayList<BatchInfo> jobs){
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < jobs.size(); i++){
			str.append("'").append(String.valueOf(jobs.get(i).getId()).replace("'", "''")).append("'");
			if (i< jobs.size() - 1){
				str.append(",");
			}
		}
		return str.toString();
	}

}
