package AlbeRix;

/**
 * The operations that the scripts name (rsb:call op, rsb:push op) and the classes that do them.
 */
public class OpRegistry
{
    /** A new instance of the operation; names ignore case. */
    public static BatchAware create(String opName) throws AuthException
    {
        if (opName.equalsIgnoreCase("salesforceadoTestConnection"))
            return new EmptyValueNode();
        else if (opName.equalsIgnoreCase("salesforceadoSelect"))
            return new SoqlQueryCursor();
        else if (opName.equalsIgnoreCase("salesforceadoCreateTable") || opName.equalsIgnoreCase("salesforceadoAlterTable")
            || opName.equalsIgnoreCase("salesforceadoDropTable") || opName.equalsIgnoreCase("salesforceadoDeploy")
            || opName.equalsIgnoreCase("salesforceadoDeployDetails") || opName.equalsIgnoreCase("salesforceadoRetrieve")
            || opName.equalsIgnoreCase("salesforceadoCreateSchema"))
            return new MetadataCommand(opName.substring("salesforceado".length()));
        else if (opName.equalsIgnoreCase("coreClearMetadataCache"))
            return new MetadataCommand("ClearMetadataCache");
        else if (opName.equalsIgnoreCase("salesforceadoAdd") || opName.equalsIgnoreCase("salesforceadoUpdate") || opName.equalsIgnoreCase("salesforceadoDelete"))
            return new DmlCommand();
        else if (opName.equalsIgnoreCase("salesforceadoGetDeleted"))
            return new GetDeletedCommand();
        else if (opName.equalsIgnoreCase("salesforceadoExecuteOperation"))
            return new BatchAware() {
                // the script's operationname names the command
                public void execute(CommandContext context) throws AuthException
                {
                    BaseCommand.createOperation(context.getInput("operationname")).execute(context);
                }
            };
        else if (opName.equalsIgnoreCase("salesforceadoListColumns"))
            return new SalesforceColumnMetadata();
        else if (opName.equalsIgnoreCase("salesforceadoListTables"))
            return new SchemaListCommand("tables");
        else if (opName.equalsIgnoreCase("salesforceadoListViews"))
            return new SchemaListCommand("views");
        else if (opName.equalsIgnoreCase("salesforceadoListIndexes"))
            return new SchemaListCommand("indexes");
        else if (opName.equalsIgnoreCase("salesforceadoGetFormulas"))
            return new SchemaListCommand("formulas");
        else if (opName.equalsIgnoreCase("salesforceadoPickListValues"))
            return new SchemaListCommand("picklists");
        else if (opName.equalsIgnoreCase("salesforceadoUploadAttachment") || opName.equalsIgnoreCase("salesforceadoUploadDocument"))
            return new AttachmentUploader();
        else if (opName.equalsIgnoreCase("salesforceadoUploadContentDocument"))
            return new ContentVersionUploadCommand();
        else if (opName.equalsIgnoreCase("salesforceadoDownloadContentDocument"))
            return new FileDownloadAction();
        else if (opName.equalsIgnoreCase("salesforceadoDownloadClassicObject"))
            return new ClassicDownloadCommand();
        throw new AuthException("operation", "The operation [" + opName + "] has not been mapped.");
    }
}
