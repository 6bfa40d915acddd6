/*
 * Wraps an SshClient configured with fixed defaults for running commands on a host. It relays
 * every SessionListener callback to an optional SessionObserver and drops the callbacks when none
 * was given. Host, port, user and password are set through the setters before execute runs a
 * command.
 */
package AlbeRix;

public class SshSession implements SessionListener {
   private SshClient client = null;
   private SessionObserver listener = null;


 
    /**
     * Chains to the full constructor with no observer and no owner.
     */
    public SshSession() {
      this(null);
   }

 
    public SshSession(SessionObserver listener) {
      this(listener, null);
   }

    /**
     * The client gets this session as its listener, and gets the owner, or this session when the
     * owner is null.
     */
    public SshSession(SessionObserver listener, Object owner) {
      this.listener = listener;

      try {
         // configuring is true while the defaults are applied and cleared afterwards; an
         // SshException from any setup step is ignored.
         this.client = new SshClient(this, owner == null?this:owner);
         this.client.configuring = true;
         this.client.setEnabled(false);
         this.client.setTimeout(0);
         this.client.setAuthMode(2);
         this.client.setCompressionAlgorithms("none,zlib");
         this.client.setEncryptionAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,aes256-cbc,aes192-cbc,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,arcfour256,arcfour128,arcfour,cast128-cbc,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
         this.client.setMacAlgorithms("");
         this.client.setUser("");
         // The defaults include port 22, compression of none or zlib and an explicit cipher list;
         // host and user are replaced by the setters.
         this.client.setPort(22);
         this.client.setHost("");
         this.client.setProxyType(0);
      } catch (SshException runtime_exception) {
         ;
      }
      this.client.configuring = false;

   }

 
    public void setHost(String host) {
      this.client.setHost(host);
   }

    public void setPort(int port) {
      this.client.setPort(port);
   }

    public void setUser(String user) {
      this.client.setUser(user);
   }

    public void setPassword(String password) {
      this.client.setPassword(password);
   }

    public String execute(String commandString) {
      try {
          // An SshException becomes the unchecked CryptoRuntimeException, so callers need no
          // throws clause.
          return this.client.executeCommand(commandString);
      } catch (SshException runtime_exception) {
         throw new CryptoRuntimeException(runtime_exception);
      }
   }

    /**
     * Each callback from here on is passed unchanged to the observer when one exists.
     */
    @Override
    public void logDebug(int l, String str) {
      if(this.listener != null) {
         this.listener.logDebug(l, str);
      }

   }

    @Override
    public void logWarn(int l, String str) {
      if(this.listener != null) {
         this.listener.logWarn(l, str);
      }

   }

    @Override
    public void logError(int l, String str) {
      if(this.listener != null) {
         this.listener.logError(l, str);
      }

   }

    @Override
    public void logDetail(int l, String str, String statusCode) {
      if(this.listener != null) {
         this.listener.logDetail(l, str, statusCode);
      }

   }

    @Override
    public void printLines(String[] eventMessage) {
      if(this.listener != null) {
         this.listener.printLines(eventMessage);
      }

   }

    @Override
    public void promptUser(String tag, String operation, String attrName, String[] payloadData, boolean fieldName) {
      if(this.listener != null) {
         this.listener.promptUser(tag, operation, attrName, payloadData, fieldName);
      }

   }

    @Override
    public void promptSecret(byte[] index, String text, String tagId, String key, String tagName, String value, boolean[] protocol) {
      if(this.listener != null) {
         this.listener.promptSecret(index, text, tagId, key, tagName, value, protocol);
      }

   }

    @Override
    public void printText(String text) {
      if(this.listener != null) {
         this.listener.printText(text);
      }

   }

    @Override
    public void writeBytes(byte[] text_bytes) {
      if(this.listener != null) {
         this.listener.writeBytes(text_bytes);
      }

   }

    @Override
    public void writeErrorBytes(byte[] text_bytes) {
      if(this.listener != null) {
         this.listener.writeErrorBytes(text_bytes);
      }

   }
}
