/*
 * Wraps a ForwardingComponent, giving it fixed defaults at construction and passing this object to
 * it as its event sink. Public methods hand calls to the component and turn its checked
 * ComponentException into an unchecked ComponentRuntimeException. Each event callback is relayed
 * to the optional listener and dropped when there is none.
 */
package AlbeRix;

public class EventForwardingClient implements ForwardingClientEvents {

  private ForwardingComponent component = null; 
  private ForwardingClientListener listener = null;


  public EventForwardingClient() {
    this(null);   
  }

  public EventForwardingClient(ForwardingClientListener listener) {
    this(listener, null);  
  }

  /**
   * The listener is stored before the component is created because the component receives this
   * object as its event sink; a null delegate is replaced by this object.
   */
  public EventForwardingClient(ForwardingClientListener listener, Object delegate) {  
    this.listener = listener;
    try {      
      component = new ForwardingComponent(this, delegate == null ? this : delegate);
      // The defaults below are applied while initializing is set. A ComponentException from any
      // setter skips the rest of the block and is discarded, and the flag is cleared afterwards
      // either way.
      component.initializing = true;
      component.setRuntimeLicenseEnabled(false);
      component.setConfigurationString("");
      component.setFirstLine("");
      component.setLastLine("");
      component.setLogFile("");
      component.setSingleLine(false);
    } catch (ComponentException e) {    }
    component.initializing = false;                    
  }

  // Public methods

  public void sendMessage(String message) {
    // Each public method catches the checked ComponentException and rethrows it wrapped, so
    // callers only ever see unchecked exceptions from this class.
    try {
      component.send(new OutboundMessage(message));
    } catch (ComponentException e) {
      throw new ComponentRuntimeException(e);
    }
  }
  
  public void sendRecord(int protocol, String host, String port, String recordInfo) {
    try {      
      component.send(new OutboundMessage(protocol, host, port, recordInfo));                                      
    } catch (ComponentException e) {
      throw new ComponentRuntimeException(e);
    }
  }  

  public String getConfig(String propId) {
    try {        
      return component.config(propId);                                      
    } catch (ComponentException e) {
      throw new ComponentRuntimeException(e);
    }
  }
  
  // Event handlers
 
  @Override
  public void onRequest(String localHost, String localPort,
			   			 boolean[] proxyAutoDetect) {
	  // The same proxyAutoDetect array object is passed on, so a value the listener writes into it
	  // is visible to the caller of this method after it returns; the events array in
	  // onSslServerAuthentication is passed on the same way.
	  if(listener != null) {
		  listener.onRequest(localHost, localPort, proxyAutoDetect);
	  }
  }

  @Override
  public void onError(int errorCode, String description) {
	  if(listener != null) {
		  listener.onError(errorCode, description);				  
	  }
  }
    	     
  @Override
  public void onData(String status, byte[] data) {
	  if(listener != null) {
		  listener.onData(status,data);
	  }
  }

  @Override
  public void onRecord(String host, String information, String recordInfo, String localHost) {
	  if(listener != null) {
		  listener.onRecord(host, information, recordInfo, localHost);
	  }
  }
    	 
  @Override
  public void onMessage(String channel, String errors, String message, byte[] data) {
	  if(listener != null) {
		  listener.onMessage(channel,errors,message,data);
	  }
  }      
  
  @Override
  public void onSslServerAuthentication(byte[] data, String bytes, String attrib,
          String dataID, boolean[] events) {
    if(listener != null) {
      listener.onSslServerAuthentication(data, bytes, attrib, dataID, events);
    }
  }
      
  @Override
  public void onSslStatus(String text) {
	  if(listener != null) {
		  listener.onSslStatus(text);
	  }
  }
  
  		 
}
