/*
 * Builds and POSTs a GISB acknowledgement receipt through HttpURLConnection. The setters and
 * config store settings in fields, and send reads EdiVersion, ReportType, SourcePartnerAddress,
 * Timeout and UserAgent from them, plus ReportToAddress when the message has no host. Progress
 * goes to the GisbSenderEvents given at construction: onConnected, then one onHeader per named
 * response header, then onDisconnected. onError follows when the call fails. Failures inside the
 * try block are reported through onError before a ComponentException is thrown.
 */
package AlbeRix;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

    /**
     * POSTs the acknowledgement receipt of a message (form fields version, report-type, from and
     * received-content-mic, the Base64 SHA-1 of the message) to ReportToAddress, or for a record
     * to http(s)://host:port/ (protocol 1 is https).
     */
    public void send(OutboundMessage message) throws ComponentException {
        boolean record = message.host.length() > 0;
        String address = record ? (message.protocol == 1 ? "https://" : "http://") + message.host + ":" + message.port + "/" : reportToAddress;
        // This check runs before the try block, so the 401 reaches the caller without an onError
        // event.
        if (address.length() == 0) {
            throw new ComponentException(401, "No ReportToAddress set");
        }
        try {
            byte[] original = (record ? message.recordInfo : message.message).getBytes(StandardCharsets.UTF_8);
            // SHA-1 gives 20 bytes, so the Base64 part is 28 characters long, followed by ",
            // sha1".
            String mic = StringUtil.toBase64(MessageDigest.getInstance("SHA-1").digest(original)) + ", sha1";
            // Each form value is URL-encoded as UTF-8. A field that was never set is null, which
            // makes URLEncoder throw; that surfaces as error 403.
            byte[] body = ("version=" + URLEncoder.encode(ediVersion, "UTF-8") + "&report-type=" + URLEncoder.encode(reportType, "UTF-8")
                    + "&from=" + URLEncoder.encode(sourcePartnerAddress, "UTF-8") + "&received-content-mic=" + URLEncoder.encode(mic, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            // Timeout is in seconds: 30 gives 30000 ms for both connect and read, and 0 means no
            // limit for HttpURLConnection.
            c.setConnectTimeout(timeout * 1000);
            c.setReadTimeout(timeout * 1000);
            c.setDoOutput(true);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            // The body is written and the stream closed before the status is read, so
            // getResponseCode waits for the partner's answer to the complete form.
            int status = c.getResponseCode();
            events.onConnected(status, c.getResponseMessage());
            for (Iterator<Map.Entry<String, List<String>>> it = c.getHeaderFields().entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, List<String>> h = it.next();
                // HttpURLConnection keys the status line under null, so it is skipped. For a
                // repeated header, only its first value is reported.
                if (h.getKey() != null) {
                    events.onHeader(h.getKey(), h.getValue().get(0));
                }
            }
            // onDisconnected comes before the status check, so a refused receipt still gets it,
            // followed by onError from the catch below.
            events.onDisconnected(status, c.getResponseMessage());
            if (status >= 300) {
                // Any status of 300 or more counts as a refusal, redirects included.
                throw new ComponentException(402, "The partner refused the receipt: " + status + " " + c.getResponseMessage());
            }
        } catch (ComponentException ex) {
            // The exception is rethrown unchanged after the event, so codes such as 402 reach the
            // caller as raised.
            events.onError(ex.getCode(), ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            // Any other exception, such as I/O, a bad URL or a digest failure, becomes code 403,
            // and the target address goes into the thrown message.
            events.onError(403, SshException.describe(ex));
            throw new ComponentException(403, "Cannot send the receipt to " + address + ": " + SshException.describe(ex));
        }
    }

    /** Reads ("name") or sets ("name=value") a setting by name. */
    public String config(String setting) throws ComponentException {
        PropertyLine line = new PropertyLine(setting);
        // keys and values are parallel arrays: the index from settingIndex picks from both. values
        // is built before any assignment, so a read returns the current setting.
        String[] keys = { "ReportToAddress", "SourcePartnerAddress", "EdiVersion", "ReportType", "UserAgent", "Timeout" };
        String[] values = { reportToAddress, sourcePartnerAddress, ediVersion, reportType, userAgent, "" + timeout };
        int i = ForwardingComponent.settingIndex(line, keys, 400);
        // A bare name returns the current value; for example, "Timeout" with timeout 30 returns
        // "30".
        if (line.isValueless()) {
            return values[i];
        }
        String v = line.getValue();
        switch (i) {
        case 0: reportToAddress = v; break;
        case 1: sourcePartnerAddress = v; break;
        case 2: ediVersion = v; break;
        case 3: reportType = v; break;
        case 4: userAgent = v; break;
        // Index 5 (Timeout) parses the value with getIntValue. Every assignment returns an empty
        // string.
        default: timeout = line.getIntValue();
        }
        return "";
    }
}
