/*
 * Produces gzip-format output. writeHeader emits the header, and each write passes bytes to the
 * base deflating stream while updating a checksum and a count of uncompressed bytes. writeTrailer
 * appends those two values. The name and modification time appear in the header only if they are
 * set before writeHeader runs.
 */
package AlbeRix;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

class GzipStreamWriter extends EncodingOutputStream
{
    private static byte[] GZIP_MAGIC = new byte[]
    {
        0x1f, -117
    };

    long uncompressedSize;

    long modifiedTime = 0;

    private String fileComment = "";
    private String fileName = "";
    private String encoding = "";
    private Checksum crc = new Checksum();

    void setModifiedTime(long dateMillis)
    {
        // Stored in whole seconds: 1500 ms becomes 1.
        this.modifiedTime = dateMillis / 1000;
    }

    public void setFileName(String name)
    {
        this.fileName = name;
    }

    GzipStreamWriter(OutputStream output, String fileEncoding, DeflateOptions settings)
    {
        sink = new OutputSink(output, settings);
        encoder = new DeflateEncoder(sink);
        started = false;
        uncompressedSize = 0;
        encoding = fileEncoding;
    }

    @Override
    protected void writeHeader() throws IOException
    {
        sink.write(GZIP_MAGIC, 0, 2);
        sink.write(8);
        // Flag bits are set only for the optional fields written below: 8 for a file name, 0x10
        // for a comment.
        int flg = 0;
        if (fileComment.length() > 0)
            flg |= 0x10;

        if (fileName.length() > 0)
            flg |= 8;

        sink.write(flg);
        // A zero time means none was set, so the current clock time is used.
        if (modifiedTime == 0)
        {
            setModifiedTime(new Date().getTime());
        }
        writeInt((int)(modifiedTime & 0xFFFFFFFFFFFFFFFFL));
        sink.write(0);
        sink.write(255);
        if (fileName.length() > 0)
        {
            byte[] nameBytes;
            // The name uses the stream's text encoding and ends with a zero byte, as the header
            // format requires.
            if (TextEncoding.isUnicode(encoding))
                nameBytes = TextEncoding.toUnicodeBytes(fileName);
            else
                nameBytes = TextEncoding.toBytes(fileName, encoding);
            sink.write(nameBytes, 0, nameBytes.length);
            sink.write(0);
        }
        if (fileComment.length() > 0)
        {
            byte[] commentBytes;
            if (TextEncoding.isUnicode(encoding))
                commentBytes = TextEncoding.toUnicodeBytes(fileComment);
            else
                commentBytes = TextEncoding.toBytes(fileComment, encoding);

            sink.write(commentBytes, 0, commentBytes.length);
            sink.write(0);
        }
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException
    {
        super.write(bytes, offset, length);
        // Checksum and size cover the uncompressed input, and they are updated only after
        // super.write has accepted the bytes.
        this.crc.update(bytes, offset, length);
        this.uncompressedSize += length;
    }

    @Override
    protected void writeTrailer() throws IOException
    {
        // The int casts keep the low 32 bits, so a size of 2^32 + 5 bytes is stored as 5.
        writeInt((int)(this.crc.getValue() & 0xFFFFFFFFFFFFFFFFL));
        writeInt((int)(this.uncompressedSize & 0xFFFFFFFFFFFFFFFFL));
    }
}
