/*
 * Uploads one file or a batch of files as a Document or Attachment record, choosing the type from
 * the operation name. execute reads the inputs and then does one of three things: it delegates to
 * a content-version command, hands multi-value or multi-row input to sendRecords, or builds a
 * single record from a stream, Base64Data or a FullPath file. A single record is either inserted,
 * with its new id output, or only output as prepared fields when isBatchUpload is set. processRow
 * receives the rows of dispatched commands, and the uploadStarted and batchSent flags decide what
 * it does with each one.
 */
package AlbeRix;

import java.io.File;
import java.io.InputStream;

public class AttachmentUploader extends BaseCommand implements BatchAware, ContentAware {
	/**
	 * Set by sendRecords before dispatching; switches processRow from collecting insert results to
	 * handling upload rows.
	 */
	private boolean uploadStarted = false;
	/**
	 * Makes processRow dispatch the batch insert only for the first row after the upload starts.
	 */
	private boolean batchSent = false;
	/**
	 * Ids gathered in processRow, each followed by a comma, e.g. "a1,b2,", later split and output
	 * by sendValues.
	 */
	private String uploadedIds = "";
	/**
	 * "Document" or "Attachment"; set in execute and reused by processRow as the insert target.
	 */
	private String objectName = "";
	
	@Override
	public void execute(CommandContext context) throws AuthException {
		String operationName;
		int rowCount = 0;
		DataRow[] tempRows;
		setup(context);
		ContentType operationType;
		boolean lightning;
		operationName = context.getInput("operationname");
		// Any name other than UploadDocument, compared ignoring case, is treated as an attachment
		// upload.
		operationType = parseOperation(operationName);
		objectName = (operationType == ContentType.DOCUMENT) ? "Document" : "Attachment";
		if (this.connection instanceof ConnectionConfig) {
			this.connection.checkFeature(context.getInput("ConstraintType"), operationName);
		}
		tempRows = new DataRow[0];
		try {
			// If reading the temp table throws, tempRows stays the empty array and the inputs
			// already in settings are used unchanged.
			tempRows = this.connection.getTempTables().getRows(context.getInput((operationType == ContentType.DOCUMENT) ? "DocumentTempTable" : "AttachmentTempTable"));
			if (tempRows.length > 1) {
				// rowCount is only a flag: 1 when the temp table holds two or more rows, which
				// forces the batch path below.
				rowCount = 1;
			}
		} catch (Exception ex) {
		}
		if (tempRows.length == 1) {
			// A single temp-table row replaces the settings entirely, so its columns take the
			// place of the direct inputs.
			this.settings = tempRows[0];
		}
		lightning = StringUtil.toBoolean(this.settings.get("LightningMode"), false);
		// Lightning attachments are handed off whole, with the attachment temp table passed on as
		// ContentDocumentTempTable; because this returns, every later lightning check concerns
		// documents only.
		if ((lightning && (operationType == ContentType.ATTACHMENT))) {
			this.settings.set("ContentDocumentTempTable", this.settings.get("AttachmentTempTable"));
			context.execute(new ContentVersionUploadCommand(), this.settings);
			return;
		}
		// Batch path: more than one folder id, object id or full path, any folder path, or a
		// multi-row temp table.
		if ((((((this.settings.countValues("folderid") > 1) || (this.settings.countValues("folderpath") > 0)) || (this.settings.countValues("objectid") > 1)) || (this.settings.countValues("fullpath") > 1)) || (rowCount != 0))) {
			DataRow row = this.settings;
			if (rowCount != 0) {
				// Collapses the temp rows into one multi-valued row: value i of each column comes
				// from temp row i, so two rows with FullPath give FullPath values at index 0 and
				// 1.
				row = context.newRow();
				for (int i = 0; i < tempRows.length; i++) {
					String[] columns = tempRows[i].getNames();
					for (String column : columns) {
						row.setAt(column, tempRows[i].get(column), i);
					}
				}
			}
			sendRecords(context, operationType, row);
			return;
		}
		InputStream contentStream = ((InputStream) context.getAttribute("stream:Content"));
		// The folder or object id is required only when no content stream is attached.
		if (contentStream == null) {
			if (StringUtil.isNullOrEmpty(this.settings.get("FolderId")) && operationType == ContentType.DOCUMENT) {
				throw new SoapFaultException(StringUtil.format("The input \'{0}\' is required.", "FolderId"));
			}
			if (StringUtil.isNullOrEmpty(this.settings.get("ObjectId")) && operationType == ContentType.ATTACHMENT) {
				throw new SoapFaultException(StringUtil.format("The input \'{0}\' is required.", "ObjectId"));
			}
		}
		String contentBody;
		String fileName;
		String nameColumn = (operationType == ContentType.DOCUMENT) ? "Name" : "FileName";
		// A stream is used only together with a name; a stream without a name falls through to
		// Base64Data or FullPath.
		if (((contentStream != null) && (!StringUtil.isNullOrEmpty(this.settings.get(nameColumn))))) {
			if (lightning) {
				throw new SoapFaultException((("When \'LightningMode\' is set to true, you must specify the \'FullPath\' instead of \'Content\' and the \'" + nameColumn) + "\'.'"));
			}
			contentBody = StringUtil.toBase64(StringUtil.readAll(contentStream));
			fileName = this.settings.get(nameColumn);
		} else {
			// If either Base64Data or the name is missing, the content must come from the file at
			// FullPath.
			if (StringUtil.isNullOrEmpty(this.settings.get("base64data")) || StringUtil.isNullOrEmpty(this.settings.get(nameColumn))) {
				String filePath = this.settings.get("FullPath");
				if (StringUtil.isNullOrEmpty(filePath)) {
					throw new SoapFaultException((("You must specify either the Base64Data and the " + nameColumn) + " or the FullPath to the file."));
				}
				// Reading from disk needs the diskio feature, checked before the file is touched.
				this.connection.checkFeature("diskio", operationName);
				File fileObj = new File(filePath);
				if (!fileObj.exists()) {
					throw new SoapFaultException("Could not locate the file specified in the FullPath.");
				}
				// If neither separator occurs, max(-1,-1)+1 is 0 and the whole path becomes the
				// name; "C:\docs/a.txt" gives index 7 plus 1, so "a.txt".
				if ((StringUtil.isNullOrEmpty(this.settings.get(nameColumn)))) {
					// name part after the last path separator of either style
					fileName = filePath.substring(Math.max(filePath.lastIndexOf('\\'), filePath.lastIndexOf('/')) + 1);
				} else {
					fileName = this.settings.get(nameColumn);
				}
				contentBody = StringUtil.toBase64(FileContents.readFile(context, filePath, 2));
			} else {
				if (lightning) {
					throw new SoapFaultException((("When \'LightningMode\' is set to true, you must specify the \'FullPath\' instead of \'Base64Data\' and the \'" + nameColumn) + "\'.'"));
				}
				contentBody = this.settings.get("base64data");
				fileName = this.settings.get(nameColumn);
			}
		}
		String mimeType = UploadAttachmentCommand.getMimeType(fileName);
		// An empty isBatchUpload means a direct insert; a value toBoolean cannot read counts as
		// true because of that default, and then the fields are only output.
		if (((StringUtil.isNullOrEmpty(this.settings.get("isBatchUpload"))) || (!StringUtil.toBoolean(this.settings.get("isBatchUpload"), true)))) {
			if (operationType == ContentType.ATTACHMENT) {
				// Each field is passed as a new: value with a datatype: entry of String for
				// InsertCommand.
				this.settings.set("new:parentid", this.settings.get("objectid"));
				this.settings.set("datatype:parentid", "String");
			} else {
				this.settings.set("timeout", "0");
				this.settings.set("new:folderid", this.settings.get("folderid"));
				this.settings.set("datatype:folderid", "String");
				this.settings.set("new:description", this.settings.get("description"));
				this.settings.set("datatype:description", "String");
			}
			this.settings.set("objectname", objectName);
			this.settings.set("new:name", fileName);
			this.settings.set("datatype:name", "String");
			this.settings.set("new:body", contentBody);
			this.settings.set("datatype:body", "String");
			this.settings.set("new:contenttype", mimeType);
			this.settings.set("datatype:contenttype", "String");
			((RequestDispatcher) context).dispatch(new InsertCommand(), this.settings, this);
			// Result rows passed back to processRow land in batchResults because uploadStarted is
			// still false; the first carries the new id, and clearing keeps a later call from
			// reading an old result.
			context.setOutput("id", ((DataRow) batchResults.elementAt(0)).get("id"));
			context.pushRow();
			batchResults.clear();
		} else {
			// Batch mode pushes the prepared fields as an output row instead of inserting them.
			if (operationType == ContentType.ATTACHMENT) {
				context.setOutput("objectid", this.settings.get("objectid"));
				context.setOutput("filename", fileName);
			} else {
				context.setOutput("folderid", this.settings.get("folderid"));
				context.setOutput("name", fileName);
			}
			context.setOutput("body", contentBody);
			context.setOutput("contenttype", mimeType);
			context.pushRow();
		}
	}
	
	private void sendRecords(CommandContext context, ContentType operationType, DataRow row) throws AuthException {
		// Must be set before dispatching so rows returned by the upload command reach the second
		// branch of processRow.
		uploadStarted = true;
		if (ContentType.DOCUMENT == operationType) {
			((RequestDispatcher) context).dispatch(new UploadDocumentCommand(), row, this);
		} else {
			((RequestDispatcher) context).dispatch(new UploadAttachmentCommand(), row, this);
		}
		// Ids are output only after the dispatch returns, once processRow has collected them.
		sendValues(context, uploadedIds, "id");
	}
	
	private ContentType parseOperation(String operationName) {
		if (StringUtil.equalsIgnoreCase(operationName, "UploadDocument")) {
			return ContentType.DOCUMENT;
		}
		return ContentType.ATTACHMENT;
	}
	
	private void sendValues(CommandContext context, String value, String tagName) throws AuthException {
		if ((!StringUtil.isNullOrEmpty(value))) {
			// Empty pieces, such as the one after the trailing comma in "a1,b2,", are skipped, so
			// that value pushes two rows.
			String[] splitIds = StringUtil.split(value, ",");
			for (String id : splitIds) {
				if (StringUtil.isNullOrEmpty(id)) {
					continue;
				}
				else {
					context.setOutput(tagName, id);
					context.pushRow();
				}
			}
		}
	}
	
	@Override
	public void processRow(DataRow row) throws AuthException {
		if (!uploadStarted) {
			// Results of the single-record insert in execute, read there as element 0.
			batchResults.add(row);
		} else {
			if (!batchSent) {
				// Set before dispatching, so rows delivered back to this object during that insert
				// do not start another insert.
				batchSent = true;
				this.settings.set("timeout", "0");
				this.settings.set("objectname", objectName);
				// The batch payload comes only from the first row after the upload starts; later
				// rows contribute just their ids.
				this.settings.set("XMLBatchContent", row.get("XMLBatchContent"));
				((RequestDispatcher) this.context).dispatch(new InsertCommand(), this.settings, this);
			}
			if (!StringUtil.isNullOrEmpty(row.get("id"))) {
				// Rows reaching here after the upload has started add their non-empty id followed
				// by a comma.
				uploadedIds += ((row.get("id") + ","));
			}
		}
	}
	
	@Override
	public String getContent() {
		return null;
	}
}
