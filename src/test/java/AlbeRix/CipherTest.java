/*
 * Checks the in-house ciphers against independent results. BlockCipher64's triple DES is compared
 * with the JDK's DESede on random keys, CipherBlockChain and CompressedBlockDecoder with fixed
 * cipher texts, and KeystreamGenerator with an archive written by the zip command. Each cipher
 * works in place on a caller's buffer, within an offset and length. Keys of the wrong size must
 * fail with a CryptoRuntimeException that wraps an InvalidKeyException. The static helpers parse
 * hex and read little-endian fields of the zip file.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Block ciphers and the ZipCrypto keystream against the JDK, published vectors and zip. */
public class CipherTest {

    /**
     * Two hex digits make one byte: 4142 gives {0x41, 0x42}. A trailing odd digit is dropped.
     */
    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Eight key bytes as the two little-endian words a DES key schedule is. */
    static int[] words(byte[] k, int o) {
        // Byte i goes into word i/4 at bit 8*(i%4), so bytes 01 02 03 04 make w[0] = 0x04030201.
        int[] w = new int[2];
        for (int i = 0; i < 8; i++)
            w[i / 4] |= (k[o + i] & 0xff) << (8 * (i % 4));
        return w;
    }

    static int u16(byte[] b, int o) {
        // Little-endian: bytes 0x34 0x12 give 0x1234. Masking with 0xff stops bytes above 0x7f
        // from sign-extending.
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
    }

    static long u32(byte[] b, int o) {
        // The high half is widened to long before the shift, so a value with bit 31 set, such as
        // the CRC used at 287, stays positive.
        return (u16(b, o) | (long) u16(b, o + 2) << 16);
    }

    @Test
    public void tripleDesMatchesJdkDesede() throws Exception {
        // The fixed seed gives the same sixteen keys and blocks on every run.
        Random rnd = new Random(7);
        Cipher ede = Cipher.getInstance("DESede/ECB/NoPadding");
        for (int i = 0; i < 16; i++) {
            byte[] key = new byte[24];
            byte[] block = new byte[8];
            rnd.nextBytes(key);
            rnd.nextBytes(block);
            ede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            byte[] want = ede.doFinal(block);
            byte[] b = block.clone();
            // The 24-byte key splits into three 8-byte DES keys at offsets 0, 8 and 16, the way
            // DESede takes its key.
            BlockCipher64.encryptBlock(b, words(key, 0), words(key, 8), words(key, 16));
            assertArrayEquals(want, b);
            // Decrypting with the same three words must restore the original block.
            BlockCipher64.decryptBlock(b, words(key, 0), words(key, 8), words(key, 16));
            assertArrayEquals(block, b);
        }
    }

    @Test
    public void xteaKnownAnswers() throws Exception {
        // published XTEA vectors (32 rounds): key, plain text, cipher text
        String[][] v = { { "000102030405060708090a0b0c0d0e0f", "4142434445464748", "497df3d072612cb5" } };
        for (int i = 0; i < v.length; i++) {
            // two blocks after one byte that stays as it is
            byte[] buf = new byte[17];
            // A guard byte before offset 1. It must still be 0x55 afterwards, showing the cipher
            // keeps to its offset and length.
            buf[0] = 0x55;
            System.arraycopy(hex(v[i][1]), 0, buf, 1, 8);
            System.arraycopy(hex(v[i][1]), 0, buf, 9, 8);
            CipherBlockChain enc = new CipherBlockChain(hex(v[i][0]), buf, 1, 16, 32, 32);
            // Mode 3 encrypts; the decrypting instance below keeps the default mode.
            enc.mode = 3;
            enc.run();
            assertEquals(0x55, buf[0]);
            // The two equal plain blocks give the same cipher text, so each 8-byte block is coded
            // on its own, with nothing carried over from the block before.
            assertArrayEquals(hex(v[i][2] + v[i][2]), Arrays.copyOfRange(buf, 1, 17));
            CipherBlockChain dec = new CipherBlockChain(hex(v[i][0]), buf, 1, 16, 32, 32);
            dec.run();
            assertArrayEquals(hex(v[i][1] + v[i][1]), Arrays.copyOfRange(buf, 1, 17));
        }
    }

    @Test
    public void xxteaDecryptsReferenceCipherText() throws Exception {
        // cipher text of the npm package xxtea-node 1.1.5, which appends the plain length as a last word
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        byte[] c = hex("0fc671f98bf168ab8b6cfc02");
        // Decrypts all 12 bytes in place. The result keeps the appended length word, 8, as bytes
        // 08 00 00 00.
        new CompressedBlockDecoder(key, c, 0, c.length, 0).run();
        assertArrayEquals("ABCDEFGH\b\0\0\0".getBytes("US-ASCII"), c);
    }

    @Test
    public void wrongKeyLengthsAreRefused() {
        // Keys of the wrong size: 8 bytes for CipherBlockChain, whose working key above has 16; 15
        // bytes for CompressedBlockDecoder; and an int[1] where the middle DES key needs two
        // words.
        Runnable[] bad = { new Runnable() {
            public void run() {
                new CipherBlockChain(new byte[8], new byte[8], 0, 8, 32, 32);
            }
        }, new Runnable() {
            public void run() {
                new CompressedBlockDecoder(new byte[15], new byte[8], 0, 8, 0);
            }
        }, new Runnable() {
            public void run() {
                BlockCipher64.encryptBlock(new byte[8], new int[2], new int[1], new int[2]);
            }
        } };
        for (int i = 0; i < bad.length; i++) {
            try {
                bad[i].run();
                // Reached only if no exception was thrown; the index names the case that was
                // accepted.
                fail("key " + i);
            } catch (CryptoRuntimeException e) {
                assertTrue(e.getCause() instanceof InvalidKeyException);
            }
        }
    }

    @Test
    public void zipCryptoDecryptsWhatZipWrote() throws Exception {
        File dir = Files.createTempDirectory("zipcrypto").toFile();
        File plain = new File(dir, "plain.txt");
        File zip = new File(dir, "t.zip");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 50; i++)
            text.append("line ").append(i).append(" of the encrypted entry\n");
        try {
            Files.write(plain.toPath(), text.toString().getBytes("US-ASCII"));
            // Runs the zip command: -j stores the file without its directory path, and -P encrypts
            // the entry with the password.
            Asn1Test.run("zip", "-q", "-j", "-P", "s3cret", zip.getPath(), plain.getPath());

            // the one entry: sizes and CRC from the central directory, data after the local header
            byte[] z = Files.readAllBytes(zip.toPath());
            // Assumes the archive has no comment, so the 22-byte end record sits last; its offset
            // 16 holds where the central directory starts.
            int cen = (int) u32(z, z.length - 22 + 16);
            // Central directory entry fields: method at offset 10, CRC at 16, compressed size at
            // 20 and uncompressed size at 24.
            int method = u16(z, cen + 10);
            long crc = u32(z, cen + 16);
            int size = (int) u32(z, cen + 24);
            int flags = u16(z, 6);
            // The local header is 30 fixed bytes, followed by the name and the extra field, whose
            // lengths are at offsets 26 and 28.
            int start = 30 + u16(z, 26) + u16(z, 28);
            // Flag bit 0 marks the entry as encrypted.
            assertEquals(1, flags & 1);

            KeystreamGenerator keys = new KeystreamGenerator("s3cret".getBytes("US-ASCII"));
            // The compressed size counts the 12-byte encryption header as well.
            byte[] data = new byte[(int) u32(z, cen + 20)];
            for (int i = 0; i < data.length; i++) {
                byte p = (byte) (z[start + i] ^ keys.nextByte());
                // The keys must advance with the decrypted byte, after the XOR. Feeding them the
                // cipher byte instead would corrupt every later byte.
                keys.update(p);
                data[i] = p;
            }
            // the last byte of the 12-byte header checks the password
            int check = (flags & 8) != 0 ? u16(z, 10) >>> 8 : (int) (crc >>> 24);
            assertEquals(check, data[11] & 0xff);
            byte[] body = Arrays.copyOfRange(data, 12, data.length);
            if (method == 8) {
                // Method 8 is deflate. nowrap is true because zip stores raw deflate data with no
                // zlib header.
                Inflater inf = new Inflater(true);
                inf.setInput(body);
                byte[] out = new byte[size];
                assertEquals(out.length, inf.inflate(out));
                body = out;
            }
            assertEquals(text.toString(), new String(body, "US-ASCII"));
        } finally {
            plain.delete();
            zip.delete();
            // The directory is deleted last, after the two files in it.
            dir.delete();
        }
    }
}
