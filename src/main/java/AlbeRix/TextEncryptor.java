/*
 * Builds a TextCipher with fixed defaults and forwards the cipher's four callback kinds to an
 * optional listener. encrypt runs the input through the cipher and wraps its checked SshException
 * in CryptoRuntimeException.
 */
package AlbeRix;

public class TextEncryptor implements EncryptionObserver
{
	private TextCipher cipher = null;
	private EncryptionEventSink listener = null;
	
	public TextEncryptor()
	{        
		this(null);
	}
	
	public TextEncryptor(EncryptionEventSink listener)
	{
		this(listener, null);
	}
	
	public TextEncryptor(EncryptionEventSink listener, Object param)
	{
		this.listener = listener; 
		
		try
		{
			// The cipher gets this object for callbacks and, unless param is given, this as its
			// second argument as well.
			cipher = new TextCipher(this, (param != null) ? param : this);
			// initializing is held true while the defaults are applied. Because the catch swallows
			// SshException, the flag is still cleared even if one of the setters threw.
			cipher.initializing = true;
			cipher.setActive(false);
			cipher.setAlgorithm("3DES");
			cipher.setHashAlgorithm("sha256");
			cipher.setKeyHashAlgorithm("sha-256");
			cipher.setPassword("");
			cipher.setEncoding(0);
			cipher.setSalt("");                        
		}
		catch (SshException ex)
		{
		}    
		cipher.initializing = false;            
	}
	
	public void setPassword(String password)
	{
		// Replaces the empty default password set in the constructor.
		cipher.setPassword(password);
	}

	public String encrypt(String input)
	{
		try
		{
			return cipher.process(input);
		}
		catch (SshException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}

	@Override
	public void onMessage(String type, String value)
	{
		// Each callback is dropped when no listener was given.
		if (listener != null)
		{
			listener.onMessage(type, value);
		}
	}

	@Override
	public void onText(String type, String name, String ext, String value)
	{
		if (listener != null)
		{
			listener.onText(type, name, ext, value);
		}
	}

	@Override
	public void onData(String type, String name, String tag, byte[] value)
	{
		if (listener != null)
		{
			listener.onData(type, name, tag, value);
		}
	}

	@Override
	public void onFlags(String type, String[] names, String tag, boolean[] value)
	{
		if (listener != null)
		{
			listener.onFlags(type, names, tag, value);
		}
	}
}
