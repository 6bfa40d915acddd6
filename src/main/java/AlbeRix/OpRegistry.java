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
        else if (opName.equalsIgnoreCase("salesforceadoAdd") || opName.equalsIgnoreCase("salesforceadoUpdate") || opName.equalsIgnoreCase("salesforceadoDelete"))
            return new DmlCommand();
        else if (opName.equalsIgnoreCase("salesforceadoExecuteOperation"))
            return new BatchAware() {
                // the script's operationname names the command
                public void execute(CommandContext context) throws AuthException
                {
                    BaseCommand.createOperation(context.getInput("operationname")).execute(context);
                }
            };
        throw new AuthException("operation", "The operation [" + opName + "] has not been mapped.");
    }
}
