// Common part of the identity provider stand-ins (OktaStandIn, AdfsStandIn, OneLoginStandIn); not part of the driver.
package AlbeRix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A loopback identity provider: its users and passwords in memory, and a key pair with which it
 * signs the SAML 2.0 assertions it issues. The Salesforce org trusts its public key
 * (SalesforceStandInOAuth.trust), as an org trusts the certificate of its SSO settings.
 */
abstract class IdentityProviderStandIn implements HttpHandler
{
	final Map<String, String> users = new ConcurrentHashMap<String, String>();
	final KeyPair key;
	/** The org the assertions are for (null: the request names it). */
	final String audience;
	private HttpServer server;

	IdentityProviderStandIn(String audience) throws Exception
	{
		this.audience = audience;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		key = g.generateKeyPair();
	}

	/** Listens on 127.0.0.1 at the port (0 = a free one). */
	void listen(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The start of a main: the users args[from..] (user=password), this on port args[0], the org trusting it. */
	void start(SalesforceStandIn org, String[] args, int from) throws IOException
	{
		for (int i = from; i < args.length; i++)
			addUser(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		listen(Integer.parseInt(args[0]));
		org.oauth.trust(getPublicKey());
		System.out.println(getClass().getSimpleName() + " at " + getBaseUrl() + "; Salesforce stand-in at " + org.getBaseUrl());
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public PublicKey getPublicKey()
	{
		return key.getPublic();
	}

	public void addUser(String name, String password)
	{
		users.put(name.toLowerCase(), password);
	}

	boolean signIn(String name, String password)
	{
		return name != null && password != null && password.equals(users.get(name.toLowerCase()));
	}

	public void stop()
	{
		server.stop(0);
	}

	/** A signed assertion about the user for the audience, valid five minutes: SHA256withRSA over the text without the Signature element. */
	String assertion(String nameId, String audience) throws Exception
	{
		Instant now = Instant.now();
		String head = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" IssueInstant=\"" + now
			+ "\" Version=\"2.0\"><saml:Issuer>" + getBaseUrl() + "</saml:Issuer>";
		String rest = "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + SalesforceStandIn.esc(nameId)
			+ "</saml:NameID></saml:Subject><saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + now.plusSeconds(300)
			+ "\"><saml:AudienceRestriction><saml:Audience>" + SalesforceStandIn.esc(audience) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
			+ "</saml:Assertion>";
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key.getPrivate());
		s.update((head + rest).getBytes(StandardCharsets.UTF_8));
		// This signs the raw assertion text with only a SignatureValue, unlike XML Signature,
		// which signs a SignedInfo holding canonicalized digests.
		return head + "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignatureValue>" + Base64.getEncoder().encodeToString(s.sign())
			+ "</ds:SignatureValue></ds:Signature>" + rest;
	}

	/** A SAML response (base-64) carrying the signed assertion about the user for the audience. */
	String response(String nameId) throws Exception
	{
		return Base64.getEncoder().encodeToString(("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID()
			+ "\" Version=\"2.0\">" + assertion(nameId, audience) + "</samlp:Response>").getBytes(StandardCharsets.UTF_8));
	}

	/** The text of the first element or JSON string member (unescaped) of that name, or null. */
	static String value(String text, String name)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<|\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
		return !m.find() ? null : m.group(1) != null ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : m.group(2).replaceAll("\\\\(.)", "$1");
	}
}
