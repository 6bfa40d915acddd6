/*
 * Gives callers a ConfigEngine that throws unchecked errors and reports events to an optional
 * listener. The constructor creates the engine with this object as its callback and presets its
 * settings. Getters and setters pass straight through to the engine. Each ConfigCallback method
 * relays the engine's event to a ConfigEventListener when one was supplied. Entry and node lookups
 * take indexes into the engine's current lists, so read each count together with the lookups it
 * bounds.
 */
package AlbeRix;

/**
* Wraps a ConfigEngine and receives its callbacks, forwarding them
* to an optional listener.
*/
public class ConfigWrapper implements ConfigCallback
{
	/**
	 * Assigned once in the constructor and used by every delegating method.
	 */
	private ConfigEngine engine = null;
	/**
	 * May stay null, in which case every callback returns without doing anything.
	 */
	private ConfigEventListener listener = null;

	public ConfigWrapper()
	{
		// Chains to the two-argument constructor with no listener and no user data.
		this(null);
	}

	public ConfigWrapper (ConfigEventListener listener)
	{
		this (listener, null);
	}

	/**
	 * When userData is null, the wrapper itself is passed to the engine as its user data.
	 */
	public ConfigWrapper (ConfigEventListener listener, Object userData)
	{
		this.listener = listener;
		try
		{
			engine = new ConfigEngine (this, userData == null ? this : userData);
			// The initializing flag stays raised while the presets below are applied.
			engine.initializing = true;
			engine.setLoggingEnabled(false);
			engine.setRunningInUnitTest(true);
			engine.setServerValue("");
			engine.setConfigPath("");
			engine.setHomeDirectory("");
			engine.setWorkingDirectory("");
			engine.setDebugMode(false);
			engine.setExpressionsUseColumnIndex(true);
			engine.setUserName("");
			engine.setPassword("");
			engine.applyValue("");
			engine.setDomain("");
			engine.setLocale("");
		}
		catch (ConfigException e)
		{
			// configuration errors during setup are ignored
		}
		// This runs after the try block, so the flag is lowered even when a ConfigException cut
		// the presets short and was swallowed.
		engine.initializing = false;
	}

	public void setRunningInUnitTest (boolean runningInUnitTest)
	{
		// The checked ConfigException is rethrown unchecked with the original as its cause, and
		// every wrapping setter below does the same.
		try { engine.setRunningInUnitTest(runningInUnitTest); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	public void setServerValue (String valueFromServer)
	{
		try { engine.setServerValue(valueFromServer); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	public void setExpressionsUseColumnIndex (boolean expressionsUseColumnIndex)
	{
		try { engine.setExpressionsUseColumnIndex(expressionsUseColumnIndex); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	public void setPassword (String password)
	{
		try { engine.setPassword(password); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	public int getEntryCount()
	{
		// Valid indexes for getEntryName and getEntryValue run from 0 to this count minus 1.
		return engine.getEntries().size();
	}

	public String getEntryName (int index)
	{
		// Each element is cast to ConfigEntry, and the index is not range-checked here.
		return ((ConfigEntry) engine.getEntries().elementAt (index)).getName();
	}

	public String getEntryValue (int index)
	{
		return ((ConfigEntry) engine.getEntries().elementAt (index)).getValue();
	}

	public int getNodeCount()
	{
		// Gives the index bound for getNodeText in the same way getEntryCount does for entries.
		return engine.getNodes().size();
	}

	public String getNodeText (int index)
	{
		// Nodes are cast to XmlNode and use the same 0-based index rule as entries.
		return ((XmlNode) engine.getNodes().elementAt (index)).getText();
	}

	public void applyValue (String value)
	{
		try { engine.applyValue (value); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	public String getCurrentValue()
	{
		// Unlike the setters, this read has no exception wrapping.
		return engine.getCurrentValue();
	}

	public String decrypt (String encrypted)
	{
		try { return engine.decrypt (encrypted); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	public void process()
	{
		try { engine.process(); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	public boolean isEncrypted (String encrypted)
	{
		try { return engine.isEncrypted (encrypted); }
		catch (ConfigException e) { throw new CryptoRuntimeException(e); }
	}

	@Override
	public void onMessage (String listenerMessageId)
	{
		// Without a listener the event is dropped, and the same null check guards every callback
		// below.
		if (listener != null)
		{
			listener.onMessage(listenerMessageId);
		}
	}

	@Override
	public void printToConsole (String messageToConsole)
	{
		if (listener != null)
		{
			listener.printToConsole(messageToConsole);
		}
	}

	@Override
	public void logCommunication (String messageToCommsLog, String sendReceive, String data, boolean masking)
	{
		if (listener != null)
		{
			// The masking flag and all three strings pass to the listener unchanged.
			listener.logCommunication(messageToCommsLog, sendReceive, data, masking);
		}
	}

	@Override
	public void showDataEntryPage (String dataEntryPage)
	{
		if (listener != null)
		{
			listener.showDataEntryPage (dataEntryPage);
		}
	}

	@Override
	public void showNumberedMessage (int number, String message)
	{
		if (listener != null)
		{
			listener.showNumberedMessage (number, message);
		}
	}

	@Override
	public void reportError (String errorType, String[] args)
	{
		if (listener != null)
		{
			listener.reportError (errorType, args);
		}
	}

	@Override
	public void onConfigProperty (String configProperty)
	{
		if (listener != null)
		{
			listener.onConfigProperty (configProperty);
		}
	}

	@Override
	public void onItem (String item)
	{
		if (listener != null)
		{
			listener.onItem (item);
		}
	}

	@Override
	public void onText (String string)
	{
		if (listener != null)
		{
			listener.onText (string);
		}
	}

	@Override
	public void onElement (String node, String elementAccessor)
	{
		if (listener != null)
		{
			listener.onElement (node, elementAccessor);
		}
	}

	@Override
	public void onCollectionElement (String nl, String collection, String element, boolean unique)
	{
		if (listener != null)
		{
			listener.onCollectionElement (nl, collection, element, unique);
		}
	}

	@Override
	public void onValue (String identifier, String value)
	{
		if (listener != null)
		{
			listener.onValue (identifier, value);
		}
	}
}
