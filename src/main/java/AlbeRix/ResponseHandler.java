package AlbeRix;

import java.util.Vector;

/**
 * Turns a Bulk API 1.0 batch result into output rows: a CSV result (Id, Success, Created, Error)
 * gives one row per record, a result-list one row per result id. An error is kept for getError.
 */
public class ResponseHandler
{
	private final CommandContext context;
	private Exception error;

	public ResponseHandler(CommandContext context)
	{
		this.context = context;
	}

	public Exception getError()
	{
		return this.error;
	}

	public void handleResponse(String body)
	{
		try
		{
			// A null or blank body writes no rows and leaves the error unset.
			if (body == null || body.trim().length() == 0)
				return;
			// After trimming, a leading '<' marks XML. Anything else is parsed as CSV.
			if (body.trim().startsWith("<"))
				writeResultList(body);
			else
				writeCsv(body);
		}
		catch (Exception e)
		{
			// Failures are kept, not thrown. Rows written before the failure stay written.
			this.error = e;
		}
	}

	private void writeResultList(String body) throws AuthException
	{
		org.w3c.dom.Element root = SoapClient.read(body).getDocumentElement();
		if ("results".equals(XPathReader.localName(root)))
		{
			// DML results: one row per result, nested errors as errors_message, errors_statuscode, ...
			for (org.w3c.dom.Node result = root.getFirstChild(); result != null; result = result.getNextSibling())
			{
				// Skips whitespace text and comments between result elements.
				if (result.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
					continue;
				for (org.w3c.dom.Node c = result.getFirstChild(); c != null; c = c.getNextSibling())
				{
					// A child with element children is walked over those children, each prefixed
					// "errors_". A leaf child yields one value under its own name: e starts at c
					// and the loop stops after that one step.
					for (org.w3c.dom.Node e = SoapClient.hasElementChildren(c) ? c.getFirstChild() : c; e != null; e = (e == c) ? null : e.getNextSibling())
					{
						if (e.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
							this.context.putResult(((e == c) ? "" : "errors_") + XPathReader.localName(e), e.getTextContent());
					}
				}
				this.context.endRow();
			}
			return;
		}
		// Any other XML root is read as a result-list, one row per child.
		XPathReader reader = new XPathReader(null, this);
		reader.load(body);
		int n = reader.count();
		// Child positions in the selector are 1-based.
		for (int i = 1; i <= n; i++)
		{
			reader.select("/result-list/[" + i + "]");
			this.context.putResult(reader.getCurrentName(), reader.getText());
			this.context.endRow();
		}
	}

	private void writeCsv(String body) throws Exception
	{
		CsvParser parser = new CsvParser(body, ",", "\n", true);
		Vector rows = parser.readRows(0, -1);
		if (rows == null || rows.isEmpty())
			return;
		// The first CSV row holds the column names; every later row is data.
		Vector headers = (Vector) rows.get(0);
		for (int i = 1; i < rows.size(); i++)
		{
			Vector row = (Vector) rows.get(i);
			// A row longer or shorter than the header is cut to the shorter of the two.
			for (int c = 0; c < headers.size() && c < row.size(); c++)
				// the Error column is the record's error message
				this.context.putResult("Error".equals(headers.get(c)) ? "errors_message" : (String) headers.get(c), (String) row.get(c));
			this.context.endRow();
		}
	}
}
