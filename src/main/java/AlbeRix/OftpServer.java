/*
 * Runs a socket server whose sessions are OftpSession objects, keeps server-wide defaults and
 * passes session events on to a listener. createSession copies the server identity, password, temp
 * path, NERP-signing flag, file-name format and receipt hash setting into each new session, so
 * these must be set before a peer connects to apply to it. handleProperty reads and writes
 * settings by key: a key with no value reads, a key with a value writes, the index text names the
 * session to act on, and unmatched keys go to the parent. Each on* callback forwards its arguments
 * unchanged to the listener when one was found at construction.
 */
package AlbeRix;

import java.net.Socket;
import java.util.Vector;

/**
 * OFTP2 server that forwards session events to an {@link OftpServerListener}.
 */
public class OftpServer
  extends SocketServer
{
  /**
   * Set only when the kernel given to the constructor implements OftpServerListener; while it is
   * null, every forwarding callback does nothing.
   */
  private OftpServerListener listener = null;
  /**
   * serverSFID and serverPassword are read only by createSession, and serverSSID also by
   * setListening, so changes reach only sessions created afterwards.
   */
  private String serverSFID = "";
  private String serverSSID = "";
  private String serverPassword = "";
  /**
   * Server-wide temp path; unlike the identity fields, a write through the TempPath property is
   * also pushed to every open session.
   */
  private String tempPath = "";
  /**
   * Only read and replaced through the TrustedCertsData property in this class.
   */
  private String trustedCertsData = "http://www.odette.org/TSL/TSL_OFTP2.XML";
  private boolean friendlyLogFormat = true;
  private boolean deleteOnError = true;
  /**
   * Decides in addCertRequest whether a failed verification throws or is only reported.
   */
  private boolean failOnUntrustedCert = true;
  /**
   * A change through setSignNerpCreator also updates each open session, and createSession copies
   * it into new ones.
   */
  private boolean signNerpCreator = true;
  /**
   * Like friendlyLogFormat and deleteOnError, these flags are only stored here, exposed through
   * is* getters and set through matching properties; createSession copies none of them into
   * sessions.
   */
  private boolean fireEndResponseOnSend = true;
  private boolean disconnectAfterEndSession = true;
  private boolean allowRouting = true;
  private boolean simplifyTransferEvent = false;
  private boolean sendCdaAfterEfpa = false;
  private String virtualFileDateFormat = "MM/dd/yyyy HH:mm:ss";
  /**
   * The exchange certificate settings are only stored and returned through their properties in
   * this class.
   */
  private int exchangeCertStoreType = 8;
  private String exchangeCertSubject = "*";
  private String receivedFileNameFormat = "%VirtualFileName%";
  /**
   * Kept within 0 to 2 when set through the DefaultReceiptHashAlgorithm property, then copied into
   * each new session.
   */
  private int defaultReceiptHashAlgorithm = 0;
  /**
   * secureAuthentication and followRedirects are read and written through properties with no range
   * check; only secureAuthentication has a getter.
   */
  private int secureAuthentication = 2;
  private int certificateType = 0;
  private int recipientCertificateType = 0;
  private int followRedirects = 0;
  /**
   * Certificate slots returned by getCertStore; none of them is assigned in this class.
   */
  private CryptoParams signingCert = null;
  private CryptoParams partnerCert = null;
  private CryptoParams ownCert = null;
  private CryptoParams encryptionCert = null;
  private CryptoParams defaultCert = null;
  /**
   * Certificates handed to addCertRequest, passed to CertVerifier.verify as the ones collected so
   * far; entries are only ever added.
   */
  private Vector certRequests = new Vector();

  /**
   * The kernel doubles as the listener when it implements OftpServerListener; initialize runs
   * after the parent constructor.
   */
  public OftpServer(Object kernel, Object context) {
    super(kernel, context);
    if (kernel instanceof OftpServerListener) {
      this.listener = (OftpServerListener) kernel;
    }
    initialize();
  }

  @Override
  public void initialize() {
    // Defaults applied on construction: a timeout of 60 and local port 3305; later setter calls
    // can replace them.
    setTimeout(60);
    setLocalPort(3305);
  }
  
  /**
   * Store types 0 and 1 both give defaultCert; 2, 3, 4 and 10 each give their own slot, and any
   * other type gives null.
   */
  public CryptoParams getCertStore(int type) {
    switch (type) {
      case 0:
        return defaultCert;
      case 1:
        return defaultCert;
      case 2:
        return signingCert;
      case 3:
        return encryptionCert;
      case 4:
        return ownCert;
      case 10:
        return partnerCert;
      default:
        return null;
    }
  }

  /**
   * Takes effect only for sessions created after the call.
   */
  public void setServerSFID(String ServerSFID) {
    this.serverSFID = ServerSFID;
  }

  public String getServerSSID() {
    return serverSSID;
  }

  /**
   * The new SSID is used by setListening's check and by sessions created afterwards; open sessions
   * keep their own code.
   */
  public void setServerSSID(String s) {
    this.serverSSID = s;
  }

  public void setServerPassword(String p) {
    this.serverPassword = p;
  }

  public int getCertificateType() {
    return certificateType;
  }

  public String getVirtualFileDateFormat() {
    return virtualFileDateFormat;
  }

  public void setCertificateType(int t) {
    this.certificateType = t;
  }

  public int getRecipientCertificateType() {
    return recipientCertificateType;
  }

  public void setRecipientCertificateType(int t) {
    this.recipientCertificateType = t;
  }

  public boolean isSignNerpCreator() {
    return signNerpCreator;
  }

  public boolean isFireEndResponseOnSend() {
    return fireEndResponseOnSend;
  }

  public boolean isDisconnectAfterEndSession() {
    return disconnectAfterEndSession;
  }

  public boolean isAllowRouting() {
    return allowRouting;
  }

  public boolean isSimplifyTransferEvent() {
    return simplifyTransferEvent;
  }

  public boolean isSendCdaAfterEfpa()
  {
    return sendCdaAfterEfpa;
  }

  /**
   * Stores the flag for future sessions, then walks the session table under sessionLock and sets
   * it on each open session so old and new sessions agree.
   */
  public void setSignNerpCreator(boolean b) {
    signNerpCreator = b;
    synchronized (sessionLock) {
      KeyIterator en = MapUtil.keys(sessions);
      while (en.hasNext()) {
        OftpSession session = (OftpSession) getSession(en.next());
        session.setSignNerpCreator(b);
      }
    }
  }

  public boolean isFriendlyLogFormat() {
    return friendlyLogFormat;
  }

  public boolean isDeleteOnError() {
    return deleteOnError;
  }

  /**
   * Does nothing when no session has the given id.
   */
  public void changeDirection(String ssid) {
    OftpSession session = (OftpSession) getSession(ssid);
    if (session != null) {
      session.changeDirection();
    }
  }

  /**
   * With FailOnUntrustedCert set, a failed check throws error 690; otherwise the same message is
   * only reported and the method returns normally. A certificate not refused joins the trusted ones.
   */
  public void addCertRequest(CryptoParams p) throws SshException {
    try {
      // The request is checked against the certificates collected so far, before it is itself
      // added.
      CertVerifier.verify(p, certRequests);
    }
    catch (Exception ex) {
      String msg = SshException.describe(ex);
      if (failOnUntrustedCert) {
        throw new SshException(690, msg);
      }
      reportError(690, msg);
    }
    certRequests.addElement(p);
  }

  @Override
  public void setListening(boolean b) {
    // Only turning listening on is checked; trim makes an SSID of spaces count as unset, so "  "
    // throws error 672, while turning it off always passes.
    if (b && (getServerSSID().trim().length() == 0)) {
      throw new SshException(672, "ServerSSID must be set before Listening is set to true.");
    }
    super.setListening(b);
  }

  @Override
  protected String handleProperty(PropertyLine o) throws SshException {
    // Reads return the value as text; writes, and reads with nothing to give, fall through to the
    // final empty string. Server flags read back as True or False, but values built by string
    // concatenation read back as true or false.
    if (o.matchesKey("TempPath")) {
      // Empty index text addresses the server-wide path; a non-empty index names one session.
      if (ByteUtil.isEmpty(o.getIndexText())) {
        if (o.isValueless()) {
          return tempPath;
        }
        else {
          tempPath = o.getRawValue();
          updateSessionTempPaths();
        }
      }
      else {
        OftpSession session = (OftpSession) getSession(o.getIndexText());
        if (session == null) {
          // An unknown session reads as an empty string, and a write to it is dropped.
          return "";
        }
        if (o.isValueless()) {
          return session.getTempPath();
        }
        else {
          session.setTempPath(o.getRawValue());
        }
      }
    }
    else if (o.matchesKey("TrustedCertsData")) {
      if (o.isValueless()) {
        return trustedCertsData;
      }
      else {
        trustedCertsData = o.getRawValue();
      }
    }
    else if (o.matchesKey("FriendlyLogFormat")) {
      if (o.isValueless()) {
        return friendlyLogFormat ? "True" : "False";
      }
      else {
        friendlyLogFormat = o.getBooleanValue();
      }
    }
    else if (o.matchesKey("DeleteOnError")) {
      if (o.isValueless()) {
        return deleteOnError ? "True" : "False";
      }
      else {
        deleteOnError = o.getBooleanValue();
      }
    }
    else if (o.matchesKey("FollowRedirects")) {
      if (o.isValueless()) {
        return "" + followRedirects;
      }
      else {
        followRedirects = o.getIntValue();
      }
    }
    else if (o.matchesKey("CertificateType")) {
      // With an index, only that session changes and an unknown one is ignored; without one, the
      // server value changes, which createSession does not copy into sessions.
      if (o.getIndexText().length() > 0) {
        OftpSession session = (OftpSession) getSession(o.getIndexText());
        if (session != null) {
          if (o.isValueless()) {
            return "" + session.getCertificateType();
          }
          else {
            session.setCertificateType(o.getIntValue());
          }
        }
      }
      else {
        if (o.isValueless()) {
          return "" + getCertificateType();
        }
        else {
          setCertificateType(o.getIntValue());
        }
      }
    }
    else if (o.matchesKey("CertificateStore") && !o.isValueless()) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        session.setCertificateStore(o.getValue());
      }
    }
    else if (o.matchesKey("CertificateStoreType") && !o.isValueless()) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        session.setCertificateStoreType(o.getIntValue());
      }
    }
    else if (o.matchesKey("CertificatePassword") && !o.isValueless()) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        session.setCertificatePassword(o.getValue());
      }
    }
    else if (o.matchesKey("CertificateSubject") && !o.isValueless()) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        session.setCertificateSubject(o.getValue());
      }
    }
    else if (o.matchesKey("RecipientCertificateType")) {
      if (o.isValueless()) {
        return "" + getRecipientCertificateType();
      }
      else {
        setRecipientCertificateType(o.getIntValue());
      }
    }
    else if (o.matchesKey("FailOnUntrustedCert")) {
      if (o.isValueless()) {
        return failOnUntrustedCert ? "True" : "False";
      }
      else {
        failOnUntrustedCert = o.getBooleanValue();
      }
    }
    else if (o.matchesKey("AllowRouting")) {
      if (o.isValueless()) {
        return allowRouting ? "True" : "False";
      }
      else {
        allowRouting = o.getBooleanValue();
      }
    }
    else if (o.matchesKey("SimplifyTransferEvent")) {
      if (o.isValueless()) {
        return simplifyTransferEvent ? "True" : "False";
      }
      else {
        simplifyTransferEvent = o.getBooleanValue();
      }
    }
    else if (o.matchesKey("VirtualFileDateFormat")) {
      if (o.isValueless()) {
        return virtualFileDateFormat;
      }
      else {
        virtualFileDateFormat = o.getValue();
      }
    }
    else if (o.matchesKey("ReceivedFileDescription") && o.isValueless()) {
      // Read-only; an unknown session reads as an empty string.
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session == null) {
        return "";
      }
      else {
        return session.getReceivedFile().getDescription();
      }
    }
    else if (o.matchesKey("ReceivedFileEncryptionAlg") && o.isValueless()) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session == null) {
        // An unknown session reads as 0 here rather than as an empty string.
        return "0";
      }
      else {
        return "" + session.getReceivedFile().getEncryptionAlgorithm();
      }
    }
    else if (o.matchesKey("SignNERPCreator")) {
      if (o.isValueless()) {
        return isSignNerpCreator() ? "True" : "False";
      }
      else {
        // Goes through setSignNerpCreator so that open sessions change too.
        setSignNerpCreator(o.getBooleanValue());
      }
    }
    else if (o.matchesKey("FireEndResponseOnSend")) {
      if (o.isValueless()) {
        return fireEndResponseOnSend ? "True" : "False";
      }
      else {
        fireEndResponseOnSend = o.getBooleanValue();
      }
    }
    else if (o.matchesKey("DisconnectAfterEndSession")) {
      if (o.isValueless()) {
        return disconnectAfterEndSession ? "True" : "False";
      }
      else {
        disconnectAfterEndSession = o.getBooleanValue();
      }
    }
    else if (o.matchesKey("ExchangeBufferSize")) {
      // Session-scoped keys such as ExchangeBufferSize and ConnectionType act on the session's
      // local or received parameter objects; with an unknown index, nothing changes and the read
      // gives an empty string.
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return "" + session.getLocalParameters().getExchangeBufferSize();
        }
        else {
          session.getLocalParameters().setExchangeBufferSize(o.getIntValue());
        }
      }
    }
    else if (o.matchesKey("CreditCount")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return "" + session.getCreditCount();
        }
        else {
          session.setCreditCount(o.getIntValue());
        }
      }
    }
    else if (o.matchesKey("ConnectionType")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return "" + session.getLocalParameters().getConnectionType();
        }
        else {
          session.getLocalParameters().setConnectionType(o.getIntValue());
        }
      }
    }
    else if (o.matchesKey("ReceivedConnectionType")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return "" + session.getReceivedParameters().getConnectionType();
        }
        else {
          session.getReceivedParameters().setConnectionType(o.getIntValue());
        }
      }
    }
    else if (o.matchesKey("FileDescription")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return session.getFileDescription();
        }
        else {
          session.setFileDescription(o.getValue());
        }
      }
    }
    else if (o.matchesKey("ServerSFIDCode")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return session.getServerSFIDCode();
        }
        else {
          session.setServerSFIDCode(o.getValue());
        }
      }
    }
    else if (o.matchesKey("ServerSSIDCode")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return session.getServerSSIDCode();
        }
        else {
          session.setServerSSIDCode(o.getValue());
        }
      }
    }
    else if (o.matchesKey("ServerPassword")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return session.getServerPassword();
        }
        else {
          session.setServerPassword(o.getValue());
        }
      }
    }
    else if (o.matchesKey("SendingFileDateTime")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          // The session's config takes the key alone to read and key=value to write.
          return session.config("SendingFileDateTime");
        }
        else {
          session.config("SendingFileDateTime=" + o.getValue());
        }
      }
    }
    else if (o.matchesKey("ReceivedFileDateTime") && o.isValueless()) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        return session.config("ReceivedFileDateTime");
      }
    }
    else if (o.matchesKey("CheckCertTrusted") && !o.isValueless()) {
      try {
        // Builds a request from the given value with type 8 and subject "*", then reports the
        // outcome as text: empty on success, otherwise the error description. Because the
        // exception is caught, an untrusted certificate comes back as a message here even when
        // FailOnUntrustedCert is set.
        addCertRequest(new CryptoParams(8, o.getValue(), "",
                                        "*"));
        return "";
      }
      catch (Exception ex) {
        return SshException.describe(ex);
      }
    }
    else if (o.matchesKey("CDAfterSendEndResponse")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return "" + session.isCdAfterSendEndResponse();
        }
        else {
          session.setCdAfterSendEndResponse(o.getBooleanValue());
        }
      }
    }
    else if (o.matchesKey("ChangeDirection") && o.isValueless()) {
      // ChangeDirection takes no value; the index names the session to switch.
      changeDirection(o.getIndexText());
    }
    else if (o.matchesKey("AllowRetry")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return "" + session.isAllowRetry();
        }
        else {
          session.setAllowRetry(o.getBooleanValue());
        }
      }
    }
    else if (o.matchesKey("Retry")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (session != null) {
        if (o.isValueless()) {
          return "" + session.isRetry();
        }
        else {
          session.setRetry(o.getBooleanValue());
        }
      }
    }
    else if (o.matchesKey("ExchangeCertStoreType")) {
      if (o.isValueless()) {
        return "" + exchangeCertStoreType;
      }
      else {
        exchangeCertStoreType = o.getIntValue();
      }
    }
    else if (o.matchesKey("ExchangeCertSubject")) {
      if (o.isValueless()) {
        return exchangeCertSubject;
      }
      else {
        exchangeCertSubject = o.getValue();
      }
    }
    else if (o.matchesKey("ReceivedFileNameFormat")) {
      if (ByteUtil.isEmpty(o.getIndexText())) {
        if (o.isValueless()) {
          return receivedFileNameFormat;
        }
        else {
          receivedFileNameFormat = o.getValue();
        }
      }
      else {
        OftpSession session = (OftpSession) getSession(o.getIndexText());
        if (session != null) {
          if (o.isValueless()) {
            return "" + session.getReceivedFileNameFormat();
          }
          else {
            session.setReceivedFileNameFormat(o.getValue());
          }
        }
      }
    }
    else if (o.matchesKey("ReceivedFileName") && o.isValueless()) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      // Read-only; an unknown session gives an empty string.
      return (session == null)
          ? ""
          : session.getReceivedFileName();
    }
    else if (o.matchesKey("SendCDAfterEFPA")) {
      if (o.isValueless()) {
        // Unlike most flags here, this one reads back in lower case, for example "false", through
        // string concatenation.
        return "" + sendCdaAfterEfpa;
      }
      // No else is needed because the read branch has already returned.
      sendCdaAfterEfpa = o.getBooleanValue();
    }
    else if (o.matchesKey("OutgoingERPReasonCode")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      // The session is looked up before the branch so a read and a write share it; a write to an
      // unknown session is ignored.
      if (o.isValueless()) {
        return (session == null)
            ? ""
            : "" + session.getOutgoingErpReasonCode();
      }
      else if (session != null) {
        session.setOutgoingErpReasonCode(o.getIntValue());
      }
    }
    else if (o.matchesKey("OutgoingERPReasonText")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (o.isValueless()) {
        return (session == null)
            ? ""
            : session.getOutgoingErpReasonText();
      }
      else if (session != null) {
        session.setOutgoingErpReasonText(o.getValue());
      }
    }
    else if (o.matchesKey("SecureAuthentication")) {
      if (o.isValueless()) {
        return "" + secureAuthentication;
      }
      else {
        secureAuthentication = o.getIntValue();
      }
    }
    else if (o.matchesKey("DefaultReceiptHashAlgorithm")) {
      if (o.isValueless()) {
        return "" + defaultReceiptHashAlgorithm;
      }
      else {
        int value = o.getIntValue();
        // The range check runs before storing, so a rejected value such as 3 throws and leaves the
        // old setting.
        if (value < 0 || value > 2) {
          throw new SshException(682,
                                 "Invalid receipt hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
        }
        defaultReceiptHashAlgorithm = value;
      }
    }
    else if (o.matchesKey("FileHashAlgorithm")) {
      OftpSession session = (OftpSession) getSession(o.getIndexText());
      if (o.isValueless()) {
        return (session == null)
            ? ""
            : "" + session.getFileHashAlgorithm();
      }
      else {
        int value = o.getIntValue();
        // Validation comes before the session check, so an out-of-range value throws error 682
        // even when no session has that index.
        if (value < 0 || value > 2) {
          throw new SshException(682,
                                 "Invalid file hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
        }
        if (session != null) {
          session.setFileHashAlgorithm(value);
        }
      }
    }
    else {
      // Keys not matched above are handled by the parent, including reads of write-only keys and
      // writes of read-only ones.
      return super.handleProperty(o);
    }
    return "";
  }

  public int getSecureAuthentication() {
    return secureAuthentication;
  }

  @Override
  protected ServerSession createSession(Socket s, String address) {
    // Shares the server's sessionLock with the new session and seeds it with the current defaults.
    // Later changes to the SFID, SSID, password, file-name format or receipt hash reach only
    // sessions created afterwards, while the temp path and NERP signing are also pushed to open
    // ones.
    OftpSession session = new OftpSession(this, s, this.sessionLock, address);
    session.setServerSFIDCode(serverSFID);
    session.setServerSSIDCode(serverSSID);
    session.setServerPassword(serverPassword);
    session.setTempPath(tempPath);
    session.setSignNerpCreator(signNerpCreator);
    session.setReceivedFileNameFormat(receivedFileNameFormat);
    session.setDefaultReceiptHashAlgorithm(defaultReceiptHashAlgorithm);

    return session;
  }

  // Pushes the current temp path to every open session.
  private void updateSessionTempPaths() {
    // Looks each name back up in the table under sessionLock; an exception ends the walk and is
    // dropped, so sessions after it keep their old path.
    synchronized (sessionLock) {
      KeyIterator en = MapUtil.keys(getSessionTable());
      String loopName = null;
      try {
        while (en.hasNext()) {
          loopName = en.next();
          OftpSession loopSession = (OftpSession) MapUtil.get(getSessionTable(), loopName);
          loopSession.setTempPath(tempPath);
        }
      }
      catch (Exception ex) {
      }
    }
  }

  /**
   * Arrays such as accept and bufferSize pass through as the same objects, so any element the
   * listener writes is seen by the caller.
   */
  public void onSessionStart(String partnerSsid, String partnerSfid, String partnerPassword, int protocolVersion, int[] capabilities, boolean[] accept, int[] bufferSize, String[] userData) {
    if (listener != null) {
      listener.onSessionStart(partnerSsid, partnerSfid, partnerPassword, protocolVersion, capabilities, accept, bufferSize, userData);
    }
  }

  public void onSessionEnd(String partnerSSID, String partnerSFID, String partnerPW, String ourSSID,
      String ourSFID, boolean[] receiveState, String[] receiptResponse, boolean[] sendState,
      int[] endFsnReceipt, String[] endResponse) {
    if (listener != null) {
      listener.onSessionEnd(partnerSSID, partnerSFID, partnerPW, ourSSID, ourSFID,
                 receiveState, receiptResponse, sendState, endFsnReceipt, endResponse);
    }
  }

  @Override
  protected void onMessageStatus(String id, int code, boolean[] senderIsClient) {
    // Message hooks override the parent's and, like the other events, are dropped when there is no
    // listener.
    if (listener != null) {
      listener.onMessageStatus(id, code, senderIsClient);
    }
  }

  @Override
  protected void onMessageText(String id, int langID, String sOutText) {
    if (listener != null) {
      listener.onMessageText(id, langID, sOutText);
    }
  }

  @Override
  protected void onMessageError(String id, int code, String sData) {
    if (listener != null) {
      listener.onMessageError(id, code, sData);
    }
  }

  @Override
  protected void onMessageWarning(String id, int code, String sData) {
    if (listener != null) {
      listener.onMessageWarning(id, code, sData);
    }
  }

  public void onFileReceived(String id, int fsn, String virtualFN, String nonEdiSoft, String physFile,
      String ediOrChar, String userData, int piSize, String piHex,
      long piDate, String physFileTmp,
      boolean[] decrypted) {
    if (listener != null) {
      listener.onFileReceived(id, fsn, virtualFN, nonEdiSoft, physFile,
                 ediOrChar, userData, piSize, piHex, piDate, physFileTmp, decrypted);
    }
  }

  public void onDataBlock(String ourSSID, int fsn, byte[] oDB, int odbSequence,
                          String virtualFN) {
    if (listener != null) {
      listener.onDataBlock(ourSSID, fsn, oDB, odbSequence, virtualFN);
    }
  }

  public void onEndResponse(String ourSSID, int erpValue,
                            String erpCommand, String erpText ) {
    if (listener != null) {
      listener.onEndResponse(ourSSID, erpValue, erpCommand, erpText);
    }
  }

  @Override
  public void onSessionClosed(String id) {
    if (listener != null) {
      listener.onSessionClosed(id);
    }
  }

  public void onRecipientList(String id, int fsn, String[] sSSID, String sSFID, String sFN,
                              String nonEdiType, String ediOrChar) {
    if (listener != null) {
      listener.onRecipientList(id, fsn, sSSID, sSFID, sFN, nonEdiType, ediOrChar);
    }
  }

  public void onFileSent(String id, int fsn, String sRecipiSSID, String sSFID, String sFN,
                         String nonEdiType, String ediOrChar,
                         long streamUploadSize, byte[] pi) {
    if (listener != null) {
      listener.onFileSent(id, fsn, sRecipiSSID, sSFID, sFN, nonEdiType, ediOrChar,
                      streamUploadSize, pi);
    }
  }

  public void onStatus(String id, String sStatusMsg, int nPortNumber) {
    if (listener != null) {
      listener.onStatus(id, sStatusMsg, nPortNumber);
    }
  }

  public void onAcknowledgement(String id, String sAckText, String sSourceFN,
                                String sVirtualFN, String sRouting,
                                String sTimestamp, int fsn, String sSignature,
                                String[] fd, String sCompressionSupported,
                                int nAcknowledgeOption) {
    // Forwarded only when eventDelegate is null and a listener exists; otherwise the
    // acknowledgement is not passed on here.
    if (eventDelegate == null && listener != null) {
      listener.onAcknowledgement(id, sAckText, sSourceFN, sVirtualFN, sRouting, sTimestamp, fsn,
      sSignature, fd, sCompressionSupported, nAcknowledgeOption);
    }
  }
}
