/*
 * Parses an XML string with a namespace-aware SAX parser and forwards its events to the listener
 * through an anonymous DefaultHandler2. The handler also gets comments, because it is registered
 * as the lexical handler. Element text is buffered between events rather than passed on as it
 * arrives. Attributes are dropped, and the empty flag is always false. Parse failures reach the
 * listener as error code 2 and are then rethrown as AuthException.
 */
package AlbeRix;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A push parser: reports the events of an XML text to a BatchEventListener. characters gets the
 * whole text of an element, just before its endElement.
 */
public class XmlResponseParser
{
	private final BatchEventListener listener;
	/**
	 * Applied by the next parse call; reset turns it off.
	 */
	private boolean validating;

	public XmlResponseParser(BatchEventListener listener, Object errorHandler)
	{
		this.listener = listener;
	}

	public void reset()
	{
		this.validating = false;
	}

	public void setValidating(boolean validating)
	{
		this.validating = validating;
	}

	public void parse(String xml) throws AuthException
	{
		if (xml == null)
			throw new AuthException("XML", "No XML document to parse.");
		// Shared by all the handler callbacks of one parse.
		final StringBuilder text = new StringBuilder();
		DefaultHandler2 handler = new DefaultHandler2()
		{
			@Override
			public void startDocument()
			{
				listener.startDocument("");
			}

			@Override
			public void endDocument()
			{
				listener.endDocument("");
			}

			@Override
			public void startPrefixMapping(String prefix, String uri)
			{
				listener.startPrefixMapping(prefix, uri);
			}

			@Override
			public void endPrefixMapping(String prefix)
			{
				// SAX gives no URI when a mapping ends, so an empty one is passed.
				listener.endPrefixMapping(prefix, "");
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts)
			{
				// Clearing here drops any text that came before a child element. For
				// <a>x<b>y</b>z</a>, the listener gets "y" for b and only "z" for a.
				text.setLength(0);
				listener.startElement(uri, localName, qName, false);
			}

			@Override
			public void endElement(String uri, String localName, String qName)
			{
				// Called for every element, with an empty string when the element has no text.
				listener.characters(text.toString());
				text.setLength(0);
				listener.endElement(uri, localName, qName, false);
			}

			@Override
			public void characters(char[] ch, int start, int length)
			{
				text.append(ch, start, length);
			}

			@Override
			public void ignorableWhitespace(char[] ch, int start, int length)
			{
				listener.ignorableWhitespace(new String(ch, start, length));
			}

			@Override
			public void processingInstruction(String target, String data)
			{
				// The whole data string becomes a one-element array.
				listener.processingInstruction(target, new String[] { data });
			}

			@Override
			public void comment(char[] ch, int start, int length)
			{
				listener.comment(new String(ch, start, length));
			}

			@Override
			public void error(SAXParseException e)
			{
				// Only recoverable errors, such as validity errors while validating, arrive here,
				// as code 1, and parsing goes on.
				listener.error(1, e.getMessage());
			}
		};
		try
		{
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.setValidating(this.validating);
			SAXParser p = f.newSAXParser();
			// Registering the handler as lexical handler is what makes the comment callbacks
			// arrive.
			p.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			p.parse(new org.xml.sax.InputSource(new StringReader(xml)), handler);
		}
		catch (Exception e)
		{
			// Fatal parse errors thrown by the parser, and failures while setting it up, end up
			// here.
			listener.error(2, e.getMessage());
			throw new AuthException("XML", "The XML response could not be parsed: " + e.getMessage(), e);
		}
	}
}
