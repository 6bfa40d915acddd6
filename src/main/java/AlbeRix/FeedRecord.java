/*
 * Cloneable record holding start, end, retry and page-size counters, an active flag, and an XML
 * node that the constructor creates and names "feed".
 */
package AlbeRix;

public class FeedRecord extends CloneableBase
{
	private int startIndex = 0;
	private int endIndex = 0;
	private int retryCount = 0;
	private int pageSize = 0;
	private XmlNode feed = null;
	public boolean active = false;

 	public FeedRecord()
	{
		this.feed = new XmlNode();
		this.feed.setName("feed");
	}

	public XmlNode getFeed() { return(this.feed); }

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return(super.clone());
	}
}
