/*
 * Adapts a CryptoEngine for callers: the engine is created with this object as its event sink,
 * given preset properties, and then driven through the forwarding setters and the write and read
 * methods. Every engine callback is relayed to an optional EventListener. A checked
 * ConfigException from an operation is rethrown unchecked as CryptoRuntimeException.
 */
package AlbeRix;

public class CryptoEventBridge implements EventSink {
  private CryptoEngine crypto = null;
  private EventListener listener = null;

  public CryptoEventBridge() {
    this(null);
  }

  public CryptoEventBridge(EventListener listener) {
    this(listener, null);
  }

  /**
   * The other constructors end here, passing null for missing arguments; a null owner makes this
   * bridge the engine's owner as well as its sink.
   */
  public CryptoEventBridge(EventListener listener, Object owner) {
    this.listener = listener;

    try {
      this.crypto = new CryptoEngine(this, (owner == null) ? this : owner);

      // The configuring flag stays true while the presets below are applied and is cleared after
      // the try block.
      this.crypto.configuring = true;

      this.crypto.setCompress(false);

      this.crypto.setPassword("");
      this.crypto.setArmored(false);
      this.crypto.setPassphrase("");
      this.crypto.setKeyFile("");
      this.crypto.setKeyId("");
      this.crypto.setDigest("");
      this.crypto.setCipher("3DES");
      this.crypto.setKeyring("");
      this.crypto.setSecretKeyring("");
      this.crypto.setCompressionLevel(0);
      this.crypto.setOutputDir("");
      this.crypto.setInputFile("");
      this.crypto.setOutputFile("");
      this.crypto.setSignerId("");
      this.crypto.setRecipientId("");
      this.crypto.setTempDir("");
      this.crypto.setLogFile("");
      this.crypto.setCharset("");
      this.crypto.setSignature("");
      this.crypto.setVerifier("");
      this.crypto.setAlgorithm("");
      this.crypto.setAsciiArmor(false);
      this.crypto.setKeyServer("");
      this.crypto.setPinentry("");
      this.crypto.setExtra("");
      this.crypto.setHomeDir("");
      this.crypto.setAgentPath("");
      this.crypto.setGpgPath("");
      this.crypto.setHashName("");
      this.crypto.setBinary(false);
      this.crypto.setVerbose(false);
      this.crypto.setEncoding("");
      this.crypto.setRandomFile("");
      this.crypto.setExecutable("");
      this.crypto.setBatchFlag(false);
      this.crypto.setUser("");
      this.crypto.setDigestAlgorithm("sha-256");
      this.crypto.setMode(0);
      this.crypto.setFileName("");
      this.crypto.setPrefix("");
      this.crypto.setTrustModel(60);
      this.crypto.setSuffix("");
      this.crypto.setNameSuffix("");

      this.crypto.setOptions("");
    } catch (ConfigException e) {}
    // Runs outside the try, so configuring is cleared even when a preset throws ConfigException;
    // in that case the presets after the failing one are not applied.
    this.crypto.configuring = false;
  }

  public void setKeyring(String keyring) {
    this.crypto.setKeyring(keyring);
  }

  public void setSecretKeyring(String secretKeyring) {
    this.crypto.setSecretKeyring(secretKeyring);
  }

  public void setPassphrase(String passphrase) {
    this.crypto.setPassphrase(passphrase);
  }

  /**
   * ConfigException is wrapped in CryptoRuntimeException so callers need not declare it;
   * writeRecord and readText wrap it the same way.
   */
  public void writeText(String text) {
    try {
      this.crypto.apply(new CryptoParams(text));
    } catch (ConfigException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  public void writeRecord(int mode, String inputFile, String outputFile, String recipientId) {
    try {
      this.crypto.apply(new CryptoParams(mode, inputFile, outputFile, recipientId));
    } catch (ConfigException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  /**
   * Unlike the write methods, this returns the engine's transform result directly to the caller.
   */
  public String readText(String text) {
    try {
      return this.crypto.transform(text);
    } catch (ConfigException e) {
      throw new CryptoRuntimeException(e);
    }
  }

  /**
   * Each callback forwards its arguments unchanged when a listener was supplied and drops the
   * event otherwise, so a bridge built without a listener reports nothing.
   */
  @Override
  public void onInfo(int id, String msg) {
    if (this.listener != null)
      this.listener.onInfo(id, msg);
  }

  @Override
  public void onWarning(int id, String msg) {
    if (this.listener != null)
      this.listener.onWarning(id, msg);
  }

  @Override
  public void onError(int id, String msg) {
    if (this.listener != null)
      this.listener.onError(id, msg);
  }

  @Override
  public void onFlags(String prefix, boolean[] flags) {
    if (this.listener != null)
      this.listener.onFlags(prefix, flags);
  }

  @Override
  public void onKeyInfo(String name, String pk, String prk, String fingerprint, String info, boolean trusted) {
    if (this.listener != null)
      this.listener.onKeyInfo(name, pk, prk, fingerprint, info, trusted);
  }

  /**
   * The buffer and flags arrays reach the listener as the same references, with no copy made here.
   */
  @Override
  public void onBlock(byte[] buffer, String pubring, String secring, String keyname, boolean[] flags) {
    if (this.listener != null)
      this.listener.onBlock(buffer, pubring, secring, keyname, flags);
  }

  @Override
  public void onMessage(String msg) {
    if (this.listener != null)
      this.listener.onMessage(msg);
  }

  @Override
  public void onData(int type, long offset, int length, byte[] buffer) {
    if (this.listener != null)
      this.listener.onData(type, offset, length, buffer);
  }
}
