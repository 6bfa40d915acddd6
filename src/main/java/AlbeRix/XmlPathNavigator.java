package AlbeRix;

/** A cursor over an XML document, moved by path (see XPathReader for the path form). */
public class XmlPathNavigator
{
	private final XPathReader reader = new XPathReader(null, this);
	private String currentPath;

	public void parse(String xml) throws AuthException
	{
		// Cleared first, so after a failed parse no earlier document stays selected.
		this.reader.reset();
		this.reader.load(xml);
		// After a parse the root element is selected, reported as "/".
		this.currentPath = "/";
	}

	public void moveTo(String path) throws AuthException
	{
		this.reader.select(path);
		// The path is recorded only after select succeeds; a missing path keeps the old path and
		// selection.
		this.currentPath = path;
	}

	public String getCurrentPath()
	{
		return this.currentPath;
	}

	public int getChildCount()
	{
		return this.reader.count();
	}

	public String getNodeName()
	{
		return this.reader.getCurrentName();
	}

	public String getNodeValue()
	{
		return this.reader.getText();
	}
}
