/*
 * Checks gzip and raw deflate output by reading it back with java.util.zip and, where it can be
 * started, the gzip tool. GzipStreamWriter is checked for its header fields, a repeated close,
 * writes after close and an empty stream. EncodingOutputStream is checked for a sync flush in
 * mid-stream followed by a close. CodecStream's process, read and drain are driven through a small
 * subclass that frames each input as a stored block.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.junit.Assume;
import org.junit.Test;

/** gzip and raw deflate writing, checked with gzip and java.util.zip. */
public class DeflateTest {

    /**
     * The same test data as CoderTest, so both suites compare against one byte array.
     */
    static final byte[] DATA = CoderTest.DATA;

    /** A CodecStream that frames each input as a stored deflate block (BFINAL 0). */
    static class StoredBlocks extends CodecStream {
        StoredBlocks() {
            stream = new BitBuffer();
        }

        /**
         * Writes header bits 0 (BFINAL 0, BTYPE 00), pads to a byte, then writes LEN and its ones'
         * complement NLEN in 16 bits each, followed by the bytes. For len 20 that gives LEN 0x0014
         * and NLEN 0xFFEB. readByte returns a negative value once the range given to setInput is
         * used up.
         */
        public int process(byte[] in, int off, int len) {
            setInput(in, off, len);
            stream.writeBits(0, 3);
            stream.alignToByte();
            stream.writeBits(len, 16);
            stream.writeBits(~len, 16);
            int b;
            while ((b = readByte()) >= 0) {
                stream.writeBits(b, 8);
            }
            return len;
        }
    }

    /**
     * Inflates raw deflate data without a zlib header in one call, into a buffer of twice DATA
     * plus slack. mustEnd states whether a final block must have been reached. Every input byte
     * must be consumed either way.
     */
    static byte[] inflate(byte[] raw, boolean mustEnd) throws DataFormatException {
        Inflater inf = new Inflater(true);
        inf.setInput(raw);
        byte[] out = new byte[DATA.length * 2 + 100];
        int n = inf.inflate(out);
        assertEquals(mustEnd, inf.finished());
        assertEquals(0, inf.getRemaining());
        return Arrays.copyOf(out, n);
    }

    @Test
    public void gzipFilePassesGzipTool() throws Exception {
        File f = Files.createTempFile("c5", ".gz").toFile();
        // The temporary file is removed when the JVM exits.
        f.deleteOnExit();
        GzipStreamWriter g = new GzipStreamWriter(new FileOutputStream(f), "utf-8", new DeflateOptions(9));
        g.setFileName("n\u00e4me.txt");
        g.setModifiedTime(1700000000000L);
        g.write(DATA[0]);
        g.write(DATA, 1, DATA.length - 1);
        g.close();
        g.close(); // a second close writes nothing
        byte[] gz = Files.readAllBytes(f.toPath());
        // Byte 3 is the FLG byte, and 8 is FNAME alone, so no other optional field comes before
        // the name at offset 10.
        assertEquals(8, gz[3]); // FNAME
        // MTIME is four little-endian bytes in seconds, so 1700000000000 ms must come out as
        // 1700000000.
        assertEquals(1700000000, (gz[4] & 0xff) | (gz[5] & 0xff) << 8 | (gz[6] & 0xff) << 16 | (gz[7] & 0xff) << 24);
        // The name takes 9 bytes in UTF-8, because ä takes two, plus its zero terminator: 10 bytes
        // from offset 10.
        assertEquals("n\u00e4me.txt\0", new String(gz, 10, 10, "UTF-8"));
        assertArrayEquals(DATA, CoderTest.readAll(new GZIPInputStream(new ByteArrayInputStream(gz))));
        try {
            assertEquals(0, new ProcessBuilder("gzip", "-t", f.getPath()).inheritIO().start().waitFor());
            Process p = new ProcessBuilder("gzip", "-dc", f.getPath()).start();
            assertArrayEquals(DATA, CoderTest.readAll(p.getInputStream()));
            assertEquals(0, p.waitFor());
        } catch (IOException e) {
            // If the gzip tool cannot be started or read, the test is skipped rather than failed.
            Assume.assumeNoException(e);
        }
        try {
            // A write after close must throw an IOException whose message mentions closed.
            g.write(1);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("closed"));
        }
    }

    @Test
    public void emptyGzipStillFramed() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With no bytes written, close must still produce a complete member that GZIPInputStream
        // reads as zero bytes.
        new GzipStreamWriter(out, "", null).close();
        assertEquals(0, CoderTest.readAll(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()))).length);
    }

    @Test
    public void rawDeflateSyncFlushesAndFinishes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncodingOutputStream s = new EncodingOutputStream(out);
        s.write(DATA, 0, 1000);
        s.flush(); // sync flush: all written so far inflates
        // After only a flush no final block exists yet, so inflate must report unfinished while
        // still returning all 1000 bytes.
        assertArrayEquals(Arrays.copyOf(DATA, 1000), inflate(out.toByteArray(), false));
        s.write(DATA, 1000, DATA.length - 1000);
        s.close();
        // The same buffer now holds the flushed part and the rest, ending in a final block.
        assertArrayEquals(DATA, inflate(out.toByteArray(), true));
    }

    @Test
    public void codecStreamDrainClosesOnByteBoundary() throws Exception {
        StoredBlocks codec = new StoredBlocks();
        // reset prepares the codec before the first process.
        codec.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[50];
        // a sub-range of the input: readByte must stop at its end while output is pending
        assertEquals(20, codec.process(DATA, 10, 20));
        // Only 7 bytes are taken, so part of the first block stays pending; getTotalBytes counts
        // bytes handed out so far.
        int n = codec.read(buf, 0, 7);
        out.write(buf, 0, n);
        assertEquals(7, codec.getTotalBytes());
        // The second input of 5 bytes is framed as its own stored block after the pending output.
        codec.process(DATA, 30, 5);
        codec.stream.writeBits(2, 3); // an empty fixed-Huffman block (header, end code)
        codec.stream.writeBits(0, 7); // leaves 2 bits that drain must close
        while ((n = codec.drain(buf, 0, buf.length)) > 0) out.write(buf, 0, n);
        assertTrue(codec.isInputEmpty());
        byte[] raw = out.toByteArray();
        // The last four bytes are LEN 0 and NLEN 0xFFFF of an empty stored block, so the stream
        // ends on a byte boundary without a final block.
        assertArrayEquals(new byte[] {0, 0, -1, -1}, Arrays.copyOfRange(raw, raw.length - 4, raw.length));
        // Inflated, the output is DATA from 10 to 35: the two sub-ranges back to back, with the
        // empty fixed-Huffman block adding nothing.
        assertArrayEquals(Arrays.copyOfRange(DATA, 10, 35), inflate(raw, false));
    }
}
