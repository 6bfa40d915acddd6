package AlbeRix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts a SOAP request to the session's server url (the place holder {0} becomes the session id)
 * and turns each element at the result path into the context's output row: leaf children become
 * columns, nested ones are named parent_child (errors_statusCode). The sink's handleErrorRow is
 * called per row. A fault fills the columns mapped by the fault paths, or throws when none are
 * mapped.
 */
public class SoapClient
{
	private final CommandContext context;
	private String contentType = "text/xml; charset=utf-8";
	private SoapResultSink sink;

	public SoapClient(CommandContext context)
	{
		this.context = context;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public void setResultSink(SoapResultSink sink)
	{
		this.sink = sink;
	}

	/**
	 * Does the same as send.
	 */
	public void parse(String request, Hashtable faultPaths, String resultPath, boolean forwardRows) throws AuthException
	{
		send(request, faultPaths, resultPath, forwardRows);
	}

	public void send(String request, Hashtable faultPaths, String resultPath, boolean forwardRows) throws AuthException
	{
		String sessionId = SessionUtil.getSessionId(this.context);
		String url = SessionUtil.getServerUrl(this.context);
		// The session id goes into XML text, so it is escaped first; String.replace fills in every
		// {0}.
		post(url, request.replace("{0}", StringUtil.escapeXml(sessionId)), faultPaths, resultPath, forwardRows);
	}

	/** Posts the request as it is (no session place holder) to the url; rows and faults as in send. */
	public void post(String url, String request, Hashtable faultPaths, String resultPath, boolean forwardRows) throws AuthException
	{
		// Parsed even after an error status, since exchange returns a fault body instead of
		// throwing.
		Document doc = read(exchange(this.context, url, this.contentType, request));
		// Matched by local name, so any namespace prefix is accepted; find skips the first step
		// when the root itself is Envelope.
		Element fault = find(doc.getDocumentElement(), new String[] { "Envelope", "Body", "Fault" });
		if (fault != null)
		{
			handleFault(doc, fault, faultPaths);
			return;
		}
		// An empty result path, or one whose first step does not name the root, gives no rows and
		// no call to the sink.
		List<Element> rows = findAll(doc, resultPath);
		for (int i = 0; i < rows.size(); i++)
		{
			// Columns of the previous row are removed, so a row never keeps a column its element
			// lacks.
			this.context.getOutputRow().removeColumns("*");
			// a row element with only text (getUpdated's ids) is a column of its own name
			if (hasElementChildren(rows.get(i)))
				writeColumns(rows.get(i), "");
			else
				this.context.setOutput(XPathReader.localName(rows.get(i)), rows.get(i).getTextContent());
			// A sink takes precedence: when one is set, forwardRows is ignored and rows are not
			// forwarded.
			if (this.sink != null)
				this.sink.handleErrorRow(this.context);
			else if (forwardRows)
				this.context.forwardRow();
		}
	}

	/** Posts the request to the url and returns the answer, that of a fault as well. */
	static String exchange(CommandContext context, String url, String contentType, String request) throws AuthException
	{
		// A new session per call, built from the context's settings and HTTP options.
		SessionContext session = new SessionContext(context.getSettings(), HttpOptions.fromContext(context));
		session.setUrl(url);
		session.setContentType(contentType);
		// SOAP 1.1 over HTTP expects this header; the empty quoted value names no action.
		session.setHeader("SOAPAction", "\"\"");
		session.setMaskSecrets(true);
		HttpRequest http = new HttpRequest(session);
		http.setBody(request);
		try
		{
			return http.execute("POST");
		}
		catch (RequestException e)
		{
			// An error status whose body mentions Fault is returned as the answer, so post can
			// report the fault; any other failure is rethrown as it is.
			String response = http.getBody();
			if (response == null || response.indexOf("Fault") < 0)
				throw e;
			return response;
		}
	}

	private void handleFault(Document doc, Element fault, Hashtable faultPaths) throws AuthException
	{
		String code = text(find(fault, new String[] { "faultcode" }));
		String message = text(find(fault, new String[] { "faultstring" }));
		// With no fault paths or no sink, the fault cannot be written to a row, so it is thrown;
		// the code is SoapException when faultcode is missing.
		if (faultPaths == null || faultPaths.isEmpty() || this.sink == null)
			throw new AuthException(code == null ? "SoapException" : code, message);
		this.context.getOutputRow().removeColumns("*");
		Enumeration keys = faultPaths.keys();
		while (keys.hasMoreElements())
		{
			// Each key is a path in the answer and its value the output column; only the first
			// element found is used, and a path with no match sets nothing.
			String path = (String) keys.nextElement();
			List<Element> found = findAll(doc, path);
			if (!found.isEmpty())
				this.context.setOutput((String) faultPaths.get(path), text(found.get(0)));
		}
		this.sink.handleErrorRow(this.context);
	}

	/**
	 * Example: errors holding statusCode X gives the column errors_statusCode = X. Text beside
	 * child elements is dropped; only leaf elements give columns.
	 */
	private void writeColumns(Element node, String prefix)
	{
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = prefix + XPathReader.localName(c);
			if (hasElementChildren(c))
				writeColumns((Element) c, name + "_");
			else
				this.context.setOutput(name, c.getTextContent());
		}
	}

	/**
	 * True when n has at least one element child; text and comment nodes do not count.
	 */
	static boolean hasElementChildren(Node n)
	{
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return true;
		return false;
	}

	static Document read(String xml) throws AuthException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace aware, so prefixed element names are split into prefix and local name.
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			// Any parser or configuration failure becomes an AuthException carrying the parser's
			// message.
			throw new AuthException("SoapException", "The SOAP response could not be parsed: " + e.getMessage(), e);
		}
	}

	/** Every element reached by the path; each step matches local names. */
	private static List<Element> findAll(Document doc, String path)
	{
		// Empty steps are skipped, so leading, trailing or doubled slashes change nothing, and an
		// empty path gives an empty list. The first step must name the root; each later step
		// collects the matching children of every element of the last level, in document order.
		List<Element> level = new ArrayList<Element>();
		String[] steps = path.split("/");
		boolean first = true;
		for (int i = 0; i < steps.length; i++)
		{
			if (steps[i].length() == 0)
				continue;
			String name = XPathReader.localName(steps[i]);
			List<Element> next = new ArrayList<Element>();
			if (first)
			{
				Element root = doc.getDocumentElement();
				if (XPathReader.localName(root).equals(name))
					next.add(root);
				first = false;
			}
			else
			{
				for (int j = 0; j < level.size(); j++)
					for (Node c = level.get(j).getFirstChild(); c != null; c = c.getNextSibling())
						if (c.getNodeType() == Node.ELEMENT_NODE && XPathReader.localName(c).equals(name))
							next.add((Element) c);
			}
			level = next;
		}
		return level;
	}

	/**
	 * Each step takes the first child with that local name. The first step is skipped when it
	 * names from itself and more steps follow; a single step is always looked for among the
	 * children. Returns null as soon as a step has no match, and from itself for no steps.
	 */
	private static Element find(Element from, String[] steps)
	{
		Element e = from;
		int start = 0;
		if (steps.length > 0 && XPathReader.localName(from).equals(steps[0]) && steps.length > 1)
			start = 1;
		for (int i = start; i < steps.length && e != null; i++)
		{
			Element next = null;
			for (Node c = e.getFirstChild(); c != null && next == null; c = c.getNextSibling())
				if (c.getNodeType() == Node.ELEMENT_NODE && XPathReader.localName(c).equals(steps[i]))
					next = (Element) c;
			e = next;
		}
		return e;
	}

	/** The first child element of that local name, or null (also for a null parent). */
	static Element child(Element parent, String localName)
	{
		return parent == null ? null : find(parent, new String[] { localName });
	}

	private static String text(Element e)
	{
		// A null element gives null, so a missing faultcode or faultstring reads as null.
		return (e == null) ? null : e.getTextContent();
	}
}
