/*
 * Sends a SOAP merge request that folds one or more records into a master record. It checks the
 * three required inputs, builds the request body, sends it with the session id filled in, and then
 * walks the result nodes of the response.
 */
package AlbeRix;

public class MergeCall extends SessionUtil implements BatchAware
{
    @Override
    public String getJobName()
    {
        return null;
    }

    @Override
    public void execute(CommandContext context) throws AuthException
    {
        // Inputs are checked in order, so the first missing one is the one reported.
        if (StringUtil.isEmpty(context.getInput("objecttype")))
        {
            throw ErrorFactory.create("QueryException", "The 'objecttype' input attribute must be specified.", new Object[0]);
        }
        else if (StringUtil.isEmpty(context.getInput("masterrecordid")))
        {
            throw ErrorFactory.create("QueryException", "The 'masterrecordid' input attribute must be specified.", new Object[0]);
        }
        else if (StringUtil.isEmpty(context.getInput("recordtomergeids")))
        {
            throw ErrorFactory.create("QueryException", "The 'recordtomergeids' input attribute must be specified.", new Object[0]);
        }

        // The context is stored only after validation, so a rejected call leaves the previous
        // context in place.
        this.context = context;
        SoapRequestWriter soap = new SoapRequestWriter(context);
        soap.setIncludeHeader(true);
        soap.setNamespace(currentNamespace(context));
        soap.setOperation("merge");
        soap.setSessionXml(sessionHeaderXml(context));

        appendCallOptions(context, soap, context.getInput("calloptionsclient"));

        // Ids are comma separated; "a,b" yields two recordToMergeIds elements.
        String[] recIds = StringUtil.split(context.getInputs().getValue("recordToMergeIds"), ",");

        StringBuilder tmpInput = new StringBuilder();
        tmpInput.append("<request>");
        tmpInput.append("<masterRecord xsi:type=\"");
        tmpInput.append(context.getInput("objectType"));
        tmpInput.append("\">");
        tmpInput.append("<Id>");
        tmpInput.append(context.getInput("masterRecordId"));
        tmpInput.append("</Id>");
        tmpInput.append("</masterRecord>");

        for (String recId : recIds)
        {
            tmpInput.append("<recordToMergeIds>");
            tmpInput.append(recId);
            tmpInput.append("</recordToMergeIds>");
        }

        tmpInput.append("</request>");

        soap.setBody(tmpInput.toString());
        soap.build();

        // Any {0} in the built XML is replaced here by the XML-escaped session id before the
        // request is posted as UTF-8 text/xml.
        String payload = SoapClient.exchange(context, getServerUrl(context), "text/xml; charset=utf-8", soap.getXml().replace("{0}", StringUtil.escapeXml(getSessionId(context))));

        XmlPathNavigator xmlNav = new XmlPathNavigator();
        xmlNav.parse(payload);
        // Results are read from the mergeResponse/result elements of the SOAP body.
        walkNodes(context, xmlNav, "/soapenv:Envelope/soapenv:Body/mergeResponse/result");
    }
}
