// Stand-in for the Salesforce org (SOAP API over loopback HTTP); not part of the driver.
package AlbeRix;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Salesforce org: a loopback HTTP server answering the SOAP API calls the driver
 * sends (login, getUserInfo, describeGlobal, describeSObject, query, queryAll, queryMore) over the
 * users and records of a small data file (SalesforceStandIn.txt beside this source), kept in memory.
 * Run from the project directory: java -cp target/classes AlbeRix.SalesforceStandIn [port] [datafile] [tlsPort]
 * (port 0 = any free port)
 */
public class SalesforceStandIn
{
	static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/** A field of an object, as describeSObject reports it. */
	static class FieldDef
	{
		String name;
		String type;
		int length;
		int precision;
		int scale;
		String label;
		String referenceTo;
		String relationshipName;
		// picklist values (comma list) of a picklist, else the formula of a calculated field
		String extra;
		// set by the Metadata API
		String description;
	}

	/** An object (table) with its fields and records; a record maps field names to text or null. */
	static class SObjectType
	{
		String name;
		String keyPrefix;
		String label;
		String labelPlural;
		List<FieldDef> fields = new ArrayList<FieldDef>();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		FieldDef field(String fieldName)
		{
			for (FieldDef f : fields)
				if (f.name.equalsIgnoreCase(fieldName))
					return f;
			return null;
		}

		/** The reference field whose relationship has this name. */
		FieldDef relationship(String relName)
		{
			for (FieldDef f : fields)
				if (f.relationshipName != null && f.relationshipName.equalsIgnoreCase(relName))
					return f;
			return null;
		}

		Map<String, String> byId(String id)
		{
			if (id == null)
				return null;
			for (Map<String, String> r : rows)
				if (id.equals(r.get("Id")))
					return r;
			return null;
		}
	}

	/** A user who can log in. */
	static class Login
	{
		String username;
		String password;
		String token;
	}

	/** A logged-in session. */
	static class Session
	{
		String id;
		Map<String, String> user;
	}

	/** Rows left of a query, handed out by queryMore. */
	static class Cursor
	{
		List<String> records;
		int position;
		int batchSize;
	}

	/** A SOAP fault to answer (a REST error carries its HTTP status as the fault type). */
	static class Fault extends Exception
	{
		private static final long serialVersionUID = 1L;
		final String code;
		final String faultType;

		Fault(String code, String message, String faultType)
		{
			super(message);
			this.code = code;
			this.faultType = faultType;
		}

		Fault(String code, String message)
		{
			this(code, message, "ApiFault");
		}
	}

	String orgId;
	String orgName;
	final Map<String, SObjectType> objects = new LinkedHashMap<String, SObjectType>();
	final List<Login> logins = new ArrayList<Login>();
	final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
	final Map<String, Cursor> cursors = Collections.synchronizedMap(new HashMap<String, Cursor>());
	final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
	/** Status results of the finished Metadata API deploy and retrieve jobs, by id. */
	final Map<String, String> metadataJobs = Collections.synchronizedMap(new HashMap<String, String>());
	final SalesforceStandInOAuth oauth = new SalesforceStandInOAuth(this);
	final SalesforceStandInDml dml = new SalesforceStandInDml(this);
	private final SecureRandom random = new SecureRandom();
	private int locatorCount;
	final SalesforceStandInBulk bulk = new SalesforceStandInBulk(this);
	final SalesforceStandInBulk2 bulk2 = new SalesforceStandInBulk2(this);
	private HttpServer server;
	private ExecutorService executor;

	/** Loads the data file (null = the default one) without starting the server. */
	public SalesforceStandIn(String dataFile) throws IOException
	{
		load(dataFile);
	}

	/** Starts a stand-in on 127.0.0.1 at the port (0 = a free port) with the default data. */
	public static SalesforceStandIn start(int port) throws IOException
	{
		SalesforceStandIn s = new SalesforceStandIn(null);
		s.listen(port);
		return s;
	}

	public static void main(String[] args) throws Exception
	{
		SalesforceStandIn s = new SalesforceStandIn((args.length > 1) ? args[1] : null);
		s.listen((args.length > 0) ? Integer.parseInt(args[0]) : 0);
		// a TLS port serves the org over TLS too, with the key of the JVM's javax.net.ssl.keyStore (PKCS12)
		if (args.length > 2)
			SalesforceStandInFiles.listenTls(s, Integer.parseInt(args[2]), System.getProperty("javax.net.ssl.keyStore"),
				System.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
		System.out.println("Salesforce stand-in listening; LoginURL=" + s.getLoginUrl());
	}

	public void listen(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		});
		executor = Executors.newCachedThreadPool(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "salesforce-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	/** http://127.0.0.1:PORT, the value for the LoginURL connection property. */
	public String getBaseUrl()
	{
		// Gives plain http at the loopback address, whereas a Salesforce org serves its API only
		// over HTTPS.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The SOAP login endpoint of the enterprise API. */
	public String getLoginUrl()
	{
		return getBaseUrl() + "/services/Soap/c/58.0";
	}

	public String getOrganizationId()
	{
		return orgId;
	}

	/** The SOQL texts received by query and queryAll, oldest first. */
	public List<String> getQueries()
	{
		synchronized (queries)
		{
			return new ArrayList<String>(queries);
		}
	}

	/** The last SOQL text received, or null. */
	public String getLastQuery()
	{
		synchronized (queries)
		{
			return queries.isEmpty() ? null : queries.get(queries.size() - 1);
		}
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
		server = null;
	}

	// ---------------------------------------------------------------- data file

	private void load(String dataFile) throws IOException
	{
		// the given file, else the one in stubs/AlbeRix/ under the working directory
		InputStream in = new FileInputStream(dataFile != null ? dataFile : "stubs/AlbeRix/SalesforceStandIn.txt");
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try
		{
			SObjectType current = null;
			String line;
			int lineNo = 0;
			while ((line = r.readLine()) != null)
			{
				lineNo++;
				String t = line.trim();
				if (t.length() == 0 || t.startsWith("#"))
					continue;
				int sp = t.indexOf(' ');
				String kind = (sp < 0) ? t : t.substring(0, sp);
				String[] v = split((sp < 0) ? "" : t.substring(sp + 1));
				if (kind.equals("org"))
				{
					orgId = v[0];
					orgName = at(v, 1);
				}
				else if (kind.equals("login"))
				{
					Login l = new Login();
					l.username = v[0];
					l.password = at(v, 1);
					l.token = at(v, 2) == null ? "" : at(v, 2);
					logins.add(l);
				}
				else if (kind.equals("app"))
					oauth.apps.put(v[0], v);
				else if (kind.equals("object"))
				{
					current = new SObjectType();
					current.name = v[0];
					current.keyPrefix = at(v, 1);
					current.label = at(v, 2) == null ? v[0] : at(v, 2);
					current.labelPlural = at(v, 3) == null ? current.label : at(v, 3);
					objects.put(current.name.toLowerCase(Locale.ROOT), current);
				}
				else if (kind.equals("field") && current != null)
				{
					FieldDef f = new FieldDef();
					f.name = v[0];
					f.type = v[1];
					String size = at(v, 2);
					if (size != null && size.indexOf(',') >= 0)
					{
						f.precision = Integer.parseInt(size.substring(0, size.indexOf(',')).trim());
						f.scale = Integer.parseInt(size.substring(size.indexOf(',') + 1).trim());
					}
					else if (size != null)
					{
						if (f.type.equals("int"))
							f.precision = Integer.parseInt(size);
						else
							f.length = Integer.parseInt(size);
					}
					f.label = at(v, 3) == null ? f.name : at(v, 3);
					f.referenceTo = at(v, 4);
					f.relationshipName = at(v, 5);
					f.extra = at(v, 6);
					current.fields.add(f);
				}
				else if (kind.equals("row") && current != null)
				{
					Map<String, String> rec = new LinkedHashMap<String, String>();
					for (int i = 0; i < current.fields.size(); i++)
						rec.put(current.fields.get(i).name, at(v, i));
					current.rows.add(rec);
				}
				else
				{
					throw new IOException("Line " + lineNo + " of the stand-in data is not understood: " + line);
				}
			}
		}
		finally
		{
			r.close();
		}
	}

	private static String[] split(String s)
	{
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			if (i == s.length() || s.charAt(i) == '|')
			{
				parts.add(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		return parts.toArray(new String[0]);
	}

	private static String at(String[] v, int i)
	{
		return (i < v.length && v[i].length() > 0) ? v[i] : null;
	}

	SObjectType object(String name) throws Fault
	{
		SObjectType o = (name == null) ? null : objects.get(name.toLowerCase(Locale.ROOT));
		if (o == null)
			throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported. If you are attempting to use a custom object, be sure to append the '__c' after the entity name. Please reference your WSDL or the describe call for the appropriate names.", "InvalidSObjectFault");
		return o;
	}

	// ---------------------------------------------------------------- HTTP and SOAP

	void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if (path.matches("/services/data/v[0-9.]+/connect/files/.*"))
		{
			SalesforceStandInFiles.serve(this, exchange);
			return;
		}
		String api = "c";
		if (path.startsWith("/services/oauth2/"))
		{
			oauth.serve(exchange, path);
			return;
		}
		try
		{
			String[] parts = path.split("/");
			dml.apiCalls++;
			if (parts.length > 4 && parts[2].equals("async"))
			{
				bulk.serve(exchange, parts);
				return;
			}
			if (parts.length > 4 && parts[1].equals("services") && parts[2].equals("data") && parts[4].equals("jobs"))
			{
				bulk2.serve(exchange, parts);
				return;
			}
			if (path.matches("/services/data/v[0-9.]+/limits/?"))
			{
				dml.limits(exchange);
				return;
			}
			if (path.matches("/services/data/v[0-9.]+/sobjects/Order/[^/]+/OrderItems"))
			{
				dml.orderItems(exchange, path);
				return;
			}
			// /services/Soap/{c|u|T}/{version}[/{orgId}]
			if (parts.length < 5 || !parts[1].equals("services") || !parts[2].equals("Soap"))
			{
				reply(exchange, 404, "text/plain", "No such resource on the Salesforce stand-in: " + path);
				return;
			}
			api = parts[3];
			if (!exchange.getRequestMethod().equals("POST"))
				throw new Fault("INVALID_OPERATION", "Only POST is accepted at the SOAP endpoint.");
			Document doc = parse(readAll(exchange.getRequestBody()));
			Element body = child(doc.getDocumentElement(), "Body");
			Element op = (body == null) ? null : firstElement(body);
			if (op == null)
				throw new Fault("INVALID_OPERATION", "The SOAP body has no operation.");
			String name = localName(op);
			String result;
			if (name.equals("login"))
				result = login(op, api, parts[4]);
			else
			{
				Session session = session(doc);
				if (api.equals("m"))
					result = new SalesforceStandInMetadata(this).call(op, name);
				else if (name.equals("getUserInfo"))
					result = "<getUserInfoResponse><result>" + userInfo(session.user) + "</result></getUserInfoResponse>";
				else if (name.equals("describeGlobal"))
					result = describeGlobal();
				else if (name.equals("describeSObject"))
					result = describeSObject(text(op, "sObjectType"));
				else if (name.equals("query") || name.equals("queryAll"))
					result = query(doc, op, name);
				else if (name.equals("queryMore"))
					result = queryMore(text(op, "queryLocator"));
				else if (SalesforceStandInDml.handles(name))
					result = dml.answer(doc, op, name);
				else
					throw new Fault("INVALID_OPERATION", "The Salesforce stand-in does not answer the operation " + name + ".");
			}
			reply(exchange, 200, "text/xml; charset=utf-8", envelope(api, result));
		}
		catch (Fault f)
		{
			reply(exchange, 500, "text/xml; charset=utf-8", envelope(api, fault(api, f)));
		}
		catch (Exception e)
		{
			Fault f = new Fault("UNKNOWN_EXCEPTION", String.valueOf(e.getMessage()));
			reply(exchange, 500, "text/xml; charset=utf-8", envelope(api, fault(api, f)));
		}
	}

	static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	static Document parse(String xml) throws Fault
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			throw new Fault("INVALID_XML", "The request is not well-formed XML: " + e.getMessage(), "UnexpectedErrorFault");
		}
	}

	/** The enterprise (c) or tooling (T) API's namespace of that kind: "" for the API, "sobject." or "fault.". */
	static String ns(String api, String kind)
	{
		return "urn:" + kind + (api.equals("T") ? "tooling" : "enterprise") + ".soap.sforce.com";
	}

	private static String envelope(String api, String body)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENVELOPE_NS
			+ "\" xmlns=\"" + ns(api, "") + "\" xmlns:xsi=\"" + XSI_NS + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:sf=\""
			+ ns(api, "sobject.") + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static String fault(String api, Fault f)
	{
		return "<soapenv:Fault xmlns:sf=\"" + ns(api, "fault.") + "\"><faultcode>sf:" + f.code + "</faultcode><faultstring>"
			+ esc(f.code + ": " + f.getMessage()) + "</faultstring><detail><sf:" + f.faultType + " xsi:type=\"sf:" + f.faultType
			+ "\"><sf:exceptionCode>" + f.code + "</sf:exceptionCode><sf:exceptionMessage>" + esc(f.getMessage())
			+ "</sf:exceptionMessage></sf:" + f.faultType + "></detail></soapenv:Fault>";
	}

	static String esc(String s)
	{
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<')
				b.append("&lt;");
			else if (c == '>')
				b.append("&gt;");
			else if (c == '&')
				b.append("&amp;");
			else if (c == '"')
				b.append("&quot;");
			else
				b.append(c);
		}
		return b.toString();
	}

	static String localName(Node n)
	{
		String name = n.getLocalName();
		if (name == null)
		{
			name = n.getNodeName();
			if (name.indexOf(':') >= 0)
				name = name.substring(name.indexOf(':') + 1);
		}
		return name;
	}

	static Element firstElement(Element parent)
	{
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return (Element) c;
		return null;
	}

	static Element child(Element parent, String name)
	{
		if (parent == null)
			return null;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && localName(c).equals(name))
				return (Element) c;
		return null;
	}

	/** Text of the first element of that local name anywhere below the parent. */
	static String text(Element parent, String name)
	{
		if (parent == null)
			return null;
		org.w3c.dom.NodeList all = parent.getElementsByTagNameNS("*", name);
		return (all.getLength() == 0) ? null : all.item(0).getTextContent();
	}

	// ---------------------------------------------------------------- login and sessions

	private String login(Element op, String api, String version) throws Fault
	{
		// The security token is always appended to the password here. Salesforce asks for it only
		// on logins from IP addresses outside the org's trusted ranges.
		Map<String, String> user = loginUser(text(op, "username"), text(op, "password"), true);
		if (user == null)
			throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.", "LoginFault");
		Session s = open(user);
		String base = getBaseUrl() + "/services/Soap/";
		return "<loginResponse><result>"
			+ "<metadataServerUrl>" + base + "m/" + version + "/" + orgId + "</metadataServerUrl>"
			+ "<passwordExpired>false</passwordExpired>"
			+ "<sandbox>false</sandbox>"
			+ "<serverUrl>" + base + api + "/" + version + "/" + orgId + "</serverUrl>"
			+ "<sessionId>" + esc(s.id) + "</sessionId>"
			+ "<userId>" + esc(user.get("Id")) + "</userId>"
			+ "<userInfo>" + userInfo(user) + "</userInfo>"
			+ "</result></loginResponse>";
	}

	/** A new session of the user (a User row). */
	Session open(Map<String, String> user)
	{
		Session s = new Session();
		s.id = orgId.substring(0, 15) + "!AR" + token(40);
		s.user = user;
		sessions.put(s.id, s);
		return s;
	}

	/** The user if the password (followed by the security token where withToken) is right. */
	Map<String, String> loginUser(String username, String password, boolean withToken)
	{
		for (Login l : logins)
			if (l.username.equalsIgnoreCase(username == null ? "" : username.trim())
				&& (withToken ? l.password + l.token : l.password).equals(password == null ? "" : password))
				return userRow(l.username);
		return null;
	}

	Map<String, String> userRow(String username)
	{
		SObjectType users = objects.get("user");
		if (users == null)
			return null;
		for (Map<String, String> r : users.rows)
			if (username.equalsIgnoreCase(r.get("Username")))
				return r;
		return null;
	}

	private String userInfo(Map<String, String> user)
	{
		String tz = user.get("TimeZoneSidKey") == null ? "America/Los_Angeles" : user.get("TimeZoneSidKey");
		// Apart from the time zone, organization, name, email and ids, every userInfo value is
		// fixed for all users: USD currency, en_US language and locale, one profile id, no role,
		// Standard user type, and a 7200-second session. Salesforce fills these from the user's
		// record and the org's settings.
		return "<accessibilityMode>false</accessibilityMode>"
			+ "<chatterExternal>false</chatterExternal>"
			+ "<currencySymbol>$</currencySymbol>"
			+ "<orgAttachmentFileSizeLimit>5242880</orgAttachmentFileSizeLimit>"
			+ "<orgDefaultCurrencyIsoCode>USD</orgDefaultCurrencyIsoCode>"
			+ "<orgDefaultCurrencyLocale>en_US</orgDefaultCurrencyLocale>"
			+ "<orgDisallowHtmlAttachments>false</orgDisallowHtmlAttachments>"
			+ "<orgHasPersonAccounts>false</orgHasPersonAccounts>"
			+ "<organizationId>" + esc(orgId) + "</organizationId>"
			+ "<organizationMultiCurrency>false</organizationMultiCurrency>"
			+ "<organizationName>" + esc(orgName) + "</organizationName>"
			+ "<profileId>00e5g000000StdUAAA</profileId>"
			+ "<roleId xsi:nil=\"true\"/>"
			+ "<sessionSecondsValid>7200</sessionSecondsValid>"
			+ "<userDefaultCurrencyIsoCode xsi:nil=\"true\"/>"
			+ "<userEmail>" + esc(user.get("Email")) + "</userEmail>"
			+ "<userFullName>" + esc(user.get("Name")) + "</userFullName>"
			+ "<userId>" + esc(user.get("Id")) + "</userId>"
			+ "<userLanguage>en_US</userLanguage>"
			+ "<userLocale>en_US</userLocale>"
			+ "<userName>" + esc(user.get("Username")) + "</userName>"
			+ "<userTimeZone>" + esc(tz) + "</userTimeZone>"
			+ "<userType>Standard</userType>"
			+ "<userUiSkin>Theme3</userUiSkin>";
	}

	/** The session of the request's Bearer token (REST), or null. */
	Session bearer(HttpExchange exchange)
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		return (auth == null || !auth.startsWith("Bearer ")) ? null : sessions.get(auth.substring(7).trim());
	}

	private Session session(Document doc) throws Fault
	{
		Element header = child(doc.getDocumentElement(), "Header");
		String id = text(child(header, "SessionHeader"), "sessionId");
		// A session id is looked up here with no age check, so the reported sessionSecondsValid is
		// never enforced on this path. A real org ends a session after the timeout its settings
		// give.
		Session s = (id == null) ? null : sessions.get(id.trim());
		if (s == null)
			throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session", "UnexpectedErrorFault");
		return s;
	}

	synchronized String token(int n)
	{
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	synchronized String newLocator()
	{
		locatorCount++;
		String n = Integer.toString(locatorCount, 36).toUpperCase(Locale.ROOT);
		return "01g5g00000" + "00000000".substring(n.length()) + n;
	}

	// ---------------------------------------------------------------- describe

	private String describeGlobal()
	{
		StringBuilder b = new StringBuilder("<describeGlobalResponse><result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
		for (SObjectType o : objects.values())
		{
			b.append("<sobjects>").append(objectFlags(o)).append("</sobjects>");
		}
		b.append("</result></describeGlobalResponse>");
		return b.toString();
	}

	private static String objectFlags(SObjectType o)
	{
		// Every object is reported with the same flags: createable, deletable, queryable,
		// updateable and so on. custom is false even for a name ending in __c. Salesforce reports
		// these per object and marks __c objects as custom.
		return "<activateable>false</activateable><createable>true</createable><custom>false</custom>"
			+ "<customSetting>false</customSetting><deletable>true</deletable><deprecatedAndHidden>false</deprecatedAndHidden>"
			+ "<feedEnabled>false</feedEnabled><keyPrefix>" + esc(o.keyPrefix) + "</keyPrefix><label>" + esc(o.label)
			+ "</label><labelPlural>" + esc(o.labelPlural) + "</labelPlural><layoutable>true</layoutable><mergeable>false</mergeable>"
			+ "<mruEnabled>true</mruEnabled><name>" + esc(o.name) + "</name><queryable>true</queryable><replicateable>true</replicateable>"
			+ "<retrieveable>true</retrieveable><searchable>true</searchable><triggerable>true</triggerable>"
			+ "<undeletable>true</undeletable><updateable>true</updateable>";
	}

	private String describeSObject(String name) throws Fault
	{
		SObjectType o = object(name == null ? null : name.trim());
		return "<describeSObjectResponse><result>" + describeBody(o) + "</result></describeSObjectResponse>";
	}

	private String describeBody(SObjectType o)
	{
		StringBuilder b = new StringBuilder(objectFlags(o));
		// child relationships: reference fields of other objects pointing here
		for (SObjectType other : objects.values())
		{
			for (FieldDef f : other.fields)
			{
				if (f.referenceTo != null && f.referenceTo.equalsIgnoreCase(o.name))
				{
					b.append("<childRelationships><cascadeDelete>false</cascadeDelete><childSObject>").append(esc(other.name))
						.append("</childSObject><deprecatedAndHidden>false</deprecatedAndHidden><field>").append(esc(f.name))
						.append("</field><relationshipName>").append(esc(other.labelPlural.replace(" ", "")))
						.append("</relationshipName><restrictedDelete>false</restrictedDelete></childRelationships>");
				}
			}
		}
		for (FieldDef f : o.fields)
			b.append("<fields>").append(describeField(f)).append("</fields>");
		b.append("<urlDetail>/").append(esc(o.keyPrefix)).append("/{ID}</urlDetail>")
			.append("<urlEdit>/").append(esc(o.keyPrefix)).append("/{ID}/e</urlEdit><urlNew>/").append(esc(o.keyPrefix))
			.append("/e</urlNew>");
		return b.toString();
	}

	private static String describeField(FieldDef f)
	{
		boolean isId = f.type.equals("id");
		boolean polymorphic = f.referenceTo != null && f.referenceTo.indexOf(',') > 0;
		boolean formula = calculated(f);
		boolean system = system(f);
		boolean textual = f.type.equals("string") || f.type.equals("email") || f.type.equals("picklist")
			|| f.type.equals("phone") || f.type.equals("url") || f.type.equals("textarea") || isId || f.type.equals("reference");
		boolean aggregatable = !f.type.equals("textarea");
		boolean groupable = !f.type.equals("double") && !f.type.equals("currency") && !f.type.equals("percent")
			&& !f.type.equals("datetime") && !f.type.equals("textarea");
		String soapType = soapType(f.type);
		StringBuilder b = new StringBuilder();
		b.append("<aggregatable>").append(aggregatable).append("</aggregatable>")
			.append("<autoNumber>false</autoNumber>")
			.append("<byteLength>").append(textual ? f.length * 3 : 0).append("</byteLength>")
			.append("<calculated>").append(formula).append("</calculated>")
			.append(formula ? "<calculatedFormula>" + esc(f.extra) + "</calculatedFormula>" : "")
			.append("<caseSensitive>false</caseSensitive>")
			.append("<createable>").append(!system).append("</createable>")
			.append("<custom>").append(f.name.endsWith("__c")).append("</custom>")
			.append("<defaultedOnCreate>").append(system || f.type.equals("boolean")).append("</defaultedOnCreate>")
			.append("<deprecatedAndHidden>false</deprecatedAndHidden>")
			.append("<digits>").append(f.type.equals("int") ? f.precision : 0).append("</digits>")
			.append("<filterable>true</filterable>")
			.append("<groupable>").append(groupable).append("</groupable>")
			.append("<idLookup>").append(idLookup(f)).append("</idLookup>")
			.append("<label>").append(esc(f.label)).append("</label>")
			.append("<length>").append(textual ? f.length : 0).append("</length>")
			.append("<name>").append(esc(f.name)).append("</name>")
			.append("<nameField>").append(f.name.equals("Name")).append("</nameField>")
			.append("<namePointing>").append(polymorphic).append("</namePointing>")
			.append("<nillable>").append(!(system || f.type.equals("boolean") || required(f))).append("</nillable>")
			.append("<permissionable>").append(!system && !f.name.equals("Name")).append("</permissionable>");
		if (f.type.equals("picklist") && f.extra != null)
		{
			String[] values = f.extra.split(",");
			for (int i = 0; i < values.length; i++)
				b.append("<picklistValues><active>true</active><defaultValue>").append(i == 0).append("</defaultValue><label>")
					.append(esc(pickList(values[i])[1])).append("</label><value>").append(esc(pickList(values[i])[0])).append("</value></picklistValues>");
		}
		b.append("<polymorphicForeignKey>").append(polymorphic).append("</polymorphicForeignKey>")
			.append("<precision>").append(f.type.equals("int") ? 0 : f.precision).append("</precision>")
			.append("<queryByDistance>false</queryByDistance>");
		if (f.referenceTo != null)
		{
			for (String to : f.referenceTo.split(","))
				b.append("<referenceTo>").append(esc(to)).append("</referenceTo>");
		}
		else
			b.append("<referenceTo xsi:nil=\"true\"/>");
		if (f.relationshipName != null)
			b.append("<relationshipName>").append(esc(f.relationshipName)).append("</relationshipName>")
				.append("<relationshipOrder xsi:nil=\"true\"/>");
		// unique, caseSensitive and restrictedPicklist are false for every field. In Salesforce
		// they vary by field; User.Username, for example, is unique.
		b.append("<restrictedPicklist>false</restrictedPicklist>")
			.append("<scale>").append(f.scale).append("</scale>")
			.append("<soapType>").append(soapType).append("</soapType>")
			.append("<sortable>").append(!f.type.equals("textarea")).append("</sortable>")
			.append("<type>").append(esc(f.type)).append("</type>")
			.append("<unique>false</unique>")
			.append("<updateable>").append(!system).append("</updateable>");
		return b.toString();
	}

	/** Fields the org sets itself (not createable or updateable). */
	static boolean system(FieldDef f)
	{
		// Only id fields and CreatedDate count as set by the org here. In Salesforce, fields such
		// as CreatedById, LastModifiedDate and SystemModstamp cannot be created or updated either.
		return f.type.equals("id") || f.name.equals("CreatedDate");
	}

	/** Value and label of a picklist entry "value[=label]" (the label defaults to the value). */
	static String[] pickList(String entry)
	{
		return (entry + "=" + entry).split("=");
	}

	/** Formula fields: the extra text of a field that is not a picklist. */
	static boolean calculated(FieldDef f)
	{
		return !f.type.equals("picklist") && f.extra != null;
	}

	/** Fields a create must give (not nillable, not defaulted). */
	static boolean required(FieldDef f)
	{
		return f.name.equals("Name") || f.name.equals("LastName") || f.name.equals("Username") || f.name.equals("StageName")
			|| f.name.equals("CloseDate") || f.name.equals("Company");
	}

	static boolean idLookup(FieldDef f)
	{
		return f.type.equals("id") || f.name.equals("Email") || f.name.equals("Username");
	}

	static String soapType(String type)
	{
		if (type.equals("id") || type.equals("reference"))
			return "tns:ID";
		if (type.equals("int"))
			return "xsd:int";
		if (type.equals("double") || type.equals("currency") || type.equals("percent"))
			return "xsd:double";
		if (type.equals("boolean"))
			return "xsd:boolean";
		if (type.equals("date"))
			return "xsd:date";
		if (type.equals("datetime"))
			return "xsd:dateTime";
		return "xsd:string";
	}

	// ---------------------------------------------------------------- query

	private String query(Document doc, Element op, String name) throws Fault
	{
		String soql = text(op, "queryString");
		if (soql == null || soql.trim().length() == 0)
			throw new Fault("MALFORMED_QUERY", "The query string is empty.", "MalformedQueryFault");
		queries.add(soql);
		String size = text(doc.getDocumentElement(), "batchSize");
		// When QueryOptions gives no batchSize, the stub uses 2000; otherwise it clamps the value
		// to the range 1 to 2000, so 50 stays 50. Salesforce defaults to 500 and treats any value
		// below 200 as 200.
		int batchSize = (size == null || size.trim().length() == 0) ? 2000 : Math.max(1, Math.min(2000, Integer.parseInt(size.trim())));
		SalesforceStandInSoql soqlRun = new SalesforceStandInSoql(this);
		soqlRun.all = name.equals("queryAll");
		SalesforceStandInSoql.Result r = soqlRun.run(soql);
		if (r.countOnly)
		{
			return "<" + name + "Response><result><done>true</done><queryLocator xsi:nil=\"true\"/><size>" + r.size
				+ "</size></result></" + name + "Response>";
		}
		Cursor c = new Cursor();
		c.records = r.records;
		c.batchSize = batchSize;
		return page(c, name + "Response");
	}

	private String queryMore(String locator) throws Fault
	{
		String key = (locator == null) ? "" : locator.trim();
		// The cursor is left in the map after it is read, and nothing here expires it. A locator
		// can therefore be passed again and gives the same page.
		Cursor c = cursors.get(key);
		if (c == null)
			throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator", "InvalidQueryLocatorFault");
		return page(c, "queryMoreResponse");
	}

	/** The next page of the cursor; a locator is kept when rows remain. */
	private String page(Cursor c, String element)
	{
		int end = Math.min(c.records.size(), c.position + c.batchSize);
		StringBuilder b = new StringBuilder();
		b.append('<').append(element).append("><result>");
		boolean done = end >= c.records.size();
		b.append("<done>").append(done).append("</done>");
		if (done)
			b.append("<queryLocator xsi:nil=\"true\"/>");
		else
		{
			String locator = newLocator() + "-" + end;
			b.append("<queryLocator>").append(locator).append("</queryLocator>");
			Cursor next = new Cursor();
			next.records = c.records;
			next.batchSize = c.batchSize;
			next.position = end;
			cursors.put(locator, next);
		}
		for (int i = c.position; i < end; i++)
			b.append(c.records.get(i));
		b.append("<size>").append(c.records.size()).append("</size>");
		b.append("</result></").append(element).append('>');
		return b.toString();
	}
}
