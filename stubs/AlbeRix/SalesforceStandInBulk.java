// Stand-in for the Salesforce org: the Bulk API 1.0 endpoints of SalesforceStandIn; not part of the driver.
package AlbeRix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Salesforce org: the Bulk API 1.0 (/services/async/{version}/job...) over the
 * stand-in's records. Jobs and batches are XML; query batches take SOQL and give CSV result sets
 * (split in chunks of records under PK chunking); load batches (XML, CSV, or either zipped) change
 * the records one by one and give XML or CSV record results. A batch is processed when it arrives.
 */
class SalesforceStandInBulk
{
	static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";

	static class Job
	{
		String id;
		String operation;
		String object;
		String concurrencyMode;
		String contentType;
		String externalIdFieldName;
		String state = "Open";
		String createdById;
		String version;
		String created = java.time.Instant.now().toString();
		String modified = created;
		int chunkSize;
		List<Batch> batches = new ArrayList<Batch>();
	}

	static class Batch
	{
		String id;
		String state;
		String stateMessage;
		String created = java.time.Instant.now().toString();
		int processed;
		int failed;
		/** milliseconds its processing took */
		long millis;
		/** result id to CSV text (query batches) */
		Map<String, String> results = new LinkedHashMap<String, String>();
		/** the record results of a load batch */
		String loadResults;
	}

	private final SalesforceStandIn org;
	private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
	private int count;
	/** Rows in one result set of a query batch; more rows are split over several result sets. */
	int resultRows = Integer.MAX_VALUE;

	SalesforceStandInBulk(SalesforceStandIn org)
	{
		this.org = org;
	}

	private synchronized String newId(String prefix)
	{
		count++;
		String n = Integer.toString(count, 36).toUpperCase(Locale.ROOT);
		return prefix + "5g00000" + "00000000".substring(n.length()) + n;
	}

	synchronized void serve(HttpExchange exchange, String[] parts) throws IOException
	{
		String method = exchange.getRequestMethod();
		try
		{
			String sid = exchange.getRequestHeaders().getFirst("X-SFDC-Session");
			SalesforceStandIn.Session session = (sid == null) ? null : org.sessions.get(sid.trim());
			if (session == null)
				throw new SalesforceStandIn.Fault("InvalidSessionId", "Invalid session id");
			byte[] raw = exchange.getRequestBody().readAllBytes();
			String body = new String(raw, StandardCharsets.UTF_8);
			Job job = (parts.length > 5) ? jobs.get(parts[5]) : null;
			if (parts.length > 5 && job == null)
				throw new SalesforceStandIn.Fault("InvalidJob", "Unable to find job with id: " + parts[5]);
			Batch batch = (parts.length > 7) ? batch(job, parts[7]) : null;
			String answer;
			if (parts.length == 5 && method.equals("POST"))
				answer = jobInfo(create(body, session, exchange.getRequestHeaders().getFirst("Sforce-Enable-PKChunking"), parts[3]));
			else if (parts.length == 6 && method.equals("POST"))
			{
				// The requested state is stored as sent, with no check of the change, unlike
				// Salesforce, which accepts only Closed or Aborted as a new job state.
				job.state = text(body, "state");
				job.modified = java.time.Instant.now().toString();
				answer = jobInfo(job);
			}
			else if (parts.length == 6)
				answer = jobInfo(job);
			else if (parts.length == 7 && method.equals("POST"))
				answer = batchInfo(job, addBatch(job, job.contentType.startsWith("ZIP_") ? unzip(raw) : body));
			else if (parts.length == 7)
			{
				StringBuilder b = new StringBuilder("<batchInfoList xmlns=\"" + NS + "\">");
				for (Batch each : job.batches)
					b.append(batchInfo(job, each));
				answer = b.append("</batchInfoList>").toString();
			}
			else if (parts.length == 8)
				answer = batchInfo(job, batch);
			else if (parts.length == 9 && batch.loadResults != null)
			{
				SalesforceStandIn.reply(exchange, 200, job.contentType.endsWith("CSV") ? "text/csv; charset=UTF-8" : "application/xml; charset=UTF-8", batch.loadResults);
				return;
			}
			else if (parts.length == 9)
			{
				StringBuilder b = new StringBuilder("<result-list xmlns=\"" + NS + "\">");
				for (String rid : batch.results.keySet())
					b.append("<result>").append(rid).append("</result>");
				answer = b.append("</result-list>").toString();
			}
			else
			{
				String csv = batch.results.get(parts[9]);
				if (csv == null)
					throw new SalesforceStandIn.Fault("InvalidBatch", "Unable to find result with id: " + parts[9]);
				SalesforceStandIn.reply(exchange, 200, "text/csv; charset=UTF-8", csv);
				return;
			}
			SalesforceStandIn.reply(exchange, method.equals("POST") && parts.length == 5 ? 201 : 200, "application/xml; charset=UTF-8",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer);
		}
		catch (SalesforceStandIn.Fault f)
		{
			SalesforceStandIn.reply(exchange, 400, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error xmlns=\""
				+ NS + "\"><exceptionCode>" + f.code + "</exceptionCode><exceptionMessage>" + SalesforceStandIn.esc(f.getMessage())
				+ "</exceptionMessage></error>");
		}
	}

	private static Batch batch(Job job, String id) throws SalesforceStandIn.Fault
	{
		for (Batch b : job.batches)
			if (b.id.equals(id))
				return b;
		throw new SalesforceStandIn.Fault("InvalidBatch", "Unable to find batch for id: " + id);
	}

	private static String text(String xml, String name) throws SalesforceStandIn.Fault
	{
		return SalesforceStandIn.text(SalesforceStandIn.parse(xml).getDocumentElement(), name);
	}

	private Job create(String body, SalesforceStandIn.Session session, String pkChunking, String version) throws SalesforceStandIn.Fault
	{
		Element info = SalesforceStandIn.parse(body).getDocumentElement();
		Job job = new Job();
		job.operation = SalesforceStandIn.text(info, "operation");
		job.object = org.object(SalesforceStandIn.text(info, "object")).name;
		job.concurrencyMode = SalesforceStandIn.text(info, "concurrencyMode");
		job.contentType = SalesforceStandIn.text(info, "contentType");
		job.externalIdFieldName = SalesforceStandIn.text(info, "externalIdFieldName");
		job.createdById = session.user.get("Id");
		job.version = version;
		if (pkChunking != null)
			job.chunkSize = pkChunking.indexOf('=') < 0 ? 100000 : Integer.parseInt(pkChunking.substring(pkChunking.indexOf('=') + 1).trim());
		job.id = newId("750");
		jobs.put(job.id, job);
		return job;
	}

	private Batch addBatch(Job job, String body) throws SalesforceStandIn.Fault
	{
		if (!job.state.equals("Open"))
			throw new SalesforceStandIn.Fault("InvalidJobState", "Job " + job.id + " is not open");
		Batch batch = new Batch();
		batch.id = newId("751");
		job.batches.add(batch);
		job.modified = batch.created;
		// A new batch is already Completed (or Failed) when its reply is sent, unlike Salesforce,
		// where a batch starts out Queued and is processed later.
		batch.state = "Completed";
		long start = System.currentTimeMillis();
		try
		{
			if (job.operation.startsWith("query"))
				query(job, batch, body);
			else
				load(job, batch, body);
		}
		catch (SalesforceStandIn.Fault f)
		{
			batch.state = "Failed";
			batch.stateMessage = "InvalidBatch : Failed to process query: " + f.code + ": " + f.getMessage();
		}
		batch.millis = System.currentTimeMillis() - start;
		return batch;
	}

	/** Runs the SOQL of a query batch; under PK chunking the batch is not processed and chunk batches carry the rows. */
	private void query(Job job, Batch batch, String soql) throws SalesforceStandIn.Fault
	{
		List<String[]> rows = rows(org, soql);
		int size = (job.chunkSize > 0) ? job.chunkSize : Math.max(1, rows.size() - 1);
		for (int from = 1; from < rows.size() || from == 1; from += size)
		{
			Batch target = batch;
			// Each chunk here takes a fixed count of the rows found, unlike Salesforce, which
			// splits a PK-chunked query by ranges of record Id, so its chunks can hold fewer
			// records.
			if (job.chunkSize > 0)
			{
				batch.state = "NotProcessed";
				target = new Batch();
				target.id = newId("751");
				target.state = "Completed";
				job.batches.add(target);
			}
			List<String[]> part = rows.subList(from, Math.min(rows.size(), from + size));
			target.processed = part.size();
			for (int r = 0; r == 0 || r < part.size(); r += resultRows)
			{
				StringBuilder b = new StringBuilder();
				csv(b, rows.get(0), ",");
				for (String[] row : part.subList(r, Math.min(part.size(), r + resultRows)))
					csv(b, row, ",");
				target.results.put(newId("752"), b.toString());
			}
		}
	}

	/** The select items of the SOQL, then their values in each record it finds (a dotted item follows its relationship). */
	static List<String[]> rows(SalesforceStandIn org, String soql) throws SalesforceStandIn.Fault
	{
		String[] header = soql.replaceAll("(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s.*$", "$1").trim().split("\\s*,\\s*");
		List<String[]> rows = new ArrayList<String[]>();
		rows.add(header);
		for (String rec : new SalesforceStandInSoql(org).run(soql).records)
		{
			Map<String, String> flat = new LinkedHashMap<String, String>();
			flatten(SalesforceStandIn.parse("<r xmlns:sf=\"" + SalesforceStandIn.ns("c", "sobject.") + "\" xmlns:xsi=\"" + SalesforceStandIn.XSI_NS
				+ "\">" + rec + "</r>").getDocumentElement().getFirstChild(), "", flat);
			String[] row = new String[header.length];
			for (int i = 0; i < row.length; i++)
				row[i] = flat.get(header[i].toLowerCase(Locale.ROOT));
			rows.add(row);
		}
		return rows;
	}

	private static String unzip(byte[] raw) throws IOException
	{
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(raw));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			if (e.getName().equals("request.txt"))
				return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		return "";
	}

	/** Applies the records of a load batch (XML sObjects or CSV with "#N/A" for null) one by one. */
	private void load(Job job, Batch batch, String body) throws SalesforceStandIn.Fault
	{
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		if (job.contentType.endsWith("CSV"))
		{
			List<List<String>> lines = parseCsv(body, ',');
			for (int r = 1; r < lines.size(); r++)
			{
				Map<String, String> rec = new LinkedHashMap<String, String>();
				for (int i = 0; i < lines.get(0).size(); i++)
					rec.put(lines.get(0).get(i), "#N/A".equals(lines.get(r).get(i)) ? null : lines.get(r).get(i));
				records.add(rec);
			}
		}
		else
		{
			for (Node o = SalesforceStandIn.parse(body).getDocumentElement().getFirstChild(); o != null; o = o.getNextSibling())
			{
				if (o.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Map<String, String> rec = new LinkedHashMap<String, String>();
				for (Node c = o.getFirstChild(); c != null; c = c.getNextSibling())
					if (c.getNodeType() == Node.ELEMENT_NODE)
						rec.put(SalesforceStandIn.localName(c), ((Element) c).hasAttributeNS(SalesforceStandIn.XSI_NS, "nil") ? null : c.getTextContent());
				records.add(rec);
			}
		}
		boolean csv = job.contentType.endsWith("CSV");
		StringBuilder b = new StringBuilder(csv ? "\"Id\",\"Success\",\"Created\",\"Error\"\n" : "<results xmlns=\"" + NS + "\">");
		for (Map<String, String> rec : records)
		{
			String id = rec.remove("Id");
			try
			{
				String[] done = org.dml.write(job.operation, job.object, job.externalIdFieldName, id, rec);
				b.append(csv ? quote(done[0]) + ",\"true\",\"" + done[1] + "\",\"\"\n" : "<result><id>" + done[0] + "</id><success>true</success><created>" + done[1] + "</created></result>");
			}
			catch (SalesforceStandIn.Fault f)
			{
				batch.failed++;
				b.append(csv ? quote(id) + ",\"false\",\"false\"," + quote(f.code + ":" + f.getMessage()) + "\n" : "<result><errors><message>"
					+ SalesforceStandIn.esc(f.getMessage()) + "</message><statusCode>" + f.code + "</statusCode></errors><id>" + (id == null ? "" : id)
					+ "</id><success>false</success><created>false</created></result>");
			}
			batch.processed++;
		}
		batch.loadResults = csv ? b.toString() : b.append("</results>").toString();
	}

	/** The lines of CSV text and their values; quoted values may hold the delimiter, line ends and doubled quotes. */
	static List<List<String>> parseCsv(String text, char delimiter)
	{
		List<List<String>> lines = new ArrayList<List<String>>();
		List<String> line = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
				field.append(text.charAt(++i));
			else if (c == '"')
				quoted = !quoted;
			else if (!quoted && (c == delimiter || c == '\n'))
			{
				line.add(field.toString());
				field.setLength(0);
				if (c == '\n')
				{
					lines.add(line);
					line = new ArrayList<String>();
				}
			}
			else if (quoted || c != '\r')
				field.append(c);
		}
		if (field.length() > 0 || !line.isEmpty())
		{
			line.add(field.toString());
			lines.add(line);
		}
		return lines;
	}

	private static void flatten(Node record, String prefix, Map<String, String> row)
	{
		for (Node c = record.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = prefix + SalesforceStandIn.localName(c);
			if (SalesforceStandIn.firstElement((Element) c) != null)
				flatten(c, name + ".", row);
			else
				row.put(name.toLowerCase(Locale.ROOT), ((Element) c).hasAttributeNS(SalesforceStandIn.XSI_NS, "nil") ? null : c.getTextContent());
		}
	}

	/** Adds a CSV line of the values (all quoted, null empty). */
	static void csv(StringBuilder b, String[] values, String delimiter)
	{
		for (int i = 0; i < values.length; i++)
			b.append(i > 0 ? delimiter : "").append(quote(values[i]));
		b.append('\n');
	}

	private static String quote(String v)
	{
		return (v == null) ? "" : "\"" + v.replace("\"", "\"\"") + "\"";
	}

	private String jobInfo(Job job)
	{
		long[] n = new long[8];
		for (Batch b : job.batches)
		{
			n[b.state.equals("Queued") ? 0 : b.state.equals("InProgress") ? 1 : b.state.equals("Completed") ? 2 : 3]++;
			n[5] += b.processed;
			n[6] += b.failed;
			n[7] += b.millis;
		}
		// numberRetries and apexProcessingTime are always 0 here, while Salesforce reports the
		// job's actual retries and Apex time.
		return "<jobInfo xmlns=\"" + NS + "\"><id>" + job.id + "</id><operation>" + job.operation + "</operation><object>" + job.object
			+ "</object><createdById>" + job.createdById + "</createdById><createdDate>" + job.created + "</createdDate>"
			+ "<systemModstamp>" + job.modified + "</systemModstamp><state>" + job.state + "</state>"
			+ (job.externalIdFieldName == null ? "" : "<externalIdFieldName>" + job.externalIdFieldName + "</externalIdFieldName>")
			+ "<concurrencyMode>" + job.concurrencyMode + "</concurrencyMode><contentType>" + job.contentType
			+ "</contentType><numberBatchesQueued>" + n[0] + "</numberBatchesQueued><numberBatchesInProgress>" + n[1]
			+ "</numberBatchesInProgress><numberBatchesCompleted>" + n[2] + "</numberBatchesCompleted><numberBatchesFailed>" + n[3]
			+ "</numberBatchesFailed><numberBatchesTotal>" + job.batches.size() + "</numberBatchesTotal><numberRecordsProcessed>" + n[5]
			+ "</numberRecordsProcessed><numberRetries>0</numberRetries><apiVersion>" + job.version + "</apiVersion><numberRecordsFailed>" + n[6]
			+ "</numberRecordsFailed><totalProcessingTime>" + n[7] + "</totalProcessingTime><apiActiveProcessingTime>" + n[7]
			+ "</apiActiveProcessingTime><apexProcessingTime>0</apexProcessingTime></jobInfo>";
	}

	private static String batchInfo(Job job, Batch b)
	{
		return "<batchInfo xmlns=\"" + NS + "\"><id>" + b.id + "</id><jobId>" + job.id + "</jobId><state>" + b.state + "</state>"
			+ (b.stateMessage == null ? "" : "<stateMessage>" + SalesforceStandIn.esc(b.stateMessage) + "</stateMessage>")
			+ "<createdDate>" + b.created + "</createdDate><systemModstamp>" + b.created + "</systemModstamp>"
			+ "<numberRecordsProcessed>" + b.processed + "</numberRecordsProcessed><numberRecordsFailed>" + b.failed
			+ "</numberRecordsFailed><totalProcessingTime>" + b.millis + "</totalProcessingTime><apiActiveProcessingTime>" + b.millis
			+ "</apiActiveProcessingTime><apexProcessingTime>0</apexProcessingTime></batchInfo>";
	}
}
