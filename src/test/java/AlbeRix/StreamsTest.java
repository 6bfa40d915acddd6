/*
 * Runs the stream and record classes on in-memory data and temporary files, each test building its
 * own inputs with nothing shared. Writes are checked as they are split into per-item segments or
 * pushed through a codec to a file, including a file cut back to a shorter length before writing
 * resumes. Reads are checked as they are pulled from a chunked source. Further checks cover a
 * row-limited sink, big-endian length-prefixed records and an IMAP-style value tokenizer.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;

/** Streams and records: segments, file output, adapters, records and the value tokenizer. */
public class StreamsTest {

    static byte[] bytes(String s) {
        // ISO-8859-1 maps each character below 256 to exactly one byte, so byte counts equal
        // string lengths.
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void chunkedStreamSplitsIntoSegments() throws IOException {
        final Map<Integer, ByteArrayOutputStream> opened = new TreeMap<Integer, ByteArrayOutputStream>();
        final Map<Integer, ByteArrayOutputStream> written = new TreeMap<Integer, ByteArrayOutputStream>();
        final Map<Integer, String> stored = new TreeMap<Integer, String>();
        // The store records three views of each item: what went into the stream openSegment
        // returned, what writeSegment received, and the whole segment given to storeSegment.
        // Location "none" makes openSegment return null.
        BlockStore store = new BlockStore() {
            public OutputStream openSegment(int item, String location) {
                opened.put(item, new ByteArrayOutputStream());
                written.put(item, new ByteArrayOutputStream());
                return location.equals("none") ? null : opened.get(item);
            }
            public void writeSegment(int item, byte[] b, int off, int len) {
                written.get(item).write(b, off, len);
            }
            public void storeSegment(int item, byte[] whole) {
                stored.put(item, new String(whole));
            }
        };
        ItemCollection items = new ItemCollection();
        items.add(new ResultItem(5, "c"));
        items.add(new ResultItem(3, "a"));
        items.add(new ResultItem(0, "none"));
        // stream order: item 1 (3 bytes), item 2 (empty), item 0 (5 bytes)
        ChunkedOutputStream s = new ChunkedOutputStream(new StreamDescriptor(new SegmentList(new int[] {1, 2, 0})), items, store);
        s.write('x');
        s.write(bytes("yzABC"), 0, 5);
        s.write('D');
        s.write(bytes("EF"), 0, 2); // F is past the last segment
        s.close();
        // Nine bytes are written: x fills item 1 with yz, item 2 takes none, ABCDE fills item 0,
        // and F is dropped. All three views agree.
        assertEquals("{0=ABCDE, 1=xyz, 2=}", stored.toString());
        assertEquals("{0=ABCDE, 1=xyz, 2=}", written.toString());
        assertEquals("{0=ABCDE, 1=xyz, 2=}", opened.toString());
        // 8 is the sum of the segment sizes, 3 + 0 + 5, not the 9 bytes handed to write.
        assertEquals(8, s.getTotalBytes());
    }

    @Test
    public void fileOutputThroughCodecInflates() throws Exception {
        File f = Files.createTempFile("c8", ".bin").toFile();
        f.deleteOnExit();
        // The buffer size is set before open. The two writes split DATA at byte 10 to cross a call
        // boundary, and inflating the file must rebuild DATA exactly.
        FileBackedOutput out = new FileBackedOutput(new RandomAccessFile(f, "rw"), new DeflateTest.StoredBlocks(), "UTF-8");
        out.setBufferSize(1000);
        out.open();
        out.write(CoderTest.DATA, 0, 10);
        out.write(CoderTest.DATA, 10, CoderTest.DATA.length - 10);
        out.close();
        assertArrayEquals(CoderTest.DATA, DeflateTest.inflate(Files.readAllBytes(f.toPath()), false));
    }

    @Test
    public void fileOutputRestartsAtPendingLength() throws Exception {
        File f = Files.createTempFile("c8", ".txt").toFile();
        f.deleteOnExit();
        FileBackedOutput out = new FileBackedOutput(new RandomAccessFile(f, "rw"), null, "UTF-8");
        out.open();
        out.write(bytes("hello world"), 0, 11);
        // Flushing before close ensures "hello world" is in the file before it is reopened.
        out.flushBuffer();
        out.close();
        out = new FileBackedOutput(new RandomAccessFile(f, "rw"), null, "UTF-8");
        out.pendingLength = 5; // restart: cut back to 5 bytes and go on from there
        // An anonymous FileTarget with no overrides is enough for attach here; the cut to
        // pendingLength leaves "hello".
        out.attach(new FileTarget() { });
        out.setAutoFlush(true);
        out.write(bytes(" there"), 0, 6);
        // The file is read before close, so the auto-flush alone must have written " there" after
        // the 5 kept bytes.
        assertEquals("hello there", new String(Files.readAllBytes(f.toPath())));
        out.close();
    }

    @Test
    public void sourceInputStreamPullsChunks() throws IOException {
        final byte[] data = new byte[200000]; // more than one 128 KiB staging chunk
        new Random(3).nextBytes(data);
        // The first readInto supplies 150000 bytes and the second 50000. From the third call on
        // part is past 2, so nothing is appended and the stream ends.
        SourceInputStream in = new SourceInputStream(new ByteSource() {
            int part = 0;
            public void readInto(ByteBuffer buffer) {
                if (part++ == 0) buffer.append(data, 0, 150000);
                else if (part == 2) buffer.append(data, 150000, 50000);
            }
        });
        // A zero-length read returns 0 rather than -1, even before any data is pulled.
        assertEquals(0, in.read(new byte[4], 1, 0)); // takes nothing
        assertEquals(data[0] & 0xff, in.read());
        assertArrayEquals(Arrays.copyOfRange(data, 1, data.length), CoderTest.readAll(in));
        // After the end, both the single-byte and the array forms of read return -1.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4], 0, 4));
    }

    @Test
    public void boundedSinkPassesRowsUpToLimitUntilClosed() {
        final StringBuilder got = new StringBuilder();
        BoundedSink s = new BoundedSink(new SinkTarget() {
            public void write(String data) { got.append(data); }
        }, 2, null);
        SinkElement e = new SinkElement();
        // With limit 2, positions -1 and 2 are accepted and 3 is refused.
        assertTrue(s.accepts(-1, e) && s.accepts(2, e));
        assertFalse(s.accepts(3, e));
        s.write(1, "ab");
        assertEquals("ab", got.toString());
        s.close();
        // After close nothing is accepted, not even positions that passed before, and isActive is
        // false.
        assertFalse(s.accepts(-1, e) || s.accepts(0, e) || s.isActive());
    }

    @Test
    public void recordsAreBigEndianLengthPrefixed() throws IOException {
        byte[] b = new LengthPrefixedBlob(7, bytes("payload")).toBytes();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        // Type 7 then length 7 as big-endian ints, so the payload starts at offset 8.
        assertEquals(7, in.readInt());
        assertEquals(7, in.readInt());
        assertEquals("payload", new String(b, 8, 7));
        LengthPrefixedBlob back = new LengthPrefixedBlob(new ByteReader(b));
        assertEquals(7, back.type);
        assertArrayEquals(bytes("payload"), back.payload);
        try {
            // Ten bytes hold the 8-byte header but only 2 of the 7 payload bytes, so reading must
            // throw SshException.
            new LengthPrefixedBlob(new ByteReader(Arrays.copyOf(b, 10)));
            fail();
        } catch (SshException expected) {
        }

        SerializedRecord r = new SerializedRecord();
        r.version = 2;
        r.header = bytes("h");
        r.sequence = -9;
        r.trailer = bytes("tt");
        in = new DataInputStream(new ByteArrayInputStream(r.serialize()));
        // Layout: version, header length 1 and its byte, sequence -9, body length 0 for the null
        // body, trailer length 2 and its bytes.
        assertEquals(2, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals('h', in.read());
        assertEquals(-9, in.readInt());
        assertEquals(0, in.readInt()); // null body
        assertEquals(2, in.readInt());
        assertEquals("tt", new String(CoderTest.readAll(in)));
    }

    @Test
    public void valueReaderSplitsAnImapRow() {
        // Double spaces are skipped, and the row's outer parentheses yield no value of their own.
        // The inner list is kept whole because the ) inside "a)b" is quoted. {5} plus CRLF
        // introduces the 5-byte literal hello, and the last quoted string is unescaped to a "q" b.
        ValueReader v = new ValueReader(bytes("(FLAGS  (\\Seen \"a)b\") UID 42  {5}\r\nhello  \"a \\\"q\\\" b\")"), true);
        List<String> values = new ArrayList<String>();
        while (v.hasMore()) values.add(new String(v.nextValue()));
        assertEquals(Arrays.asList("FLAGS", "(\\Seen \"a)b\")", "UID", "42", "hello", "a \"q\" b"), values);
        // Once the input is used up, nextValue returns an empty array rather than null.
        assertEquals(0, v.nextValue().length);

        assertEquals("abc", new String(new ValueReader(bytes("\"abc\"")).readQuotedString()));
        // readQuotedString starts at the first quote after "x " and keeps the backslash escape as
        // written, unlike nextValue.
        assertEquals("a\\\"b", new String(new ValueReader(bytes("x \"a\\\"b\"")).readQuotedString()));
        String text = "say \"hi\" \\o/";
        // quote(text, false) escapes the quotes and backslash so that nextValue gives back the
        // original text.
        assertEquals(text, new String(new ValueReader(bytes(ValueReader.quote(text, false))).nextValue()));
        // With true, already quoted text comes back unchanged.
        assertEquals("\"x\"", ValueReader.quote("\"x\"", true));
    }
}
