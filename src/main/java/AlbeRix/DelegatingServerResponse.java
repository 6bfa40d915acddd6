package AlbeRix;

public class DelegatingServerResponse extends ServerResponse {
	private boolean usePrintWriter;
	private String responseBody;
	private String responseHeaders;
	private String responseToFile;
	private boolean responseToString;
	private String requestFile;
	private boolean updateOriginalSoapMessage;
	private boolean captureEnabled;
	private ResultWriter listener;
	
	/**
	 * Events are forwarded to a listener only when config is a ResultWriter; otherwise listener
	 * stays null and all forwarding is skipped.
	 */
	public DelegatingServerResponse(Object config, Object errorHandler) {
		super("AS4Server", config, errorHandler);
		usePrintWriter = true;
		responseToFile ="";
		responseToString = false;
		responseHeaders ="";
		responseBody ="";
		requestFile="";
		updateOriginalSoapMessage = false;
		captureEnabled = false;
		listener =null;
		
		if (config instanceof ResultWriter)
			listener = (ResultWriter)config;
	}

	/**
	 * For each known key, a line without a value returns the current setting as text:
	 * UsePrintWriter gives "true" by default. A line with a value sets the setting and returns an
	 * empty string. Unknown keys go to the superclass.
	 */
	@Override
	protected String handleOption(PropertyLine line) throws ConfigException {
		String result = "";
				
		if (line.matchesKey("UsePrintWriter")){ 
			if (line.isValueless()) result =  "" + usePrintWriter;
			else usePrintWriter = line.getBooleanValue();		
		} else if (line.matchesKey("responseToFile")){ 
			if (line.isValueless()) result =  "" + responseToFile;
			else responseToFile = line.getRawValue();		
		} else if (line.matchesKey("responseToString")){ 
			if (line.isValueless()) result =  "" + responseToString;
			else {
				// Setting responseToString to true switches the write mode to 2. Setting it to
				// false leaves the current mode unchanged.
				responseToString = line.getBooleanValue();
				if (responseToString)
					setWriteMode(2);				
			}
		} else if (line.matchesKey("responseHeaders")){ 
			if (line.isValueless()) result =  "" + responseHeaders;
			else responseHeaders = line.getRawValue();		
		} else if (line.matchesKey("responseBody")){ 
			if (line.isValueless()) result =  "" + responseBody;
			else responseBody = line.getRawValue();		
		} else if (line.matchesKey("RequestFile")){ 
			if (line.isValueless()) result =  "" + requestFile;
			else requestFile = line.getRawValue();		
		} else if (line.matchesKey("updateOriginalSoapMessage")){ 
			if (line.isValueless()) result =  "" + updateOriginalSoapMessage;
			else updateOriginalSoapMessage = line.getBooleanValue();		
		} else {		
			result = super.handleOption(line);
		}
		
		return result;
	}

	/**
	 * Clears the pending text and detail after the superclass reset.
	 */
	@Override
	protected void reset() {		
		super.reset();
		pendingText ="";
		pendingDetail ="";
	}

	@Override
	public void addHeader(String name, String value) {
		super.addHeader(name, value);
		if (listener!=null)
			listener.writeStringPair(name, value);
	}

	@Override
	public void logMessage(String level, String task, String object, String text) {
		if (listener!=null)
			listener.writeStringQuad(level, task, object, text);
		super.logMessage(level, task, object, text);
	}

	@Override
	public void logBinary(String level, String task, String object, byte[] binary) {
		if (listener!=null)
			listener.writeStringBinary(level, task, object, binary);
		super.logBinary(level, task, object, binary);
	}

	/**
	 * Status codes and word arrays go only to the listener; with no listener they are dropped,
	 * since the superclass is not called.
	 */
	@Override
	public void logStatus(int statusCode, String text) {		
		if (listener!=null)
			listener.writeIndexedString(statusCode, text);		
	}

	@Override
	public void logArray(String level, String[] words, String phrase, boolean[] phraseFlags) {
		if (listener!=null)
			listener.writeStringArrays(level, words, phrase, phraseFlags);		
	}
	
	/**
	 * Public entry that appends text to the response output.
	 */
	public void writeOutput(String s) {
		appendOutput(s);
	}

}
