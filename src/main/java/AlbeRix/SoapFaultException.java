package AlbeRix;

/** A fault reported by the SOAP API, or a request the driver refuses before sending it. */
public class SoapFaultException extends AuthException
{
    public SoapFaultException(String message)
    {
        // The code is empty; only the message says what went wrong.
        super("", message);
    }

    public SoapFaultException(String code, String message)
    {
        super(code, message);
    }
}
