/*
 * Encrypts or decrypts one 64-bit block in place with the platform's DES/ECB cipher and no
 * padding. The two-word block and key are turned into bytes for the cipher, and the result is
 * turned back into words.
 */
package AlbeRix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES on a 64-bit block held as two little-endian words (bytes 0-3, 4-7). The key schedule
 * is the 8-byte DES key packed the same way into two words.
 */
final class CipherCore {
    private CipherCore() {
    }

    static void encrypt(int[] cw, int[] keySchedule) {
        run(Cipher.ENCRYPT_MODE, cw, keySchedule);
    }

    static void decrypt(int[] cw, int[] keySchedule) {
        run(Cipher.DECRYPT_MODE, cw, keySchedule);
    }

    private static void run(int mode, int[] cw, int[] keySchedule) {
        // A schedule of any other length is rejected before the cipher is created.
        if (keySchedule == null || keySchedule.length != 2)
            throw new CryptoRuntimeException(new java.security.InvalidKeyException("A DES key schedule is two words."));
        try {
            // A new Cipher on each call means the static methods share no state.
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(mode, new SecretKeySpec(toBytes(keySchedule), "DES"));
            byte[] out = des.doFinal(toBytes(cw));
            // Each word is rebuilt from its four bytes, lowest first, so the block keeps the
            // layout it came in with.
            for (int i = 0; i < 2; i++)
                cw[i] = (out[i * 4] & 0xff) | ((out[i * 4 + 1] & 0xff) << 8) | ((out[i * 4 + 2] & 0xff) << 16) | ((out[i * 4 + 3] & 0xff) << 24);
        } catch (java.security.GeneralSecurityException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    private static byte[] toBytes(int[] w) {
        byte[] b = new byte[8];
        for (int i = 0; i < 2; i++) {
            // Little-endian packing: word 0x04030201 becomes bytes 01 02 03 04.
            b[i * 4] = (byte) w[i];
            b[i * 4 + 1] = (byte) (w[i] >>> 8);
            b[i * 4 + 2] = (byte) (w[i] >>> 16);
            b[i * 4 + 3] = (byte) (w[i] >>> 24);
        }
        return b;
    }
}
