package AlbeRix;

import java.net.Socket;

/**
 * One OFTP2 peer session of an OftpServer.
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
        throw new UnsupportedOperationException();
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
