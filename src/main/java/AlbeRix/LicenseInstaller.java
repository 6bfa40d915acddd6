package AlbeRix;

import java.nio.charset.StandardCharsets;

/**
 * The coreInstallLicense operation of SYS_ACTIVATELICENSE (ProductKey) and SYS_INSTALLTRIALLICENSE
 * (Name, Email): asks the licence server of the LicenseServerURL property to issue the licence
 * for FileLocation. Only a licence the server issues is written; a refusal is thrown with the
 * server's message.
 */
public class LicenseInstaller implements BatchAware
{
    @Override
    public void execute(CommandContext context) throws AuthException
    {
        ConnectionConfig connection = (ConnectionConfig) context.getAttribute("connection");
        String server = connection.getProperty("LicenseServerURL");
        // Checked before any input is read, so no request is sent without a server.
        if (StringUtil.isEmpty(server))
            throw new AuthException("License", "The licence cannot be installed: no licence server is set (LicenseServerURL).");
        StringBuilder body = new StringBuilder();
        String[] names = { "ProductKey", "Name", "Email" };
        // Only non-empty inputs go in, form-encoded and joined by &; e.g. Name=a and Email=b give
        // "Name=a&Email=b".
        for (int i = 0; i < names.length; i++)
        {
            if (!StringUtil.isEmpty(context.getInput(names[i])))
                body.append(body.length() == 0 ? "" : "&").append(names[i]).append('=').append(SamlBuilder.encode(context.getInput(names[i])));
        }
        String licence;
        try
        {
            licence = SsoResponse.post(context, server, "application/x-www-form-urlencoded", body.toString(), null);
        }
        catch (RequestException e)
        {
            throw new AuthException("License", "The licence server refused the licence: " + StringUtil.getMessage(e), e);
        }
        // Reached only when the post succeeded; a refusal leaves FileLocation untouched.
        MetadataCommand.write(context, context.getInput("FileLocation"), licence.getBytes(StandardCharsets.UTF_8));
        context.setOutput("Success", "true");
        context.commit();
    }
}
