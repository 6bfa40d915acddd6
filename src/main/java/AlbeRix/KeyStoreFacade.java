/*
 * Gives callers a method-based interface to a KeyStoreControl. The constructor builds the control
 * with empty store data and default options. configure, configureExtended and commit each pass a
 * StoreSpec to it, and the setters write through its key info. Calls that can raise SshException
 * rethrow it as an unchecked CryptoRuntimeException. Error and progress events from the control
 * reach the optional KeyStoreListener through the fire methods.
 */
package AlbeRix;

/**
 * Wraps a key store control and forwards its events to a listener.
 * Errors reported by the control are rethrown as CryptoRuntimeException.
 */
public class KeyStoreFacade implements KeyStoreEvents {
	/**
	 * Built in the constructor with this object as its event sink; every other method goes through
	 * it.
	 */
	private KeyStoreControl control = null;
	
	/*
	 * This holds the object that will be called into by the events of this class.
	 */
	private KeyStoreListener listener = null;
	
	public KeyStoreFacade() {
		this(null);
	}
	
	public KeyStoreFacade(KeyStoreListener listener) {
		this(listener, null);
	}
	
	public KeyStoreFacade(KeyStoreListener listener, Object outerInstance) {
		this.listener = listener;
		try {
			// The outer instance, or this object when none is given, is handed to the control.
			control = new KeyStoreControl(this, (outerInstance == null) ? this : outerInstance);
			// Defaults are applied under the initializing flag: empty byte arrays for key,
			// certificate and store, an empty name and password, and every boolean option off; an
			// SshException from any setter is caught and the flag is still cleared.
			control.initializing = true;
			control.setActive(false);
			control.setOption(2);
			control.setKeyBytes(new byte[] {});
			control.setCertBytes(new byte[] {});
			control.setStoreName("");
			control.setStoreBytes(new byte[] {});
			control.setStorePassword("");
			control.setReadOnly(false);
			control.setAutoCommit(false);
			control.setExportable(false);
			control.setIncludeChain(false);
		} catch (SshException ex) {
		}
		control.initializing = false;
	}
	
	
    /**
     * Applies an empty store specification to the control.
     */
	public void commit() {
		try {
			// Uses a StoreSpec built with no arguments, as opposed to the field values that
			// configure passes.
			this.control.configure(new StoreSpec());
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Configure and load a KeyStore.
     */
	public void configure(int storeType, String storeName, String password, String hostname) {
		try {
			// The four values go to StoreSpec in the order store type, name, password, host name.
			this.control.configure(new StoreSpec(storeType, storeName, password, hostname));
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Configure and load a KeyStore with an additional field.
     */
	public void configureExtended(int storeType, String storeName, String hostname, String password, String keyType) {
		try {
			// Unlike configure, the host name comes before the password here, matching the
			// five-argument StoreSpec, so the argument order must be kept when changing either
			// method.
			this.control.configure(new StoreSpec(storeType, storeName, hostname, password, keyType));
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Password for the KeyStore.
     */
	public void setPassword(String password) {
		try {
			// String.getBytes converts with the platform default charset; a null password raises
			// NullPointerException, which this catch does not handle.
			this.control.getKeyInfo().setPasswordBytes(password.getBytes());
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Password for the key.
     */
	public void setKeyPassword(String password) {
		try {
			// Unlike setPassword, the key password is passed on as a string.
			this.control.getKeyInfo().setKeyPassword(password);
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Flags for specifying the store type.
     */
	public void setFlags(int flags) {
		try {
			this.control.getKeyInfo().setFlags(flags);
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Sets the store type from its name.
     */
	public void setStoreType(String storetype) {
		try {
			// A null name is reported the same way as an unknown one, as a CryptoRuntimeException
			// wrapping SshException.
			if (storetype == null) {
				throw new SshException("The Enum string value can\'t be null.");
			}
			// Names are compared ignoring case and mapped to the code shown, e.g. "pfxfile" gives
			// setFlags(2) and "AUTO" gives 99; the codes 0 to 23 follow the order of the names.
			if (storetype.equalsIgnoreCase("USER")) {
				setFlags(0);
			} else if (storetype.equalsIgnoreCase("MACHINE")) {
				setFlags(1);
			} else if (storetype.equalsIgnoreCase("PFXFILE")) {
				setFlags(2);
			} else if (storetype.equalsIgnoreCase("PFXBLOB")) {
				setFlags(3);
			} else if (storetype.equalsIgnoreCase("JKSFILE")) {
				setFlags(4);
			} else if (storetype.equalsIgnoreCase("JKSBLOB")) {
				setFlags(5);
			} else if (storetype.equalsIgnoreCase("PEMKEY_FILE")) {
				setFlags(6);
			} else if (storetype.equalsIgnoreCase("PEMKEY_BLOB")) {
				setFlags(7);
			} else if (storetype.equalsIgnoreCase("PUBLIC_KEY_FILE")) {
				setFlags(8);
			} else if (storetype.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
				setFlags(9);
			} else if (storetype.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
				setFlags(10);
			} else if (storetype.equalsIgnoreCase("P7BFILE")) {
				setFlags(11);
			} else if (storetype.equalsIgnoreCase("P7BBLOB")) {
				setFlags(12);
			} else if (storetype.equalsIgnoreCase("SSHPUBLIC_KEY_FILE")) {
				setFlags(13);
			} else if (storetype.equalsIgnoreCase("PPKFILE")) {
				setFlags(14);
			} else if (storetype.equalsIgnoreCase("PPKBLOB")) {
				setFlags(15);
			} else if (storetype.equalsIgnoreCase("XMLFILE")) {
				setFlags(16);
			} else if (storetype.equalsIgnoreCase("XMLBLOB")) {
				setFlags(17);
			} else if (storetype.equalsIgnoreCase("JWKFILE")) {
				setFlags(18);
			} else if (storetype.equalsIgnoreCase("JWKBLOB")) {
				setFlags(19);
			} else if (storetype.equalsIgnoreCase("SECURITY_KEY")) {
				setFlags(20);
			} else if (storetype.equalsIgnoreCase("BCFKSFILE")) {
				setFlags(21);
			} else if (storetype.equalsIgnoreCase("BCFKSBLOB")) {
				setFlags(22);
			} else if (storetype.equalsIgnoreCase("PKCS11")) {
				setFlags(23);
			} else if (storetype.equalsIgnoreCase("AUTO")) {
				setFlags(99);
			} else {
				throw new SshException("The Enum string value \'" + storetype + "\' is invalid.");
			}
		} catch (SshException ex) {
			// setFlags already wraps its own failures, so this catch only sees the SshException
			// thrown for null or unknown names.
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Certificate subject stored in the KeyStore.
     */
	public void setSubject(String data) {
		try {
			this.control.getKeyInfo().setSubject(data);
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
	/**
     *  Returns the text of the most recent error.
     */
    public String getLastErrorText() {
    	// Reads the key info directly, without the SshException wrapping that the other getters
    	// use.
    	return this.control.getKeyInfo().getLastErrorText();
    }
    
	
    /**
     * Option(s) for the KeyStore operation.
     */
	public void setOption(int option) {
		try {
			this.control.setOption(option);
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
	
	/**
	 * KeyStore data.
	 */
	public byte[] getData() {
		// Returns the control's store bytes directly.
		return this.control.getStoreBytes();
	}
	
    /**
     * Loads KeyStore data given as a base-64 string.
     */
	public void loadEncoded(String b64KeyStore) {
		try {
			// The base-64 text is decoded with the control's charset, and the bytes replace the
			// store data.
			this.control.setStoreBytes(Base64Codec.decode(b64KeyStore, this.control.getCharset()));
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Returns the value of the named property of the control.
     */
	public String getString(String pName) {
		try {
			return this.control.getProperty(pName);
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	
    /**
     * Reset.
     */
	public void reset() {
		try {
			this.control.reset();
		} catch (SshException ex) {
			throw new CryptoRuntimeException(ex);
		}
	}
	

	
	//////////////////////////////////////////////////////////////////////////////////////
	//
	// Event callbacks forwarded to the listener
	//
	//////////////////////////////////////////////////////////////////////////////////////
	
	

	@Override
	public void fireError(int errorCode, String errorDescription) {
		// Events are dropped when no listener was given.
		if (this.listener != null) {
			this.listener.onError(errorCode, errorDescription);
		}
	}
	
	@Override
	public void fireProgress(long bytesSoFar, int percentDone) {
		if (this.listener != null) {
			// bytesSoFar and percentDone are passed through unchanged.
			this.listener.onProgress(bytesSoFar, percentDone);
		}
	}
	
}
