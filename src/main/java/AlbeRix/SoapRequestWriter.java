package AlbeRix;

/**
 * Builds a SOAP 1.1 envelope. Text goes to the current section: the body (startBody, setBody,
 * startOperation) or the header (setHeaderNamespace, setSessionHeader). The operation element
 * wraps the body in the operation namespace; an element opened by writeAttributes is closed at
 * the end of the body. The session id is left as the place holder {0}.
 */
public class SoapRequestWriter
{
	private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String SOBJECT_NS = "urn:sobject.enterprise.soap.sforce.com";

	private final CommandContext context;
	private String namespace;
	/**
	 * Empty means the operation element has no prefix and the namespace is declared with a plain
	 * xmlns.
	 */
	private String prefix = "";
	private boolean includeHeader = true;
	private String operation;
	private String openElement;
	private String customBody;
	private StringBuilder body = new StringBuilder();
	private StringBuilder header = new StringBuilder();
	private boolean inHeader;
	private boolean capture;
	private String output;

	public SoapRequestWriter(CommandContext context)
	{
		this.context = context;
	}

	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}

	public String getNamespace()
	{
		return this.namespace;
	}

	/** Switches to the header section. */
	public void setHeaderNamespace(String headerNamespace)
	{
		this.inHeader = true;
	}

	public String getHeader()
	{
		return this.header.toString();
	}

	public void setIncludeHeader(boolean includeHeader)
	{
		this.includeHeader = includeHeader;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = (prefix == null) ? "" : prefix;
	}

	/** Starts the body section with the given text. */
	public void startBody(String text)
	{
		this.inHeader = false;
		// Replaces any earlier body text rather than adding to it.
		this.body = new StringBuilder(text == null ? "" : text);
	}

	/** A complete body given by the caller; it replaces the operation element. */
	public void writeSoapBody(String soapBody)
	{
		this.customBody = soapBody;
	}

	public void startOperation(String op)
	{
		this.inHeader = false;
		this.operation = op;
	}

	public void setOperation(String op)
	{
		startOperation(op);
	}

	public void beginCall(String op)
	{
		startOperation(op);
	}

	/** Puts the session header in the header section and makes the header current. */
	public void setSessionHeader(String xml)
	{
		// Replaces the header text; it is written only when includeHeader is true and the text is
		// not empty.
		this.header = new StringBuilder(xml == null ? "" : xml);
		this.inHeader = true;
	}

	public void setSessionXml(String xml)
	{
		setSessionHeader(xml);
	}

	/** Sets the body text and makes the body current. */
	public void setBody(String xml)
	{
		this.inHeader = false;
		this.body = new StringBuilder(xml == null ? "" : xml);
	}

	private StringBuilder current()
	{
		return this.inHeader ? this.header : this.body;
	}

	public void append(String text)
	{
		current().append(text);
	}

	public String getBuffer()
	{
		return current().toString();
	}

	public void setBuffer(String text)
	{
		// Only the current section is replaced; the other keeps its text.
		if (this.inHeader)
			this.header = new StringBuilder(text == null ? "" : text);
		else
			this.body = new StringBuilder(text == null ? "" : text);
	}

	public void writeField(String name, String value)
	{
		writeElement(name, value);
	}

	public void writeElement(String name, String value)
	{
		// The value is XML escaped and a null value gives an empty element; the name is written as
		// given.
		current().append('<').append(name).append('>')
			.append(value == null ? "" : StringUtil.escapeXml(value))
			.append("</").append(name).append('>');
	}

	/** Opens the element with the given attribute text; it is closed at the end of the body. */
	public void writeAttributes(String element, String attributes)
	{
		// The attribute text is written as given, without escaping. Only one element is tracked:
		// the last one named here is the one closed in endRequest.
		current().append('<').append(element).append(' ').append(attributes).append('>');
		this.openElement = element;
	}

	public void setCapture(boolean capture)
	{
		this.capture = capture;
	}

	/** Ends the current section. */
	public void end()
	{
		this.inHeader = false;
	}

	/**
	 * Order: declaration, envelope, header (when included and not empty), then the body. A custom
	 * body replaces the operation element, the body text and the writeAttributes element together.
	 * Example: prefix urn, operation query and namespace N give urn:query with xmlns:urn="N"
	 * around the body. The writer is not reset, so a second call gives the same text.
	 */
	public String endRequest() throws AuthException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(ENVELOPE_NS)
			.append("\" xmlns:xsi=\"").append(XSI_NS)
			.append("\" xmlns:ns=\"").append(SOBJECT_NS).append("\">");
		if (this.includeHeader && this.header.length() > 0)
			sb.append("<soapenv:Header>").append(this.header).append("</soapenv:Header>");
		sb.append("<soapenv:Body>");
		if (this.customBody != null)
		{
			sb.append(this.customBody);
		}
		else
		{
			String tag = null;
			if (this.operation != null)
			{
				tag = (this.prefix.length() > 0) ? this.prefix + ":" + this.operation : this.operation;
				sb.append('<').append(tag);
				if (this.namespace != null)
				{
					sb.append(this.prefix.length() > 0 ? " xmlns:" + this.prefix + "=\"" : " xmlns=\"")
						.append(this.namespace).append('"');
				}
				sb.append('>');
			}
			sb.append(this.body);
			// The attribute element closes inside the operation element.
			if (this.openElement != null)
				sb.append("</").append(this.openElement).append('>');
			if (tag != null)
				sb.append("</").append(tag).append('>');
		}
		sb.append("</soapenv:Body></soapenv:Envelope>");
		// Kept so getOutput and getXml return the last built request; both are null before the
		// first build.
		this.output = sb.toString();
		return this.output;
	}

	public String build() throws AuthException
	{
		return endRequest();
	}

	public String getOutput()
	{
		return this.output;
	}

	public String getXml()
	{
		return this.output;
	}

	/** The SOAP server url of the session. */
	public String getEndpoint() throws AuthException
	{
		return SessionUtil.getServerUrl(this.context);
	}

	/**
	 * Clears the request text and section; namespace, prefix, includeHeader and capture stay as
	 * set.
	 */
	public void reset()
	{
		this.operation = null;
		this.openElement = null;
		this.customBody = null;
		this.body = new StringBuilder();
		this.header = new StringBuilder();
		this.inHeader = false;
		this.output = null;
	}
}
