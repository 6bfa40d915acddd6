/*
 * Holds byte content and turns it into output on finish: a copy at compression level 0, Base64
 * ASCII text at level 1. Settings are set directly or by name through config, which reads or
 * writes one setting per call. finish stores the output and reports 100 percent through the events
 * unless eventsSuppressed is set. getContent then returns that output until setContent or reset
 * discards it.
 */
package AlbeRix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding engine behind ArchiveWriter. Compression level 0 keeps the content as it is; level 1
 * turns it into Base64 text (the form a SOAP base64Binary field takes).
 */
public class ArchiveEngine {
    /**
     * When true, no progress reaches the events object.
     */
    public boolean eventsSuppressed;

    private ArchiveEngineEvents events;
    private Object owner;
    private boolean traceEnabled;
    private String archiveFile = "";
    private String baseDirectory = "";
    private String fileName = "";
    private int compressionLevel;
    private String fileMode = "";
    private boolean recursive;
    private int archiveType;
    private byte[] content;
    private byte[] output;

    public ArchiveEngine(ArchiveEngineEvents events, Object owner) {
        this.events = events;
        this.owner = owner;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setArchiveFile(String archiveFile) {
        this.archiveFile = archiveFile;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCompressionLevel(int level) throws SshException {
        // Only levels 0 and 1 exist; any other level throws error 1001 and keeps the current
        // level.
        if (level < 0 || level > 1) {
            throw new SshException(1001, "Unsupported compression level: " + level);
        }
        this.compressionLevel = level;
    }

    public void setFileMode(String fileMode) {
        this.fileMode = fileMode;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setArchiveType(int archiveType) {
        this.archiveType = archiveType;
    }

    public void setContent(byte[] content) {
        this.content = content;
        // New content drops the last output, so getContent returns the new bytes until finish runs
        // again.
        this.output = null;
    }

    /** The output of the last finish(), or the content itself before that. */
    public byte[] getContent() {
        return output != null ? output : content;
    }

    /** Drops the content and output of the last run. */
    public void reset() {
        content = null;
        output = null;
    }

    /** Reads ("name") or sets ("name=value") a setting by name. */
    public String config(String setting) throws SshException {
        PropertyLine line = new PropertyLine(setting);
        String[] keys = { "ArchiveFile", "BaseDirectory", "FileName", "CompressionLevel", "FileMode", "Recursive",
                "ArchiveType", "TraceEnabled" };
        String[] values = { archiveFile, baseDirectory, fileName, "" + compressionLevel, fileMode, "" + recursive,
                "" + archiveType, "" + traceEnabled };
        // The index found in keys picks both the value to read and the setter case below, so the
        // two arrays and the switch must stay in the same order. For example, "CompressionLevel=1"
        // finds index 3 and calls setCompressionLevel(1).
        int i = StringUtil.indexOf(keys, line.getKey());
        if (i < 0) {
            throw new SshException(1002, "Unknown setting: " + line.getKey());
        }
        // A bare name returns the current value as text; an assignment returns an empty string.
        if (line.isValueless()) {
            return values[i];
        }
        String v = line.getValue();
        switch (i) {
        case 0: setArchiveFile(v); break;
        case 1: setBaseDirectory(v); break;
        case 2: setFileName(v); break;
        case 3: setCompressionLevel(line.getIntValue()); break;
        case 4: setFileMode(v); break;
        case 5: setRecursive(line.getBooleanValue()); break;
        case 6: setArchiveType(line.getIntValue()); break;
        // Index 7, TraceEnabled, is the only index left after the cases above.
        default: setTraceEnabled(line.getBooleanValue());
        }
        return "";
    }

    /** Encodes the content at the current compression level. */
    public void finish() throws SshException {
        // Null content is treated as empty, giving empty output at either level.
        byte[] data = content != null ? content : new byte[0];
        if (compressionLevel == 1) {
            output = Base64.getEncoder().encodeToString(data).getBytes(StandardCharsets.US_ASCII);
        } else {
            // A copy, so later writes to the content array do not change the output.
            output = data.clone();
        }
        fireProgress(100);
    }

    /** Nothing is buffered beyond the output of finish(). */
    public void flush() throws SshException {
        // finish runs only when no output exists yet, so repeated flushes neither re-encode nor
        // fire progress again.
        if (output == null) {
            finish();
        }
    }

    private void fireProgress(int percent) {
        if (!eventsSuppressed && events != null) {
            events.onProgress(percent);
        }
    }
}
