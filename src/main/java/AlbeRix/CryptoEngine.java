package AlbeRix;

/**
 * OpenPGP-style engine behind CryptoEventBridge: encrypts, signs and transforms text and files.
 */
public class CryptoEngine {
    public boolean configuring;

    private EventSink events;
    private Object owner;
    private boolean compress;
    private String password;
    private boolean armored;
    private String passphrase;
    private String keyFile;
    private String keyId;
    private String digest;
    private String cipher;
    private String keyring;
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
        throw new UnsupportedOperationException();
    }

    /** Decrypts or verifies the given text and returns the result. */
    public String transform(String text) throws ConfigException {
        throw new UnsupportedOperationException();
    }
}
