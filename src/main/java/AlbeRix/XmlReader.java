/*
 * Sends an HttpRequest built from the session, with the stored body, and parses the JSON response
 * with JsonResultParser.readJson. It then walks the result recursively and sets each leaf on the
 * InputSource under a slash path. With no InputSource, or with a null or blank response, the
 * request is still sent but nothing is emitted.
 */
package AlbeRix;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sends a REST request described by a SessionContext and hands every leaf value of the JSON
 * response to the InputSource under its path (root "json"; list elements as [n], from 1).
 */
public class XmlReader
{
	private final SessionContext session;
	private final InputSource source;
	/**
	 * Sent with every call, whatever the HTTP method, until it is replaced.
	 */
	private String body;

	public XmlReader(SessionContext session, InputSource source, String decoderReplacement)
	{
		this.session = session;
		this.source = source;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void get() throws AuthException
	{
		call("GET");
	}

	public void post() throws AuthException
	{
		call("POST");
	}

	public void patch() throws AuthException
	{
		call("PATCH");
	}

	public void delete() throws AuthException
	{
		call("DELETE");
	}

	private void call(String method) throws AuthException
	{
		HttpRequest request = new HttpRequest(this.session);
		request.setBody(this.body);
		String response = request.execute(method);
		if (this.source == null || response == null || response.trim().length() == 0)
			return;
		emit(JsonResultParser.readJson(response), "/json");
	}

	private void emit(Object node, String path) throws AuthException
	{
		if (node instanceof Map)
		{
			Iterator<?> it = ((Map<?, ?>) node).entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
				// Object keys become path steps in the map's iteration order. For example,
				// {"a":[{"b":"x"}]} sets "/json/a/[1]/b" to "x".
				emit(e.getValue(), path + "/" + e.getKey());
			}
		}
		else if (node instanceof List)
		{
			List<?> list = (List<?>) node;
			for (int i = 0; i < list.size(); i++)
				emit(list.get(i), path + "/[" + (i + 1) + "]");
		}
		else
		{
			// Every leaf is cast to String, so readJson's leaf values must be strings or null.
			this.source.setValue(path, (String) node);
		}
	}
}
