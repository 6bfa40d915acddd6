/*
 * Wraps a GisbSenderComponent as a thin shell. The constructor loads fixed defaults into the
 * engine while its initializing flag is set. Public methods pass calls through and turn the
 * checked ComponentException into an unchecked ComponentRuntimeException. Each event callback is
 * relayed unchanged to the optional listener, or dropped when none is set.
 */
package AlbeRix;

public class GisbReceiptSender implements GisbSenderEvents {

  private GisbSenderComponent engine = null; 
  private GisbSenderListener listener = null;
  
    

  public GisbReceiptSender() {
    this(null);   
  }

  public GisbReceiptSender(GisbSenderListener listener) {
    this(listener, null);  
  }

  /**
   * The listener is stored before the engine is built because the engine receives this object as
   * its event sink; a null delegate is replaced by this object.
   */
  public GisbReceiptSender(GisbSenderListener listener, Object delegate) {  
    this.listener = listener;
    try {      
      engine = new GisbSenderComponent(this, delegate == null ? this : delegate);
      // Defaults set in this order while initializing is on include empty certificate stores,
      // online mode, EDI version 1.6, an empty payload and original message, a
      // gisb-acknowledgement-receipt report type, and a timeout of 60. A ComponentException from
      // any setter skips the rest of the block and is discarded, and the flag is cleared below
      // either way.
      engine.initializing = true;
      engine.setRuntimeLicenseEnabled(false);
      engine.setCertStoreType("");
      engine.setCertStore("");
      engine.setOfflineMode(false);
      engine.setEdiVersion("1.6");
      engine.setSourcePartnerAddress("");
      engine.setPayload(new byte[0]);
      // The partner control parameters list signed-receipt-protocol as optional with
      // pgp-signature, and signed-receipt-micalg as optional with sha1 and md5.
      engine.setPartnerControlParameters("signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5");
      engine.setMimeHeaders("");
      engine.setReportType("gisb-acknowledgement-receipt");
      engine.setOriginalMessage(new byte[0]);
      engine.setMicAlgReversed(false);
      engine.setMicPartsHashed(0);
      engine.setReportToAddress("");
      engine.setTimeout(60);
      engine.setLocalCertStore("");
      engine.setUserAgent("IPWorks EDI GISBSender Component - www.nsoftware.com");
    } catch (ComponentException e) {    }
    engine.initializing = false;                    
  }

  // Public methods

  public void sendMessage(String message) {
    // Any ComponentException from the engine is rethrown unchecked inside a
    // ComponentRuntimeException; sendRecord and getConfig follow the same rule.
    try {
      engine.send(new OutboundMessage(message));
    } catch (ComponentException e) {
      throw new ComponentRuntimeException(e);
    }
  }
  
  public void sendRecord(int protocol, String host, String port, String recordInfo) {
    try {      
      engine.send(new OutboundMessage(protocol, host, port, recordInfo));
                                      
    } catch (ComponentException e) {
      throw new ComponentRuntimeException(e);
    }
  }  

  public String getConfig(String propId) {
    try {        
      return engine.config(propId);
                                      
    } catch (ComponentException e) {
      throw new ComponentRuntimeException(e);
    }
  }
  
  // Event handlers
  
  @Override
  public void onError(int errorCode, String errorMessage) {
	  // Without a listener each event is dropped silently; with one, the arguments pass through
	  // unchanged.
	  if(listener != null) {
	    listener.onError(errorCode, errorMessage);
	  }
  }

  @Override
  public void onConnected(int statusCode, String description) {
    if(listener != null) {
      listener.onConnected(statusCode, description);
    }
  }

  @Override
  public void onDisconnected(int statusCode, String description) {
    if(listener != null) {
      listener.onDisconnected(statusCode, description);
    }
  }
   
  @Override
  public void onHeader(String name, String value) {
	  if(listener != null) {
	    listener.onHeader(name, value);
	  }
  }
  
  @Override
  public void onLog(String logType, byte[] logData) {
    if(listener != null) {
      listener.onLog(logType, logData);
    }
  }
  
  @Override
  public void onSslServerAuthentication(byte[] certEncoded, String requestUrl, String headerName, String headerValue, boolean[] path) {
    // The same boolean[] array reaches the listener, so a value it stores in the array is seen by
    // the caller of this method after it returns.
    if(listener != null) {
      listener.onSslServerAuthentication(certEncoded, requestUrl, headerName, headerValue, path);
    }
  }
    
  @Override
  public void onSslStatus(String text) {
  	if(listener != null) {
  		listener.onSslStatus(text);
  	}
  }

  @Override
  public void onTransfer(int messageNumber, long messageLength, int parameterChain, byte[] label) {
  	if(listener != null) {
  		listener.onTransfer(messageNumber, messageLength, parameterChain, label);
  	}
  }
}
