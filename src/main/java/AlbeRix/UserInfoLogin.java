package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;

public class UserInfoLogin extends SessionUtil implements BatchAware, SoapResultSink
{
    private String errorCode = null;
    private String errorMessage = null;
    private String serverUrl = null;
    
    // If configured, will allow a reduced version of the response
    private String orgId;
    private String orgName;
    private String sessionId;
    private String loginUrl;
    private String sandbox;
    private boolean basicInfoOnly;

    @Override
    public String getName()
    {
        return null;
    }
    
    @Override
    public void login(CommandContext context) throws AuthException
    {
        this.context = context;
        sessionId = getSessionId(context);
        loginUrl = getServerUrl(context);
        sandbox = context.getString("sandbox");
        // loginUrl is checked before any other work, so a blank value fails before basic info or
        // the SOAP call.
        if (StringUtil.isBlank(loginUrl))
        {
            throw ErrorFactory.create("LoginException", 
                "Login failed: LoginUrl is required.", new Object[0]);
        }

        // If we only need basic information, then just return it direct from the connection object
        basicInfoOnly = StringUtil.toBoolean(context.getString("BasicInfoOnly"), false);
        if (basicInfoOnly)
        {
            SessionInfo session = ((ConnectionConfig)context.getObject("connection")).getSessionInfo();
            orgId = (String)FieldUtils.getAttribute(session, "_sforganizationid");
            orgName = (String)FieldUtils.getAttribute(session, "_sforganizationname");

            // Basic info is answered straight from the session only when both organization fields
            // are present. Otherwise the code falls through to the full SOAP call.
            if (!StringUtil.isBlank(orgId) && !StringUtil.isBlank(orgName))
            {
                writeOrganizationInfo(context);
                return;
            }
        }

        // Build a SOAP request for getUserInfo
        SoapRequestWriter sw = new SoapRequestWriter(context);
        sw.setIncludeHeader(true);
        sw.setNamespace(currentNamespace(context));
        sw.setPrefix("");
        sw.beginCall("getUserInfo");
        sw.setSessionHeader(sessionHeaderXml(context));
        appendCallOptions(context, sw, context.getString("calloptionsclient"));
        sw.end();
        String soapRequest = sw.build();
        // serverUrl comes from the request writer, while the basic-info output reports loginUrl
        // instead.
        serverUrl = sw.getEndpoint();

        SoapClient client = new SoapClient(context);
        client.setContentType("text/xml; charset=utf-8");

        // Set expressions to use when a SOAP error occurs
        final String BODY_PATH = "/soapenv:Envelope/soapenv:Body";
        Hashtable faultExpressions = new Hashtable();
        // Fault fields are mapped to the errorcode and exceptionMessage columns that
        // handleErrorRow reads.
        faultExpressions.put(BODY_PATH + "/soapenv:Fault/faultcode", "errorcode");
        faultExpressions.put(BODY_PATH + "/soapenv:Fault/faultstring", "exceptionMessage");
        
        // Submit the request; each result row is passed back to this object
        client.setResultSink(this);
        String resultPath = BODY_PATH + "/getUserInfoResponse/result";
        client.parse(soapRequest, faultExpressions, resultPath, true);
        
        // If any SOAP error occurred processing the query, then throw an exception
        if (errorCode != null)
            throw new AuthException("GetUserInformation", errorMessage);
    }

    public void writeOrganizationInfo(CommandContext context) throws AuthException
    {
        // Writes one output row from fields that have already been collected, then commits it.
        context.getOutputRow().select("*");
        context.setOutput("OrganizationName", orgName);
        context.setOutput("OrganizationId",   orgId);
        context.setOutput("SessionID", sessionId);
        context.setOutput("ServerURL", loginUrl);
        context.setOutput("Sandbox", sandbox);
        context.commit();
    }

    @Override
    public void handleResults(ArrayList<DataRow> rows) throws AuthException
    {
        // Nothing to do here
    }
    
    @Override
    public void handleErrorRow(CommandContext context) throws AuthException
    {
        DataRow row = context.getOutputRow();

        // Keep track of any error message from SOAP
        if (row.get("errorcode") != null)
        {
            errorCode = row.get("errorcode");
            errorMessage = row.get("exceptionMessage");
            if (StringUtil.isBlank(errorMessage))
            {
                errorMessage = "Could not get UserInformation from Salesforce. Error Code: "
                    + errorCode;
            }
        }
        else
        {
            // If we only collected basic information, then use it and exit without error
            if (basicInfoOnly)
            {
                orgId = row.get("organizationId");
                orgName = row.get("organizationName");
                writeOrganizationInfo(context);
                return;
            }

            // Since a SOAP error did not occur, then this is the user Info record
            listProcedureParams(context, null, "GetUserInformation");
            row.put("SessionID", sessionId);
            row.put("ServerURL", serverUrl);
            row.put("Sandbox", sandbox);
            context.commit();
        }
    }
}
