/*
 * Encrypts or decrypts one stream in the 7zAES format; the direction is fixed at construction.
 * encode first requires a password, then calls encrypt or decrypt. encrypt derives the key with no
 * salt, stores its properties in the coder info and streams ciphertext. decrypt reads salt and iv
 * sizes from the stored properties, derives the key and copies plaintext up to the expected size.
 * I/O and crypto failures are rethrown as SshException.
 */
package AlbeRix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 7zAES method: AES-256-CBC with a key of 2^cycles SHA-256 rounds over salt, password
 * (UTF-16LE) and a round counter. Properties: cycles | salt/iv flags, sizes, salt, iv.
 * The encoder pads the last block with zeros; the decoder stops at the expected size.
 */
class AesCoder extends AbstractCoder {
    /**
     * Key cycles used when encrypting: 2^19 = 524288 hash rounds.
     */
    private static final int CYCLES = 19;
    private final boolean encoding;

    AesCoder(boolean encode) {
        super(0x06F10701L);
        this.encoding = encode;
    }

    @Override
    public void encode() throws SshException {
        CoderInfo info = getCoderInfo();
        if (info.password == null) {
            throw new SshException("No password for 7zAES");
        }
        try {
            if (encoding) {
                encrypt(info);
            } else {
                decrypt(info);
            }
        } catch (IOException e) {
            throw new SshException(e);
        } catch (GeneralSecurityException e) {
            throw new SshException(e);
        }
    }

    private void encrypt(CoderInfo info) throws IOException, GeneralSecurityException {
        // no salt and a random 16-byte iv, as 7-Zip writes them
        byte[] props = new byte[18];
        // Byte 0 is 0x40 | 19 = 0x53: bit 6 adds one iv byte and the low six bits hold the cycles.
        // Byte 1's low nibble 15 brings the iv to 16 bytes. Bit 7 and the high nibble are zero, so
        // there is no salt; decrypt reads these same sizes back.
        props[0] = (byte) (0x40 | CYCLES);
        props[1] = (byte) 0x0F;
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        System.arraycopy(iv, 0, props, 2, 16);
        info.properties = props;

        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, deriveKey(CYCLES, new byte[0], info.password), iv);
        InputChannel reader = getValueAt(0);
        OutputStream out = getTableEntry(0).getOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
            out.write(cipher.update(buffer, 0, n));
            total += n;
        }
        // NoPadding needs whole blocks, so zeros fill the tail. With total 20, pad is (16 - 4) %
        // 16 = 12 and 32 bytes come out; with total 32, pad is 0.
        int pad = (int) ((16 - total % 16) % 16);
        out.write(cipher.doFinal(new byte[pad]));
        out.flush();
    }

    private void decrypt(CoderInfo info) throws IOException, GeneralSecurityException {
        byte[] props = info.properties;
        if (props == null || props.length < 1) {
            throw new SshException("Missing 7zAES properties");
        }
        int b0 = props[0] & 0xff;
        int saltSize = 0;
        int ivSize = 0;
        // When neither of the top two bits is set, both sizes stay 0.
        if ((b0 & 0xC0) != 0) {
            int b1 = props.length > 1 ? props[1] & 0xff : 0;
            saltSize = ((b0 >> 7) & 1) + (b1 >> 4);
            ivSize = ((b0 >> 6) & 1) + (b1 & 0x0F);
        }
        // The properties must hold both fields. An iv above 16 bytes cannot fit the block; a
        // shorter one is left zero-filled at its end.
        if (props.length < 2 + saltSize + ivSize || ivSize > 16) {
            throw new SshException("Bad 7zAES properties");
        }
        byte[] salt = new byte[saltSize];
        System.arraycopy(props, 2, salt, 0, saltSize);
        byte[] iv = new byte[16];
        System.arraycopy(props, 2 + saltSize, iv, 0, ivSize);

        Cipher cipher = cipher(Cipher.DECRYPT_MODE, deriveKey(b0 & 0x3F, salt, info.password), iv);
        InputStream in = new CipherInputStream(getValueAt(0).getInputStream(), cipher);
        SecondaryEntry writer = getTableEntry(0);
        // An expected size of 0 or less means reading until the stream ends. Otherwise the zero
        // padding added on encryption is cut off here.
        long left = writer.getExpectedSize() > 0 ? writer.getExpectedSize() : Long.MAX_VALUE;
        byte[] buffer = new byte[8192];
        int n;
        while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
            writer.write(buffer, 0, n);
            left -= n;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** The 7-Zip key: cycles 0x3F means salt and password as they are, padded to 32 bytes. */
    static byte[] deriveKey(int cycles, byte[] salt, char[] password) throws GeneralSecurityException {
        // Two bytes per char, low byte first.
        byte[] pw = new String(password).getBytes(StandardCharsets.UTF_16LE);
        // For cycles 0x3F the 32-byte key is the salt followed by as much password as fits, with
        // zeros after and no hashing.
        if (cycles == 0x3F) {
            byte[] key = new byte[32];
            System.arraycopy(salt, 0, key, 0, Math.min(salt.length, 32));
            System.arraycopy(pw, 0, key, Math.min(salt.length, 32), Math.min(pw.length, 32 - Math.min(salt.length, 32)));
            return key;
        }
        // More than 24 cycles (over 16 million rounds) are refused before hashing starts.
        if (cycles > 24) {
            throw new SshException("Too many 7zAES key cycles: " + cycles);
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Each round hashes salt, password and an 8-byte little-endian counter. The counter starts
        // at 0 and is incremented after every update, carrying into the next byte whenever a byte
        // wraps to 0.
        byte[] block = new byte[salt.length + pw.length + 8];
        System.arraycopy(salt, 0, block, 0, salt.length);
        System.arraycopy(pw, 0, block, salt.length, pw.length);
        int counter = salt.length + pw.length;
        for (long round = 1L << cycles; round > 0; round--) {
            sha.update(block);
            for (int k = counter; k < block.length; k++) {
                if (++block[k] != 0) {
                    break;
                }
            }
        }
        return sha.digest();
    }
}
