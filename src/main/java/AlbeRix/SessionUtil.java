/*
 * Builds SOAP requests for record operations, sends them and turns failed result rows into one
 * thrown error, with helpers for namespaces, headers, URLs, text cleanup and stored-procedure
 * output. sendOperation and sendCall write a request, register this object as the result sink and
 * call SoapClient.send. Each result row then reaches handleErrorRow, which forwards good rows and
 * collects failures into errorBuffer. The caller throws once sending is done. Both send methods
 * reset errorBuffer, soapErrorSeen and throwSoapErrors, and handleErrorRow reads them, so one
 * instance should not send two requests at once. Most static helpers read their settings from the
 * "connection" attribute of the context.
 */
package AlbeRix;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SessionUtil extends BaseConnectorAction implements SoapResultSink{

	/**
	 * Holds "code:message. " for each failed row of the current request; it is replaced with an
	 * empty builder before each send.
	 */
	StringBuilder errorBuffer = new StringBuilder();

	/**
	 * Copied from the throwsoaperrors input, which defaults to true, before each send; when false,
	 * handleErrorRow forwards every row.
	 */
	boolean throwSoapErrors = false;
	boolean soapErrorSeen = false;

	/**
	 * Static, so the constructor's assignment of "" affects every instance, not just the one being
	 * built.
	 */
	public static String sslOutputDescriptor = "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />" +
	"<output name=ssl:subject         desc='The subject of the SSL certificate.' />" +
	"<output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/>" +
	"<output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/>" +
	"<output name=ssl:issuer           desc='The issuer of the SSL certificate.' />" +
	"<output name=ssl:publickey        desc='The public key of the certificate.'/>" +
	"<output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/>" +
	"<output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/>" +
	"<output name=ssl:subject          desc='The subject of the SSL certificate.' />";



	public SessionUtil () {

		sslOutputDescriptor = "";

		init(false);

	}

	/**
	 * Builds one operation from action and the object type, adds session, AllOrNone and
	 * CallOptions headers, sends it, and throws the failures collected by handleErrorRow. Any
	 * action other than the six handled here throws before anything is sent.
	 */
	public void sendOperation (CommandContext context, SoapRequestWriter writer, String action, String type)
	throws AuthException {

		writer.setNamespace(currentNamespace(context));

		writer.startBody ("");

		String resultPath = null;

		boolean writtenNew = false;
		boolean usingCustomSoapBody = false;

		// A non-empty soapbody input replaces the generated operation, but each branch still sets
		// resultPath, so responses are parsed the same way.
		if (!StringUtil.isEmpty(context.getInput("soapbody"))) {
			writer.writeSoapBody(context.getInput("soapbody"));
			usingCustomSoapBody = true;
		}

		//
		// Insert
		//

		if (action.equals("add")) {

			if (!usingCustomSoapBody) {

				// writtenNew becomes true as soon as any new:* input has at least one value; then
				// rows are written by writeRowsAsSObjects.
				String[] colNames = context.getInputs().getNames("new:*");

				for (int i = 0; i < colNames.length; i++) {
					if (context.getInputCount(colNames[i]) <= 0 ) {
						continue;
					}
					writtenNew = true;
					break;
				}

				writer.startOperation ("create");

				if (writtenNew) {
					writeRowsAsSObjects(context, writer, type);
				} else if (!StringUtil.isEmpty(context.getInput("XMLBatchContent")) && !useRawBatch) {
					writer.append(context.getInput("XMLBatchContent"));
				} else {
					writeSObjects(context, writer, type);
				}
			}

			resultPath = "/soapenv:Envelope/soapenv:Body/createResponse/result";

			//
			// Update
			//

		} else if (action.equals("update")) {

			if (!usingCustomSoapBody) {

				writer.startOperation ("update");

				// Exactly one id writes a single sObject preceded by its Id element; with any
				// other count writeRowsAsSObjects pairs ids with rows and rejects a mismatch.
				if (context.getInputCount("id") == 1) {
					writer.append("<ns:Id>"+StringUtil.escapeXml(context.getInput("id"))+"</ns:Id>");
					writeSObjects(context, writer, type);
				} else {
					writeRowsAsSObjects(context, writer, type);
				}
			}

			resultPath = "/soapenv:Envelope/soapenv:Body/updateResponse/result";

			//
			// Upsert
			//

		} else if (action.equals("upsert")) {

			if (!usingCustomSoapBody) {

				String[] colNames = context.getInputs().getNames("new:*");

				for (int i = 0; i < colNames.length; i++) {
					if (context.getInputCount(colNames[i]) <= 0 ) {
						continue;
					}
					writtenNew = true;
					break;
				}

				writer.startOperation ("upsert");
				// externalidcolumn names the field the server matches on to decide between insert
				// and update.
				writer.writeField ("externalIDFieldName", context.getInput("externalidcolumn"));

				if (writtenNew) {
					writeRowsAsSObjects(context, writer, type);
				} else {
					writeSObjects(context, writer, type);
				}
			}

			resultPath = "/soapenv:Envelope/soapenv:Body/upsertResponse/result";

			//
			// Delete
			//

		} else if (action.equals("delete")) {

			// isUndelete switches both the operation name and the response path read below; it
			// defaults to false.
			boolean isUndelete = StringUtil.toBoolean(context.getInput("isUndelete"),false);

			if (!usingCustomSoapBody) {

				writer.startOperation (isUndelete ? "undelete" : "delete");

				// One ids element is written per id value, so deleting three records sends three
				// ids elements in one call.
				for (int i = 0; i < context.getInputCount("id"); i++) {
					writer.writeElement("ids", context.getInputValue("id", i));
				}

				if (context.getInputCount("id") > 1) {
					writtenNew = true;
				}
			}

			resultPath = "/soapenv:Envelope/soapenv:Body/deleteResponse/result";

			if (isUndelete) {
				resultPath = "/soapenv:Envelope/soapenv:Body/undeleteResponse/result";
			}

			//
			// Query
			//	

		} else if (action.equals("query")) {

			if (!usingCustomSoapBody) {

				writer.startOperation ("query");

				// QueryOptions is spliced onto the buffer right after the operation start, ahead
				// of queryString, and is skipped when batchsize is empty.
				if (!StringUtil.isEmpty(context.getInput("batchsize"))) {
					String body = writer.getBuffer();
					writer.setBuffer(body+"<QueryOptions><batchSize>"+StringUtil.escapeXml(context.getInput("batchsize"))+"</batchSize></QueryOptions>");
				}

				writer.writeElement("queryString",context.getInput("query"));

			}
			resultPath = "/soapenv:Envelope/soapenv:Body/queryResponse/result/records";

			//
			// GetDeleted
			//	

		} else if (action.equals("getDeleted")) {


			if (!usingCustomSoapBody) {

				writer.startOperation ("getDeleted");

				writer.writeElement("sObjectType", type);
				writer.writeElement("startDate", context.getInput("startdate"));
				writer.writeElement("endDate", context.getInput("enddate"));

			}
			resultPath = "/soapenv:Envelope/soapenv:Body/getDeletedResponse/result/deletedRecords";

		} else {
			throw ErrorFactory.create("SoapException", "Invalid action type.");
		}

		// The headers are appended to the buffered text after the body has been written, then the
		// whole buffer is written back with setBuffer.
		writer.setHeaderNamespace(currentNamespace(context));

		String body = writer.getBuffer();
		body += sessionHeaderXml(context);

		// The header is added only when AllOrNone parses as true, so "true" gives
		// <allOrNone>true</allOrNone> and "false" or an unparsable value adds nothing.
		if (!StringUtil.isEmpty(context.getInput("AllOrNone"))
				&& StringUtil.toBoolean(context.getInput("AllOrNone"),false)) {
			body += "<AllOrNoneHeader><allOrNone>"+StringUtil.toBoolean(context.getInput("AllOrNone"),false)+"</allOrNone></AllOrNoneHeader>";
		}

		if (!StringUtil.isEmpty(context.getInput("calloptionsclient"))) {
			body += callOptionsXml(context,context.getInput("calloptionsclient"));
		}

		writer.setBuffer(body);

		// Capture is on only around endRequest, so getOutput returns the finished request text to
		// send.
		writer.setCapture(true);
		writer.endRequest();

		String data = writer.getOutput();
		writer.setCapture(false);

		// The error state is cleared before sending because handleErrorRow appends to it for each
		// result row.
		errorBuffer = new StringBuilder();
		soapErrorSeen=false;

		throwSoapErrors = StringUtil.toBoolean(context.getInput("throwsoaperrors"),true);

		SoapClient client = new SoapClient(context);
		client.setContentType("text/xml; charset=utf-8");
		client.setResultSink(this);

		// Result rows found at resultPath are handed back to this object as the result sink.
		client.send(data, null, resultPath, true);

		// Failures are thrown only after every row has been processed, as one message joining all
		// of them.
		if (soapErrorSeen && throwSoapErrors) {
			throw new UserInputException(errorBuffer.toString());
		}

		namespace = writer.getNamespace();
		// The writer's namespace and header are kept in fields before reset clears the writer for
		// reuse.
		header = writer.getHeader();

		writer.reset();		
	}

	/**
	 * Sends the call (its body in the session's namespace); the rows at resultPath under the
	 * call's result go through handleErrorRow, and failed ones are thrown as sendOperation does.
	 */
	protected void sendCall(CommandContext context, String operation, String body, String resultPath) throws AuthException {
		// Unlike sendOperation, the request is built from a fresh writer with the header included,
		// and the caller supplies the body text.
		SoapRequestWriter writer = new SoapRequestWriter(context);
		writer.setIncludeHeader(true);
		writer.setNamespace(currentNamespace(context));
		writer.beginCall(operation);
		// The session header carries the {0} placeholder written by sessionHeaderXml.
		writer.setSessionHeader(sessionHeaderXml(context));
		appendCallOptions(context, writer, context.getInput("calloptionsclient"));
		writer.setBody(body);
		errorBuffer = new StringBuilder();
		soapErrorSeen = false;
		throwSoapErrors = StringUtil.toBoolean(context.getInput("throwsoaperrors"), true);
		SoapClient client = new SoapClient(context);
		client.setContentType("text/xml; charset=utf-8");
		client.setResultSink(this);
		// The response path is built from the operation name; for operation "merge" and an empty
		// resultPath it is /soapenv:Envelope/soapenv:Body/mergeResponse/result.
		client.send(writer.build(), null, "/soapenv:Envelope/soapenv:Body/" + operation + "Response/result" + resultPath, true);
		if (soapErrorSeen && throwSoapErrors) {
			throw new UserInputException(errorBuffer.toString());
		}
	}

	/**
	 * Left empty because rows are handled one at a time in handleErrorRow.
	 */
	@Override
	public void handleResults(ArrayList<DataRow> rows) throws AuthException {
	}

	/**
	 * A row is a failure when it has errors_statuscode, throwSoapErrors is on and success does not
	 * parse as true. Its text is appended, for example "CODE:bad value. ", and it is not
	 * forwarded. Every other row is forwarded.
	 */
	@Override
	public void handleErrorRow (CommandContext context) throws AuthException {
		DataRow row = context.getOutputRow();
		String status = row.getValue("errors_statuscode");
		if (status != null && throwSoapErrors) {
			String success = row.getValue("success");
			if (!StringUtil.toBoolean(success, false)) {
				soapErrorSeen = true;
				errorBuffer.append(status);
				String message = row.getValue("errors_message");
				if (!StringUtil.isEmpty(message)) {
					errorBuffer.append(":").append(message);
				}
				errorBuffer.append(". ");
			} else {
				//Success row, so forward it back
				context.forwardRow();
			}
		} else {
			//Row did not contain any error information, so forward it back
			context.forwardRow();
		}
	}

	/**
	 * Writes one sObject whose xsi:type comes from type, using the first value of each distinct
	 * new:* input. An empty value becomes a fieldsToNull entry. The element name is the input name
	 * after its four-character "new:" prefix, so new:Name set to "A&B" gives
	 * <ns:Name>A&amp;B</ns:Name>.
	 */
	public void writeSObjects(CommandContext context, SoapRequestWriter writer, String type) throws AuthException {
		String attrs = "xmlns:xsi='"
			+ "http://www.w3.org/2001/XMLSchema-instance"
			+ "' xsi:type='ns:"
			+ type
			+ "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'";

		writer.writeAttributes("sObjects", attrs);

		String[] colNames = StringUtil.distinct(context.getInputs().getNames("new:*"));

		for (int i = 0; i < colNames.length; i++) {

			String colName = colNames[i];
			if (StringUtil.isEmpty(context.getInput(colName))) {
				writer.append("<ns:fieldsToNull>"
						+ StringUtil.escapeName(colName.substring(4))
						+ "</ns:fieldsToNull>");
			} else {
				// Values of names ending in __r are written without escaping so that they can
				// carry nested XML.
				writer.append("<ns:"
						+ StringUtil.escapeName(colName.substring(4))
						+ ">"
						+ (colName.endsWith("__r") ? context.getInput(colName) : 
							StringUtil.escapeXml(context.getInput(colName)))
							+ "</ns:" + StringUtil.escapeName(colName.substring(4)) + ">");
			}
		}

		// The i-th values of the four polymorphic* inputs are read in parallel, each set giving
		// one relationship element that refers to its target by an external id field.
		int polymorphicRelationshipCount = context.getInputs().getCount("polymorphicRelationshipName");
		for (int i = 0; i < polymorphicRelationshipCount; i++) {

			String relationshipName = StringUtil.escapeName(context.getInputs().getValue("polymorphicRelationshipName", i));
			String fieldValue = StringUtil.escapeXml(context.getInputs().getValue("polymorphicFieldValue", i));
			String fieldType = StringUtil.escapeXml(context.getInputs().getValue("polymorphicFieldType", i));
			String externalIdField = StringUtil.escapeName(context.getInputs().getValue("polymorphicExternalFieldName", i));

			writer.append("<ns:" + relationshipName + " xsi:type='ns:" + fieldType + "'> " +
					"<ns:"+externalIdField+">" + fieldValue + "</ns:"+externalIdField+">" +
					"</ns:" + relationshipName + ">");

		}

		// fileData is appended as given and takes precedence; otherwise a non-empty file input is
		// read and converted by inflateToString.
		if(StringUtil.isEmpty(context.getInput("fileData"))){
			if (!StringUtil.isEmpty(context.getInput("file")))
				writer.append("<ns:Body>" + inflateToString(context, context.getInput("file")) + "</ns:Body>");
		} else {
			writer.append("<ns:Body>" + context.getInput("fileData") + "</ns:Body>");
		}
	}


	/**
	 * Writes one sObject per row, where the row count is the largest value count among the new:*
	 * inputs.
	 */
	public void writeRowsAsSObjects(CommandContext context, SoapRequestWriter writer, String type) throws AuthException {

		String[] colNames = context.getInputs().getNames("new:*");

		boolean hasRelation[] = new boolean[colNames.length];

		int count = 0;

		for (int i = 0; i < colNames.length; i++) {

			if (context.getInputCount(colNames[i]) > count) {
				count = context.getInputCount(colNames[i]);
			}

			// Values of relation columns, ending in __r or @cdata_relation, are written unescaped
			// in the loop below.
			hasRelation[i] = colNames[i].endsWith("__r")
			|| colNames[i].endsWith("@cdata_relation");
		}

		boolean singleID = false;
		// More than one id must match the row count, so 3 rows with 3 ids give each sObject its
		// Id, while 3 rows with 2 ids throw. One id or none writes no Id element here.
		if (context.getInputCount("id") > 1
				&& context.getInputCount("id") == count) {
			singleID = true;
		} else if (context.getInputCount("id") > 1
				&& context.getInputCount("id") != count) {
			throw ErrorFactory.create("QueryException", "The number of input rows does not match the number of input id's! Please make sure that there is an id for each updated row.");
		}

		String startRecord = "<sObjects xmlns:xsi='"
			+ "http://www.w3.org/2001/XMLSchema-instance" + "' xsi:type='ns:"
			+ type + "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>";

		for (int i = 0; i < count; i++) {

			// start input record
			writer.append(startRecord);

			if (singleID) {
				writer.append("<ns:Id>"+StringUtil.escapeXml(context.getInputValue("id",i))+"</ns:Id>");
			}

			for (int j = 0; j < colNames.length; j++) {

				// Columns with fewer values than the current row index are skipped for that row
				// instead of failing.
				if (context.getInputCount(colNames[j]) <= i) {
					continue;
				}

				String colName = colNames[j];
				String colValue = context.getInputValue(colName, i);

				if (StringUtil.isEmpty(colValue)) {
					// An empty value is nulled only when the matching null:<field> input has a
					// value at this row equal to "true"; otherwise the field is left out.
					if (context.getInputCount("null:"+colName.substring(4)) > i
							&& !StringUtil.isEmpty(context.getInputValue("null:"+colName.substring(4), i))
							&& context.getInputValue("null:"+colName.substring(4), i).equals("true")){
						writer.append("<ns:fieldsToNull>"
								+ StringUtil.escapeName(colName.substring(4))
								+ "</ns:fieldsToNull>");
					}
				} else {
					// The @cdata_relation suffix is removed from the element name, so
					// new:Acct@cdata_relation is written as <ns:Acct>.
					if (hasRelation[j] && colNames[j].endsWith("@cdata_relation")) {
						colName = colNames[j].substring(0,
								colNames[j].indexOf("@cdata_relation"));
					}
					writer.append("<ns:"
							+ StringUtil.escapeName(colName.substring(4))
							+ ">"
							+ (hasRelation[j] ? colValue : StringUtil
									.escapeXml(colValue)) + "</ns:"
									+ StringUtil.escapeName(colName.substring(4)) + ">");
				}
			}

			// The polymorphic elements use index j, not the row index, so every row repeats the
			// same relationship elements.
			int polymorphicRelationshipCount = context.getInputs().getCount("polymorphicRelationshipName");
			for (int j = 0; j < polymorphicRelationshipCount; j++) {

				String relationshipName = StringUtil.escapeName(context.getInputs().getValue("polymorphicRelationshipName", j));
				String fieldValue = StringUtil.escapeXml(context.getInputs().getValue("polymorphicFieldValue", j));
				String fieldType = StringUtil.escapeXml(context.getInputs().getValue("polymorphicFieldType", j));
				String externalIdField = StringUtil.escapeName(context.getInputs().getValue("polymorphicExternalFieldName", j));

				writer.append("<ns:" + relationshipName + " xsi:type='ns:" + fieldType + "'> " +
						"<ns:"+externalIdField+">" + fieldValue + "</ns:"+externalIdField+">" +
						"</ns:" + relationshipName + ">");
			}
			writer.append("</sObjects>");
		}
		// The Body element is appended once, after all sObjects have been closed.
		if(StringUtil.isEmpty(context.getInput("fileData"))){
			if (!StringUtil.isEmpty(context.getInput("file")))
				writer.append("<ns:Body>" + inflateToString(context, context.getInput("file")) + "</ns:Body>");
		} else {
			writer.append("<ns:Body>" + context.getInput("fileData") + "</ns:Body>");
		}
	}

	/**
	 * Appends nothing when calloptions is empty.
	 */
	public static void appendCallOptions(CommandContext context, SoapRequestWriter writer, String calloptions) throws AuthException {
		if (!StringUtil.isEmpty(calloptions)) {
			String body = writer.getBuffer();
			writer.setBuffer(body+callOptionsXml(context,calloptions));
		}
	}
	public static String toolingNamespace(boolean useToolingApi) throws AuthException {
		return useToolingApi ? "urn:tooling.soap.sforce.com" : "urn:enterprise.soap.sforce.com";
	}

	/**
	 * Picks the tooling namespace when the connection's usetoolingapi property is true, otherwise
	 * the enterprise one.
	 */
	public static String currentNamespace(CommandContext context) throws AuthException {
		ConnectionConfig conn = (ConnectionConfig) context.getAttribute("connection");
		return toolingNamespace(conn.getBooleanProperty("usetoolingapi", false));
	}

	/**
	 * {0} is left in the XML as a literal placeholder for the session id.
	 */
	public static String sessionHeaderXml(CommandContext context) throws AuthException {
		return "<SessionHeader xmlns=\""+currentNamespace(context)+"\"><sessionId>{0}</sessionId></SessionHeader>";
	}

	public static String callOptionsXml(CommandContext context, String clientValue) throws AuthException {
		return "<CallOptions xmlns=\""+currentNamespace(context)+"\"><client>" + StringUtil.escapeXml(clientValue) + "</client></CallOptions>";
	}

	/**
	 * Swaps the path marker for the metadata one, so a url containing /Soap/c/V becomes /Soap/m/V;
	 * the tooling api swaps /T/ instead.
	 */
	public static String toMetadataUrl(CommandContext context, String serverUrl) throws AuthException {
		ConnectionConfig conn = (ConnectionConfig) context.getAttribute("connection");
		return conn.getBooleanProperty("usetoolingapi", false) ?
				StringUtil.replace(serverUrl, "/T/","/m/") :
					StringUtil.replace(serverUrl, "/c/","/m/");
	}

	/**
	 * Returns null when reading the input throws.
	 */
	public static String decoderReplacement(CommandContext context) {
		try {
			return context.getInput("decoderReplacementString");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stays false in the shown code, so a non-empty XMLBatchContent is used by sendOperation.
	 */
	private boolean useRawBatch = false; 

	/**
	 * True when authscheme matches one of the listed names, or when it is "auto", initiateoauth is
	 * set and either user or password is empty.
	 */
	public static boolean isOAuthScheme(ConnectionConfig conn) throws AuthException {
		String authScheme = conn.getProperty("authscheme");

		String[] oauthSchemes = new String[] {
				"oauth", "OAuthClient", "oauthpassword", "oauthjwt", "azuread", "oauthpkce"
		};
		return StringUtil.contains(oauthSchemes, authScheme, true) ||
		(StringUtil.equalsIgnoreCase(authScheme, "auto") &&
				!StringUtil.isEmpty(conn.getProperty("initiateoauth")) &&
		(StringUtil.isEmpty(conn.getProperty("user")) || StringUtil.isEmpty(conn.getProperty("password"))));
	}
	/**
	 * Reports false when the connection or property cannot be read.
	 */
	public static boolean removeBom(CommandContext context) {
		try {
			ConnectionConfig conn = (ConnectionConfig) context.getAttribute("connection");
			return conn.getBooleanProperty("RemoveBOMCharacter", false);		
		}
		catch (Exception e) {return false;}			
	}	

	public static boolean removePrivateChars(CommandContext context) {
		try {
			ConnectionConfig conn = (ConnectionConfig) context.getAttribute("connection");
			return conn.getBooleanProperty("RemovePrivateChar", false);		
		}
		catch (Exception e) {return false;}			
	}	

	/**
	 * Works by code point, so a private-use supplementary character stored as a surrogate pair has
	 * both chars set to '?'. When the loop later reaches the low surrogate of a valid pair alone,
	 * that value falls outside the ranges and is left alone.
	 */
	public static void replaceInvalidChars (char[] rawValue, int offset, int len) {
		for(int i = 0; i < len; i++) {
			int value = Character.codePointAt(rawValue, offset+i, offset+len);
			if(isInvalidXmlChar(value)) {
				java.util.Arrays.fill(rawValue, offset+i, offset+i+Character.charCount(value), '?');
			}
		}
	}

	//Characters in the Unicode private use areas are treated as invalid
	public static boolean isInvalidXmlChar(int value) {
		// The first range lies in the basic plane and is one char long; the other two need a
		// surrogate pair.
		return ((value >= 57344 &&  value <= 63743) ||
				(value >= 983040 && value <= 1048573) ||
				(value >= 1048576 && value <= 1114109));
	}

	public static XmlReader createXmlReader (SessionContext session, InputSource source, CommandContext context)
	throws AuthException {

		return new XmlReader(session, source, decoderReplacement(context));
	}

	public static XmlWriter createXmlWriter (OutputTarget target, CommandContext context) {

		return new XmlWriter(4096, //buffer size
				"utf-8",
				decoderReplacement(context),
				target);

	}

	/**
	 * Removes every U+FEFF within offset..offset+len. For len 5 holding one such char, the result
	 * is a new 4-char array starting at index 0. When none are found, rawValue itself is returned,
	 * so offset and len still apply to it.
	 */
	public static char[] stripBom(char[] rawValue, int offset, int len)
	{
		int bomCount = 0;
		for (int i =0;i<len; i++)
		{
			if (rawValue[i+offset] == '\uFEFF')
				bomCount++;
		}
		if (bomCount > 0)
		{
			char[] ret = new char[len-bomCount];
			int index =0;
			for (int i = 0; i<len; i++)
			{
				if (rawValue[i+offset] == '\uFEFF') continue;
				ret[index] = rawValue[i+offset];
				index++;
			}
			return ret;
		}
		return rawValue;
	}

	/**
	 * Only the one authscheme compared against is checked. It is true when SSOProperties holds a
	 * key named mfatype in any case; a parse error keeps what was found before it.
	 */
	public static boolean isMfaRequired(ConnectionConfig connection) {
	    if (StringUtil.equalsIgnoreCase(connection.getProperty("authscheme"), "okta")) {
	    	   if (StringUtil.isEmpty(connection.getProperty("SSOProperties"))) {
	    		   return false;
	    	   }
	           String ssoProperties = connection.getProperty("SSOProperties");
	           PropertyTokenizer parser;
	           boolean isMfaRequired = false;
	               try {
	                       parser = new PropertyTokenizer(ssoProperties);
	                       PropertyToken token;
	                       while ((token = parser.next()) != null) {
	                               String key = token.name;
	                               if (key != null && StringUtil.equalsIgnoreCase(key, "mfatype")) {
	                                       isMfaRequired = true;
	                               }
	                       }
	               }
	               catch (Exception ex) {
	                       //ignore
	               }
	           return isMfaRequired;
	    	}
	    else
	    	return false;
	}
	
	/**
	 * Reads the file's bytes, runs them through an ArchiveWriter at compression level 1 and
	 * decodes the output as UTF-8. If UTF-8 is not supported, an empty string is returned.
	 */
	public String inflateToString(CommandContext context, String infile)
	throws AuthException {

		byte[] bytes = FileContents.readBytes(context, infile, 2);

		String value = "";
		ArchiveWriter writer=new ArchiveWriter();
		writer.begin();
		writer.setCompressionLevel(1);
		writer.setContent(bytes);
		writer.finish();
		byte[] output= writer.getContent();
		try {
			value =  new String(output,"UTF-8"); 
		} catch (UnsupportedEncodingException e) {

		}
		return value;
	}

	public String closeJob(String job) throws AuthException {
		// The job id is appended to the async job url, and the jobInfo body asks the server to set
		// the job's state to Closed. The response text is returned.
		String serverUrl = toAsyncJobUrl(commandContext.getInput("serverurl"));
		serverUrl += job;
		String jobInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Closed</state></jobInfo>";

		HttpRequest request = (new HttpRequestFactory(commandContext)).createRequest(serverUrl);
		request.setBody(jobInfo);
		return request.execute("post");
	}

	/**
	 * Failover is only ever disabled here, never re-enabled, and the session id and tokens are
	 * added to the masked headers and values.
	 */
	public static void configureSession(SessionContext session, boolean disableFailover) {
		if (disableFailover) {
			session.setFailoverDisabled(true);
		}
		session.setMaskSecrets(true);
		session.getMaskedHeaders().add("SessionId");
		session.getMaskedValues().add("SessionId");
		session.getMaskedValues().add("access_token");
		session.getMaskedValues().add("refresh_token");
	}

	protected static PassthroughInput buildPassthroughInput(CommandContext commandContext) throws AuthException {

		PassthroughInput ret = new PassthroughInput(commandContext);

		// A true passthroughbasiccount returns at once, with no columns, bindings or aggregates
		// set.
		if (StringUtil.toBoolean(commandContext.getInput("passthroughbasiccount"), false)) {
			ret.setBasicCount();
			return ret;
		}

		String[] cols = 
			new String[commandContext.getInputCount("passthroughoutputcols")];

		for (int i = 0; i < cols.length; i++) {
			cols[i] = commandContext.getInputValue("passthroughoutputcols", i);
		}

		ret.setOutputColumns(cols);

		int linkCount = commandContext.getInputCount("passthroughpmbindings");

		if (linkCount > 0) {
			ArrayList<String> supportedPmBindings = new ArrayList<String>();
			for (int i = 0; i < linkCount; i++) {
				// Bindings are lower-cased before they are stored.
				supportedPmBindings.add(commandContext.getInputValue("passthroughpmbindings", i).toLowerCase());
			}
			ret.setPmBindings(supportedPmBindings);
		}

		int aggregateColCount = commandContext.getInputCount("aggregateresultname");
		if (aggregateColCount > 0) {
			HashMap<String, String> aggregateCols = new HashMap<String, String>();
			for (int a = 0; a < aggregateColCount; a++) {
				// Each value has the form alias=name, so cnt=COUNT(Id) maps "cnt" to "COUNT(Id)".
				// The alias is lower-cased, and values that do not split into exactly two parts
				// are dropped.
				String[] pair = StringUtil.split(commandContext.getInputValue("aggregateresultname", a), "=");
				if (pair.length == 2) {
					aggregateCols.put(pair[0].toLowerCase(), pair[1]);
				}
			}
			ret.setAggregateColumns(aggregateCols);
		}

		return ret;
	}

	protected static String toAsyncJobUrl(String connectUrl) {
		// For a url ending in /Soap/c/V/org the part between /c/ and the last slash is V, which
		// gives /async/V/job/. When /Soap/c/V has no trailing segment, everything after /c/ is
		// used, which also gives V.
		boolean siteUrl = connectUrl.indexOf("/c/")+3 < connectUrl.lastIndexOf("/");
		return connectUrl.substring(0,connectUrl.indexOf("/Soap/"))	+ "/async/" +
		((siteUrl) ? connectUrl.substring(connectUrl.indexOf("/c/")+3,connectUrl.lastIndexOf("/")) :
			connectUrl.substring(connectUrl.indexOf("/c/")+3) ) + "/job/";		

	}

	/**
	 * Writes all leaf nodes for the given node as dynamic columns in the
	 * source table.
	 */
	protected void walkNodes(CommandContext context,
			XmlPathNavigator navigator, 
			String nodePath)
	throws AuthException {

		// Walks from nodePath as the root, with no name prefix, forwarding the row at the root and
		// listing no procedure parameters.
		walkNodesFull (context, navigator, nodePath, nodePath, "", true, "");

	}

	protected void walkNodesFlagged(CommandContext context,
			XmlPathNavigator navigator, 
			String nodePath, boolean ignoreRoot, String proceduredescribe) 
	throws AuthException {

		walkNodesFull (context, navigator, nodePath, nodePath, "", ignoreRoot, proceduredescribe);

	}


	/**
	 * Recursively turns each leaf under nodePath into an output column. It compares the last '/'
	 * position of the navigator's current path with that of rootNode. When at least as deep,
	 * nested elements add "name_" to the prefix, so leaf city under element address becomes
	 * address_city.
	 */
	protected void walkNodesFull(CommandContext context,
			XmlPathNavigator navigator, 
			String nodePath, 
			String rootNode, 
			String parentName, 
			boolean ignoreRoot,
			String proceduredescribe)
	throws AuthException {

		navigator.moveTo(nodePath);

		boolean parentIsChild = false;

		if (navigator.getCurrentPath().lastIndexOf("/") >= rootNode.lastIndexOf("/") ) {
			parentIsChild = true;
		}

		int count = navigator.getChildCount();

		for (int i = 0; i < count; i++) {
			// Children are addressed by 1-based position, which is why i+1 is used.
			navigator.moveTo(nodePath+"/[" + (i+1) + "]");
			if (navigator.getChildCount() > 0) {
				String newName = parentName;
				if (parentIsChild) {
					newName = parentName+navigator.getNodeName()+"_";
				}
				walkNodesFull (context,
						navigator,
						nodePath+"/[" + (i+1) + "]",
						rootNode,
						newName,
						ignoreRoot,
						proceduredescribe); 
			} else {
				//leaf node
				context.setOutput(parentName+navigator.getNodeName(), navigator.getNodeValue());


			}
			// Moves back to nodePath because the recursive call and the leaf read leave the
			// navigator elsewhere.
			navigator.moveTo(nodePath);
		}

		// Runs at every level of the recursion whenever proceduredescribe is given.
		if (!StringUtil.isEmpty(proceduredescribe)) {
			listProcedureParams(context, null, proceduredescribe);
		}

		// The row is forwarded only at the root depth and only when ignoreRoot is true, so one row
		// is emitted per top-level walk.
		if (navigator.getCurrentPath().lastIndexOf("/") == rootNode.lastIndexOf("/") && ignoreRoot) {
			context.forwardRow();
		}
	}


	/**
	 * Copies the current output into the input row, clears the output, then sets one column for
	 * each parameter with direction 6. Each takes its value from the input row, under the
	 * parameter's internal name when that is set and has a value, otherwise under its lower-cased
	 * name. Failures are logged, not thrown.
	 */
	public static void listProcedureParams (CommandContext context, ConnectionConfig conn, String procedureDescribe)
	throws AuthException {


		try {

			if (conn == null) {
				conn = (ConnectionConfig)context.getAttribute("connection");
			}

			DataRow inputRow = context.getInputRow();
			DataRow outputRow = context.getOutputRow();
			final boolean CACHE_ALLOCATED = outputRow.isCacheAllocated();
			inputRow.setCacheAllocated(CACHE_ALLOCATED);

			StringUtil.copyRow(outputRow, inputRow, false);

			StoredProcedureParam[] params = conn.describeProcedure(conn.getCatalog(), conn.getSchema(),procedureDescribe).getParams();

			outputRow.removeColumns("*");

			if (CACHE_ALLOCATED) {

				// When the output row allocates its cache, fresh field and column holders replace
				// the cleared ones.
				context.getOutputRow().setFields(new HashMap()); //< fields
				context.getOutputRow().setColumns(new Vector());
			}

			for (int i = 0; i < params.length; i++) {

				if (params[i].getDirection() == 6) {
					String colName = (params[i].getName()).toLowerCase();			   
					String internalName = params[i].getAttribute("other:internalname");

					if (!StringUtil.isEmpty(internalName) && 
							!StringUtil.isEmpty(inputRow.getValue(internalName))) {

						context.setOutput(colName,
								inputRow.getValue(internalName));

					} else {
						context.setOutput(colName,
								inputRow.getValue(colName));
					}
				}
			}

		} catch (Exception ex) {
			conn.getLogger().log(1,LogCategory.PROCEDURE_DESCRIBE_ERROR,
			"Error when listing stored procedure parameters");
		}

	}

	/**
	 * Replaces any existing CALL_PARAMS entry, or initializes the registry when there is none,
	 * then adds a nine-slot vector with jobId at index 6 and objectName at index 7. Exceptions are
	 * swallowed.
	 */
	protected void setCallParameters (ConnectionConfig conn, String jobId, String objectName) {

		try {

			ParamRegistry paramReg = conn.getParamRegistry();

			if (paramReg.hasParam(ParamRegistry.CALL_PARAMS)) {
				//Param already exists
				paramReg.removeParam(ParamRegistry.CALL_PARAMS);
			} else {
				paramReg.initialize();
			}

			Vector v = new Vector();
			v.add("true"); //0
			v.add(null);                    //1
			v.add(null);                    //2
			v.add(null);                    //3
			v.add("0");  //4
			v.add(null);                    //5
			v.add(jobId);                 //6
			v.add(objectName);  			    //7
			v.add(null);  			    //8


			paramReg.addParam(ParamRegistry.CALL_PARAMS, v);

		} catch (Exception ex) {
		}
	}

	/**
	 * Looks at isdeleted and then isarchived on the session record, and falls back to the row's
	 * ArchiveMode value. Errors while reading the record leave the result as found so far.
	 */
	public static boolean isArchived (DataRow row, SessionHolder session) throws AuthException {

		boolean archived = false;

		if (session != null && session.getSession().getRecord() != null) {			

			try {
				Database result;
				result = FieldUtils.findField(session.getSession().getRecord(), "isdeleted", false);
				if (result != null) {
					archived = result.getValue().toBoolean(false);
				}				

				if (!archived) {
					archived = FieldUtils.findField(session.getSession().getRecord(), "isarchived", false).getValue().toBoolean(false);
				}
			} catch (Exception e) {
				//
				// trap errors.
				//
			}				
		}
		if (!archived) {
			archived = StringUtil.toBoolean(row.getValue("ArchiveMode"), false);			
		}
		return archived;	
	}

	/**
	 * Returns the server url input, loading it from the session if it is
	 * not given. Throws an error if it is still empty.
	 * @param context
	 * @return The server url.
	 * @throws AuthException
	 */
	public static String getServerUrl(CommandContext context) throws AuthException {
		return requireInput(context, "serverurl");
	}
	public static String getSessionId(CommandContext context) throws AuthException {
		return requireInput(context, "sessionid");
	}
	public static String getMetadataServerUrl(CommandContext context) throws AuthException {
		return requireInput(context, "metadataserverurl");
	}
	/**
	 * When the input is empty, SessionLoader.configure fills the input row and the value is read
	 * from there. requireNonEmpty then fails with a message naming the input.
	 */
	private static String requireInput(CommandContext context, String inputName) throws AuthException {
		String value = context.getInput(inputName);
		if (StringUtil.isEmpty(value)) {
			DataRow input = context.getInputRow();
			SessionLoader.configure(context, input);
			value = input.getValue(inputName);
		}
		StringUtil.requireNonEmpty(value, StringUtil.format("The input '{0}' is required.", inputName));
		return value;
	}
	/** True when the connection logs in through SOAP (not an OAuth scheme). */
	public static boolean appliesTo(ConnectionConfig conn) throws AuthException {
		return !isOAuthScheme(conn);
	}
}
