package AlbeRix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * One OFTP2 peer session of an OftpServer, as the responder that receives files. This is the plain
 * OFTP2 exchange (RFC 5024) over TCP stream transmission buffers, one virtual file at a time:
 * SSRM, SSID, then SFID / DATA / EFID per file, CD, the end-to-end response (EERP, or NERP when an
 * outgoing ERP reason code is set) answered by RTR, CD, and ESID. TLS, compression, encryption and
 * signed receipts are not done.
 */
public class OftpSession extends ServerSession {
    private String tempPath = "";
    private int certificateType;
    private int creditCount;
    private String fileDescription = "";
    private String serverSFIDCode = "";
    private String serverSSIDCode = "";
    private String serverPassword = "";
    private String receivedFileNameFormat = "";
    private int outgoingErpReasonCode;
    private String outgoingErpReasonText = "";
    private int fileHashAlgorithm;
    private boolean cdAfterSendEndResponse;
    private boolean allowRetry;
    private boolean retry;
    private boolean signNerpCreator;
    private String certificateStore = "";
    private int certificateStoreType;
    private String certificatePassword = "";
    private String certificateSubject = "";
    private int defaultReceiptHashAlgorithm;
    private String sendingFileDateTime = "";
    private String receivedFileDateTime = "";
    private String receivedFileName = "";
    private ReceivedFile receivedFile = new ReceivedFile();
    private Parameters localParameters = new Parameters();
    private Parameters receivedParameters = new Parameters();
    private DataInputStream in;
    private OutputStream out;

    public OftpSession(OftpServer server, Socket socket, Object lock, String address) {
        super(server, socket, lock, address);
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public int getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(int certificateType) {
        this.certificateType = certificateType;
    }

    public int getCreditCount() {
        return creditCount;
    }

    public void setCreditCount(int creditCount) {
        this.creditCount = creditCount;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getServerSFIDCode() {
        return serverSFIDCode;
    }

    public void setServerSFIDCode(String serverSFIDCode) {
        this.serverSFIDCode = serverSFIDCode;
    }

    public String getServerSSIDCode() {
        return serverSSIDCode;
    }

    public void setServerSSIDCode(String serverSSIDCode) {
        this.serverSSIDCode = serverSSIDCode;
    }

    public String getServerPassword() {
        return serverPassword;
    }

    public void setServerPassword(String serverPassword) {
        this.serverPassword = serverPassword;
    }

    public String getReceivedFileNameFormat() {
        return receivedFileNameFormat;
    }

    public void setReceivedFileNameFormat(String receivedFileNameFormat) {
        this.receivedFileNameFormat = receivedFileNameFormat;
    }

    public int getOutgoingErpReasonCode() {
        return outgoingErpReasonCode;
    }

    public void setOutgoingErpReasonCode(int outgoingErpReasonCode) {
        this.outgoingErpReasonCode = outgoingErpReasonCode;
    }

    public String getOutgoingErpReasonText() {
        return outgoingErpReasonText;
    }

    public void setOutgoingErpReasonText(String outgoingErpReasonText) {
        this.outgoingErpReasonText = outgoingErpReasonText;
    }

    public int getFileHashAlgorithm() {
        return fileHashAlgorithm;
    }

    public void setFileHashAlgorithm(int fileHashAlgorithm) {
        this.fileHashAlgorithm = fileHashAlgorithm;
    }

    public boolean isCdAfterSendEndResponse() {
        return cdAfterSendEndResponse;
    }

    public void setCdAfterSendEndResponse(boolean cdAfterSendEndResponse) {
        this.cdAfterSendEndResponse = cdAfterSendEndResponse;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public void setSignNerpCreator(boolean signNerpCreator) {
        this.signNerpCreator = signNerpCreator;
    }

    public void setCertificateStore(String certificateStore) {
        this.certificateStore = certificateStore;
    }

    public void setCertificateStoreType(int certificateStoreType) {
        this.certificateStoreType = certificateStoreType;
    }

    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public void setCertificateSubject(String certificateSubject) {
        this.certificateSubject = certificateSubject;
    }

    public void setDefaultReceiptHashAlgorithm(int defaultReceiptHashAlgorithm) {
        this.defaultReceiptHashAlgorithm = defaultReceiptHashAlgorithm;
    }

    public String getReceivedFileName() {
        return receivedFileName;
    }

    public ReceivedFile getReceivedFile() {
        return receivedFile;
    }

    public Parameters getLocalParameters() {
        return localParameters;
    }

    public Parameters getReceivedParameters() {
        return receivedParameters;
    }

    /** Turns the session around: the side that received starts sending (OFTP change direction). */
    public void changeDirection() {
        try {
            send("R");
        } catch (IOException ex) {
            throw new SshException(ex);
        }
    }

    protected void serve() throws IOException {
        OftpServer oftp = (OftpServer) server;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        send("IODETTE FTP READY \r");
        String ssid = receive('X');
        String partnerSsid = ssid.substring(2, 27).trim();
        String partnerPassword = ssid.substring(27, 35).trim();
        int partnerCredit = Integer.parseInt(ssid.substring(44, 47).trim());
        receivedParameters.setExchangeBufferSize(Integer.parseInt(ssid.substring(35, 40).trim()));
        boolean[] accept = { true };
        int[] bufferSize = { receivedParameters.getExchangeBufferSize() };
        oftp.onSessionStart(partnerSsid, "", partnerPassword, ssid.charAt(1) - '0', new int[] { partnerCredit }, accept,
                bufferSize, new String[] { "" });
        if (!accept[0]) {
            endSession("04", "Invalid password");
            return;
        }
        int credit = creditCount > 0 ? Math.min(creditCount, partnerCredit) : partnerCredit;
        localParameters.setExchangeBufferSize(bufferSize[0]);
        send("X5" + pad(serverSSIDCode, 25) + pad(serverPassword, 8) + number(bufferSize[0], 5) + "BNNN"
                + number(credit, 3) + "N" + pad("", 12) + "\r");
        Vector<String[]> received = new Vector<String[]>();
        String sfid = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int fsn = 0;
        int blocks = 0;
        while (true) {
            String cmd = receive(' ');
            char c = cmd.charAt(0);
            if (c == 'H') {
                sfid = cmd;
                data.reset();
                blocks = 0;
                send("2" + number(0, 17));
            } else if (c == 'D' && sfid != null) {
                int start = data.size();
                for (int i = 1; i < cmd.length();) {
                    int count = cmd.charAt(i) & 0x3f;
                    for (int k = 0; k < count; k++) {
                        data.write(cmd.charAt((cmd.charAt(i) & 0x40) != 0 ? i + 1 : i + 1 + k));
                    }
                    i += (cmd.charAt(i) & 0x40) != 0 ? 2 : 1 + count;
                }
                oftp.onDataBlock(serverSSIDCode, fsn + 1, ByteUtil.copyOfRange(data.toByteArray(), start, data.size() - start), ++blocks, sfid.substring(1, 27).trim());
                if (blocks % credit == 0) {
                    send("C  ");
                }
            } else if (c == 'T' && sfid != null) {
                fsn++;
                fileReceived(oftp, sfid, data.toByteArray(), fsn);
                received.add(new String[] { sfid, hash(data.toByteArray()) });
                send("4N");
                sfid = null;
            } else if (c == 'R') {
                for (int i = 0; i < received.size(); i++) {
                    endResponse(oftp, received.elementAt(i)[0], received.elementAt(i)[1]);
                    receive('P');
                }
                received.clear();
                changeDirection();
            } else if (c == 'F') {
                oftp.onSessionEnd(partnerSsid, "", partnerPassword, serverSSIDCode, serverSFIDCode, new boolean[] { true },
                        new String[] { "" }, new boolean[] { true }, new int[] { fsn }, new String[] { cmd.substring(1, 3) });
                return;
            } else {
                endSession("01", "Command not recognised");
                throw new SshException(691, "Unexpected OFTP command " + c);
            }
        }
    }

    /** Writes a received virtual file into TempPath under ReceivedFileNameFormat. */
    private void fileReceived(OftpServer oftp, String sfid, byte[] data, int fsn) throws IOException {
        String name = sfid.substring(1, 27).trim();
        File file = new File(tempPath, receivedFileNameFormat.replace("%VirtualFileName%", name));
        FileOutputStream f = new FileOutputStream(file);
        f.write(data);
        f.close();
        receivedFileName = file.getPath();
        receivedFile.description = sfid.length() > 165 ? sfid.substring(165) : "";
        long date = 0;
        try {
            date = new SimpleDateFormat("yyyyMMddHHmmss").parse(sfid.substring(30, 44)).getTime();
        } catch (ParseException ex) {
            // no valid date sent
        }
        receivedFileDateTime = new SimpleDateFormat(oftp.getVirtualFileDateFormat()).format(new Date(date));
        oftp.onFileReceived(address, fsn, name, "", receivedFileName, sfid.substring(106, 107), sfid.substring(48, 56).trim(),
                data.length, "", date, receivedFileName, new boolean[] { false });
    }

    /** EERP with the file's hash, or NERP when an outgoing ERP reason code is set. */
    private void endResponse(OftpServer oftp, String sfid, String hash) throws IOException {
        String dest = sfid.substring(81, 106);
        String orig = sfid.substring(56, 81);
        String hashed = (char) (hash.length() >> 8) + "" + (char) hash.length() + hash + "\u0000\u0000";
        if (outgoingErpReasonCode == 0) {
            send("E" + sfid.substring(1, 56) + dest + orig + hashed);
        } else {
            send("N" + sfid.substring(1, 27) + pad("", 6) + sfid.substring(30, 48) + dest + orig + pad(serverSSIDCode, 25)
                    + number(outgoingErpReasonCode, 2) + number(outgoingErpReasonText.length(), 3) + outgoingErpReasonText
                    + hashed);
        }
        if (oftp.isFireEndResponseOnSend()) {
            oftp.onEndResponse(serverSSIDCode, outgoingErpReasonCode, outgoingErpReasonCode == 0 ? "EERP" : "NERP",
                    outgoingErpReasonText);
        }
    }

    private String hash(byte[] data) {
        try {
            String[] names = { "SHA-1", "SHA-256", "SHA-512" };
            return new String(MessageDigest.getInstance(names[fileHashAlgorithm]).digest(data), StandardCharsets.ISO_8859_1);
        } catch (NoSuchAlgorithmException ex) {
            throw new SshException(ex);
        }
    }

    private void endSession(String reason, String text) throws IOException {
        send("F" + reason + number(text.length(), 3) + text + "\r");
    }

    /** Reads one stream transmission buffer; a command other than the expected one is refused. */
    private String receive(char expected) throws IOException {
        int length = in.readInt() & 0xffffff;
        byte[] b = new byte[length - 4];
        in.readFully(b);
        String cmd = new String(b, StandardCharsets.ISO_8859_1);
        if (expected != ' ' && cmd.charAt(0) != expected) {
            endSession("01", "Command not recognised");
            throw new SshException(691, "Expected OFTP command " + expected + " but got " + cmd.charAt(0));
        }
        return cmd;
    }

    /** Writes one stream transmission buffer: version 1, no flags, 3-byte length with the header. */
    private synchronized void send(String cmd) throws IOException {
        byte[] b = cmd.getBytes(StandardCharsets.ISO_8859_1);
        int length = b.length + 4;
        out.write(new byte[] { 0x10, (byte) (length >> 16), (byte) (length >> 8), (byte) length });
        out.write(b);
        out.flush();
    }

    private static String pad(String text, int width) {
        return String.format("%-" + width + "s", text).substring(0, width);
    }

    private static String number(int value, int width) {
        return String.format("%0" + width + "d", value);
    }

    /**
     * Reads ("name") or sets ("name=value") a session setting: SendingFileDateTime (read and write)
     * and ReceivedFileDateTime (read only).
     */
    public String config(String setting) throws SshException {
        PropertyLine line = new PropertyLine(setting);
        if (line.matchesKey("SendingFileDateTime")) {
            if (line.isValueless()) {
                return sendingFileDateTime;
            }
            sendingFileDateTime = line.getValue();
            return "";
        }
        if (line.matchesKey("ReceivedFileDateTime") && line.isValueless()) {
            return receivedFileDateTime;
        }
        throw new SshException(683, "Unknown session setting: " + line.getKey());
    }

    /** The description and encryption algorithm of the file last received. */
    public static class ReceivedFile {
        private String description = "";
        private int encryptionAlgorithm;

        public String getDescription() {
            return description;
        }

        public int getEncryptionAlgorithm() {
            return encryptionAlgorithm;
        }
    }

    /** Session parameters exchanged at session start. */
    public static class Parameters {
        private int exchangeBufferSize;
        private int connectionType;

        public int getExchangeBufferSize() {
            return exchangeBufferSize;
        }

        public void setExchangeBufferSize(int exchangeBufferSize) {
            this.exchangeBufferSize = exchangeBufferSize;
        }

        public int getConnectionType() {
            return connectionType;
        }

        public void setConnectionType(int connectionType) {
            this.connectionType = connectionType;
        }
    }
}
