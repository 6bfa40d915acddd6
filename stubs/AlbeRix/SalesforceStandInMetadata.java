// Stand-in for the Metadata API of the Salesforce org (SOAP at /services/Soap/m/...); not part of the driver.
package AlbeRix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Metadata API calls of SalesforceStandIn over its in-memory objects: createMetadata,
 * updateMetadata and deleteMetadata of CustomObject and CustomField (other types fail to save),
 * deploy of a zip (package.xml and objects/*.object) with checkDeployStatus, and
 * retrieve of custom objects into a zip with checkRetrieveStatus, readMetadata of custom objects
 * with their fields' descriptions.
 */
class SalesforceStandInMetadata
{
	static final String NS = "http://soap.sforce.com/2006/04/metadata";
	private static final String[] TYPES = { "Text", "Number", "Checkbox", "Date", "DateTime", "Time", "LongTextArea", "TextArea",
		"Email", "Phone", "Url", "Picklist", "Currency", "Percent" };
	private static final String[] FIELD_TYPES = { "string", "double", "boolean", "date", "datetime", "time", "textarea", "textarea",
		"email", "phone", "url", "picklist", "currency", "percent" };

	private final SalesforceStandIn sf;

	SalesforceStandInMetadata(SalesforceStandIn sf)
	{
		this.sf = sf;
	}

	String call(Element op, String name) throws Exception
	{
		StringBuilder b = new StringBuilder();
		if (name.equals("createMetadata") || name.equals("updateMetadata"))
		{
			for (Node m = op.getFirstChild(); m != null; m = m.getNextSibling())
			{
				if (m.getNodeType() != Node.ELEMENT_NODE)
					continue;
				String type = ((Element) m).getAttributeNS(SalesforceStandIn.XSI_NS, "type");
				type = type.substring(type.indexOf(':') + 1);
				String fullName = SalesforceStandIn.text((Element) m, "fullName");
				String error = null;
				// Only CustomObject and CustomField are saved in this stub, and every other type
				// comes back as a failed result with statusCode INVALID_TYPE. The real Metadata
				// API's create and update calls also accept types such as Layout or Profile.
				if (type.equals("CustomObject"))
					saveObject((Element) m, name.equals("createMetadata"));
				else if (type.equals("CustomField"))
					saveField(fullName.substring(0, fullName.indexOf('.')), (Element) m, name.equals("createMetadata"));
				else
					error = "The Metadata API stand-in does not hold the type " + type + ".";
				b.append(saveResult(fullName, error));
			}
		}
		else if (name.equals("deleteMetadata"))
		{
			String type = SalesforceStandIn.text(op, "type");
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!"fullNames".equals(SalesforceStandIn.localName(n)))
					continue;
				String fullName = n.getTextContent().trim();
				if (type.equals("CustomObject"))
					sf.objects.remove(sf.object(fullName).name.toLowerCase(Locale.ROOT));
				else
				{
					SalesforceStandIn.SObjectType o = sf.object(fullName.substring(0, fullName.indexOf('.')));
					SalesforceStandIn.FieldDef f = o.field(fullName.substring(fullName.indexOf('.') + 1));
					if (f == null)
						throw new SalesforceStandIn.Fault("INVALID_CROSS_REFERENCE_KEY", "No CustomField named " + fullName + " found");
					o.fields.remove(f);
					for (Map<String, String> r : o.rows)
						r.remove(f.name);
				}
				b.append(saveResult(fullName, null));
			}
		}
		else if (name.equals("readMetadata"))
			b.append("<result>").append(read(op)).append("</result>");
		else if (name.equals("deploy"))
			b.append(job(deploy(op)));
		else if (name.equals("retrieve"))
			b.append(job(retrieve(op)));
		else if (name.equals("checkDeployStatus") || name.equals("checkRetrieveStatus"))
		{
			String result = sf.metadataJobs.get(SalesforceStandIn.text(op, "asyncProcessId").trim());
			if (result == null)
				throw new SalesforceStandIn.Fault("INVALID_ID_FIELD", "Invalid async process id");
			b.append(result);
		}
		else
			throw new SalesforceStandIn.Fault("INVALID_OPERATION", "The Metadata API stand-in does not answer the operation " + name + ".");
		return "<" + name + "Response xmlns=\"" + NS + "\">" + b + "</" + name + "Response>";
	}

	/** The CustomObjects of the fullNames with their fields' descriptions. */
	private String read(Element op) throws SalesforceStandIn.Fault
	{
		StringBuilder b = new StringBuilder();
		for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!"fullNames".equals(SalesforceStandIn.localName(n)))
				continue;
			SalesforceStandIn.SObjectType o = sf.object(n.getTextContent().trim());
			// Only fullName and the descriptions of fields that have one are written. The real
			// readMetadata returns the component's full metadata, such as labels and field types.
			b.append("<records><fullName>").append(SalesforceStandIn.esc(o.name)).append("</fullName>");
			for (SalesforceStandIn.FieldDef f : o.fields)
			{
				if (f.description != null)
					b.append("<fields><fullName>").append(SalesforceStandIn.esc(f.name)).append("</fullName><description>")
						.append(SalesforceStandIn.esc(f.description)).append("</description></fields>");
			}
			b.append("</records>");
		}
		return b.toString();
	}

	private static String saveResult(String fullName, String error)
	{
		return "<result>" + (error == null ? "" : "<errors><message>" + SalesforceStandIn.esc(error) + "</message><statusCode>INVALID_TYPE</statusCode></errors>")
			+ "<fullName>" + SalesforceStandIn.esc(fullName) + "</fullName><success>" + (error == null) + "</success></result>";
	}

	/** Keeps the finished job's status result and answers its id. */
	private String job(String result)
	{
		// This stub runs the deploy or retrieve to the end before answering and stores the final
		// status. So the first check of the returned id already gives done true, while the real
		// API runs the job asynchronously and can report InProgress first.
		String id = "0Af" + sf.newLocator().substring(3);
		sf.metadataJobs.put(id, "<result><done>true</done><id>" + id + "</id>" + result + "</result>");
		return "<result><done>false</done><id>" + id + "</id><state>Queued</state></result>";
	}

	private void saveObject(Element m, boolean create) throws SalesforceStandIn.Fault
	{
		String fullName = SalesforceStandIn.text(m, "fullName");
		SalesforceStandIn.SObjectType o = sf.objects.get(fullName.toLowerCase(Locale.ROOT));
		if (create && o != null)
			throw new SalesforceStandIn.Fault("DUPLICATE_DEVELOPER_NAME", "There is already an object named " + fullName + ".");
		if (o == null)
		{
			o = new SalesforceStandIn.SObjectType();
			o.name = fullName;
			o.keyPrefix = "a0" + Integer.toString(sf.objects.size(), 36).toUpperCase(Locale.ROOT);
			o.fields.add(field("Id", "id", 18, o.name + " ID"));
			o.fields.add(field("Name", "string", 80, o.name.replace("__c", "") + " Name"));
			o.fields.add(field("CreatedDate", "datetime", 0, "Created Date"));
			sf.objects.put(fullName.toLowerCase(Locale.ROOT), o);
		}
		o.label = childText(m, "label", o.name);
		o.labelPlural = childText(m, "pluralLabel", o.label);
		for (Node f = m.getFirstChild(); f != null; f = f.getNextSibling())
			if ("fields".equals(SalesforceStandIn.localName(f)))
				saveField(fullName, (Element) f, false);
	}

	private void saveField(String objectName, Element m, boolean create) throws SalesforceStandIn.Fault
	{
		SalesforceStandIn.SObjectType o = sf.object(objectName);
		String name = SalesforceStandIn.text(m, "fullName");
		name = name.substring(name.indexOf('.') + 1);
		SalesforceStandIn.FieldDef f = o.field(name);
		if (create && f != null)
			throw new SalesforceStandIn.Fault("DUPLICATE_DEVELOPER_NAME", "There is already a field named " + name + " on " + o.name + ".");
		String type = SalesforceStandIn.text(m, "type");
		int t = 0;
		while (t < TYPES.length && !TYPES[t].equals(type))
			t++;
		if (t == TYPES.length)
			throw new SalesforceStandIn.Fault("FIELD_INTEGRITY_EXCEPTION", "The field type " + type + " is not known.");
		if (f == null)
			o.fields.add(f = new SalesforceStandIn.FieldDef());
		f.name = name;
		f.type = FIELD_TYPES[t];
		f.label = childText(m, "label", name);
		f.length = Integer.parseInt(childText(m, "length", "0"));
		f.precision = Integer.parseInt(childText(m, "precision", "0"));
		f.scale = Integer.parseInt(childText(m, "scale", "0"));
		f.description = childText(m, "description", null);
	}

	private static SalesforceStandIn.FieldDef field(String name, String type, int length, String label)
	{
		SalesforceStandIn.FieldDef f = new SalesforceStandIn.FieldDef();
		f.name = name;
		f.type = type;
		f.length = length;
		f.label = label;
		return f;
	}

	private static String childText(Element parent, String name, String otherwise)
	{
		Element e = SalesforceStandIn.child(parent, name);
		return (e == null) ? otherwise : e.getTextContent().trim();
	}

	/** Saves the objects of the zip's object files; members of package.xml without a file fail unless allowed. */
	private String deploy(Element op) throws Exception
	{
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(SalesforceStandIn.text(op, "ZipFile"))));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
			files.put(e.getName().substring(e.getName().indexOf("objects/") < 0 ? e.getName().lastIndexOf('/') + 1 : e.getName().indexOf("objects/")),
				in.readAllBytes());
		if (!files.containsKey("package.xml"))
			throw new SalesforceStandIn.Fault("INVALID_CROSS_REFERENCE_KEY", "No package.xml found");
		StringBuilder details = new StringBuilder();
		int ok = 0;
		int failed = 0;
		// Only members of CustomObject types in package.xml are deployed here, and members of
		// other types are skipped without an error. No Apex tests are run, so every test count
		// stays 0, unlike a real deploy, which deploys the other types too.
		for (String member : members(xml(files.get("package.xml"))))
		{
			String file = "objects/" + member + ".object";
			if (!files.containsKey(file))
			{
				if (!"true".equals(SalesforceStandIn.text(op, "allowMissingFiles")))
				{
					failed++;
					details.append("<componentFailures><changed>false</changed><componentType>CustomObject</componentType><created>false</created>"
						+ "<deleted>false</deleted><fileName>package.xml</fileName><fullName>" + SalesforceStandIn.esc(member)
						+ "</fullName><problem>No CustomObject named: " + SalesforceStandIn.esc(member) + " found</problem>"
						+ "<problemType>Error</problemType><success>false</success></componentFailures>");
				}
				continue;
			}
			boolean created = !sf.objects.containsKey(member.toLowerCase(Locale.ROOT));
			Element object = xml(files.get(file));
			Element full = object.getOwnerDocument().createElementNS(NS, "fullName");
			full.setTextContent(member);
			object.insertBefore(full, object.getFirstChild());
			saveObject(object, false);
			ok++;
			details.append("<componentSuccesses><changed>true</changed><componentType>CustomObject</componentType><created>" + created
				+ "</created><deleted>false</deleted><fileName>" + file + "</fileName><fullName>" + SalesforceStandIn.esc(member)
				+ "</fullName><id>01I" + sf.objects.get(member.toLowerCase(Locale.ROOT)).keyPrefix + "</id><success>true</success></componentSuccesses>");
		}
		return "<ignoreWarnings>" + "true".equals(SalesforceStandIn.text(op, "ignoreWarnings")) + "</ignoreWarnings><numberComponentErrors>" + failed + "</numberComponentErrors><numberComponentsDeployed>" + ok
			+ "</numberComponentsDeployed><numberComponentsTotal>" + (ok + failed) + "</numberComponentsTotal><numberTestErrors>0</numberTestErrors>"
			+ "<numberTestsCompleted>0</numberTestsCompleted><numberTestsTotal>0</numberTestsTotal><status>" + (failed == 0 ? "Succeeded" : "Failed")
			+ "</status><success>" + (failed == 0) + "</success><details>" + details
			+ "<runTestResult><numFailures>0</numFailures><numTestsRun>0</numTestsRun><totalTime>0.0</totalTime></runTestResult></details>";
	}

	/** A zip of package.xml and the object files of the asked custom objects ("*": all of them). */
	private String retrieve(Element op) throws Exception
	{
		List<String> names = new ArrayList<String>();
		Element unpackaged = SalesforceStandIn.child(SalesforceStandIn.child(op, "retrieveRequest"), "unpackaged");
		// Members of types other than CustomObject in the retrieve request are ignored here, while
		// the real retrieve also returns them.
		for (String member : (unpackaged == null) ? new ArrayList<String>() : members(unpackaged))
		{
			for (SalesforceStandIn.SObjectType o : sf.objects.values())
				if (member.equals("*") ? o.name.endsWith("__c") : o.name.equalsIgnoreCase(member))
					names.add(o.name);
		}
		String prefix = "true".equals(SalesforceStandIn.text(op, "singlePackage")) ? "" : "unpackaged/";
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(buf);
		StringBuilder pkg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Package xmlns=\"" + NS + "\"><types>");
		for (String n : names)
		{
			pkg.append("<members>").append(SalesforceStandIn.esc(n)).append("</members>");
			SalesforceStandIn.SObjectType o = sf.objects.get(n.toLowerCase(Locale.ROOT));
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CustomObject xmlns=\"" + NS + "\">");
			for (SalesforceStandIn.FieldDef f : o.fields)
			{
				if (!f.name.endsWith("__c"))
					continue;
				int t = 0;
				while (!FIELD_TYPES[t].equals(f.type) && t < FIELD_TYPES.length - 1)
					t++;
				x.append("<fields><fullName>").append(SalesforceStandIn.esc(f.name)).append("</fullName><label>").append(SalesforceStandIn.esc(f.label))
					.append("</label><type>").append(TYPES[t]).append("</type>")
					.append(f.type.equals("double") ? "<precision>" + f.precision + "</precision><scale>" + f.scale + "</scale>" : f.length > 0 ? "<length>" + f.length + "</length>" : "")
					.append("</fields>");
			}
			x.append("<label>").append(SalesforceStandIn.esc(o.label)).append("</label><pluralLabel>").append(SalesforceStandIn.esc(o.labelPlural))
				.append("</pluralLabel></CustomObject>");
			zip.putNextEntry(new ZipEntry(prefix + "objects/" + n + ".object"));
			zip.write(x.toString().getBytes(StandardCharsets.UTF_8));
		}
		zip.putNextEntry(new ZipEntry(prefix + "package.xml"));
		zip.write(pkg.append("<name>CustomObject</name></types><version>").append(SalesforceStandIn.text(op, "apiVersion")).append("</version></Package>").toString()
			.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return "<status>Succeeded</status><success>true</success><zipFile>" + Base64.getEncoder().encodeToString(buf.toByteArray()) + "</zipFile>";
	}

	/** The members of the CustomObject types of a package. */
	private static List<String> members(Element pkg)
	{
		List<String> members = new ArrayList<String>();
		for (Node t = pkg.getFirstChild(); t != null; t = t.getNextSibling())
		{
			if (!"types".equals(SalesforceStandIn.localName(t)) || !"CustomObject".equals(SalesforceStandIn.text((Element) t, "name")))
				continue;
			for (Node m = t.getFirstChild(); m != null; m = m.getNextSibling())
				if ("members".equals(SalesforceStandIn.localName(m)))
					members.add(m.getTextContent().trim());
		}
		return members;
	}

	private static Element xml(byte[] bytes) throws SalesforceStandIn.Fault
	{
		return SalesforceStandIn.parse(new String(bytes, StandardCharsets.UTF_8)).getDocumentElement();
	}
}
