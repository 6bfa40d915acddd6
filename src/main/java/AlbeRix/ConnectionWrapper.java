/*
 * Adapts a ConnectionCodec to a smaller API. The constructor builds the codec with this wrapper as
 * its listener and gives every option an empty or zero default while the codec's initializing flag
 * is set. setKey, setIv and convert forward to the codec and rethrow its checked ConfigException
 * as an unchecked CryptoRuntimeException. Events the codec raises come back through onError and
 * onProgress and are passed on to the handler.
 */
package AlbeRix;

/**
 * Wraps a ConnectionCodec and forwards its events to an optional handler.
 */
public class ConnectionWrapper implements ConnectionEventListener {
  private ConnectionCodec codec = null;
  private ConnectionEventHandler handler = null;

  public ConnectionWrapper() {
    this(null);
  }

  public ConnectionWrapper(ConnectionEventHandler lh) {
    this(lh, null);
  }

  public ConnectionWrapper(ConnectionEventHandler lh, Object parent) {
    handler = lh;

    try {
      // When no parent is given, the wrapper itself is passed as the parent object.
      this.codec = new ConnectionCodec(this, (parent != null ? parent : this));
      this.codec.initializing = true;
      codec.setEnabledOption(false);
      codec.setModeValue(0);
      codec.setTypeValue(0);
      codec.setTextValue("");
      codec.setInputBytes(new byte[0]);
      codec.setKeyBytes(new byte[0]);
      codec.setIvBytes(new byte[0]);
      codec.setInputText("");
      codec.setOutputText("");
      codec.setOverwriteOption(false);
      codec.setFormatValue(0);
      codec.setStrictOption(false);
    } catch (ConfigException ex) {
    }
    // This sits outside the try, so the flag is cleared even when one of the default setters
    // throws and the remaining defaults are skipped.
    this.codec.initializing = false;
  }

  public void setKey(byte[] key) {
    try {
      codec.setKeyBytes(key);
    } catch (ConfigException ex) {
      throw new CryptoRuntimeException(ex);
    }
  }

  public void setIv(byte[] iv) {
    try {
      codec.setIvBytes(iv);
    } catch (ConfigException ex) {
      throw new CryptoRuntimeException(ex);
    }
  }

  /**
   * Converts the given string with the wrapped codec.
   */
  public String convert(String pubStr) {
    String ret = null;
    try {
      ret = codec.convertString(pubStr);
    } catch (ConfigException ex) {
      throw new CryptoRuntimeException(ex);
    }
    return ret;
  }

  @Override
  public void onError(int errorCode, String message) {
    // The handler is null when the no-argument constructor is used, and events are then dropped.
    if (handler != null) {
      handler.onError(errorCode, message);
    }
  }

  @Override
  public void onProgress(long secondsRemaining, int responseTimeSeconds) {
    if (handler != null) {
      handler.onProgress(secondsRemaining, responseTimeSeconds);
    }
  }

}
