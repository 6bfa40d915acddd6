/*
 * Keeps key store settings set through its setters and does the work in configure. configure picks
 * its input from a file or from storeBytes. It reads PEM text or a PKCS12 store and chooses the
 * first private key whose certificate subject matches keyInfo's filter. It then writes that key
 * and its chain into the store type given by keyInfo.flags, replaces storeBytes with the result,
 * and records the certificate subject for getProperty. Failures are saved in keyInfo's last error
 * text and reported through events before being rethrown. reset clears the inputs and the key
 * settings.
 */
package AlbeRix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Key store engine behind KeyStoreFacade: loads, converts and exports key stores.
 */
public class KeyStoreControl {
    /**
     * While true, configure does not fire its progress event.
     */
    public boolean initializing;

    /**
     * Receives the progress and error notifications from configure.
     */
    private KeyStoreEvents events;
    private Object owner;
    private boolean active;
    private int option;
    private byte[] keyBytes;
    private byte[] certBytes;
    private String storeName;
    /**
     * Input for configure when the store type is 0 or odd, and replaced by configure's output on
     * success.
     */
    private byte[] storeBytes;
    private String storePassword;
    private boolean readOnly;
    private boolean autoCommit;
    private boolean exportable;
    private boolean includeChain;
    private String charset = "UTF-8";
    /**
     * Read by configure for passwords, output flags and the subject filter; reset puts a fresh one
     * in place.
     */
    private KeyInfo keyInfo = new KeyInfo();
    /**
     * Subject name of the first certificate of the last chain configure read; it is empty until
     * then, and reset leaves it unchanged.
     */
    private String subject = "";

    public KeyStoreControl(KeyStoreEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setActive(boolean active) throws SshException {
        this.active = active;
    }

    public void setOption(int option) throws SshException {
        this.option = option;
    }

    public void setKeyBytes(byte[] keyBytes) throws SshException {
        this.keyBytes = keyBytes;
    }

    public void setCertBytes(byte[] certBytes) throws SshException {
        this.certBytes = certBytes;
    }

    public void setStoreName(String storeName) throws SshException {
        this.storeName = storeName;
    }

    public void setStoreBytes(byte[] storeBytes) throws SshException {
        this.storeBytes = storeBytes;
    }

    public byte[] getStoreBytes() {
        return storeBytes;
    }

    public void setStorePassword(String storePassword) throws SshException {
        this.storePassword = storePassword;
    }

    public void setReadOnly(boolean readOnly) throws SshException {
        this.readOnly = readOnly;
    }

    public void setAutoCommit(boolean autoCommit) throws SshException {
        this.autoCommit = autoCommit;
    }

    public void setExportable(boolean exportable) throws SshException {
        this.exportable = exportable;
    }

    public void setIncludeChain(boolean includeChain) throws SshException {
        this.includeChain = includeChain;
    }

    /** The charset of text given for the store (base-64 data, passwords). */
    public String getCharset() {
        return charset;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    /**
     * Reads the key and chain from a PKCS12 or JKS store or PEM text (even store types name a file,
     * odd ones and the empty specification the loaded store bytes), picking the first key whose
     * certificate subject contains the subject ("" or "*" for any), and writes them out as the store
     * type of the flags (PFX 2/3, JKS 4/5, PEM 6/7) under the password, or the source's password.
     */
    public void configure(StoreSpec spec) throws SshException {
        // For store type 0 with password bytes set, those bytes decoded as UTF-8 are the source
        // password; otherwise spec.password is used.
        String password = spec.storeType == 0 && keyInfo.passwordBytes != null
                ? new String(keyInfo.passwordBytes, StandardCharsets.UTF_8) : spec.password;
        try {
            // An even type above 0 reads the file named by spec.storeName (type 2 reads a file); 0
            // or an odd type such as 3 uses the loaded storeBytes.
            byte[] in = spec.storeType > 0 && spec.storeType % 2 == 0 ? Files.readAllBytes(Paths.get(spec.storeName)) : storeBytes;
            if (in == null || in.length == 0) {
                // This is caught below, and, like every failure, is recorded and reported before
                // being rethrown.
                throw new SshException(1100, "No key store data to load");
            }
            // An empty key password falls back to the store password.
            String keyPassword = keyInfo.keyPassword.length() > 0 ? keyInfo.keyPassword : password;
            PrivateKey key = null;
            Certificate[] chain = null;
            // "key" is the alias written for PEM input; for PKCS12 it is overwritten by the alias
            // found.
            String alias = "key";
            // Input is treated as PEM when its first five bytes are "-----"; everything else is
            // loaded as PKCS12.
            if (new String(in, 0, Math.min(5, in.length), StandardCharsets.US_ASCII).equals("-----")) {
                Vector<Certificate> certs = new Vector<Certificate>();
                PEMParser pem = new PEMParser(new InputStreamReader(new ByteArrayInputStream(in), StandardCharsets.US_ASCII));
                // Every PEM object is read: a later private key replaces an earlier one, and
                // certificates are collected in the order they appear.
                for (Object o = pem.readObject(); o != null; o = pem.readObject()) {
                    if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                        // An encrypted PKCS#8 key is decrypted with the key password and becomes a
                        // PrivateKeyInfo, which the branches below handle.
                        o = ((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
                                .build(keyPassword.toCharArray()));
                    }
                    if (o instanceof PEMKeyPair) {
                        key = new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) o).getPrivate();
                    } else if (o instanceof PrivateKeyInfo) {
                        key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) o);
                    } else if (o instanceof X509CertificateHolder) {
                        certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
                    }
                }
                // The first certificate in the PEM text becomes chain[0], the source of the
                // recorded subject.
                chain = certs.toArray(new Certificate[certs.size()]);
            } else {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(in), password.toCharArray());
                // The loop stops at the first matching key entry, because of the key == null
                // condition.
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && key == null;) {
                    alias = e.nextElement();
                    // getName gives the RFC 2253 form of the subject, for example CN=app,O=Org.
                    String name = ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName();
                    // Only key entries count, and the match is a case-sensitive substring test:
                    // the filter "CN=app" matches "CN=app,O=Org".
                    if (ks.isKeyEntry(alias) && (keyInfo.subject.length() == 0 || keyInfo.subject.equals("*") || name.contains(keyInfo.subject))) {
                        key = (PrivateKey) ks.getKey(alias, keyPassword.toCharArray());
                        chain = ks.getCertificateChain(alias);
                    }
                }
            }
            // PEM text with a key but no certificate has an empty chain and ends here.
            if (key == null || chain.length == 0) {
                throw new SshException(1101, "No private key with a certificate for subject '" + keyInfo.subject + "'");
            }
            // The subject is recorded before writing, so it changes even if the write below fails.
            subject = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
            // The output password is the password bytes if they are set, otherwise the source
            // password.
            String outPassword = keyInfo.passwordBytes == null ? password : new String(keyInfo.passwordBytes, StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Flags 6 and 7 write PEM: the key first, then each chain certificate in order.
            if (keyInfo.flags == 6 || keyInfo.flags == 7) {
                JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
                // a password handed for the export encrypts the key (PKCS#8, AES-256)
                pem.writeObject(keyInfo.passwordBytes == null || outPassword.length() == 0 ? key : new JcaPKCS8Generator(key,
                        new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider()).setPassword(outPassword.toCharArray()).build()));
                for (int i = 0; i < chain.length; i++) {
                    pem.writeObject(chain[i]);
                }
                // Closing flushes the writer into out before its bytes are taken.
                pem.close();
            } else if (keyInfo.flags >= 2 && keyInfo.flags <= 5) {
                // Flags 2 and 3 give PKCS12, and 4 and 5 give JKS; the same password protects the
                // key entry and the store.
                KeyStore ks = KeyStore.getInstance(keyInfo.flags < 4 ? "PKCS12" : "JKS");
                // Loading with nulls creates an empty store, which setKeyEntry requires.
                ks.load(null, null);
                ks.setKeyEntry(alias, key, outPassword.toCharArray(), chain);
                ks.store(out, outPassword.toCharArray());
            } else {
                // The flags start at 0 in a new KeyInfo, so they must be set to 2 to 7 before
                // configure or it fails here.
                throw new SshException(1102, "Cannot write store type " + keyInfo.flags);
            }
            // storeBytes is replaced only after a successful write.
            storeBytes = out.toByteArray();
            if (!initializing) {
                events.fireProgress(storeBytes.length, 100);
            }
        } catch (Exception ex) {
            // Any other exception is wrapped with code 1103 and a description of it.
            SshException error = ex instanceof SshException ? (SshException) ex : new SshException(1103, SshException.describe(ex));
            // The text is saved and listeners are told before the caller gets the exception.
            keyInfo.lastErrorText = error.getMessage();
            events.fireError(error.getCode(), error.getMessage());
            throw error;
        }
    }

    /** The value of a named property. */
    public String getProperty(String name) throws SshException {
        // Only "Subject" is known, matched without case; any other name throws 1104.
        if ("Subject".equalsIgnoreCase(name)) {
            return subject;
        }
        throw new SshException(1104, "Unknown property: " + name);
    }

    /** Drops the loaded store and the key settings. */
    public void reset() throws SshException {
        // Clears the key, certificate and store inputs and the key settings. It leaves the
        // subject, the flags held on this object, the charset and the initializing flag as they
        // are.
        keyBytes = null;
        certBytes = null;
        storeName = "";
        storeBytes = null;
        storePassword = "";
        keyInfo = new KeyInfo();
    }

    /**
     * Password, key password, store flags and subject of the key to load, and the text of the last
     * error.
     */
    public static class KeyInfo {
        /**
         * Null means no password was given, which configure treats differently from an empty one.
         */
        private byte[] passwordBytes;
        private String keyPassword = "";
        /**
         * Output store type read by configure: 2 or 3 for PFX, 4 or 5 for JKS, 6 or 7 for PEM.
         */
        private int flags;
        /**
         * Filter on the certificate subject; "" or "*" takes the first key entry.
         */
        private String subject = "";
        /**
         * Message of the last failure in configure.
         */
        private String lastErrorText = "";

        public void setPasswordBytes(byte[] passwordBytes) throws SshException {
            this.passwordBytes = passwordBytes;
        }

        public void setKeyPassword(String keyPassword) throws SshException {
            this.keyPassword = keyPassword;
        }

        public void setFlags(int flags) throws SshException {
            this.flags = flags;
        }

        public void setSubject(String subject) throws SshException {
            this.subject = subject;
        }

        public String getLastErrorText() {
            return lastErrorText;
        }
    }
}
