/*
 * Drives a JDK SSLEngine in client mode over a transport the caller owns: writeData queues
 * plaintext and writeRecord appends received bytes, and both then call pump, which runs handshake
 * tasks, wraps and unwraps until it must wait. Output leaves only through the events object as
 * encrypted records, decrypted data, handshake end, close, alerts and certificate checks. The
 * engine is built on the first pump from the settings and certificates set before it, so later
 * setter calls do not reach it.
 */
package AlbeRix;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS record engine behind TlsEngineAdapter: the client side of a JDK SSLEngine over the caller's
 * transport. Records to send go out through onEncryptedData, received bytes come in through
 * writeRecord. The certificates added (PKCS12 files with their password) are the trusted ones, else
 * the JDK's; onCertificateVerify may accept a server certificate that fails the check, and with
 * VerifyPeer off every certificate is accepted.
 */
public class TlsEngine {
    /**
     * When true, every callback to events is skipped, the certificate check included, so the
     * default accept decision stands while the engine keeps running.
     */
    public boolean eventsSuppressed;

    private TlsEngineEvents events;
    private Object owner;
    private boolean traceEnabled;
    private boolean secureRenegotiation;
    private boolean verifyPeer;
    private String serverName;
    private int bufferSize;
    private String signatureAlgorithms;
    private String ecCurves;
    private String keyShareGroups;
    private String tls13SignatureAlgorithms;
    private String supportedGroups;

    public TlsEngine(TlsEngineEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setTraceEnabled(boolean traceEnabled) throws SshException {
        this.traceEnabled = traceEnabled;
    }

    public void setSecureRenegotiation(boolean secureRenegotiation) throws SshException {
        this.secureRenegotiation = secureRenegotiation;
    }

    public void setVerifyPeer(boolean verifyPeer) throws SshException {
        this.verifyPeer = verifyPeer;
    }

    public void setServerName(String serverName) throws SshException {
        this.serverName = serverName;
    }

    public void setBufferSize(int bufferSize) throws SshException {
        this.bufferSize = bufferSize;
    }

    public void setSignatureAlgorithms(String signatureAlgorithms) throws SshException {
        this.signatureAlgorithms = signatureAlgorithms;
    }

    public void setEcCurves(String ecCurves) throws SshException {
        this.ecCurves = ecCurves;
    }

    public void setKeyShareGroups(String keyShareGroups) throws SshException {
        this.keyShareGroups = keyShareGroups;
    }

    public void setTls13SignatureAlgorithms(String tls13SignatureAlgorithms) throws SshException {
        this.tls13SignatureAlgorithms = tls13SignatureAlgorithms;
    }

    public void setSupportedGroups(String supportedGroups) throws SshException {
        this.supportedGroups = supportedGroups;
    }

    private Vector certificates = new Vector();

    /** Adds a certificate (store type, store, password, subject) to offer or trust. */
    public void addCertificate(CryptoParams certificate) throws SshException {
        certificates.addElement(certificate);
    }

    private SSLEngine ssl;
    /**
     * Pending received bytes, kept in write mode between calls: position is the count not yet
     * consumed by unwrap.
     */
    private ByteBuffer received = ByteBuffer.allocate(0);
    /**
     * Plaintext chunks waiting to be wrapped, oldest first; a partly wrapped chunk goes back to
     * the front.
     */
    private Vector<byte[]> outgoing = new Vector<byte[]>();

    /** Reads ("name") a setting: ServerName, BufferSize, Protocol or CipherSuite of the session. */
    public String config(String setting) throws SshException {
        String[] names = { "ServerName", "BufferSize", "Protocol", "CipherSuite" };
        int i = StringUtil.indexOf(names, setting);
        if (i < 0) {
            throw new SshException(1041, "Unknown setting: " + setting);
        }
        // Protocol and CipherSuite read "" until the first pump has built the engine; BufferSize
        // with 0 set gives "0".
        return i == 0 ? serverName : i == 1 ? "" + bufferSize
                : ssl == null ? "" : i == 2 ? ssl.getSession().getProtocol() : ssl.getSession().getCipherSuite();
    }

    /** Encrypts application data; the records go out through onEncryptedData. */
    public void writeData(byte[] data, int offset, int length) throws SshException {
        // Queued rather than wrapped at once: while a handshake runs, pump leaves the queue alone
        // and sends it once the engine is not handshaking.
        outgoing.add(ByteUtil.copyOfRange(data, offset, length));
        pump();
    }

    /** Feeds bytes received from the peer; application data comes out through onApplicationData. */
    public void writeRecord(byte[] data, int offset, int length, int recordType) throws SshException {
        // Grows only when the new bytes do not fit: with 100 bytes pending, 20 free, length 50 and
        // bufferSize 0, the new buffer holds exactly 150, and flip then put carries the 100
        // pending bytes over in order. The first call always grows, as the buffer starts empty.
        if (received.remaining() < length) {
            ByteBuffer bigger = ByteBuffer.allocate(received.position() + length + bufferSize);
            received.flip();
            received = bigger.put(received);
        }
        received.put(data, offset, length);
        pump();
    }

    public void close() throws SshException {
        if (ssl != null) {
            ssl.closeOutbound();
            pump();
        }
    }

    /** Runs the engine until it waits for the peer's bytes or the caller's data. */
    private void pump() throws SshException {
        try {
            // The engine is created on first use, so every setting and certificate must be in
            // place before the first write or read.
            if (ssl == null) {
                start();
            }
            while (true) {
                HandshakeStatus hs = ssl.getHandshakeStatus();
                SSLEngineResult r;
                if (hs == HandshakeStatus.NEED_TASK) {
                    for (Runnable task = ssl.getDelegatedTask(); task != null; task = ssl.getDelegatedTask()) {
                        task.run();
                    }
                    continue;
                } else if (hs == HandshakeStatus.NEED_WRAP || (hs == HandshakeStatus.NOT_HANDSHAKING && !outgoing.isEmpty() && !ssl.isOutboundDone())) {
                    // NEED_WRAP wraps an empty source, which yields handshake or close records
                    // only; otherwise the oldest queued chunk is taken.
                    ByteBuffer src = ByteBuffer.wrap(hs == HandshakeStatus.NEED_WRAP ? new byte[0] : outgoing.remove(0));
                    ByteBuffer out = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
                    r = ssl.wrap(src, out);
                    // Bytes the engine did not consume go back to the queue's head so the stream
                    // keeps its order.
                    if (src.hasRemaining()) {
                        outgoing.add(0, Arrays.copyOfRange(src.array(), src.position(), src.limit()));
                    }
                    if (out.position() > 0 && !eventsSuppressed) {
                        events.onEncryptedData(out.array(), 0, out.position());
                    }
                } else if (received.position() > 0 && !ssl.isInboundDone()) {
                    ByteBuffer app = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
                    // flip switches to read mode for unwrap, and compact moves the unconsumed tail
                    // to the start, back in write mode.
                    received.flip();
                    r = ssl.unwrap(received, app);
                    received.compact();
                    if (app.position() > 0 && !eventsSuppressed) {
                        events.onApplicationData(app.array(), 0, app.position());
                    }
                    // An incomplete record stays in the buffer and pump stops until writeRecord
                    // adds the rest.
                    if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        return;
                    }
                } else {
                    return;
                }
                // FINISHED is carried by the one result that completed the handshake, so
                // onHandshakeDone fires once per handshake.
                if (r.getHandshakeStatus() == HandshakeStatus.FINISHED && !eventsSuppressed) {
                    events.onHandshakeDone();
                }
                // Stops with onClose only when both directions are closed; a close in one
                // direction keeps the loop going.
                if (r.getStatus() == SSLEngineResult.Status.CLOSED && ssl.isInboundDone() && ssl.isOutboundDone()) {
                    if (!eventsSuppressed) {
                        events.onClose();
                    }
                    return;
                }
            }
        } catch (SshException ex) {
            // Own exceptions pass through unchanged.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, a rejected certificate included, is reported as alert 40 and then
            // rethrown as code 1040.
            if (!eventsSuppressed) {
                events.onAlert(40, SshException.describe(ex));
            }
            throw new SshException(1040, "TLS failed: " + SshException.describe(ex));
        }
    }

    private void start() throws Exception {
        KeyStore trusted = null;
        // Each entry's source is opened as a PKCS12 store with target as its password, and every
        // certificate in it is copied into one in-memory trust store.
        for (int i = 0; i < certificates.size(); i++) {
            CryptoParams c = (CryptoParams) certificates.elementAt(i);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(c.source);
            ks.load(in, c.target.toCharArray());
            in.close();
            if (trusted == null) {
                trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
            }
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                Certificate cert = ks.getCertificate(e.nextElement());
                // Aliases follow the store's size, cert0, cert1 and so on, so certificates from
                // several files do not overwrite each other.
                trusted.setCertificateEntry("cert" + trusted.size(), cert);
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With no certificates added, trusted stays null and the factory falls back to the JDK's
        // default trust store.
        tmf.init(trusted);
        final X509TrustManager trust = (X509TrustManager) tmf.getTrustManagers()[0];
        TrustManager verifier = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                trust.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                String status = "";
                try {
                    trust.checkServerTrusted(chain, authType);
                } catch (CertificateException ex) {
                    status = SshException.describe(ex);
                }
                // A one-element array so the listener can overwrite the decision: with verifyPeer
                // on and a failing chain it starts false, and only a listener setting it true lets
                // the handshake go on.
                boolean[] accept = { status.length() == 0 || !verifyPeer };
                if (!eventsSuppressed) {
                    events.onCertificateVerify(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
                            chain[0].getIssuerX500Principal().getName(), status, accept);
                }
                if (!accept[0]) {
                    throw new CertificateException("The server certificate is not accepted: " + status);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return trust.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is presented; the added certificates
        // serve only as trust anchors.
        context.init(null, new TrustManager[] { verifier }, null);
        ssl = "*".equals(serverName) ? context.createSSLEngine() : context.createSSLEngine(serverName, 443);
        // Client mode must be set before the handshake starts; the first pump then sees NEED_WRAP
        // and sends the first handshake record.
        ssl.setUseClientMode(true);
        ssl.beginHandshake();
    }
}
