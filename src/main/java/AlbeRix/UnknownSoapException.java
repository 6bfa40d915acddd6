package AlbeRix;

/**
 * The bare "[sf:UNKNOWN_EXCEPTION] UNKNOWN_EXCEPTION:." fault, which Salesforce returns
 * without further detail.
 */
public class UnknownSoapException extends AuthException
{
  public UnknownSoapException(String message)
  {
    // The code is always UNKNOWN_EXCEPTION; the message is passed through.
    super("UNKNOWN_EXCEPTION", message);
  }
}
