/*
 * Performs OpenPGP signing, encryption, decryption and verification with Bouncy Castle. The work
 * is driven by apply for file or text requests and by transform for text to decrypt or verify.
 * Settings arrive through setters and are kept in fields; of these, the keyring paths, passphrase,
 * cipher, armor flags and literal file name take part in the operations shown. Public and secret
 * keyrings are re-read from their files on every lookup, and secret keys are unlocked with the
 * single passphrase. Text results go out through the EventSink and file results go to the target
 * path. Failures other than ConfigException are wrapped as ConfigException code 1.
 */
package AlbeRix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP engine behind CryptoEventBridge: encrypts, signs and transforms text and files with
 * Bouncy Castle (bcpg). Keys come from the public keyring and the secret keyring (with the
 * passphrase). Modes: 0 encrypts the input file to the output file for the recipient, 1 signs it,
 * 2 decrypts or verifies it. Text given alone is signed and handed out armored through onData.
 */
public class CryptoEngine {
    public boolean configuring;

    /**
     * Receives the armored output of text-mode requests in apply.
     */
    private EventSink events;
    private Object owner;
    private boolean compress;
    private String password;
    /**
     * Either this flag or asciiArmor turns on ASCII armor for file output in apply.
     */
    private boolean armored;
    /**
     * Unlocks every secret key taken from the secret keyring, both for signing and for decrypting.
     */
    private String passphrase;
    private String keyFile;
    private String keyId;
    private String digest;
    /**
     * "3DES" in any letter case selects Triple DES for encryption; any other value, null included,
     * selects AES-256.
     */
    private String cipher;
    /**
     * Path of the public keyring file, read again on each publicKeys() call.
     */
    private String keyring;
    /**
     * Path of the secret keyring file, read again on each secretKeys() call.
     */
    private String secretKeyring;
    private int compressionLevel;
    private String outputDir;
    private String inputFile;
    private String outputFile;
    private String signerId;
    private String recipientId;
    private String tempDir;
    private String logFile;
    private String charset;
    private String signature;
    private String verifier;
    private String algorithm;
    private boolean asciiArmor;
    private String keyServer;
    private String pinentry;
    private String extra;
    private String homeDir;
    private String agentPath;
    private String gpgPath;
    private String hashName;
    private boolean binary;
    private boolean verbose;
    private String encoding;
    private String randomFile;
    private String executable;
    private boolean batchFlag;
    private String user;
    private String digestAlgorithm;
    private int mode;
    /**
     * Stored as the name inside each literal data packet this engine writes.
     */
    private String fileName;
    private String prefix;
    private int trustModel;
    private String suffix;
    private String nameSuffix;
    private String options;

    public CryptoEngine(EventSink events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setCompress(boolean compress) throws ConfigException {
        this.compress = compress;
    }

    public void setPassword(String password) throws ConfigException {
        this.password = password;
    }

    public void setArmored(boolean armored) throws ConfigException {
        this.armored = armored;
    }

    public void setPassphrase(String passphrase) throws ConfigException {
        this.passphrase = passphrase;
    }

    public void setKeyFile(String keyFile) throws ConfigException {
        this.keyFile = keyFile;
    }

    public void setKeyId(String keyId) throws ConfigException {
        this.keyId = keyId;
    }

    public void setDigest(String digest) throws ConfigException {
        this.digest = digest;
    }

    public void setCipher(String cipher) throws ConfigException {
        this.cipher = cipher;
    }

    public void setKeyring(String keyring) throws ConfigException {
        this.keyring = keyring;
    }

    public void setSecretKeyring(String secretKeyring) throws ConfigException {
        this.secretKeyring = secretKeyring;
    }

    public void setCompressionLevel(int compressionLevel) throws ConfigException {
        this.compressionLevel = compressionLevel;
    }

    public void setOutputDir(String outputDir) throws ConfigException {
        this.outputDir = outputDir;
    }

    public void setInputFile(String inputFile) throws ConfigException {
        this.inputFile = inputFile;
    }

    public void setOutputFile(String outputFile) throws ConfigException {
        this.outputFile = outputFile;
    }

    public void setSignerId(String signerId) throws ConfigException {
        this.signerId = signerId;
    }

    public void setRecipientId(String recipientId) throws ConfigException {
        this.recipientId = recipientId;
    }

    public void setTempDir(String tempDir) throws ConfigException {
        this.tempDir = tempDir;
    }

    public void setLogFile(String logFile) throws ConfigException {
        this.logFile = logFile;
    }

    public void setCharset(String charset) throws ConfigException {
        this.charset = charset;
    }

    public void setSignature(String signature) throws ConfigException {
        this.signature = signature;
    }

    public void setVerifier(String verifier) throws ConfigException {
        this.verifier = verifier;
    }

    public void setAlgorithm(String algorithm) throws ConfigException {
        this.algorithm = algorithm;
    }

    public void setAsciiArmor(boolean asciiArmor) throws ConfigException {
        this.asciiArmor = asciiArmor;
    }

    public void setKeyServer(String keyServer) throws ConfigException {
        this.keyServer = keyServer;
    }

    public void setPinentry(String pinentry) throws ConfigException {
        this.pinentry = pinentry;
    }

    public void setExtra(String extra) throws ConfigException {
        this.extra = extra;
    }

    public void setHomeDir(String homeDir) throws ConfigException {
        this.homeDir = homeDir;
    }

    public void setAgentPath(String agentPath) throws ConfigException {
        this.agentPath = agentPath;
    }

    public void setGpgPath(String gpgPath) throws ConfigException {
        this.gpgPath = gpgPath;
    }

    public void setHashName(String hashName) throws ConfigException {
        this.hashName = hashName;
    }

    public void setBinary(boolean binary) throws ConfigException {
        this.binary = binary;
    }

    public void setVerbose(boolean verbose) throws ConfigException {
        this.verbose = verbose;
    }

    public void setEncoding(String encoding) throws ConfigException {
        this.encoding = encoding;
    }

    public void setRandomFile(String randomFile) throws ConfigException {
        this.randomFile = randomFile;
    }

    public void setExecutable(String executable) throws ConfigException {
        this.executable = executable;
    }

    public void setBatchFlag(boolean batchFlag) throws ConfigException {
        this.batchFlag = batchFlag;
    }

    public void setUser(String user) throws ConfigException {
        this.user = user;
    }

    public void setDigestAlgorithm(String digestAlgorithm) throws ConfigException {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setMode(int mode) throws ConfigException {
        this.mode = mode;
    }

    public void setFileName(String fileName) throws ConfigException {
        this.fileName = fileName;
    }

    public void setPrefix(String prefix) throws ConfigException {
        this.prefix = prefix;
    }

    public void setTrustModel(int trustModel) throws ConfigException {
        this.trustModel = trustModel;
    }

    public void setSuffix(String suffix) throws ConfigException {
        this.suffix = suffix;
    }

    public void setNameSuffix(String nameSuffix) throws ConfigException {
        this.nameSuffix = nameSuffix;
    }

    public void setOptions(String options) throws ConfigException {
        this.options = options;
    }

    /** Runs the operation the parameters describe (text, or mode with input file, output file and recipient). */
    public void apply(CryptoParams params) throws ConfigException {
        // An empty target selects text mode, where params.source is the text itself rather than a
        // path and the request is always a signature regardless of params.type.
        try {
            if (params.target.length() == 0) {
                ByteArrayOutputStream armored = new ByteArrayOutputStream();
                OutputStream out = new ArmoredOutputStream(armored);
                sign(params.source.getBytes(StandardCharsets.UTF_8), out);
                // Closing the armored stream writes the armor footer, so the bytes must be taken
                // after close or the output would be cut short.
                out.close();
                byte[] b = armored.toByteArray();
                // The whole armored message is handed to the sink in one call.
                events.onData(0, 0, b.length, b);
                return;
            }
            // The whole input file is read into memory before any processing.
            byte[] data = Files.readAllBytes(new File(params.source).toPath());
            OutputStream out = new FileOutputStream(params.target);
            // Wrapping the file stream means the single close below finishes the armor and then
            // closes the file.
            if (armored || asciiArmor) {
                out = new ArmoredOutputStream(out);
            }
            // Type 0 encrypts for params.subject, type 1 signs, and any other value, for example
            // 2, decrypts or verifies.
            if (params.type == 0) {
                encrypt(data, params.subject, out);
            } else if (params.type == 1) {
                sign(data, out);
            } else {
                out.write(open(new ByteArrayInputStream(data)));
            }
            out.close();
        } catch (ConfigException ex) {
            // ConfigExceptions with their own codes, such as those thrown by encrypt and open,
            // pass through unchanged; anything else becomes code 1.
            throw ex;
        } catch (Exception ex) {
            throw new ConfigException(ex, 1, "OpenPGP operation failed: " + SshException.describe(ex));
        }
    }

    /**
     * Encrypts to the first encryption-capable public key found in keyrings matching the
     * recipient, and writes the result to out.
     */
    private void encrypt(byte[] data, String recipient, OutputStream out) throws Exception {
        PGPPublicKey key = null;
        // With partial matching, any key ring whose user id contains the recipient text matches,
        // and both loops stop as soon as a key is chosen.
        for (Iterator<PGPPublicKeyRing> rings = publicKeys().getKeyRings(recipient, true); rings.hasNext() && key == null;) {
            for (Iterator<PGPPublicKey> keys = rings.next().getPublicKeys(); keys.hasNext() && key == null;) {
                PGPPublicKey k = keys.next();
                // Keys that cannot encrypt leave key null, so the search goes on to the next key.
                key = k.isEncryptionKey() ? k : null;
            }
        }
        if (key == null) {
            throw new ConfigException(2, "No encryption key for " + recipient);
        }
        int algorithm = "3DES".equalsIgnoreCase(cipher) ? SymmetricKeyAlgorithmTags.TRIPLE_DES : SymmetricKeyAlgorithmTags.AES_256;
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(algorithm).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        // The literal packet is built in memory first so its exact length can be passed to
        // generator.open, which then writes a packet of known length.
        ByteArrayOutputStream literal = new ByteArrayOutputStream();
        literal(data, literal);
        OutputStream enc = generator.open(out, literal.size());
        enc.write(literal.toByteArray());
        enc.close();
    }

    /** A one-pass signed message with the first signing key of the secret keyring. */
    private void sign(byte[] data, OutputStream out) throws Exception {
        // Writes a one-pass signed message using the first signing key of the secret keyring.
        PGPSecretKey key = null;
        // Only the first key ring of the secret collection is searched, and its first signing key
        // is taken.
        for (Iterator<PGPSecretKey> keys = secretKeys().getKeyRings().next().getSecretKeys(); keys.hasNext() && key == null;) {
            PGPSecretKey k = keys.next();
            key = k.isSigningKey() ? k : null;
        }
        // The signature algorithm follows the key's public key algorithm, while the hash is always
        // SHA-256.
        PGPSignatureGenerator generator = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), key.getPublicKey());
        generator.init(PGPSignature.BINARY_DOCUMENT, privateKey(key));
        // The packets go out in the order one-pass signature, literal data, signature, which is
        // the order open() reads them back.
        generator.generateOnePassVersion(false).encode(out);
        literal(data, out);
        // The signature is computed over the same bytes placed in the literal packet.
        generator.update(data);
        generator.generate().encode(out);
    }

    private void literal(byte[] data, OutputStream out) throws Exception {
        // Writes the data as a binary literal packet of fixed length, stamped with the current
        // time; closing lit ends the packet.
        OutputStream lit = new PGPLiteralDataGenerator().open(out, PGPLiteralData.BINARY, fileName, data.length, new Date());
        lit.write(data);
        lit.close();
    }

    /** Decrypts and unwraps a message, checking a signature it carries; returns the literal data. */
    private byte[] open(InputStream in) throws Exception {
        // Returns the literal content of a message after decrypting or unpacking it and checking a
        // one-pass signature. The decoder stream accepts armored and binary input alike.
        BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        PGPOnePassSignature ops = null;
        // When encrypted or compressed data is met, the factory is replaced by one over the inner
        // stream, so the same loop continues inside the nested layer. Object types not handled
        // here are passed over.
        for (Object o = factory.nextObject(); o != null; o = factory.nextObject()) {
            if (o instanceof PGPEncryptedDataList) {
                InputStream clear = null;
                // Each encrypted session-key packet is tried in turn, and the first whose key id
                // is in the secret keyring supplies the clear stream.
                for (Iterator it = ((PGPEncryptedDataList) o).getEncryptedDataObjects(); it.hasNext() && clear == null;) {
                    PGPPublicKeyEncryptedData ed = (PGPPublicKeyEncryptedData) it.next();
                    PGPSecretKey key = secretKeys().getSecretKey(ed.getKeyIdentifier().getKeyId());
                    if (key != null) {
                        clear = ed.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey(key)));
                    }
                }
                if (clear == null) {
                    throw new ConfigException(3, "No secret key for this message");
                }
                factory = new BcPGPObjectFactory(clear);
            } else if (o instanceof PGPCompressedData) {
                factory = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
            } else if (o instanceof PGPOnePassSignatureList) {
                // Only the first one-pass signature is used, and its verifying key is looked up by
                // key id in the public keyring.
                ops = ((PGPOnePassSignatureList) o).get(0);
                ops.init(new BcPGPContentVerifierBuilderProvider(), publicKeys().getPublicKey(ops.getKeyID()));
            } else if (o instanceof PGPLiteralData) {
                byte[] data = ((PGPLiteralData) o).getInputStream().readAllBytes();
                if (ops != null) {
                    ops.update(data);
                    // The signature list follows the literal data in the same stream, so it is the
                    // next object after the content; a mismatch gives code 4.
                    if (!ops.verify(((PGPSignatureList) factory.nextObject()).get(0))) {
                        throw new ConfigException(4, "The signature does not verify");
                    }
                }
                // Content without a one-pass signature is returned without any check.
                return data;
            }
        }
        // Reaching the end without literal data gives code 5.
        throw new ConfigException(5, "No OpenPGP message found");
    }

    /** The secret key unlocked with the passphrase. */
    private PGPPrivateKey privateKey(PGPSecretKey key) throws Exception {
        // Decrypts the secret key material with the passphrase, so every secret key used must
        // share that passphrase.
        return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()));
    }

    private BcPGPPublicKeyRingCollection publicKeys() throws Exception {
        // The file is decoded whether armored or binary, and it is read again on every call.
        return new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(Files.readAllBytes(new File(keyring).toPath()))));
    }

    private PGPSecretKeyRingCollection secretKeys() throws Exception {
        // The secret keyring file is read afresh on each call, including once per encrypted packet
        // tried in open().
        return new BcPGPSecretKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(Files.readAllBytes(new File(secretKeyring).toPath()))));
    }

    /** Decrypts or verifies the given text and returns the result. */
    public String transform(String text) throws ConfigException {
        // The text is read as UTF-8 bytes, and the literal content is decoded as UTF-8, with the
        // same error mapping as apply.
        try {
            return new String(open(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (ConfigException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConfigException(ex, 1, "OpenPGP operation failed: " + SshException.describe(ex));
        }
    }
}
