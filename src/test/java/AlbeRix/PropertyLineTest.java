package AlbeRix;

import static org.junit.Assert.*;

import java.security.MessageDigest;

import org.junit.Test;

/** Config lines, string helpers and messages. */
public class PropertyLineTest {

    @Test
    public void keyIndexValueLines() {
        PropertyLine p = new PropertyLine(" TempPath[3] = \"C:\\\\tmp\\n\\\"x\\\"\" ", true);
        assertEquals("TempPath", p.getKey());
        assertEquals(3, p.getIndex());
        assertEquals("C:\\tmp\n\"x\"", p.getValue());
        assertTrue(p.matchesKey("TEMPPATH"));
        assertFalse(p.isValueless());
        // without unescaping only the quotes go
        assertEquals("C:\\\\tmp", new PropertyLine("a=\"C:\\\\tmp\"").getValue());
        assertEquals("abc", new PropertyLine("a=\"abc").getValue());
        assertEquals("", new PropertyLine("a=\"", true).getValue());
        assertEquals("", new PropertyLine("a=").getValue());
        assertEquals("x=y", new PropertyLine("a = x=y").getValue());

        PropertyLine bare = new PropertyLine(" Listen ");
        assertTrue(bare.isValueless());
        assertEquals("Listen", bare.getKey());
        assertEquals(-1, bare.getIndex());

        PropertyLine odd = new PropertyLine("a[ x ]b=1");
        assertEquals("ab", odd.getKey());
        assertEquals("x", odd.getIndexText());
        assertEquals(-1, odd.getIndex());
        assertEquals(3, new PropertyLine("a[3=1").getIndex());
        assertEquals("", new PropertyLine(null).getKey());
    }

    @Test
    public void typedValuesAndError202() {
        assertTrue(new PropertyLine("a=Yes").getBooleanValue());
        assertFalse(new PropertyLine("a= 0").getBooleanValue());
        assertEquals(1, new PropertyLine("a=true").getIntValue());
        assertEquals(31, new PropertyLine("a=0x1F").getIntValue());
        assertEquals(-7, new PropertyLine("a=-7").getIntValue());
        assertEquals(0xFFFFFFFFFFL, new PropertyLine("a=0xFFFFFFFFFF").getLongValue());
        assertEquals(-1L, new PropertyLine("a=0xFFFFFFFFFFFFFFFF").getLongValue());
        String[] bad = {"a=maybe", "a=12x", "a=0x"};
        for (int i = 0; i < bad.length; i++) {
            try {
                PropertyLine p = new PropertyLine(bad[i]);
                if (i == 0) p.getBooleanValue(); else p.getIntValue();
                fail(bad[i]);
            } catch (ComponentException e) {
                assertEquals(202, e.getCode());
                assertTrue(e.getMessage(), e.getMessage().contains("\"a\""));
            }
        }
        try {
            new PropertyLine("b=yes").getLongValue();
            fail();
        } catch (ComponentException e) {
            assertEquals("Error parsing long value \"b\": [yes]", e.getMessage());
        }
    }

    @Test
    public void stringHelpers() throws Exception {
        // names and OIDs map to one name that the JDK resolves to the same digest
        String[][] algs = {{"1.3.14.3.2.26", "Sha1", "SHA-1"}, {"1.2.840.113549.2.5", "md5", "MD5"},
                {"2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256"}, {"2.16.840.1.101.3.4.2.2", "sha-384", "SHA-384"},
                {"2.16.840.1.101.3.4.2.3", "Sha512", "SHA-512"}, {"2.16.840.1.101.3.4.2.4", "SHA224", "SHA-224"}};
        byte[] abc = "abc".getBytes("UTF-8");
        for (String[] a : algs) {
            String name = StringUtil.normalizeHashAlgorithm(a[1]);
            assertEquals(name, StringUtil.normalizeHashAlgorithm(a[0]));
            assertArrayEquals(MessageDigest.getInstance(a[2]).digest(abc), MessageDigest.getInstance(name).digest(abc));
        }
        assertEquals("", StringUtil.normalizeHashAlgorithm(null));
        try {
            StringUtil.normalizeHashAlgorithm("sha3-256");
            fail();
        } catch (ConfigException e) {
            assertEquals(1099, e.getCode());
        }

        assertTrue(StringUtil.isValidDate("2024-02-29", "yyyy-MM-dd"));
        assertFalse(StringUtil.isValidDate("2023-02-29", "yyyy-MM-dd"));
        assertFalse(StringUtil.isValidDate("2024-02-28 junk", "yyyy-MM-dd"));
        assertFalse(StringUtil.isValidDate(null, "yyyy-MM-dd"));

        assertEquals("T07", StringUtil.padWithZero("T", 7));
        assertEquals("T12", StringUtil.padWithZero("T", 12));
        assertEquals("_1a_b", StringUtil.toSnakeCase("1a b"));
        assertEquals("a-b.c_d", StringUtil.sanitizeName("a-b.c d", '_'));
        assertTrue(StringUtil.isNumeric("0123"));
        assertFalse(StringUtil.isNumeric("-1"));
        assertTrue(StringUtil.equalsIgnoreCase(null, null));
        assertFalse(StringUtil.equalsRootIgnoreCase("a", null));

        assertEquals(1011, StringUtil.missingElementError("BGM", 3).getCode());
        assertEquals("Segment BGM does not have an element at position 3", StringUtil.missingElementError("BGM", 3).getMessage());
        try {
            StringUtil.wrapException(new java.io.IOException("disk"));
            fail();
        } catch (ConfigException e) {
            assertEquals(1000, e.getCode());
            assertEquals("disk", e.getMessage());
        }
        try {
            StringUtil.wrapException(new IllegalStateException("x"));
            fail();
        } catch (ConfigException e) {
            assertEquals(1099, e.getCode());
        }
    }

    @Test
    public void messagesAreFormattedUntranslated() {
        AuthException e = MessageCatalog.formatMessage("Salesforce", "Bad value {0} for {1}.", "x", "Timeout");
        assertEquals("Salesforce", e.getCode());
        assertEquals("Bad value x for Timeout.", e.getMessage());
        assertEquals("Hello", MessageCatalog.instance.translate(ErrorFactory.TRANSLATED_CATEGORY, "Hello"));
        assertEquals("Hello", MessageCatalog.instance.translate("Other", "Hello"));
    }
}
