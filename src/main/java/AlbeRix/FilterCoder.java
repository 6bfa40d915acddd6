/*
 * Runs one raw filter from org.tukaani.xz over a stream. The coder id picks the filter: Delta for
 * id 3, the x86 branch filter for any other id. The direction flag picks the path. When encoding,
 * bytes from input channel 0 pass through the filter's output stream into output channel 0. When
 * decoding, the filter's input stream wraps channel 0 and is copied to the output. Any IOException
 * is rethrown as SshException.
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.DeltaOptions;
import org.tukaani.xz.FilterOptions;
import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.X86Options;

/** The 7z BCJ x86 (0x03030103) and Delta (3) filters (org.tukaani.xz). */
class FilterCoder extends AbstractCoder {
    private final boolean encoding;

    FilterCoder(boolean encode, CoderInfo info) {
        super(info);
        this.encoding = encode;
    }

    private FilterOptions options() throws IOException {
        if (getCoderInfo().id == 3L) {
            // Delta distance is stored as distance - 1 in the first property byte.
            byte[] props = getCoderInfo().properties;
            // Property byte 3 gives a distance of 4; missing or empty properties give 1.
            int distance = (props != null && props.length > 0) ? (props[0] & 0xff) + 1 : 1;
            // Only a null array is replaced; the stored byte 0 records the default distance of 1
            // for the encoded coder info.
            if (encoding && props == null) {
                getCoderInfo().properties = new byte[] { 0 };
            }
            return new DeltaOptions(distance);
        }
        return new X86Options();
    }

    @Override
    public void encode() throws SshException {
        InputChannel reader = getValueAt(0);
        OutputChannel writer = getTableEntry(0);
        try {
            FilterOptions options = options();
            if (encoding) {
                // finish() writes the filter's pending bytes without closing writer's stream,
                // which is then flushed.
                FinishableOutputStream out = options.getOutputStream(new FinishableWrapperOutputStream(writer.getOutputStream()));
                CopyCoder.copy(reader, out);
                out.finish();
                writer.getOutputStream().flush();
            } else {
                InputStream in = options.getInputStream(reader.getInputStream());
                CopyCoder.copy(in, writer);
            }
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
