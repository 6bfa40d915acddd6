/*
 * Builds a TextEngine with defaults of mode 0, timeout 10000, block size 1024, an empty key and
 * IV, no padding and encoding 1. process runs a value through the engine and wraps its
 * SshException in CryptoRuntimeException.
 */
package AlbeRix;

public class TextProcessor implements TextTransformer
{
	private TextEngine engine = null;
	private KeyProvider keyProvider = null;
	
	public TextProcessor()
	{        
		this(null);
	}
	
	public TextProcessor(KeyProvider keyProvider)
	{
		this(keyProvider, null);
	}
	
	public TextProcessor(KeyProvider keyProvider, Object param)
	{
		this.keyProvider = keyProvider;    
		
		try
		{               
			engine = new TextEngine(this, (param != null) ? param : this);
			// initializing stays set only while the defaults are applied; a failing setter is
			// swallowed and the flag is still cleared.
			engine.initializing = true;
			engine.setActive(false);
			engine.setMode(0);
			engine.setTimeout(10000);
			engine.setBlockSize(1024);
			engine.setKey(new byte[0]);
			engine.setIV(new byte[0]);
			engine.setPadding(false);
			engine.setEncoding(1);
		}
		catch (SshException ex)
		{
		}    
		engine.initializing = false;            
	}
	
	public void setKey(byte[] key)
	{
		// Replaces the empty default key set in the constructor.
		engine.setKey(key);
	}

	public String process(String value)
	{
		try
		{
			return engine.process(value);
		}
		catch (SshException ex)
		{
			throw new CryptoRuntimeException(ex);
		}
	}
}
