/*
 * Turns the field descriptions of a Salesforce object into column metadata rows written through a
 * CommandContext. setup must run first: it stores the writer, reads connection properties into
 * flags, parses the MetadataOverride spec and resolves the object's API name. addColumns then runs
 * a field-describe command with this object as callback and adds fixed pseudo columns. addField
 * either buffers a row in bulk API mode or fills the writer's current row and commits it. In bulk
 * mode the buffer is replayed at the end of addColumns, and rows are skipped when they are address
 * or location fields that another field names as its compound field. For every written field,
 * applySizeOverride runs last, just before the commit.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SalesforceColumnMetadata extends BaseCommand implements BatchAware, ContentAware {

    /**
     * Assigned in setup and used by addField, addColumnName and applySizeOverride, so those fail
     * if setup has not run.
     */
    private CommandContext metadataWriter;
    /**
     * Lowercased copy of tableName, or null when the setting is missing; used for the
     * special-table, Site and blob-size checks.
     */
    private String lowerTableName = "";
    protected String tableName = "";

    /**
     * Holds rows buffered by addField while useBulkApi is true, in arrival order, until addColumns
     * replays them.
     */
    private ArrayList<DataRow> pendingFields = new ArrayList();
    /**
     * Used as a set: keys are lowercased compoundFieldName values and the values are always empty
     * strings.
     */
    private Hashtable compoundFieldNames = new Hashtable();

    // MetadataOverride property
    private Hashtable<String, String> sizeOverrides;

    protected boolean useBulkApi = false;
    private boolean exactPicklistLength = false;
    /**
     * -1 means unset; getNumericPrecision uses it only when it is greater than zero, so a value of
     * 0 is also ignored.
     */
    private Integer precisionOverride = -1;
    private Integer scaleOverride = -1;
    /**
     * Lowercased names already emitted, used to keep display-name and suffix-stripped column names
     * unique; plain names are not recorded here.
     */
    private List<String> usedColumnNames = new ArrayList<String>();
    private boolean disableIsDbGenerated = false;

    private MetadataFetcher labelFormatter;
    private String objectName;

    private boolean skipFormulaFields;
    private boolean reportBinaryType = false;

    private boolean alwaysNullable = false;

    private boolean supportNativeDataType = false;

    private boolean dbampNumbersAsDecimals = false;

    private boolean maxFormulaPrecision = false;
    /**
     * Both stay -1 unless maxFormulaPrecision is on and the type lookup in setup succeeds.
     */
    private int maxDoublePrecision = -1;
    private int maxDecimalPrecision = -1;

    @Override
    protected void setup(CommandContext metadataWriter) throws AuthException {
        // Stored before super.setup so the writer is available as soon as the base setup returns.
        this.metadataWriter = metadataWriter;
        super.setup(metadataWriter);

        String metadataOverrideString = connection.getProperty("metadataoverride");
        if(!StringUtil.isNullOrEmpty(metadataOverrideString)) {
            parseMetadataOverride(metadataOverrideString);
        }

        // Both names come from the same setting; only lowerTableName is lowercased, and the null
        // check keeps a missing setting from throwing.
        tableName = lowerTableName = settings.get("tableName");
        lowerTableName = (lowerTableName != null)?lowerTableName.toLowerCase():lowerTableName;
        String fieldName = metadataWriter.getValue("ColumnName");
        // Provisional value only; it is replaced below by the resolved API name.
        objectName = lowerTableName;
        // Copies the writer's current ColumnName value into the settings passed to the commands
        // run later.
        settings.put("fieldname", fieldName);
        useBulkApi = StringUtil.toBoolean(connection.getProperty("usebulkapi"), false);
        supportNativeDataType = StringUtil.toBoolean(connection.getProperty("SupportNativeDataType"), false);
        disableIsDbGenerated = StringUtil.toBoolean(connection.getProperty("disableisdbgenerated"), false);
        // Enabled only when skipformulafields is true and _skipformulafields is not set to false,
        // since the latter defaults to true.
        skipFormulaFields = StringUtil.toBoolean(connection.getProperty("skipformulafields"), false) &&
                StringUtil.toBoolean(connection.getProperty("_skipformulafields"), true);
        // Missing or unparsable values leave -1, which the scale and precision helpers treat as no
        // override.
        precisionOverride = StringUtil.toInt(connection.getProperty("precisionoverride"), -1);
        scaleOverride = StringUtil.toInt(connection.getProperty("scaleoverride"), -1);
        reportBinaryType = StringUtil.toBoolean(connection.getProperty("reportbinarytype"), false);
        alwaysNullable = StringUtil.toBoolean(connection.getProperty("alwaysnullable"), false);
        maxFormulaPrecision = StringUtil.toBoolean(connection.getProperty("maxformulaprecision"), false);
        dbampNumbersAsDecimals = StringUtil.toBoolean(connection.getProperty("DBAmpNumbersAsDecimals"), false);
        exactPicklistLength = StringUtil.toBoolean(connection.getProperty("ReportExactPicklistLength"), false);


        // The API name of the object; later checks and override keys use this value.
        objectName = resolveObjectName(hasNameMapping, connection, tableName);
        // Precision limits come from the type info for types DOUBLE and DECIMAL. If a lookup fails, its
        // limit stays at -1, which getNumericPrecision treats as unset.
        if(maxFormulaPrecision) {
            final TypeInfoProvider info = this.connection.getTypeInfoProvider();
            try {
                this.maxDoublePrecision = info.findType(java.sql.Types.DOUBLE, null, null, null, false).precision;
            } catch (Exception ex) {/*Do Nothing*/}
            try {
                this.maxDecimalPrecision = info.findType(java.sql.Types.DECIMAL, null, null, null, false).precision;
            } catch (Exception ex) {/*Do Nothing*/}
        }
        // Published after resolution so that commands run with these settings see the API name
        // rather than the lowercased table name.
        settings.put("objectname", objectName);
    }

    @Override
    public String getCatalogPrefix() {
        return "";
    }

    @Override
    public void addColumns(CommandContext metadataWriter) throws AuthException {
        setup(metadataWriter);

        // Special tables are handled entirely by a separate command, so no pseudo columns or
        // describe-based fields are added for them.
        if(SpecialTables.contains(connection, lowerTableName)){
            metadataWriter.execute(new SpecialTableColumnsCommand(), settings);
            return;
        }

        // Descriptions are fetched only when IncludeMetadataDescription equals Columns or
        // TablesAndColumns, ignoring case; labelFormatter stays null otherwise, and addField then
        // uses another description source.
        boolean includeMetadataDescription = StringUtil.equalsIgnoreCase(settings.get("IncludeMetadataDescription"), "Columns") ||
                StringUtil.equalsIgnoreCase(settings.get("IncludeMetadataDescription"), "TablesAndColumns");
        if(includeMetadataDescription)
        {
            ArrayList tablesAndColumns = new ArrayList<String>();
            tablesAndColumns.add(objectName);
            labelFormatter = new MetadataFetcher(tablesAndColumns);
            ((RequestDispatcher)metadataWriter).dispatch(labelFormatter, settings);
        }

        // Passes this object as the callback, with the writer's target; addField is where each
        // field row is handled.
        metadataWriter.executeWithCallback(new FieldDescribeCommand(), settings, this, metadataWriter.getTarget());

        addPseudoColumn(metadataWriter, "SOQL", "Specifies the SOQL query to execute against the Salesforce servers. If this pseudo column is set from the WHERE clause it will take precedence over the original query.");
        addPseudoColumn(metadataWriter, "ExternalIdColumn", "Specifies the external Id column to use if performing an insert. If this value is specified, upsert will be used when the INSERT command is called.");
        addPseudoColumn(metadataWriter, "FilterScope", "Optional scope to limit the records returned from queries. This property can take one of these values: Delegated, Everything, Mine, MineAndMyGroups, My_Territory, My_Team_Territory, or Team.");


        // The comparison ignores case and uses the resolved objectName, so upload columns follow
        // the API name, not the table name given in settings.
        if(objectName.equalsIgnoreCase("document") || objectName.equalsIgnoreCase("attachment") || objectName.equalsIgnoreCase("contentdocument"))
        {
            addUploadPseudoColumns(metadataWriter);
        }

        // In bulk mode the pseudo columns above are already committed, so they come before every
        // field column.
        if(useBulkApi) {
            useBulkApi = false; // reset so all fields will be added
            // A row is written unless both of these hold: its lowercased name is a recorded
            // compound name, and its type is exactly address or location. For example, a field
            // named BillingAddress of type address that another field names as its compound field
            // is dropped.
            for (DataRow row : this.pendingFields) {
                // Skip address/location fields that other fields name as their compound field
                if (!(compoundFieldNames.containsKey((row.get("name")).toLowerCase())) ||
                        (!(StringUtil.valueOrDefault(row.get("type"), "").equals("address"))
                                && !(StringUtil.valueOrDefault(row.get("type"), "").equals("location"))))
                    addField(row);
            }
        }
    }

    @Override
    public void addField(DataRow row) throws AuthException {

        // In bulk mode nothing is written yet: the compound name is recorded lowercased for the
        // filter in addColumns, and the row is queued.
        if (useBulkApi) {
            if(!StringUtil.isNullOrEmpty(row.get("compoundFieldName"))) {
                compoundFieldNames.put(row.get("compoundFieldName").toLowerCase(), "");
            }
            this.pendingFields.add(row);
            return;
        }

        DataRow mdRow = metadataWriter.currentRow();
        // Clears values left from the previous column before this one is filled.
        mdRow.reset(null);

        boolean calculated = StringUtil.toBoolean(row.get("calculated"), false);
        // Formula fields are dropped before any value is set, so no partial row is committed for
        // them.
        if (skipFormulaFields && calculated)
        {
            return;
        }

        metadataWriter.setValue("relationshipnames", row.get("relationshipnames"));
        metadataWriter.setValue("childtableRelatedFields", row.get("childtableRelatedFields"));
        metadataWriter.setValue("childtables", row.get("childtables"));
        metadataWriter.setValue("compoundfieldname", row.get("compoundFieldName"));
        metadataWriter.setValue("objectname", row.get("objectname"));

        metadataWriter.setValue("BaseCatalogName", this.connection.getCatalogName());
        metadataWriter.setValue("BaseSchemaName", this.connection.getSchemaName());
        metadataWriter.setValue("TableName", this.tableName);

        String rowName = row.get("name");
        // The key is only a field named ID (any case) whose idEnabled flag is not false; a missing
        // flag counts as true.
        boolean isKey = rowName.equalsIgnoreCase("ID") && StringUtil.toBoolean(row.get("idEnabled"), true);
        if (isKey) {
            metadataWriter.setValue("iskey", "true");
            metadataWriter.setValue("isindexed", "true");
            metadataWriter.setValue("isunique", "true");
        }
        else
        {
            metadataWriter.setValue("iskey", "false");
        }
        addColumnName(row, rowName);
    
        // referenceto is multi-valued; its values are joined with commas in order, e.g. Account
        // and Contact become "Account,Contact".
        int rowCount = row.count("referenceto");
        // Datatype referenceto will be defined
        StringBuilder refs = new StringBuilder();

        for (int j = 0; j < rowCount; j++) {
            if (j > 0) {
                refs.append(",");
            }
            refs.append(row.getAt("referenceto", j));
        }
        metadataWriter.setValue("referenceto", refs.toString());

        // Only one target gives a references value, e.g. Account becomes "[Account].[Id]". Zero or
        // several targets give an empty string.
        if (refs.length() > 0 && refs.indexOf(",") == -1) {
            // All is fine, we have a single reference
            refs = new StringBuilder("[" + refs + "].[Id]");
            metadataWriter.setValue("references", refs.toString());
        } else {
            metadataWriter.setValue("references", "");
        }

        String relationshipName = row.get("relationshipname");
        if (relationshipName == null) {
            relationshipName = "";
        }

        metadataWriter.setValue("custom", row.get("custom"));

        metadataWriter.setValue("namepointing", row.get("namepointing"));
        boolean namePointing = StringUtil.toBoolean(row.get("namepointing"), false);
        boolean polymorphicForeignKey = StringUtil.toBoolean(row.get("polymorphicForeignKey"), false);

        // If column is a "NamePointing" column and references multiple tables
        if (((namePointing && !polymorphicForeignKey) ||
                (!namePointing && polymorphicForeignKey))
                && (!StringUtil.isNullOrEmpty(relationshipName))
                && refs.toString().indexOf(',') > -1) {
            // FolderId is exempt and keeps its relationship name.
            if (!rowName.equals("FolderId")) {
                relationshipName = "";
            }
        }

        metadataWriter.setValue("relationshipName", relationshipName);

        String typeName = row.get("soaptype");
        String salesforceType = row.get("type");
        if (salesforceType.equalsIgnoreCase("address") || salesforceType.equalsIgnoreCase("location")) {
            // Compound columns are only reported when compound fields are aggregated
            if(!aggregateCompoundFields){
                return;
            }
            // The return for non-aggregated compound fields happens before commitColumn, so the
            // values set so far are discarded when the next call resets the row.
            metadataWriter.setValue("compoundfieldtype", typeName.toLowerCase());
        } else if (salesforceType.equalsIgnoreCase("complexvalue")) {
            metadataWriter.setValue("xmlcompoundfieldname", rowName);
        }
        metadataWriter.setValue("sf_type", salesforceType); // store the exact Salesforce type
        metadataWriter.setValue("int_DSType", typeName); //store the data stream type
        metadataWriter.setValue("idLookup", row.get("idLookup"));
        metadataWriter.setValue("defaultedOnCreate", StringUtil.valueOrDefault(row.get("defaultedOnCreate"), "false"));
        metadataWriter.setValue("inlineHelpText", row.get("inlineHelpText"));
        metadataWriter.setValue("externalId", StringUtil.toBoolean(row.get("externalId"), false) + "");
        metadataWriter.setValue("IsAutoIncrement", StringUtil.toBoolean(row.get("autonumber"), false) + "");
        metadataWriter.setValue("calculated", (StringUtil.toBoolean(row.get("calculated"), false) + "").toLowerCase());
        metadataWriter.setValue("calculatedformula", row.get("calculatedformula"));
        // Set only by the string fallback below; a length of "0" then yields a size of 2000 for
        // these columns.
        boolean addedColumnSize = false;
        if (typeName.equalsIgnoreCase("xsd:double")) {
            String typeAsString = "double";
            // Currency fields are reported as decimal unless CurrencyFieldsAsDouble is true, and
            // are flagged iscurrency either way.
            if("currency".equals(salesforceType)) {
                metadataWriter.setValue("iscurrency", "true");
                if(StringUtil.toBoolean(connection.getProperty("CurrencyFieldsAsDouble"), false)) {
                    typeAsString = "double";
                }
                else {
                    typeAsString = "decimal";
                }
            }
            metadataWriter.setValue("DataTypeName", typeAsString);
            metadataWriter.setValue("NumericPrecision", getNumericPrecision(row, typeAsString));
            metadataWriter.setValue("NumericScale", getNumericScale(row));
        } else if (typeName.equalsIgnoreCase("xsd:boolean")) {
            // With DBAmpBooleansAsStrings enabled, booleans become strings of size 5, which is the
            // length of "false".
            if(StringUtil.toBoolean(connection.getProperty("DBAmpBooleansAsStrings"), false)) {
                metadataWriter.setValue("DataTypeName", "string");
                metadataWriter.setValue("ColumnSize", "5");
            }
            else {
                metadataWriter.setValue("DataTypeName", "boolean");
            }
        } else if (typeName.equalsIgnoreCase("xsd:int")) {
            metadataWriter.setValue("DataTypeName", "int");
            metadataWriter.setValue("NumericPrecision", row.get("digits"));
            metadataWriter.setValue("NumericScale", row.get("scale"));
        } else if (typeName.equalsIgnoreCase("xsd:date")) {
            metadataWriter.setValue("DataTypeName", "date");
        } else if (typeName.equalsIgnoreCase("xsd:datetime")) {
            metadataWriter.setValue("DataTypeName", "datetime");
        } else if (typeName.equalsIgnoreCase("xsd:time")) {
            metadataWriter.setValue("DataTypeName", "time");
            metadataWriter.setValue("datatype", "time");
        }
        else if(reportBinaryType && typeName.equalsIgnoreCase("xsd:base64Binary")) {
            metadataWriter.setValue("DataTypeName", "binary");
        }
        else {
            metadataWriter.setValue("DataTypeName", "string");
            addedColumnSize = true;
        }

        String maskType = row.get("masktype");
        // Masked fields are raised to a minimum size: ssn and sin to 11, creditCard to 19, nino to
        // 13. For example, an ssn field of length 9 reports 11, while a creditCard field of length
        // 25 keeps 25. An unparsable length becomes 2000.
        if (!StringUtil.isNullOrEmpty(row.get("length")) && !StringUtil.isNullOrEmpty(maskType)) {
            int columnSize = StringUtil.toInt(row.get("length"), 2000);
            if((maskType.equals("ssn") || maskType.equals("sin")) && columnSize < 11) {
                columnSize = 11;

            }
            else if(maskType.equals("creditCard") && columnSize < 19) {
                columnSize = 19;
            }
            else  if(maskType.equals("nino") && columnSize < 13) {
                columnSize = 13;
            }

            metadataWriter.setValue("columnsize", "" + columnSize);
        } else {
            // With no mask, a length of "0" gives base64 fields the per-table blob size and
            // string-fallback fields 2000, and leaves other types without a size. Any other length
            // is copied as is, except that picklists report 255 unless ReportExactPicklistLength
            // is on.
            String length = row.get("length");
            if("0".equals(length)) {
                if("xsd:base64Binary".equals(typeName)) {
                    metadataWriter.setValue("columnsize", getBlobColumnSize());
                }
                else if(addedColumnSize) {
                    metadataWriter.setValue("columnsize", "2000");
                }
            }
            else {
                if(salesforceType.equalsIgnoreCase("picklist")) {
                    if(exactPicklistLength) {
                        metadataWriter.setValue("columnsize", length);
                    }
                    else {
                        metadataWriter.setValue("columnsize", "255");
                    }
                }
                else {
                    metadataWriter.setValue("columnsize", length);
                }
            }
        }

        String updateable = row.get("updateable");
        String nillable = row.get("nillable");
        String createable = row.get("createable");

        // A column counts as writable when it is either updateable or createable.
        if (updateable != null && updateable.equalsIgnoreCase("true")) {
            metadataWriter.setValue("isreadonly", "false");
        } else if (createable != null && createable.equalsIgnoreCase("true")) {
            metadataWriter.setValue("isreadonly", "false");
        } else {
            metadataWriter.setValue("isreadonly", "true");
        }
        metadataWriter.setValue("iscreateable", createable);
        metadataWriter.setValue("isupdateable", updateable);

        // Computed from the row's original flags, before the nullability overrides below change
        // nillable.
        boolean isdbgenerated = StringUtil.toBoolean(row.get("defaultedOnCreate"), false);
        if(isdbgenerated && disableIsDbGenerated) {
            // If we are disabling the isdbgenerated, then derive it from the
            // updateable and nillable flags.
            isdbgenerated = ("false".equals(updateable) && "false".equals(nillable));
        }

        metadataWriter.setValue("isdbgenerated", "" + isdbgenerated);

        // alwaysNullable makes every column nullable except the key, and takes precedence over the
        // forced nullability of lastmodifieddate and lastmodifiedbyid.
        if(alwaysNullable) {
            nillable = isKey?"false":"true";
        }
        else if (StringUtil.equalsIgnoreCase(rowName, "lastmodifieddate") ||
                StringUtil.equalsIgnoreCase(rowName, "lastmodifiedbyid")) {
            nillable = "true";
        }

        if (nillable != null && nillable.equalsIgnoreCase("true")) {
            metadataWriter.setValue("isnullable", "true");
        } else {
            metadataWriter.setValue("isnullable", "false");
        }

        // Description source in order: the plain label when GetLabelOnly is "true" in any case,
        // then the fetched description when fetching was requested, and otherwise a formatted
        // sentence naming the label.
        String description = "";
        String getLabelOnly = connection.getProperty("GetLabelOnly");
        if(getLabelOnly != null && getLabelOnly.toLowerCase().equals("true")) {
            description = row.get("label");
        }
        else if (labelFormatter != null ) {
            description = labelFormatter.getDescription(objectName, row.get("name"));
        } else {
            description = ErrorFactory.format("Label {0} corresponds to this field.",
                    new Object[]{row.get("label")});
        }
        metadataWriter.setValue("description", description);

        metadataWriter.setValue("label", row.get("label"));
        metadataWriter.setValue("internal", rowName);

        metadataWriter.setValue("isgroupable", row.get("groupable"));
        metadataWriter.setValue("other:filterable", row.get("filterable"));
        metadataWriter.setValue("sortable", row.get("sortable"));
        metadataWriter.setValue("other:aggregate", row.get("aggregatable"));

        String caseSensitive = "";
        // The key column is always reported as case-sensitive, whatever the row says.
        if (isKey) {
            caseSensitive = "true";
        } else {
            caseSensitive = row.get("caseSensitive");
        }
        metadataWriter.setValue("caseSensitive", caseSensitive);
        metadataWriter.setValue("isPolymorphic", row.get("namePointing"));

        // Applied after the type mapping and before applySizeOverride, so these two Site columns
        // become double(10,2) but can still be switched to decimal by DBAmpNumbersAsDecimals.
        if (lowerTableName.equals("site") &&
                (rowName.toLowerCase().equals("dailybandwidthused") || rowName.toLowerCase().equals("dailyrequesttimeused"))) {
            metadataWriter.setValue("DataTypeName", "double");
            metadataWriter.setValue("NumericPrecision", "10");
            metadataWriter.setValue("NumericScale", "2");
        }
        // Name, unique and autonumber fields are all marked indexed; only unique ones are also
        // marked isunique.
        if (StringUtil.toBoolean(row.get("nameField"), false) ||
                StringUtil.toBoolean(row.get("unique"), false) ||
                StringUtil.toBoolean(row.get("autoNumber"), false)) {
            if(StringUtil.toBoolean(row.get("unique"), false)) {
                metadataWriter.setValue("isunique", "true");
            }
            metadataWriter.setValue("isindexed", "true");
        }

        if(supportNativeDataType && !StringUtil.isNullOrEmpty(salesforceType)) {
            metadataWriter.setValue("SystemDataType", salesforceType);
        }

        // Runs last, so it sees the final DataTypeName chosen above.
        applySizeOverride(row);

        metadataWriter.commitColumn(rowName, rowName);
       
        // Each name-pointing field gets two extra committed pseudo rows, e.g. WhoId yields
        // WhoIdType and WhoIdExternalFieldName. Only the Type row carries polymorphicnamepointing,
        // which holds the relationship name after any clearing above.
        if (namePointing) {
            String[] postFixes = new String[]{rowName + "Type", rowName + "ExternalFieldName"};

            for (String postFix : postFixes) {
                mdRow = metadataWriter.currentRow();
                mdRow.reset(null);
                metadataWriter.setValue("ColumnName", postFix);
                metadataWriter.setValue("IsKey", "false");
                metadataWriter.setValue("IsNullable", "true");
                metadataWriter.setValue("ColumnSize", "2000");
                metadataWriter.setValue("NumericScale", "0");
                metadataWriter.setValue("DataTypeName", "String");
                metadataWriter.setValue("IsPseudoColumn", "true");
                metadataWriter.setValue("IsReadOnly", "false");
                String pseudoDescription = "Specifies the type of the '"+rowName+"' polymorphic field to use in the statement.";
                if (postFix.endsWith("ExternalFieldName")) {
                    pseudoDescription = "Specifies the external field name of the '"+rowName+"' polymorphic field to use in an INSERT/UPDATE/UPSERT statement";
                } else {
                    metadataWriter.setValue("polymorphicnamepointing", relationshipName);
                }
                metadataWriter.setValue("Description", pseudoDescription);
                metadataWriter.commitRow();
            }
        }
    }

    /**
     * In display-name mode the label is made unique against names already used. In
     * suffix-stripping mode, a name with the custom suffix loses its last three characters, with
     * the full name passed as the fallback. In both modes the chosen name is recorded lowercased.
     * Otherwise the raw name is written and not recorded.
     */
    protected void addColumnName(DataRow row, String rowName) throws AuthException {
        //Allow the display name to be used. In which case we will modify the name to make it unique.
        if (useDisplayNames) {
            String candidate = makeUniqueName(this.usedColumnNames, row.get("label"));
            metadataWriter.setValue("columnname", candidate);
            this.usedColumnNames.add(candidate.toLowerCase());
        } else if(stripCustomSuffix) {
            if(hasCustomSuffix(rowName)) {
                String candidate = makeUniqueNameWithFallback(this.usedColumnNames, rowName.substring(0, rowName.length()-3), rowName);
                metadataWriter.setValue("columnname", candidate);
                usedColumnNames.add(candidate.toLowerCase());
            }
            else {
                metadataWriter.setValue("columnName", rowName);
                this.usedColumnNames.add(rowName.toLowerCase());
            }
        } else {
            metadataWriter.setValue("columnname", rowName);
        }
    }


    /**
     * Each table group has two sizes: the first when reportBinaryType is on, the second otherwise.
     * Since lowerTableName is lowercased, the comparisons depend on ignoring case.
     */
    private String getBlobColumnSize() {
        if(StringUtil.equalsIgnoreCase(lowerTableName, "StaticResource") || StringUtil.equalsIgnoreCase(lowerTableName, "Document") ||
                StringUtil.equalsIgnoreCase(lowerTableName, "QuoteDocument") || StringUtil.equalsIgnoreCase(lowerTableName, "MailmergeTemplate") ||
                StringUtil.equalsIgnoreCase(lowerTableName, "Scontrol")){

            return reportBinaryType?"5242880":"7000000";
        }
        else if(StringUtil.equalsIgnoreCase(lowerTableName, "ContentVersion")) {
            return reportBinaryType?"52428800":"70000000";
        }
        else if(StringUtil.equalsIgnoreCase(lowerTableName,"Attachment")) {
            return reportBinaryType?"26214400":"35000000";
        }

        return reportBinaryType?"5242800":"7000000";
    }

    /**
     * Document, attachment and contentdocument all get FullPath, FolderPath and Base64Data;
     * attachment also gets ObjectId, FileName and LightningMode. All six share one description.
     */
    private void addUploadPseudoColumns(CommandContext metadataWriter) throws AuthException {
        String pseudoColumnDesc = "Pseudo column which is used to fill a " + objectName + "#TEMP temporary table, which is then used to upload multiple " + objectName + "s using the Upload" + objectName + " stored procedure. See documentation for an example.";
        addPseudoColumn(metadataWriter, "FullPath", pseudoColumnDesc);
        addPseudoColumn(metadataWriter, "FolderPath", pseudoColumnDesc);
        addPseudoColumn(metadataWriter, "Base64Data", pseudoColumnDesc);
        if(StringUtil.matchesIgnoreCase(objectName, "attachment")) {
            addPseudoColumn(metadataWriter, "ObjectId", pseudoColumnDesc);
            addPseudoColumn(metadataWriter, "FileName", pseudoColumnDesc);
            addPseudoColumn(metadataWriter, "LightningMode", pseudoColumnDesc);
        }
    }

    /**
     * Commits a nullable, writable string column of size 2000 and scale 0. The current row is not
     * reset first, so callers rely on the writer's state after the previous commit.
     */
    private void addPseudoColumn(CommandContext metadataWriter, String name, String description) throws AuthException {
        metadataWriter.setValue("ColumnName", name);
        metadataWriter.setValue("IsKey", "false");
        metadataWriter.setValue("IsNullable", "true");
        metadataWriter.setValue("ColumnSize", "2000");
        metadataWriter.setValue("NumericScale", "0");
        metadataWriter.setValue("DataTypeName", "String");
        metadataWriter.setValue("IsPseudoColumn", "true");
        metadataWriter.setValue("IsReadOnly", "false");
        metadataWriter.setValue("Description", description);
        metadataWriter.commitRow();
    }

    /**
     * High-scale numbers always get scale 8. Otherwise a positive scaleoverride wins, for example
     * 4 gives "4", and a missing or zero override falls back to the field's own scale.
     */
    protected String getNumericScale(DataRow row) throws AuthException {
        if(StringUtil.toBoolean(row.get("highScaleNumber"), false)) {
            return "8";
        }
        else if(this.scaleOverride.intValue() > 0) {
            return ""+this.scaleOverride;
        }
        return row.get("scale");
    }

    /**
     * Calculated fields (when maxFormulaPrecision is on) and currency fields take the type-info
     * limit for double or decimal, if it is known. Otherwise a positive precisionoverride is used,
     * for example 18 gives "18", and the field's own precision is the last resort. Since both
     * limits stay -1 unless maxFormulaPrecision is on, currency fields fall through to the later
     * cases in that situation.
     */
    protected String getNumericPrecision(DataRow row, String typeAsString) throws AuthException {
        if((maxFormulaPrecision && StringUtil.toBoolean(row.get("calculated"), false)) || StringUtil.equalsIgnoreCase(row.get("type"), "currency")) {
            if(maxDoublePrecision != -1 && "double".equals(typeAsString)) {
                return "" + maxDoublePrecision;
            }
            else if(maxDecimalPrecision != -1 && "decimal".equals(typeAsString)) {
                return "" + maxDecimalPrecision;
            }
        }
        if(this.precisionOverride.intValue() > 0) {
            return ""+this.precisionOverride;
        }
        return row.get("precision");
    }

    /**
     * Parses specs separated by semicolons. For example, "Account:Name(100);Opportunity:Amount(4)"
     * stores account:name→100 and opportunity:amount→4. The first colon splits table from column,
     * the bracket search starts after that colon, and text after the closing bracket is ignored.
     */
    private void parseMetadataOverride(String optionValue)
            throws AuthException
    {

        String[] overrides = StringUtil.split(optionValue, true, ';');
        // With no specs sizeOverrides stays null, and applySizeOverride then skips the lookup.
        if(overrides == null || overrides.length == 0) {
            return;
        }

        this.sizeOverrides = new Hashtable();
        for (String override : overrides) {

            int columnColon = override.indexOf(':');
            if(columnColon == -1) {
                throw new AuthException("Salesforce", "Invalid MetadataOverride spec '" + override + "'. Must be in the form TABLE:COLUMN(SIZE)");
            }

            int lParen = override.indexOf('(', columnColon);
            if(lParen == -1) {
                throw new AuthException("Salesforce", "Invalid MetadataOverride spec '" + override + "'. Must be in the form TABLE:COLUMN(SIZE)");
            }

            int rParen = override.indexOf(')', lParen);
            if(rParen == -1) {
                throw new AuthException("Salesforce", "Invalid MetadataOverride spec '" + override + "'. Must be in the form TABLE:COLUMN(SIZE)");
            }

            String table = override.substring(0, columnColon).trim();
            String column = override.substring(columnColon + 1, lParen).trim();
            String size = override.substring(lParen + 1, rParen).trim();
            if( StringUtil.isNullOrEmpty(table) || StringUtil.isNullOrEmpty(column) || StringUtil.isNullOrEmpty(size)) {
                throw new AuthException("Salesforce", "Invalid MetadataOverride spec '" + override + "'. Must have non-empty table, column and size.");
            }

            // Any size that does not parse counts as -1 and fails the check below, so only sizes
            // of 0 or more are accepted.
            int sizeNum;
            try {
                sizeNum = StringUtil.toInt(size, -1);
            }
            catch (Exception x) {
                sizeNum = -1;
            }

            if(sizeNum < 0) {
                throw new AuthException("Salesforce", "Invalid MetadataOverride spec '" + override + "'. Must have a size >= 0.");
            }

            // The key is lowercased so lookups ignore case. The trimmed text is stored rather than
            // the parsed number, and a repeated key keeps the last spec.
            String key = (table + ":" + column).toLowerCase();
            this.sizeOverrides.put(key, size);
        }
    }


    public void applySizeOverride(DataRow field)
            throws AuthException {

        // Converts double columns to decimal first, writing straight into the current row, so a
        // converted column can then receive a decimal scale override below.
        DataRow mdRow = metadataWriter.currentRow();
        if(dbampNumbersAsDecimals && "double".equals(mdRow.get("DataTypeName"))) {
            mdRow.put("DataTypeName", "decimal");
            mdRow.put("NumericPrecision", getNumericPrecision(field, "decimal"));
            mdRow.put("NumericScale", getNumericScale(field));
        }

        if(this.sizeOverrides == null) {
            return;
        }

        String colName = mdRow.get("internal");
        String typeName = mdRow.get("DataTypeName");

        // The key is built from the resolved objectName and the internal (raw) field name, so
        // specs must use the API names rather than display or stripped names.
        String key = (this.objectName + ":" + colName).toLowerCase();
        if(!this.sizeOverrides.containsKey(key)) {
            return;
        }

        String size = this.sizeOverrides.get(key);
        // Decimal columns take the size as NumericScale, and string columns take it as ColumnSize
        // unless their stream type is tns:ID. Columns of any other type ignore the override.
        if(StringUtil.equalsIgnoreCase(typeName, "decimal")) {
            this.metadataWriter.setValue("NumericScale", size);
        }
        else if(StringUtil.equalsIgnoreCase(typeName, "string")) {
            String intDsType = mdRow.get("int_dstype");
            if(StringUtil.equalsIgnoreCase(intDsType, "tns:ID")) {
                return;
            }

            this.metadataWriter.setValue("ColumnSize", size);
        }
    }

}
