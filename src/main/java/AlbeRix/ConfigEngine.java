/*
 * Stores settings passed in one by one, keeps an applied configuration string and, on process(),
 * rebuilds ConfigEntry and XmlNode lists from it, reporting each entry through the callback. The
 * expected order is applyValue, then process, then getEntries or getNodes. decrypt reads the
 * stored password, so setPassword must run before any "ENC:" value is decrypted.
 */
package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration engine behind ConfigWrapper: holds the settings, parses the applied value into
 * entries and XML nodes, and decrypts protected values.
 * The value is either XML (every element a node, every leaf element an entry) or "name=value"
 * lines. A protected value is "ENC:" + Base64(16-byte salt, 12-byte IV, AES-GCM cipher text) under
 * a key derived from the password with PBKDF2WithHmacSHA256 (10000 rounds, 128 bits).
 */
public class ConfigEngine {
    /**
     * When true, addEntry still records entries but does not call onValue.
     */
    public boolean initializing;

    private ConfigCallback events;
    private Object owner;
    private boolean loggingEnabled;
    private boolean runningInUnitTest;
    private String serverValue;
    private String configPath;
    private String homeDirectory;
    private String workingDirectory;
    private boolean debugMode;
    private boolean expressionsUseColumnIndex;
    private String userName;
    private String password;
    private String domain;
    private String locale;

    public ConfigEngine(ConfigCallback events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setLoggingEnabled(boolean loggingEnabled) throws ConfigException {
        this.loggingEnabled = loggingEnabled;
    }

    public void setRunningInUnitTest(boolean runningInUnitTest) throws ConfigException {
        this.runningInUnitTest = runningInUnitTest;
    }

    public void setServerValue(String serverValue) throws ConfigException {
        this.serverValue = serverValue;
    }

    public void setConfigPath(String configPath) throws ConfigException {
        this.configPath = configPath;
    }

    public void setHomeDirectory(String homeDirectory) throws ConfigException {
        this.homeDirectory = homeDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) throws ConfigException {
        this.workingDirectory = workingDirectory;
    }

    public void setDebugMode(boolean debugMode) throws ConfigException {
        this.debugMode = debugMode;
    }

    public void setExpressionsUseColumnIndex(boolean expressionsUseColumnIndex) throws ConfigException {
        this.expressionsUseColumnIndex = expressionsUseColumnIndex;
    }

    public void setUserName(String userName) throws ConfigException {
        this.userName = userName;
    }

    public void setPassword(String password) throws ConfigException {
        this.password = password;
    }

    public void setDomain(String domain) throws ConfigException {
        this.domain = domain;
    }

    public void setLocale(String locale) throws ConfigException {
        this.locale = locale;
    }

    /**
     * Starts empty, so process() before any applyValue yields no entries and no nodes.
     */
    private String currentValue = "";
    /**
     * Both lists are cleared and refilled by every process call; the getters hand out these same
     * vectors, so their contents change on the next process.
     */
    private Vector entries = new Vector();
    private Vector nodes = new Vector();

    /**
     * Only stores the text; nothing is parsed until process is called.
     */
    public void applyValue(String value) throws ConfigException {
        this.currentValue = value;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    /** The name/value entries (ConfigEntry) found by process(). */
    public Vector getEntries() {
        return entries;
    }

    /** The XML nodes (XmlNode) found by process(). */
    public Vector getNodes() {
        return nodes;
    }

    /** Parses the current value into entries and nodes. */
    public void process() throws ConfigException {
        // Clearing first means a second process call replaces the previous results instead of
        // appending to them.
        entries.clear();
        nodes.clear();
        String value = currentValue.trim();
        // Any value whose trimmed text does not begin with "<" is read as lines; e.g. "a=1\r\nb=2"
        // splits into two lines with either Windows or Unix line endings.
        if (!value.startsWith("<")) {
            String[] lines = value.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                // Blank or whitespace-only lines are skipped rather than producing empty entries.
                if (lines[i].trim().length() > 0) {
                    PropertyLine line = new PropertyLine(lines[i]);
                    addEntry(line.getKey(), line.getValue());
                }
            }
            return;
        }
        NodeList elements;
        try {
            // "*" matches every element in document order, including the root.
            elements = SoapClient.read(value).getElementsByTagName("*");
        } catch (AuthException ex) {
            // XML parse failures are reported with code 2.
            throw new ConfigException(ex, 2, "The configuration is not well-formed XML: " + ex.getCause().getMessage());
        }
        for (int i = 0; i < elements.getLength(); i++) {
            Element e = (Element) elements.item(i);
            // Only the element's own text and CDATA children are joined; e.g. <a>x<b>y</b>z</a>
            // gives node a the text "xz" and node b the text "y".
            StringBuilder text = new StringBuilder();
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(c.getNodeValue());
                }
            }
            XmlNode node = new XmlNode(e.getTagName());
            node.setText(text.toString().trim());
            nodes.add(node);
            // Only elements without element children become entries, so in the example above b
            // yields entry b=y and a yields none; repeated tags give repeated entries.
            if (!SoapClient.hasElementChildren(e)) {
                addEntry(e.getTagName(), node.getText());
            }
        }
    }

    private void addEntry(String name, String value) {
        entries.add(new ConfigEntry(name, value));
        // Entries are recorded in both cases; only the notification depends on the flag.
        if (!initializing) {
            events.onValue(name, value);
        }
    }

    public String decrypt(String encrypted) throws ConfigException {
        // Values without the prefix, including null, are returned unchanged.
        if (!isEncrypted(encrypted)) {
            return encrypted;
        }
        try {
            // Drops the four-character "ENC:" prefix; the decoded bytes are salt at 0..15, IV at
            // 16..27 and the cipher text with its GCM tag from 28 on.
            byte[] b = Base64.getDecoder().decode(encrypted.substring(4));
            // The salt is the first 16 bytes; the same password and salt always derive the same
            // 128-bit key.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), Arrays.copyOf(b, 16), 10000, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit authentication tag; the IV is read in place from offset 16 for 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, b, 16, 12));
            // doFinal checks the GCM tag, so a wrong password or altered bytes throw here instead
            // of returning garbage.
            return new String(cipher.doFinal(b, 28, b.length - 28), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Every failure, including bad Base64, input shorter than 28 bytes or a null password,
            // ends as code 3.
            throw new ConfigException(ex, 3, "The value cannot be decrypted: wrong password or damaged value");
        }
    }

    public boolean isEncrypted(String value) throws ConfigException {
        return value != null && value.startsWith("ENC:");
    }
}
