package AlbeRix;

public class MergeCall extends SoapOperation implements BatchAware
{
    @Override
    public String getJobName()
    {
        return null;
    }

    @Override
    public void execute(ConnectorContext context) throws QueryException2
    {
        if (ApiUtils.isEmpty(context.getAttribute("objecttype")))
        {
            throw ExceptionFactory.create("QueryException", "The 'objecttype' input attribute must be specified.", new Object[0]);
        }
        else if (ApiUtils.isEmpty(context.getAttribute("masterrecordid")))
        {
            throw ExceptionFactory.create("QueryException", "The 'masterrecordid' input attribute must be specified.", new Object[0]);
        }
        else if (ApiUtils.isEmpty(context.getAttribute("recordtomergeids")))
        {
            throw ExceptionFactory.create("QueryException", "The 'recordtomergeids' input attribute must be specified.", new Object[0]);
        }

        this.context = context;
        SoapRequestWriter soap = new SoapRequestWriter(context);
        soap.setIncludeHeader(true);
        soap.setNamespace(currentNamespace(context));
        soap.setOperation("merge");
        soap.setSessionXml(sessionHeaderXml(context));

        appendCallOptions(context, soap, context.getAttribute("calloptionsclient"));

        String[] recIds = ApiUtils.split(context.getInputs().getValue("recordToMergeIds"), ",");

        StringBuilder tmpInput = new StringBuilder();
        tmpInput.append("<request>");
        tmpInput.append("<masterRecord xsi:type=\"");
        tmpInput.append(context.getAttribute("objectType"));
        tmpInput.append("\">");
        tmpInput.append("<Id>");
        tmpInput.append(context.getAttribute("masterRecordId"));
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

        String payload = soap.getXml();

        XmlPathNavigator xmlNav = new XmlPathNavigator();
        xmlNav.parse(payload);
        walkNodes(context, xmlNav, "/soapenv:Envelope/soapenv:Body/mergeResponse/result");
    }
}
