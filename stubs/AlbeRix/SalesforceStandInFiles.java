// Stand-in for the Salesforce org's files (ContentVersion / ContentDocument and the Connect REST file content over TLS); not part of the driver.
package AlbeRix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Salesforce Files of SalesforceStandIn: a created ContentVersion starts its ContentDocument (or
 * becomes the latest version of the one it names), and the Connect REST resource
 * /services/data/vNN.N/connect/files/{ContentDocumentId}/content answers the bytes of the latest
 * version to a session's Bearer token. The org serves it over TLS as the driver asks for it.
 */
class SalesforceStandInFiles
{
	/** Called for each record SOAP create adds. */
	static void created(SalesforceStandIn org, SalesforceStandIn.SObjectType o, Map<String, String> rec) throws SalesforceStandIn.Fault
	{
		if (!o.name.equals("ContentVersion"))
			return;
		String path = rec.get("PathOnClient");
		rec.put("FileExtension", (path == null || path.indexOf('.') < 0) ? null : path.substring(path.lastIndexOf('.') + 1).toLowerCase());
		String doc = rec.get("ContentDocumentId");
		Map<String, String> fields = new HashMap<String, String>();
		if (doc == null)
		{
			fields.put("Title", rec.get("Title"));
			doc = org.dml.create("ContentDocument", fields);
			rec.put("ContentDocumentId", doc);
		}
		for (Map<String, String> r : o.rows)
			if (doc.equals(r.get("ContentDocumentId")))
				r.put("IsLatest", String.valueOf(r == rec));
		fields.clear();
		fields.put("LatestPublishedVersionId", rec.get("Id"));
		org.dml.update(doc, fields);
	}

	/** GET .../connect/files/{ContentDocumentId}/content */
	static void serve(SalesforceStandIn org, HttpExchange exchange) throws IOException
	{
		if (!org.dml.bearer(exchange))
			return;
		String[] parts = exchange.getRequestURI().getPath().split("/");
		int status = 404;
		byte[] body = "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]".getBytes(StandardCharsets.UTF_8);
		if (parts.length == 8 && parts[4].equals("connect") && parts[5].equals("files") && parts[7].equals("content"))
		{
			for (Map<String, String> r : org.objects.get("contentversion").rows)
			{
				// Only the exact stored id matches here, while Salesforce also accepts the
				// 15-character form of a record id in the URL.
				if (parts[6].equals(r.get("ContentDocumentId")) && "true".equals(r.get("IsLatest")))
				{
					status = 200;
					body = Base64.getMimeDecoder().decode(r.get("VersionData") == null ? "" : r.get("VersionData"));
				}
			}
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Serves the org over TLS on the loopback port with the key of the PKCS12 keystore; stop the server when done. */
	static HttpsServer listenTls(final SalesforceStandIn org, int port, String keystore, char[] password) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		try
		{
			ks.load(in, password);
		}
		finally
		{
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				org.serve(exchange);
			}
		});
		server.start();
		return server;
	}
}
