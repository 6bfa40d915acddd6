package AlbeRix;

/**
 * SQL translator registered on the connection by SalesforceExecModel.
 */
public class SqlTranslator13 {
}
