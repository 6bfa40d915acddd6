// Stand-in for the Salesforce org's writes (SOAP create/update/upsert/delete/undelete); not part of the driver.
package AlbeRix;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The writable records of the Salesforce stand-in: SOAP create, update, upsert, delete and undelete
 * over its in-memory records, with a recycle bin, per-record errors and the AllOrNone header as the
 * SOAP API gives them. Other stand-in code creates, changes and deletes records through the
 * methods below.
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

	/** The live record with the id, with its object, or null. */
	synchronized Object[] find(String id)
	{
		for (SalesforceStandIn.SObjectType o : org.objects.values())
		{
			Map<String, String> r = o.byId(id);
			if (r != null)
				return new Object[] { o, r };
		}
		return null;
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
		String id = o.keyPrefix + "5g00000" + String.format("%05d", ++idCount) + "AAA";
		rec.put("Id", id);
		if (o.field("CreatedDate") != null)
			rec.put("CreatedDate", Instant.now().toString());
		o.rows.add(rec);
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
		recycleBin.add(d);
	}

	private String undelete(String id, boolean apply) throws SalesforceStandIn.Fault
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
				return id;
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
		Object[] found = find(id);
		if (found != null)
			return found;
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
			if (SalesforceStandIn.system(f))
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

	// ---------------------------------------------------------------- SOAP calls

	/** True for the calls answered here. */
	static boolean handles(String name)
	{
		return name.equals("create") || name.equals("update") || name.equals("upsert") || name.equals("delete") || name.equals("undelete");
	}

	/** Answers a call over its records: one result per record, all or none under AllOrNoneHeader. */
	synchronized String answer(Document doc, Element op, String name) throws SalesforceStandIn.Fault
	{
		List<Element> items = new ArrayList<Element>();
		for (Node c = op.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() == Node.ELEMENT_NODE && (SalesforceStandIn.localName(c).equals("sObjects") || SalesforceStandIn.localName(c).equals("ids")))
				items.add((Element) c);
		}
		if (items.size() > 200)
			throw new SalesforceStandIn.Fault("EXCEEDED_ID_LIMIT", "record limit reached. cannot submit more than 200 records into this call");
		calls.add(name + ":" + items.size());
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
				b.append("<errors><message>").append(SalesforceStandIn.esc(errors[i].getMessage())).append("</message><statusCode>")
					.append(errors[i].code).append("</statusCode></errors><id xsi:nil=\"true\"/><success>false</success>");
			else
				b.append(results[i]).append("<success>true</success>");
			b.append("</result>");
		}
		return b.append("</" + name + "Response>").toString();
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
		SalesforceStandIn.FieldDef key = o.field(externalId == null ? "" : externalId.trim());
		if (key == null || !SalesforceStandIn.idLookup(key))
			throw new SalesforceStandIn.Fault("INVALID_FIELD", "Field name provided, " + externalId + " is not an External ID or indexed field for " + o.name);
		String match = key.name.equals("Id") ? id : value(fields, key.name);
		Map<String, String> found = null;
		for (Map<String, String> r : o.rows)
		{
			if (match != null && match.toLowerCase(Locale.ROOT).equals(String.valueOf(r.get(key.name)).toLowerCase(Locale.ROOT)))
			{
				if (found != null)
					throw new SalesforceStandIn.Fault("DUPLICATE_EXTERNAL_ID", key.name + ": more than one record found for external id field: " + match);
				found = r;
			}
		}
		if (found == null)
			return "<created>true</created><id>" + create(o, fields, apply) + "</id>";
		update(found.get("Id"), fields, apply);
		return "<created>false</created><id>" + found.get("Id") + "</id>";
	}
}
