/*
 * Checks the ASN.1 codec classes in both directions. Values are encoded and the bytes compared
 * with encodings made by the JDK's key and parameter classes, or by openssl asn1parse -genconf.
 * The reference bytes are then decoded again, the fields checked, and the result re-encoded. Tests
 * that call openssl are skipped through Assume when the tool is not installed. Other checks cover
 * truncated input, which leaves done false, and wrong tags, which raise SshException with code
 * 446.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.junit.Assume;
import org.junit.Test;

/** ASN.1 structures against the JDK's encoders and openssl's generator. */
public class Asn1Test {

    /**
     * Encodes the whole structure into a fresh EncoderOutput and returns its bytes.
     */
    static byte[] der(BaseEncoder e) {
        EncoderOutput out = new EncoderOutput();
        e.encode(out);
        return out.toByteArray();
    }

    /**
     * Writes v as a 32-byte unsigned big-endian field at off. toByteArray may add a leading zero
     * sign byte, giving 33 bytes, which the min drops; a shorter value is right-aligned over zeros
     * already in the array.
     */
    static void unsigned(BigInteger v, byte[] to, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, to, off + 32 - n, n);
    }

    /**
     * The content octets are read as a signed two's-complement integer, as DER INTEGER contents
     * are.
     */
    static BigInteger num(BaseEncoder e) {
        return new BigInteger(e.content);
    }

    /** Runs a command that must succeed; skips the test when the tool is not installed. */
    static void run(String... cmd) throws Exception {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            Assume.assumeNoException(cmd[0] + " is not installed", e);
            return;
        }
        // The merged output is drained before waiting, so the child cannot stall on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    /** DER that `openssl asn1parse -genconf` makes from the given config. */
    static byte[] openssl(String conf) throws Exception {
        File c = File.createTempFile("asn1", ".cnf");
        File d = File.createTempFile("asn1", ".der");
        try {
            Files.write(c.toPath(), conf.getBytes("UTF-8"));
            run("openssl", "asn1parse", "-genconf", c.getPath(), "-out", d.getPath(), "-noout");
            return Files.readAllBytes(d.toPath());
        } finally {
            c.delete();
            d.delete();
        }
    }

    @Test
    public void rsaPrivateKeyMatchesJdkPkcs8() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
        byte[] pkcs8 = key.getEncoded();

        RecordChainCodec info = new RecordChainCodec();
        // decode returns the offset just past what it read, so equality with the length means the
        // whole PKCS#8 buffer was consumed.
        assertEquals(pkcs8.length, info.decode(pkcs8, 0));
        assertTrue(info.done);
        // a key followed by more data: the SEQUENCE after it is not taken as other primes
        byte[] more = Arrays.copyOf(info.third.content, info.third.content.length + 5);
        // The five appended bytes are a SEQUENCE holding INTEGER 7. decode must return more.length
        // minus 5, the key's own length.
        System.arraycopy(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x07 }, 0, more, more.length - 5, 5);
        BlockCodec rsa = new BlockCodec();
        assertEquals(more.length - 5, rsa.decode(more, 0));
        assertTrue(rsa.done);
        assertFalse(rsa.extension.isPresent());
        // The eight key values in their order in the structure, paired by position with the
        // codec's fields below.
        BigInteger[] want = { key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
                key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient() };
        BaseEncoder[] got = { rsa.nameField, rsa.valueField, rsa.lengthField, rsa.flagsField, rsa.sizeField,
                rsa.crcField, rsa.checksumField, rsa.payloadField };
        for (int i = 0; i < want.length; i++)
            assertEquals(want[i], num(got[i]));

        // built from the numbers: the same bytes as the JDK's, and the JDK reads the key back
        BlockCodec built = new BlockCodec();
        // Version 0, as for a two-prime key.
        built.header.content = new byte[] { 0 };
        BaseEncoder[] fields = { built.nameField, built.valueField, built.lengthField, built.flagsField,
                built.sizeField, built.crcField, built.checksumField, built.payloadField };
        for (int i = 0; i < want.length; i++)
            fields[i].content = want[i].toByteArray();
        // The algorithm identifier's content: the OID, then a NULL.
        EncoderOutput alg = new EncoderOutput();
        alg.writeOid("1.2.840.113549.1.1.1");
        new NullValueCodec().encode(alg);
        RecordChainCodec out = new RecordChainCodec();
        // PKCS#8 version 0.
        out.first.content = new byte[] { 0 };
        out.second.content = alg.toByteArray();
        out.third.content = der(built);
        byte[] enc = der(out);
        assertArrayEquals(pkcs8, enc);
        // The JDK must also accept the built bytes as a key equal to the generated one.
        assertEquals(key, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(enc)));
    }

    @Test
    public void multiPrimeRsaKeyKeepsOtherPrimes() throws Exception {
        File f = File.createTempFile("rsa", ".der");
        try {
            run("openssl", "genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:1024",
                    "-pkeyopt", "rsa_keygen_primes:3", "-outform", "DER", "-out", f.getPath());
            byte[] key = Files.readAllBytes(f.toPath());
            Asn1Any outer = new Asn1Any();
            outer.parse(key);
            // The content starts with the first INTEGER's tag and length bytes, so index 2 is the
            // first byte of its value.
            if (outer.content[2] == 0) {
                // PKCS#8 around the PKCS#1 key (version 0, where a multi-prime key has 1)
                RecordChainCodec info = new RecordChainCodec();
                info.parse(key);
                key = info.third.content;
            }
            BlockCodec rsa = new BlockCodec();
            rsa.parse(key);
            assertTrue(rsa.done);
            // Three primes give a present extension and version 1, and re-encoding must reproduce
            // the input exactly.
            assertTrue(rsa.extension.isPresent());
            assertEquals(1, rsa.header.content[0]);
            assertArrayEquals(key, der(rsa));
        } finally {
            f.delete();
        }
    }

    @Test
    public void dssParmsMatchJdk() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(2048);
        DSAParams p = ((java.security.interfaces.DSAKey) g.generateKeyPair().getPublic()).getParams();
        AlgorithmParameters ap = AlgorithmParameters.getInstance("DSA");
        ap.init(new DSAParameterSpec(p.getP(), p.getQ(), p.getG()));
        byte[] ref = ap.getEncoded();

        // Decoding the JDK's encoding must put p, q and g into keyPart, valuePart and tailPart.
        ListEncoder dec = new ListEncoder();
        dec.parse(ref);
        assertTrue(dec.done);
        assertEquals(p.getP(), num(dec.keyPart));
        assertEquals(p.getQ(), num(dec.valuePart));
        assertEquals(p.getG(), num(dec.tailPart));

        ListEncoder enc = new ListEncoder();
        enc.keyPart.content = p.getP().toByteArray();
        enc.valuePart.content = p.getQ().toByteArray();
        enc.tailPart.content = p.getG().toByteArray();
        assertArrayEquals(ref, der(enc));
    }

    @Test
    public void ecPublicKeyInfoMatchesJdk() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey pub = (ECPublicKey) g.generateKeyPair().getPublic();
        // An uncompressed point: the byte 4, then X and Y as 32-byte fields, 1 + 32 + 32 = 65
        // bytes.
        byte[] point = new byte[65];
        point[0] = 4;
        unsigned(pub.getW().getAffineX(), point, 1);
        unsigned(pub.getW().getAffineY(), point, 33);
        EcPublicKeyInfo info = new EcPublicKeyInfo();
        info.curveOid = "1.2.840.10045.3.1.7";
        info.publicKey = point;
        byte[] enc = der(info);
        assertArrayEquals(pub.getEncoded(), enc);
        assertEquals(pub, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(enc)));
    }

    @Test
    public void x500NameMatchesJdk() throws Exception {
        byte[] ref = new X500Principal("CN=Alice, O=Example, C=DE").getEncoded();
        RdnSequence name = new RdnSequence();
        // The attributes are listed in reverse of the string's order, because the string form
        // names the last RDN first.
        String[][] avas = { { "2.5.4.6", "DE" }, { "2.5.4.10", "Example" }, { "2.5.4.3", "Alice" } };
        for (int i = 0; i < avas.length; i++) {
            EncoderOutput ava = new EncoderOutput();
            ava.writeOid(avas[i][0]);
            // Each value is written as a PrintableString, tag 0x13.
            ava.writeTagged(avas[i][1].getBytes("US-ASCII"), 0x13);
            // wrap turns the OID and the value into one SEQUENCE per attribute.
            ava.wrap(0x30);
            Rdn rdn = new Rdn();
            rdn.content = ava.toByteArray();
            name.items.add(rdn);
        }
        assertArrayEquals(ref, der(name));

        RdnSequence dec = new RdnSequence();
        assertEquals(ref.length, dec.decode(ref, 0));
        // The decode must find all three RDNs and re-encode them to the same bytes.
        assertEquals(3, dec.items.size());
        assertTrue(dec.items.get(2) instanceof Rdn);
        assertArrayEquals(ref, der(dec));
    }

    @Test
    public void accuracyMatchesOpenssl() throws Exception {
        // IMPLICIT:0C gives the context tag 0x80 and 1C gives 0x81, which the fields tagged128 and
        // tagged129 carry; 300 is the content 01 2c.
        byte[] ref = openssl("asn1=SEQUENCE:acc\n[acc]\ns=INTEGER:5\nm=IMPLICIT:0C,INTEGER:300\nu=IMPLICIT:1C,INTEGER:7\n");
        Asn1Sequence acc = new Asn1Sequence();
        acc.head.content = new byte[] { 5 };
        acc.tagged128 = new Asn1Element();
        acc.tagged128.content = BigInteger.valueOf(300).toByteArray();
        acc.tagged129 = new Asn1Element();
        acc.tagged129.content = new byte[] { 7 };
        assertArrayEquals(ref, der(acc));

        Asn1Sequence dec = new Asn1Sequence();
        assertEquals(ref.length, dec.decode(ref, 0));
        assertTrue(dec.done);
        assertEquals(300, num(dec.tagged128).intValue());
        assertEquals(7, num(dec.tagged129).intValue());

        // optional fields left out
        byte[] millisOnly = openssl("asn1=SEQUENCE:acc\n[acc]\nm=IMPLICIT:0C,INTEGER:9\n");
        Asn1Sequence part = new Asn1Sequence();
        part.parse(millisOnly);
        assertTrue(part.done);
        assertEquals(9, num(part.tagged128).intValue());
        assertNull(part.tagged129);
    }

    @Test
    public void extensionMatchesOpenssl() throws Exception {
        // The critical form carries BOOLEAN TRUE between the OID and the wrapped value; the plain
        // form leaves it out.
        byte[] critical = openssl("asn1=SEQUENCE:ext\n[ext]\nid=OID:basicConstraints\ncrit=BOOLEAN:TRUE\n"
                + "val=OCTWRAP,SEQUENCE:bc\n[bc]\nca=BOOLEAN:TRUE\n");
        byte[] plain = openssl("asn1=SEQUENCE:ext\n[ext]\nid=OID:keyUsage\nval=OCTWRAP,BITSTRING:05\n");

        ChainedCodec ext = new ChainedCodec();
        ext.prefix.content = EncoderOutput.encodeOid("2.5.29.19");
        ext.flagCodec.setEnabled(true);
        // The DER content of BOOLEAN TRUE is the single byte 0xff.
        ext.flagCodec.content = new byte[] { (byte) 0xff };
        // The OCTET STRING content: the SEQUENCE holding BOOLEAN TRUE.
        ext.suffix.content = new byte[] { 0x30, 0x03, 0x01, 0x01, (byte) 0xff };
        assertArrayEquals(critical, der(ext));

        ChainedCodec dec = new ChainedCodec();
        assertEquals(critical.length, dec.decode(critical, 0));
        assertTrue(dec.done);
        assertTrue(dec.flagCodec.isEnabled());
        assertArrayEquals(ext.suffix.content, dec.suffix.content);

        dec = new ChainedCodec();
        dec.parse(plain);
        assertTrue(dec.done);
        // A missing critical flag decodes as disabled and still re-encodes to the same bytes.
        assertFalse(dec.flagCodec.isEnabled());
        assertArrayEquals(EncoderOutput.encodeOid("2.5.29.15"), dec.prefix.content);
        assertArrayEquals(plain, der(dec));
    }

    @Test
    public void digestAlgorithmSetMatchesOpenssl() throws Exception {
        byte[] ref = openssl("asn1=SET:algs\n[algs]\na=SEQUENCE:s1\nb=SEQUENCE:s2\n"
                + "[s1]\no=OID:sha256\np=NULL\n[s2]\no=OID:sha384\n");
        EncoderOutput nul = new EncoderOutput();
        new NullValueCodec().encode(nul);
        DigestAlgorithmSet set = new DigestAlgorithmSet();
        DigestAlgorithmIdentifier sha256 = new DigestAlgorithmIdentifier();
        sha256.algorithm = "2.16.840.1.101.3.4.2.1";
        sha256.parameters = nul.toByteArray();
        DigestAlgorithmIdentifier sha384 = new DigestAlgorithmIdentifier();
        sha384.algorithm = "2.16.840.1.101.3.4.2.2";
        // sha384 goes in first because the reference holds it first. Without the NULL its encoding
        // is shorter, and DER orders SET OF elements by their encodings; the decode below confirms
        // that element 0 has no parameters.
        set.elements.add(sha384);
        set.elements.add(sha256);
        assertArrayEquals(ref, der(set));

        DigestAlgorithmSet dec = new DigestAlgorithmSet();
        assertEquals(ref.length, dec.decode(ref, 0));
        assertEquals(2, dec.elements.size());
        DigestAlgorithmIdentifier second = (DigestAlgorithmIdentifier) dec.elements.get(1);
        assertEquals("2.16.840.1.101.3.4.2.1", second.algorithm);
        assertArrayEquals(new byte[] { 5, 0 }, second.parameters);
        assertNull(((DigestAlgorithmIdentifier) dec.elements.get(0)).parameters);
        assertArrayEquals(ref, der(dec));

        // An element that is not a DigestAlgorithmIdentifier must make encoding fail with code
        // 222.
        set.elements.add(new Asn1Any());
        try {
            der(set);
            fail();
        } catch (SshException e) {
            assertEquals(222, e.getCode());
        }
    }

    @Test
    public void explicitTagAndNestedText() throws Exception {
        // A constructed context tag 0 wrapping INTEGER 2.
        byte[] ref = openssl("asn1=EXPLICIT:0C,INTEGER:2\n");
        ConstructedSequence wrap = new ConstructedSequence();
        wrap.inner = new Asn1Element();
        wrap.inner.content = new byte[] { 2 };
        assertArrayEquals(ref, der(wrap));
        ConstructedSequence dec = new ConstructedSequence();
        assertEquals(ref.length, dec.decode(ref, 0));
        assertTrue(dec.done);
        // 2 is the universal INTEGER tag of the wrapped element.
        assertEquals(2, dec.inner.tag);
        assertArrayEquals(new byte[] { 2 }, dec.inner.content);

        byte[] nested = openssl("asn1=SEQUENCE:o\n[o]\na=EXPLICIT:0C,SEQUENCE:i\n[i]\nt=UTF8String:hello\n");
        ByteStringDecoder text = new ByteStringDecoder();
        // The decoder must reach the UTF8String inside the explicit tag within the outer SEQUENCE.
        text.parse(nested);
        assertEquals("hello", text.text);

        // any element is read and written back with its own tag
        Asn1Any any = new Asn1Any();
        any.parse(nested);
        assertEquals(0x30, any.tag);
        assertArrayEquals(nested, der(any));
    }

    @Test
    public void nullIsTagAndZeroLength() {
        // A SEQUENCE of 13 content bytes: an OID element of 2 + 9 bytes, then the NULL 05 00 at
        // offsets 11 and 12.
        byte[] ref = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };
        assertArrayEquals(new byte[] { 5, 0 }, der(new NullValueCodec()));
        SequencePart alg = new SequencePart();
        alg.parse(ref);
        NullValueCodec nul = new NullValueCodec();
        // Starting at offset 11, decode returns 13, the offset just past the NULL.
        assertEquals(13, nul.decode(alg.content, 11));
        assertTrue(nul.done);
        try {
            // A NULL that declares one content byte must be rejected with 446.
            new NullValueCodec().parse(new byte[] { 5, 1, 0 });
            fail();
        } catch (SshException e) {
            assertEquals(446, e.getCode());
        }
    }

    @Test
    public void octetStringInItsBerForms() {
        byte[] primitive = { 0x04, 0x03, 'a', 'b', 'c' };
        // Two header bytes plus 9 content bytes holding the segments "ab", "" and "c": 11 bytes in
        // all.
        byte[] constructed = { 0x24, 0x09, 0x04, 0x02, 'a', 'b', 0x04, 0x00, 0x04, 0x01, 'c' };
        // Segments "a" and "bc", closed by 00 00 at offsets 9 and 10, for 11 bytes. The trailing
        // NULL is not read.
        byte[] indefinite = { 0x24, (byte) 0x80, 0x04, 0x01, 'a', 0x04, 0x02, 'b', 'c', 0x00, 0x00, 0x05, 0x00 };
        byte[][] forms = { primitive, constructed, indefinite };
        int[] ends = { 5, 11, 11 };
        for (int i = 0; i < forms.length; i++) {
            ChunkedReader r = new ChunkedReader();
            assertEquals(ends[i], r.decode(forms[i], 0));
            assertTrue(r.done);
            assertEquals("abc", new String(r.content));
            // Every form re-encodes as the primitive form.
            assertArrayEquals(primitive, der(r));

            final java.io.ByteArrayOutputStream sink = new java.io.ByteArrayOutputStream();
            // With a ChunkWriter, the segments stream to it, and the sink must still receive
            // "abc".
            ChunkedReader s = new ChunkedReader(new ChunkWriter() {
                public void write(byte[] b, int off, int len) {
                    sink.write(b, off, len);
                }
            });
            s.decode(forms[i], 0);
            assertTrue(s.done);
            assertEquals("abc", sink.toString());
        }

        // an indefinite form still open at the end of the data waits for more
        ChunkedReader open = new ChunkedReader();
        // The first 9 bytes stop just before the end-of-contents marker.
        open.decode(Arrays.copyOf(indefinite, 9), 0);
        assertFalse(open.done);
        ChunkedReader cut = new ChunkedReader();
        // Four bytes of a five-byte element: only the two header bytes are consumed, and the
        // content waits.
        assertEquals(2, cut.decode(Arrays.copyOf(primitive, 4), 0));
        assertFalse(cut.done);
        try {
            // An INTEGER tag where an OCTET STRING is expected must be rejected with 446.
            new ChunkedReader().decode(new byte[] { 0x02, 0x01, 0x00 }, 0);
            fail();
        } catch (SshException e) {
            assertEquals(446, e.getCode());
        }
    }

    @Test
    public void truncatedOrWronglyTaggedStructures() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        byte[] spki = g.generateKeyPair().getPublic().getEncoded();

        RecordChainCodec pkcs8 = new RecordChainCodec();
        try {
            // A public key structure does not fit the PKCS#8 layout, so parsing must fail with
            // 446.
            pkcs8.parse(spki);
            fail();
        } catch (SshException e) {
            assertEquals(446, e.getCode());
        }
        // Seconds 5, then tag 0x80 holding 300. Cut to 7 bytes, the input ends inside that
        // element, so done stays false.
        byte[] acc = { 0x30, 0x07, 0x02, 0x01, 0x05, (byte) 0x80, 0x02, 0x01, 0x2c };
        Asn1Sequence cut = new Asn1Sequence();
        cut.parse(Arrays.copyOf(acc, 7));
        assertFalse(cut.done);
        ListEncoder dss = new ListEncoder();
        // The SEQUENCE declares 6 content bytes but only 5 follow, leaving the second INTEGER
        // without its value.
        dss.parse(new byte[] { 0x30, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01 });
        assertFalse(dss.done);
    }
}
