package AlbeRix;

/**
 * Sends GISB acknowledgement receipts to a trading partner; engine behind GisbReceiptSender.
 */
public class GisbSenderComponent {
    public boolean initializing;

    private GisbSenderEvents events;
    private Object owner;
    private boolean runtimeLicenseEnabled;
    private String certStoreType;
    private String certStore;
    private boolean offlineMode;
    private String ediVersion;
    private String sourcePartnerAddress;
    private byte[] payload;
    private String partnerControlParameters;
    private String mimeHeaders;
    private String reportType;
    private byte[] originalMessage;
    private boolean micAlgReversed;
    private int micPartsHashed;
    private String reportToAddress;
    private int timeout;
    private String localCertStore;
    private String userAgent;

    public GisbSenderComponent(GisbSenderEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setRuntimeLicenseEnabled(boolean runtimeLicenseEnabled) throws ComponentException {
        this.runtimeLicenseEnabled = runtimeLicenseEnabled;
    }

    public void setCertStoreType(String certStoreType) throws ComponentException {
        this.certStoreType = certStoreType;
    }

    public void setCertStore(String certStore) throws ComponentException {
        this.certStore = certStore;
    }

    public void setOfflineMode(boolean offlineMode) throws ComponentException {
        this.offlineMode = offlineMode;
    }

    public void setEdiVersion(String ediVersion) throws ComponentException {
        this.ediVersion = ediVersion;
    }

    public void setSourcePartnerAddress(String sourcePartnerAddress) throws ComponentException {
        this.sourcePartnerAddress = sourcePartnerAddress;
    }

    public void setPayload(byte[] payload) throws ComponentException {
        this.payload = payload;
    }

    public void setPartnerControlParameters(String partnerControlParameters) throws ComponentException {
        this.partnerControlParameters = partnerControlParameters;
    }

    public void setMimeHeaders(String mimeHeaders) throws ComponentException {
        this.mimeHeaders = mimeHeaders;
    }

    public void setReportType(String reportType) throws ComponentException {
        this.reportType = reportType;
    }

    public void setOriginalMessage(byte[] originalMessage) throws ComponentException {
        this.originalMessage = originalMessage;
    }

    public void setMicAlgReversed(boolean micAlgReversed) throws ComponentException {
        this.micAlgReversed = micAlgReversed;
    }

    public void setMicPartsHashed(int micPartsHashed) throws ComponentException {
        this.micPartsHashed = micPartsHashed;
    }

    public void setReportToAddress(String reportToAddress) throws ComponentException {
        this.reportToAddress = reportToAddress;
    }

    public void setTimeout(int timeout) throws ComponentException {
        this.timeout = timeout;
    }

    public void setLocalCertStore(String localCertStore) throws ComponentException {
        this.localCertStore = localCertStore;
    }

    public void setUserAgent(String userAgent) throws ComponentException {
        this.userAgent = userAgent;
    }

    public void send(OutboundMessage message) throws ComponentException {
        throw new UnsupportedOperationException();
    }

    /** Reads ("name") or sets ("name=value") a setting by name. */
    public String config(String setting) throws ComponentException {
        throw new UnsupportedOperationException();
    }
}
