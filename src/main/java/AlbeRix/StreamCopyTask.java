/*
 * Copies data from the first input channel to the first output channel in 4096-byte chunks,
 * passing it through EncodingOutputStream on the way out when built for encoding and through
 * DecodingInputStream on the way in otherwise. encode picks the direction and turns any
 * IOException into a ConfigException.
 */
package AlbeRix;

import java.io.IOException;

class StreamCopyTask extends AbstractCoder {

    public StreamCopyTask(boolean encoding) {
        super(262408L);
        this.forward = encoding;
    }

    @Override
    public void encode() throws ConfigException {
        InputChannel reader = getValueAt(0);
        OutputChannel writer = getTableEntry(0);
        try {
            if (forward)
                copyToStream(reader, writer);
            else
                copyFromStream(reader, writer);
        } catch (IOException e) {
            throw new ConfigException(e);
        }
    }

    private void copyToStream(InputChannel reader, OutputChannel writer) throws IOException {
        EncodingOutputStream encodingStream = new EncodingOutputStream(writer.getOutputStream());
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // The loop ends at the first read returning zero or less, not only at end of stream.
            while ((bytesRead = reader.read(buffer, 0, buffer.length)) > 0) {
                encodingStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Closing in finally runs even when a read or write fails.
            encodingStream.close();
        }
    }

    private void copyFromStream(InputChannel reader, OutputChannel writer) throws IOException {
        DecodingInputStream decodingStream = new DecodingInputStream(reader.getInputStream());
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = decodingStream.read(buffer, 0, buffer.length)) > 0) {
                writer.write(buffer, 0, bytesRead);
            }
        } finally {
            decodingStream.close();
        }
    }

    private boolean forward = true;
}
