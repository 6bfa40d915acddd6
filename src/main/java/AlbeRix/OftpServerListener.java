/*
 * Callbacks for the events of an OFTP server and its sessions: session start and end, messages,
 * received and sent files, data blocks, end responses, status and acknowledgements. OftpSession
 * makes the same-shaped calls on OftpServer in the order onSessionStart, then onDataBlock per data
 * buffer, onFileReceived per finished file, onEndResponse when end responses are sent, and
 * onSessionEnd.
 */
package AlbeRix;

/**
 * Events of an OftpServer and its sessions.
 */
public interface OftpServerListener {
    /**
     * accept, bufferSize, capabilities and userData are one-element arrays. After the matching
     * OftpServer call, OftpSession ends the session with reason 04 when accept[0] is false, and
     * otherwise answers with bufferSize[0] as its exchange buffer size.
     */
    void onSessionStart(String partnerSsid, String partnerSfid, String partnerPassword, int protocolVersion, int[] capabilities, boolean[] accept, int[] bufferSize, String[] userData);

    void onSessionEnd(String partnerSsid, String partnerSfid, String partnerPassword, String ourSsid, String ourSfid, boolean[] receiveState, String[] receiptResponse, boolean[] sendState, int[] endFsnReceipt, String[] endResponse);

    void onMessageStatus(String id, int code, boolean[] senderIsClient);

    void onMessageText(String id, int languageId, String text);

    void onMessageError(String id, int code, String data);

    void onMessageWarning(String id, int code, String data);

    void onFileReceived(String id, int fsn, String virtualFileName, String nonEdiSoftware, String physicalFile, String ediOrChar, String userData, int size, String hex, long date, String tempFile, boolean[] decrypted);

    /**
     * In OftpSession's calls, fsn is the number the file will get once it ends, and sequence
     * counts blocks from 1 within that file.
     */
    void onDataBlock(String ourSsid, int fsn, byte[] data, int sequence, String virtualFileName);

    void onEndResponse(String ourSsid, int erpValue, String erpCommand, String erpText);

    void onSessionClosed(String id);

    void onRecipientList(String id, int fsn, String[] ssids, String sfid, String fileName, String nonEdiType, String ediOrChar);

    void onFileSent(String id, int fsn, String recipientSsid, String sfid, String fileName, String nonEdiType, String ediOrChar, long size, byte[] data);

    void onStatus(String id, String message, int port);

    void onAcknowledgement(String id, String text, String sourceFileName, String virtualFileName, String routing, String timestamp, int fsn, String signature, String[] fileData, String compressionSupported, int acknowledgeOption);
}
