package AlbeRix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
      + "&client_id=" + URLEncoder.encode(StringUtil.orDefault(settings.get("consumer_key"), ""), StandardCharsets.UTF_8)
      + "&redirect_uri=" + URLEncoder.encode(settings.get("callback_url"), StandardCharsets.UTF_8);
    if (!StringUtil.isEmpty(settings.get("Scope")))
      url += "&scope=" + URLEncoder.encode(settings.get("Scope"), StandardCharsets.UTF_8);
    if (!StringUtil.isEmpty(settings.get("State")))
      url += "&state=" + URLEncoder.encode(settings.get("State"), StandardCharsets.UTF_8);
    context.setOutput("Url", url);
    context.commit();
  }
}
