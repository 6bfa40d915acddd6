/*
 * Parses an XML string into a DOM and keeps one selected element, which the text, child-count and
 * name queries read. load replaces the document and selects its root, select moves the selection
 * to a path resolved by find, and reset clears both. Until a load succeeds, the queries return
 * null or 0. find resolves every path from the document root and never from the current selection.
 */
package AlbeRix;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A loaded XML document with a selected element. Paths are "/a/b/[n]": each step names a child
 * element by its local name (prefixes are ignored) or, as [n], the n-th child element (from 1).
 */
public class XPathReader
{
	/**
	 * Read only by load, so a change takes effect with the next document.
	 */
	private boolean namespaceAware = true;
	private Document document;
	private Element current;

	/**
	 * Both arguments are ignored.
	 */
	public XPathReader(Object settings, Object owner)
	{
	}

	public void reset()
	{
		this.document = null;
		this.current = null;
	}

	public void setNamespaceAware(boolean namespaceAware)
	{
		this.namespaceAware = namespaceAware;
	}

	public void load(String xml) throws AuthException
	{
		if (xml == null)
			throw new AuthException("XML", "No XML document to read.");
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(this.namespaceAware);
			DocumentBuilder b = f.newDocumentBuilder();
			this.document = b.parse(new org.xml.sax.InputSource(new StringReader(xml)));
			this.current = this.document.getDocumentElement();
		}
		catch (Exception e)
		{
			// Both fields are cleared on failure, so no earlier document stays selected after a
			// failed load.
			this.document = null;
			this.current = null;
			throw new AuthException("XML", "The XML document could not be parsed: " + e.getMessage(), e);
		}
	}

	public void select(String path) throws AuthException
	{
		Element e = find(path);
		// A missing path throws and leaves the previous selection in place.
		if (e == null)
			throw new AuthException("XML", "The XPath " + path + " does not exist.");
		this.current = e;
	}

	/** The element at the path, or null. */
	Element find(String path)
	{
		if (this.document == null || path == null)
			return null;
		// A leading slash gives an empty first step, which is skipped, as are the empty steps from
		// doubled slashes. For example, "/a/b/[2]" gives the steps a, b and [2].
		String[] steps = path.split("/");
		Element e = null;
		for (int i = 0; i < steps.length; i++)
		{
			String step = steps[i];
			if (step.length() == 0)
				continue;
			if (e == null)
			{
				// The first non-empty step stands for the root. A name step must match the root's
				// local name, while a [n] step accepts the root whatever n is.
				e = this.document.getDocumentElement();
				if (!step.startsWith("[") && !localName(e).equals(localName(step)))
					return null;
				continue;
			}
			e = child(e, step);
			if (e == null)
				return null;
		}
		// A path with no non-empty steps, such as "/", returns null and so cannot be selected.
		return e;
	}

	private static Element child(Element parent, String step)
	{
		int index = -1;
		if (step.startsWith("[") && step.endsWith("]"))
			index = Integer.parseInt(step.substring(1, step.length() - 1));
		String name = localName(step);
		int n = 0;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Only element children are counted, starting at 1, so [n] skips text, comments and
			// other nodes.
			n++;
			if (index > 0 ? n == index : localName(c).equals(name))
				return (Element) c;
		}
		return null;
	}

	static String localName(Node n)
	{
		String name = n.getLocalName();
		// getLocalName is null for nodes parsed without namespace awareness, so the prefix is
		// stripped from the qualified name instead.
		return (name != null) ? name : localName(n.getNodeName());
	}

	static String localName(String qname)
	{
		int colon = qname.indexOf(':');
		return (colon >= 0) ? qname.substring(colon + 1) : qname;
	}

	public String getText()
	{
		// The text content joins the text of all descendants, not only the direct text children.
		return (this.current == null) ? null : this.current.getTextContent();
	}

	/** Number of child elements of the selection. */
	public int count()
	{
		int n = 0;
		if (this.current == null)
			return 0;
		for (Node c = this.current.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				n++;
		return n;
	}

	public String getCurrentName()
	{
		return (this.current == null) ? null : localName(this.current);
	}
}
