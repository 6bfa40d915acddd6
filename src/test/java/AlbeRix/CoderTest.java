package AlbeRix;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.junit.Test;
import org.tukaani.xz.DeltaInputStream;
import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.X86Options;

/** 7z method coders, checked with xz-java, commons-compress and the JDK. */
public class CoderTest {

    static final byte[] DATA = data();

    static byte[] data() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            sb.append("line ").append(i * 7919 % 1000).append(i % 3 == 0 ? " call \u00e8\u0010\u0020\u0000\u0000 " : " ").append('\n');
        }
        return sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static class In extends PrimaryEntry {
        final InputStream in;
        In(byte[] b) { in = new ByteArrayInputStream(b); }
        public int read(byte[] b, int off, int len) throws IOException { return in.read(b, off, len); }
        public InputStream getInputStream() { return in; }
    }

    static class Out extends SecondaryEntry {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Out(long expected) { expectedSize = expected; }
        public void write(byte[] b, int off, int len) { bytes.write(b, off, len); processedSize += len; }
        public OutputStream getOutputStream() {
            return new OutputStream() {
                public void write(int b) { Out.this.write(new byte[] {(byte) b}, 0, 1); }
                public void write(byte[] b, int off, int len) { Out.this.write(b, off, len); }
            };
        }
    }

    static byte[] run(CoderInfo info, boolean encode, byte[] input, long expected) {
        AbstractCoder coder = AbstractCoder.createCoder(info, encode);
        Out out = new Out(expected);
        coder.setValueAt(0, new In(input));
        coder.setTableEntry(0, out);
        coder.encode();
        coder.validate();
        return out.bytes.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }

    /** The served package's (or the JDK's) own decoder for a method. */
    static InputStream reference(CoderInfo info, byte[] packed) throws IOException {
        InputStream in = new ByteArrayInputStream(packed);
        byte[] p = info.properties;
        switch ((int) info.id) {
            case 0: return in;
            case 3: return new DeltaInputStream(in, (p[0] & 0xff) + 1);
            case 0x21: return new LZMA2InputStream(in, (2 | (p[0] & 1)) << (p[0] / 2 + 11));
            case 0x030101:
                int dict = (p[1] & 0xff) | (p[2] & 0xff) << 8 | (p[3] & 0xff) << 16 | (p[4] & 0xff) << 24;
                return new LZMAInputStream(in, -1, p[0], dict);
            case 0x03030103: return new X86Options().getInputStream(in);
            case 0x040108: return new InflaterInputStream(in, new Inflater(true));
            case 0x040202: return new BZip2CompressorInputStream(in);
            default: throw new AssertionError(info.name);
        }
    }

    @Test
    public void eachMethodEncodesForItsReferenceAndDecodesBack() throws IOException {
        long[] ids = {0L, 3L, 0x21L, 0x030101L, 0x03030103L, 0x040108L, 0x040202L};
        for (long id : ids) {
            CoderInfo info = CoderInfo.forId(id);
            byte[] packed = run(info, true, DATA, 0);
            assertArrayEquals(info.name, DATA, readAll(reference(info, packed)));
            assertArrayEquals(info.name, DATA, run(info, false, packed, DATA.length));
        }
        // BCJ really converts the E8 call targets, Delta its distance
        assertFalse(Arrays.equals(DATA, run(CoderInfo.forId(0x03030103L), true, DATA, 0)));
        CoderInfo delta = CoderInfo.forId(3L);
        delta.properties = new byte[] {3};
        assertArrayEquals(DATA, readAll(new DeltaInputStream(new ByteArrayInputStream(run(delta, true, DATA, 0)), 4)));
    }

    static int indexOf(byte[] b, byte[] part) {
        for (int i = 0; i + part.length <= b.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(b, i, i + part.length), part)) return i;
        }
        return -1;
    }

    static void putCrc(byte[] b, int at, int from, int len) {
        CRC32 crc = new CRC32();
        crc.update(b, from, len);
        long v = crc.getValue();
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (8 * i));
    }

    @Test
    public void aesMatchesCommonsCompress7z() throws IOException {
        char[] password = "pa\u00dfword".toCharArray();
        byte[] plain = Arrays.copyOf(DATA, 100);
        SeekableInMemoryByteChannel ch = new SeekableInMemoryByteChannel();
        SevenZOutputFile z = new SevenZOutputFile(ch, password);
        z.setContentCompression(SevenZMethod.COPY);
        SevenZArchiveEntry entry = new SevenZArchiveEntry();
        entry.setName("a.txt");
        z.putArchiveEntry(entry);
        z.write(plain);
        z.closeArchiveEntry();
        z.finish();
        byte[] arc = Arrays.copyOf(ch.array(), (int) ch.size());
        // the AES coder's properties follow its id; the packed stream starts at 32
        int at = indexOf(arc, new byte[] {6, (byte) 0xF1, 7, 1}) + 4;
        CoderInfo info = CoderInfo.forId(0x06F10701L);
        info.password = password;
        info.properties = Arrays.copyOfRange(arc, at + 1, at + 1 + arc[at]);
        assertArrayEquals(plain, run(info, false, Arrays.copyOfRange(arc, 32, 32 + 112), plain.length));

        // our encryption put in place of theirs (same sizes), CRCs redone, is read by SevenZFile
        byte[] packed = run(info, true, plain, 0);
        assertEquals(112, packed.length);
        assertEquals(arc[at], info.properties.length);
        System.arraycopy(info.properties, 0, arc, at + 1, info.properties.length);
        System.arraycopy(packed, 0, arc, 32, 112);
        int packCrc = indexOf(arc, new byte[] {9, 112, 10, 1}) + 4;
        putCrc(arc, packCrc, 32, 112);
        int headerLen = (int) ch.size() - 32 - 112;
        putCrc(arc, 28, 32 + 112, headerLen);
        putCrc(arc, 8, 12, 20);
        SevenZFile f = SevenZFile.builder().setByteArray(arc).setPassword(password).get();
        assertArrayEquals(plain, readAll(f.getInputStream(f.getNextEntry())));
        f.close();
    }

    @Test
    public void errorPaths() {
        assertNull(AbstractCoder.createCoder(CoderInfo.forId(0x030401L), true)); // PPMD has no coder
        try {
            run(CoderInfo.forId(0x030101L), false, new byte[10], 0);
            fail();
        } catch (SshException e) {
            assertTrue(e.getMessage().contains("LZMA properties"));
        }
        try {
            run(CoderInfo.forId(0x06F10701L), true, DATA, 0);
            fail();
        } catch (SshException e) {
            assertTrue(e.getMessage().contains("password"));
        }
        try {
            run(CoderInfo.forId(0L), true, DATA, DATA.length + 1); // fewer bytes than expected
            fail();
        } catch (SshException e) {
            assertEquals("Code error", e.getMessage());
        }
        try {
            run(CoderInfo.forId(0x040202L), false, DATA, 0); // not bzip2 data
            fail();
        } catch (SshException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
