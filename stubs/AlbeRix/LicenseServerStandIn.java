// Stand-in for the licence server; it ALWAYS refuses (no licence or key is ever issued); not part of the driver.
package AlbeRix;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback licence server that answers every activation or trial request with HTTP 403 and
 * the reason, naming what was asked. Run: java AlbeRix.LicenseServerStandIn <port>
 */
public class LicenseServerStandIn implements HttpHandler
{
	private HttpServer server;

	public static LicenseServerStandIn start(int port) throws java.io.IOException
	{
		LicenseServerStandIn s = new LicenseServerStandIn();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws java.io.IOException
	{
		System.out.println("Licence server stand-in at " + start(Integer.parseInt(args[0])).getUrl());
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/license";
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws java.io.IOException
	{
		String request = SalesforceStandIn.readAll(exchange.getRequestBody());
		String what = request.contains("ProductKey=") ? "The product key cannot be activated" : "A trial licence cannot be installed";
		SalesforceStandIn.reply(exchange, 403, "text/plain", what + ": this licence server issues no licences.");
	}
}
