// Stand-in for the Salesforce org's writes (SOAP create/update/upsert/delete/undelete, merge, convertLead, getDeleted/getUpdated) and its REST limits and order items; not part of the driver.
package AlbeRix;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

/**
 * The writable records of the Salesforce stand-in: SOAP create, update, upsert, delete and undelete
 * over its in-memory records, with a recycle bin, per-record errors and the AllOrNone header as the
 * SOAP API gives them; merge, convertLead, getDeleted/getUpdated over a time window, the REST
 * limits resource with the API requests it counts, and the REST items of an order. Other stand-in
 * code creates, changes and deletes records through the methods below.
 */
class SalesforceStandInDml
{
	/** A record in the recycle bin. */
	static class Deleted
	{
		SalesforceStandIn.SObjectType type;
		Map<String, String> record;
		Instant date;
	}

	private final SalesforceStandIn org;
	final List<Deleted> recycleBin = new ArrayList<Deleted>();
	/** Last change of each record by id. */
	final Map<String, Instant> modified = new LinkedHashMap<String, Instant>();
	/** The calls answered, as "create:2" (call and number of records), oldest first. */
	final List<String> calls = new ArrayList<String>();
	private int idCount;
	/** API requests answered, for the limits resource. */
	int apiCalls;
	/** Records on one page of the order items resource. */
	int itemsPage = 2000;

	SalesforceStandInDml(SalesforceStandIn org)
	{
		this.org = org;
	}

	// ---------------------------------------------------------------- record helpers

	/** Creates a record of the object from field values (null = empty); returns its new id. */
	synchronized String create(String object, Map<String, String> fields) throws SalesforceStandIn.Fault
	{
		return create(org.object(object), fields, true);
	}

	/** Changes the record's fields (null clears a field). */
	synchronized void update(String id, Map<String, String> fields) throws SalesforceStandIn.Fault
	{
		update(id, fields, true);
	}

	/** Moves the record to the recycle bin. */
	synchronized void delete(String id) throws SalesforceStandIn.Fault
	{
		delete(id, true);
	}

	/** One record of a bulk load: insert, update, delete, or upsert on the external id field; returns its id and whether it was created. */
	synchronized String[] write(String operation, String object, String externalId, String id, Map<String, String> fields) throws SalesforceStandIn.Fault
	{
		if (operation.equals("upsert") && !"Id".equalsIgnoreCase(externalId))
		{
			Map<String, String> found = byKey(org.object(object), externalId, value(fields, externalId));
			id = (found == null) ? null : found.get("Id");
		}
		// Any operation ending in "elete", hardDelete included, moves the record to the recycle
		// bin here, whereas a Bulk API hardDelete erases the record at once without passing
		// through the bin.
		if (operation.endsWith("elete"))
			delete(id);
		else if (operation.equals("insert") || (operation.equals("upsert") && id == null))
			return new String[] { create(object, fields), "true" };
		else
			update(id, fields);
		return new String[] { id, "false" };
	}

	private String create(SalesforceStandIn.SObjectType o, Map<String, String> fields, boolean apply) throws SalesforceStandIn.Fault
	{
		check(o, fields, true);
		for (SalesforceStandIn.FieldDef f : o.fields)
		{
			if (SalesforceStandIn.required(f) && isEmpty(value(fields, f.name)))
				throw new SalesforceStandIn.Fault("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.name + "]");
		}
		if (!apply)
			return null;
		Map<String, String> rec = new LinkedHashMap<String, String>();
		for (SalesforceStandIn.FieldDef f : o.fields)
			rec.put(f.name, f.type.equals("boolean") ? "false" : null);
		for (Map.Entry<String, String> e : fields.entrySet())
			rec.put(o.field(e.getKey()).name, e.getValue());
		// The suffix is always AAA here, whereas Salesforce computes the last three characters of
		// an 18-character id from the letter case of the first 15.
		String id = o.keyPrefix + "5g00000" + String.format("%05d", ++idCount) + "AAA";
		rec.put("Id", id);
		if (o.field("CreatedDate") != null)
			rec.put("CreatedDate", Instant.now().toString());
		o.rows.add(rec);
		SalesforceStandInFiles.created(org, o, rec);
		modified.put(id, Instant.now());
		return id;
	}

	private void update(String id, Map<String, String> fields, boolean apply) throws SalesforceStandIn.Fault
	{
		Object[] found = live(id);
		SalesforceStandIn.SObjectType o = (SalesforceStandIn.SObjectType) found[0];
		check(o, fields, false);
		if (!apply)
			return;
		Map<String, String> rec = record(found);
		for (Map.Entry<String, String> e : fields.entrySet())
			rec.put(o.field(e.getKey()).name, e.getValue());
		// The change time goes only into the modified map; fields such as LastModifiedDate and
		// SystemModstamp stay as they were, whereas Salesforce sets them on every update.
		modified.put(id, Instant.now());
	}

	private void delete(String id, boolean apply) throws SalesforceStandIn.Fault
	{
		Object[] found = live(id);
		if (!apply)
			return;
		Deleted d = new Deleted();
		d.type = (SalesforceStandIn.SObjectType) found[0];
		d.record = record(found);
		d.date = Instant.now();
		d.type.rows.remove(d.record);
		// Children of the record stay live here, unlike Salesforce, which deletes master-detail
		// children along with the record. The bin also never empties, unlike the org's bin, which
		// purges records after 15 days.
		recycleBin.add(d);
	}

	private void undelete(String id, boolean apply) throws SalesforceStandIn.Fault
	{
		malformed(id);
		for (Deleted d : recycleBin)
		{
			if (d.record.get("Id").equals(id))
			{
				if (apply)
				{
					recycleBin.remove(d);
					d.type.rows.add(d.record);
					modified.put(id, Instant.now());
				}
				return;
			}
		}
		throw new SalesforceStandIn.Fault("UNDELETE_FAILED", "Entity is not in the recycle bin");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> record(Object[] found)
	{
		return (Map<String, String>) found[1];
	}

	private Object[] live(String id) throws SalesforceStandIn.Fault
	{
		malformed(id);
		for (SalesforceStandIn.SObjectType o : org.objects.values())
			if (o.byId(id) != null)
				return new Object[] { o, o.byId(id) };
		for (Deleted d : recycleBin)
			if (d.record.get("Id").equals(id))
				throw new SalesforceStandIn.Fault("ENTITY_IS_DELETED", "entity is deleted");
		throw new SalesforceStandIn.Fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
	}

	private static void malformed(String id) throws SalesforceStandIn.Fault
	{
		if (id == null || !id.matches("[A-Za-z0-9]{15}([A-Za-z0-9]{3})?"))
			throw new SalesforceStandIn.Fault("MALFORMED_ID", "malformed id " + id);
	}

	/** Unknown fields and fields the call may not set fail. */
	private static void check(SalesforceStandIn.SObjectType o, Map<String, String> fields, boolean creating) throws SalesforceStandIn.Fault
	{
		for (String name : fields.keySet())
		{
			SalesforceStandIn.FieldDef f = o.field(name);
			if (f == null)
				throw new SalesforceStandIn.Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + o.name + "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name. Please reference your WSDL or the describe call for the appropriate names.");
			if (SalesforceStandIn.system(f) || SalesforceStandIn.calculated(f))
				throw new SalesforceStandIn.Fault("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to " + (creating ? "create" : "update") + " fields: " + f.name + ". Please check the security settings of this field and verify that it is read/write for your profile or permission set.");
			if (!creating && SalesforceStandIn.required(f) && isEmpty(fields.get(name)))
				throw new SalesforceStandIn.Fault("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.name + "]");
		}
	}

	private static String value(Map<String, String> fields, String name)
	{
		for (Map.Entry<String, String> e : fields.entrySet())
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		return null;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/** False, after answering 401, when the request has no Bearer session of the org. */
	boolean bearer(HttpExchange exchange) throws IOException
	{
		if (org.bearer(exchange) != null)
			return true;
		SalesforceStandIn.reply(exchange, 401, "application/json", "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]");
		return false;
	}

	/** GET /services/data/vXX.X/limits/ with a session's bearer token: the limits with what is used of them. */
	void limits(HttpExchange exchange) throws IOException
	{
		if (!bearer(exchange))
			return;
		// data storage counts 2 KB a record, as the org does
		int records = 0;
		for (SalesforceStandIn.SObjectType o : org.objects.values())
			records += o.rows.size();
		// Only these two limits come back, each with a fixed maximum; the real limits resource
		// lists many more limits, with maxima that depend on the org.
		SalesforceStandIn.reply(exchange, 200, "application/json", "{\"DailyApiRequests\":{\"Max\":15000,\"Remaining\":" + (15000 - apiCalls)
			+ "},\"DataStorageMB\":{\"Max\":5,\"Remaining\":" + (5 - records * 2 / 1024) + "}}");
	}

	/** GET sobjects/Order/{id}/OrderItems[?offset=n]: the OrderItem records of the order, itemsPage a page. */
	void orderItems(HttpExchange exchange, String path) throws IOException
	{
		if (!bearer(exchange))
			return;
		String orderId = path.split("/")[6];
		if (org.objects.get("order").byId(orderId) == null)
		{
			SalesforceStandIn.reply(exchange, 404, "application/json", "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
			return;
		}
		SalesforceStandIn.SObjectType items = org.objects.get("orderitem");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : items.rows)
			if (orderId.equals(r.get("OrderId")))
				rows.add(r);
		String q = exchange.getRequestURI().getQuery();
		int from = (q == null) ? 0 : Integer.parseInt(q.substring(q.indexOf('=') + 1));
		int end = Math.min(rows.size(), from + itemsPage);
		StringBuilder b = new StringBuilder("{");
		if (end < rows.size())
			b.append("\"nextRecordsUrl\":\"").append(path).append("?offset=").append(end).append("\",");
		b.append("\"records\":[");
		for (int i = from; i < end; i++)
		{
			b.append(i > from ? ",{" : "{");
			for (SalesforceStandIn.FieldDef f : items.fields)
			{
				String v = rows.get(i).get(f.name);
				boolean bare = v == null || f.type.matches("int|double|currency|percent|boolean");
				b.append('"').append(f.name).append("\":").append(bare ? v : "\"" + SalesforceStandInBulk2.jsonText(v) + "\"").append(',');
			}
			b.setCharAt(b.length() - 1, '}');
		}
		SalesforceStandIn.reply(exchange, 200, "application/json", b.append("]}").toString());
	}

	// ---------------------------------------------------------------- SOAP calls

	/** True for the calls answered here. */
	static boolean handles(String name)
	{
		return name.equals("create") || name.equals("update") || name.equals("upsert") || name.equals("delete") || name.equals("undelete")
			|| name.equals("merge") || name.equals("convertLead") || name.equals("getDeleted") || name.equals("getUpdated");
	}

	/** The live records of the object, and with all its deleted ones as well (queryAll). */
	synchronized List<Map<String, String>> rows(SalesforceStandIn.SObjectType o, boolean all)
	{
		if (!all)
			return o.rows;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(o.rows);
		for (Deleted d : recycleBin)
			if (d.type == o)
				rows.add(d.record);
		return rows;
	}

	/** getDeleted and getUpdated: the records deleted or changed in the window (seconds ignored). */
	private String replication(Element op, String name) throws SalesforceStandIn.Fault
	{
		SalesforceStandIn.SObjectType o = org.object(SalesforceStandIn.text(op, "sObjectType"));
		Instant start;
		Instant end;
		try
		{
			start = Instant.parse(SalesforceStandIn.text(op, "startDate").trim()).truncatedTo(java.time.temporal.ChronoUnit.MINUTES);
			end = Instant.parse(SalesforceStandIn.text(op, "endDate").trim()).truncatedTo(java.time.temporal.ChronoUnit.MINUTES);
		}
		catch (RuntimeException e)
		{
			throw new SalesforceStandIn.Fault("INVALID_REPLICATION_DATE", "The start and end dates must be dateTime values.");
		}
		if (!start.isBefore(end))
			throw new SalesforceStandIn.Fault("INVALID_REPLICATION_DATE", "startDate must chronologically precede endDate");
		// The result holds only the deleted records or the changed ids; Salesforce's getDeleted
		// and getUpdated results also carry latestDateCovered, and getDeleted also carries
		// earliestDateAvailable.
		StringBuilder b = new StringBuilder("<" + name + "Response><result>");
		if (name.equals("getDeleted"))
		{
			for (Deleted d : recycleBin)
				if (d.type == o && !d.date.isBefore(start) && d.date.isBefore(end))
					b.append("<deletedRecords><deletedDate>").append(d.date).append("</deletedDate><id>").append(d.record.get("Id")).append("</id></deletedRecords>");
		}
		else
		{
			for (Map<String, String> r : o.rows)
			{
				Instant t = modified.get(r.get("Id"));
				if (t != null && !t.isBefore(start) && t.isBefore(end))
					b.append("<ids>").append(r.get("Id")).append("</ids>");
			}
		}
		return b.append("</result></" + name + "Response>").toString();
	}

	/** merge: the other records' children move to the master, then the others are deleted. */
	private String merge(Element request) throws SalesforceStandIn.Fault
	{
		// Only the master's Id is read here; Salesforce also writes any other fields given in
		// masterRecord to the master record.
		String master = SalesforceStandIn.text(SalesforceStandIn.child(request, "masterRecord"), "Id").trim();
		Object[] found = live(master);
		List<String> merged = new ArrayList<String>();
		for (Node c = request.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && SalesforceStandIn.localName(c).equals("recordToMergeIds"))
				merged.add(c.getTextContent().trim());
		if (merged.isEmpty() || merged.size() > 2)
			throw new SalesforceStandIn.Fault("INVALID_BATCH_SIZE", "Merge requires at least one and at most two records to merge");
		for (String id : merged)
			if (live(id)[0] != found[0])
				throw new SalesforceStandIn.Fault("INVALID_TYPE", "The records to merge must be of the type of the master record");
		StringBuilder related = new StringBuilder();
		for (SalesforceStandIn.SObjectType other : org.objects.values())
			for (SalesforceStandIn.FieldDef f : other.fields)
				if (f.referenceTo != null && f.referenceTo.equals(((SalesforceStandIn.SObjectType) found[0]).name))
					for (Map<String, String> r : other.rows)
						if (merged.contains(r.get(f.name)))
						{
							r.put(f.name, master);
							modified.put(r.get("Id"), Instant.now());
							related.append("<updatedRelatedIds>").append(r.get("Id")).append("</updatedRelatedIds>");
						}
		StringBuilder b = new StringBuilder("<result><id>" + master + "</id>");
		for (String id : merged)
		{
			delete(id, true);
			b.append("<mergedRecordIds>").append(id).append("</mergedRecordIds>");
		}
		return b.append("<success>true</success>").append(related).append("</result>").toString();
	}

	/** convertLead: an Account (or the given one), a Contact and, unless told not to, an Opportunity. */
	private String convert(Element lc) throws SalesforceStandIn.Fault
	{
		Map<String, String> lead = record(live(SalesforceStandIn.text(lc, "leadId").trim()));
		String status = SalesforceStandIn.text(lc, "convertedStatus");
		if (status == null || status.trim().length() == 0)
			throw new SalesforceStandIn.Fault("REQUIRED_FIELD_MISSING", "Required fields are missing: [convertedStatus]");
		if ("true".equals(lead.get("IsConverted")))
			throw new SalesforceStandIn.Fault("CANNOT_UPDATE_CONVERTED_LEAD", "This lead was already converted to the contact " + lead.get("ConvertedContactId") + ".");
		Map<String, String> f = new LinkedHashMap<String, String>();
		String account = SalesforceStandIn.text(lc, "accountId");
		if (account == null || account.trim().length() == 0)
		{
			f.put("Name", lead.get("Company"));
			account = create("Account", f);
		}
		f.clear();
		f.put("FirstName", lead.get("FirstName"));
		f.put("LastName", lead.get("LastName"));
		f.put("Email", lead.get("Email"));
		f.put("AccountId", account.trim());
		// A new Contact is always created here; the request's contactId, which in Salesforce names
		// an existing contact to convert into, is ignored.
		String contact = create("Contact", f);
		String opportunity = null;
		if (!"true".equals(SalesforceStandIn.text(lc, "doNotCreateOpportunity")))
		{
			f.clear();
			String name = SalesforceStandIn.text(lc, "opportunityName");
			f.put("Name", name == null ? lead.get("Company") : name);
			f.put("AccountId", account.trim());
			f.put("StageName", "Prospecting");
			f.put("CloseDate", java.time.LocalDate.now().plusDays(30).toString());
			opportunity = create("Opportunity", f);
		}
		f.clear();
		f.put("Status", status);
		f.put("IsConverted", "true");
		f.put("ConvertedAccountId", account.trim());
		f.put("ConvertedContactId", contact);
		f.put("ConvertedOpportunityId", opportunity);
		update(lead.get("Id"), f);
		return "<result><accountId>" + account.trim() + "</accountId><contactId>" + contact + "</contactId><leadId>" + lead.get("Id")
			+ "</leadId>" + (opportunity == null ? "<opportunityId xsi:nil=\"true\"/>" : "<opportunityId>" + opportunity + "</opportunityId>")
			+ "<success>true</success></result>";
	}

	/** Answers a call over its records: one result per record, all or none under AllOrNoneHeader. */
	synchronized String answer(Document doc, Element op, String name) throws SalesforceStandIn.Fault
	{
		calls.add(name);
		if (name.equals("getDeleted") || name.equals("getUpdated"))
			return replication(op, name);
		if (name.equals("merge") || name.equals("convertLead"))
		{
			// one result per request; a request that fails gets its errors
			StringBuilder b = new StringBuilder("<" + name + "Response>");
			for (Node c = op.getFirstChild(); c != null; c = c.getNextSibling())
			{
				if (c.getNodeType() != Node.ELEMENT_NODE)
					continue;
				try
				{
					b.append(name.equals("merge") ? merge((Element) c) : convert((Element) c));
				}
				catch (SalesforceStandIn.Fault f)
				{
					b.append("<result>").append(errors(f)).append("</result>");
				}
			}
			return b.append("</" + name + "Response>").toString();
		}
		// No 200-record cap is checked here, unlike the SOAP create, update, upsert, delete and
		// undelete calls, which reject larger batches.
		List<Element> items = new ArrayList<Element>();
		for (Node c = op.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() == Node.ELEMENT_NODE && (SalesforceStandIn.localName(c).equals("sObjects") || SalesforceStandIn.localName(c).equals("ids")))
				items.add((Element) c);
		}
		calls.set(calls.size() - 1, name + ":" + items.size());
		String externalId = SalesforceStandIn.text(op, "externalIDFieldName");
		boolean allOrNone = "true".equals(SalesforceStandIn.text(SalesforceStandIn.child(doc.getDocumentElement(), "Header"), "allOrNone"));
		SalesforceStandIn.Fault[] errors = new SalesforceStandIn.Fault[items.size()];
		String[] results = new String[items.size()];
		boolean failed = false;
		for (int pass = allOrNone ? 0 : 1; pass < 2; pass++)
		{
			for (int i = 0; i < items.size(); i++)
			{
				if (failed && errors[i] == null)
					errors[i] = new SalesforceStandIn.Fault("ALL_OR_NONE_OPERATION_ROLLED_BACK", "Record rolled back because not all records were valid and the request was using AllOrNone header");
				if (failed)
					continue;
				try
				{
					results[i] = one(name, items.get(i), externalId, pass == 1);
				}
				catch (SalesforceStandIn.Fault f)
				{
					errors[i] = f;
				}
			}
			for (int i = 0; i < items.size() && pass == 0; i++)
				failed |= errors[i] != null;
		}
		StringBuilder b = new StringBuilder("<" + name + "Response>");
		for (int i = 0; i < items.size(); i++)
		{
			b.append("<result>");
			if (errors[i] != null)
				b.append(errors(errors[i]));
			else
				b.append(results[i]).append("<success>true</success>");
			b.append("</result>");
		}
		return b.append("</" + name + "Response>").toString();
	}

	private static String errors(SalesforceStandIn.Fault f)
	{
		return "<errors><message>" + SalesforceStandIn.esc(f.getMessage()) + "</message><statusCode>" + f.code
			+ "</statusCode></errors><id xsi:nil=\"true\"/><success>false</success>";
	}

	/** The record whose idLookup field has the value (case ignored), or null; several fail. */
	private static Map<String, String> byKey(SalesforceStandIn.SObjectType o, String keyName, String value) throws SalesforceStandIn.Fault
	{
		SalesforceStandIn.FieldDef key = o.field(keyName);
		if (key == null || !SalesforceStandIn.idLookup(key))
			throw new SalesforceStandIn.Fault("INVALID_FIELD", "Field name provided, " + keyName + " is not an External ID or indexed field for " + o.name);
		Map<String, String> found = null;
		for (Map<String, String> r : o.rows)
		{
			if (value != null && value.toLowerCase(Locale.ROOT).equals(String.valueOf(r.get(key.name)).toLowerCase(Locale.ROOT)))
			{
				if (found != null)
					throw new SalesforceStandIn.Fault("DUPLICATE_EXTERNAL_ID", key.name + ": more than one record found for external id field: " + value);
				found = r;
			}
		}
		return found;
	}

	/** One record of the call; returns the result's elements before success. */
	private String one(String name, Element item, String externalId, boolean apply) throws SalesforceStandIn.Fault
	{
		if (name.equals("delete") || name.equals("undelete"))
		{
			String id = item.getTextContent().trim();
			if (name.equals("delete"))
				delete(id, apply);
			else
				undelete(id, apply);
			return "<id>" + id + "</id>";
		}
		String type = item.getAttributeNS(SalesforceStandIn.XSI_NS, "type");
		SalesforceStandIn.SObjectType o = org.object(type.substring(type.indexOf(':') + 1));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String id = null;
		for (Node c = item.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String field = SalesforceStandIn.localName(c);
			if (field.equals("fieldsToNull"))
				fields.put(c.getTextContent().trim(), null);
			else if (field.equalsIgnoreCase("Id"))
				id = c.getTextContent().trim();
			else if (SalesforceStandIn.firstElement((Element) c) != null)
			{
				// <Relationship><Key>v</Key></Relationship>: the related record found by a key field
				SalesforceStandIn.FieldDef ref = o.relationship(field);
				Element key = SalesforceStandIn.firstElement((Element) c);
				if (ref == null)
					throw new SalesforceStandIn.Fault("INVALID_FIELD", "No such relationship '" + field + "' on entity '" + o.name + "'.");
				Map<String, String> r = byKey(org.object(ref.referenceTo), SalesforceStandIn.localName(key), key.getTextContent().trim());
				if (r == null)
					throw new SalesforceStandIn.Fault("INVALID_FIELD", "Foreign key external ID: " + key.getTextContent().trim() + " not found for field "
						+ SalesforceStandIn.localName(key) + " in entity " + ref.referenceTo);
				fields.put(ref.name, r.get("Id"));
			}
			else
				fields.put(field, c.getTextContent());
		}
		if (name.equals("create"))
			return "<id>" + create(o, fields, apply) + "</id>";
		if (name.equals("update"))
		{
			update(id, fields, apply);
			return "<id>" + id + "</id>";
		}
		// upsert: match on the external id field (an idLookup field), else create
		String key = (externalId == null) ? "" : externalId.trim();
		Map<String, String> found = byKey(o, key, key.equalsIgnoreCase("Id") ? id : value(fields, key));
		if (found == null)
			return "<created>true</created><id>" + create(o, fields, apply) + "</id>";
		update(found.get("Id"), fields, apply);
		return "<created>false</created><id>" + found.get("Id") + "</id>";
	}
}
