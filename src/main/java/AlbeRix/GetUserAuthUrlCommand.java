/*
 * Copies the connection settings into a row and passes it to SessionLoader.configure, then builds
 * the authorization URL from that row. The base is OAuthAuthorizationUrl, or the login server
 * followed by /services/oauth2/authorize. Then come response_type, client_id and redirect_uri,
 * plus scope and state when set. In OAuthPKCE mode a code challenge is added and the verifier is
 * output as well. The command commits a single output row with Url.
 */
package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Builds the OAuth authorization URL the user opens to grant access.
 */
public class GetUserAuthUrlCommand implements BatchAware
{
  @Override
  public void execute(CommandContext context) throws AuthException
  {
    DataRow settings = new DataRow();
    StringUtil.copySettings(context.getSettings(), settings, false);
    SessionLoader.configure(context, settings);
    // the implicit grant puts the access token itself in the callback
    String url = StringUtil.orDefault(settings.get("OAuthAuthorizationUrl"), OAuthHelper.loginServer(settings.get("loginurl"), false) + "/services/oauth2/authorize")
      + "?response_type=" + (StringUtil.equalsIgnoreCase(settings.get("Grant_Type"), "Implicit") ? "token" : "code")
      + "&client_id=" + SamlBuilder.encode(settings.get("consumer_key"))
      + "&redirect_uri=" + SamlBuilder.encode(settings.get("callback_url"));
    if (!StringUtil.isEmpty(settings.get("Scope")))
      url += "&scope=" + SamlBuilder.encode(settings.get("Scope"));
    if (!StringUtil.isEmpty(settings.get("State")))
      url += "&state=" + SamlBuilder.encode(settings.get("State"));
    if (StringUtil.equalsIgnoreCase(settings.get("AuthScheme"), "OAuthPKCE"))
    {
      // the verifier (128 random characters unless given) goes back with the code; its SHA-256 goes in the URL
      String verifier = settings.get("PKCEVerifier");
      if (StringUtil.isEmpty(verifier))
      {
        // 96 is a multiple of 3, so unpadded base64url gives exactly 128 characters with nothing
        // dropped.
        byte[] random = new byte[96];
        new SecureRandom().nextBytes(random);
        verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
      }
      try
      {
        // The challenge is SHA-256 over the verifier's ASCII bytes; its 32 bytes encode to 43
        // unpadded base64url characters.
        url += "&code_challenge=" + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
          .digest(verifier.getBytes(StandardCharsets.US_ASCII))) + "&code_challenge_method=S256";
      }
      catch (NoSuchAlgorithmException e)
      {
        // A runtime without SHA-256 surfaces as an "OAuth" AuthException.
        throw new AuthException("OAuth", e.getMessage(), e);
      }
      // A given PKCEVerifier is passed through unchanged; otherwise each call outputs a new random
      // one.
      context.setOutput("PKCEVerifier", verifier);
    }
    context.setOutput("Url", url);
    context.commit();
  }
}
