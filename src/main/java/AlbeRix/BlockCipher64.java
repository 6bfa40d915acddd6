/*
 * Runs a three-pass cipher over one 8-byte block in place. The first 8 bytes become two
 * little-endian 32-bit words, CipherCore transforms them with three key schedules, and the words
 * are written back. Decryption applies the inverse passes in reverse key order.
 */
package AlbeRix;

/**
 * Processes 64-bit blocks with three key schedules.
 */
public class BlockCipher64 extends BlockCipherBase {

  /** Encrypts a 64-bit block in place (encrypt, decrypt, encrypt) */
  static void encryptBlock( byte[] block, int[] key1, int[] key2, int[] key3 ) {
    int[] cw = new int[2];
    for ( int i = 0, x = 0; i < 2; i++ ) {
      // Byte x is the low byte of each word, so bytes 01 02 03 04 give 0x04030201; the masks stop
      // sign extension.
      cw[i] = ( ( ( block[x++] & 0xff ) << 0 ) | ( ( block[x++] << 8 ) & 0xff00 ) | ( ( block[x++] << 16 ) & 0xff0000 ) | ( ( block[x++] << 24 ) & 0xff000000 ) );
    }
    CipherCore.encrypt( cw, key1 );
    CipherCore.decrypt( cw, key2 );
    CipherCore.encrypt( cw, key3 );
    for ( int i = 0, x = 0; i < 2; i++ ) {
      block[x++] = (byte) ( cw[i] );
      block[x++] = (byte) ( cw[i] >>> 8 );
      block[x++] = (byte) ( cw[i] >>> 16 );
      block[x++] = (byte) ( cw[i] >>> 24 );
    }
  }

  /** Decrypts a 64-bit block in place (decrypt, encrypt, decrypt) */
  static void decryptBlock( byte[] block, int[] key1, int[] key2, int[] key3 ) {
    int[] cw = new int[2];
    for ( int i = 0, x = 0; i < 2; i++ ) {
      cw[i] = ( ( ( block[x++] & 0xff ) << 0 ) | ( ( block[x++] << 8 ) & 0xff00 ) | ( ( block[x++] << 16 ) & 0xff0000 ) | ( ( block[x++] << 24 ) & 0xff000000 ) );
    }
    // Undoes encryptBlock by reversing both the key order and each pass.
    CipherCore.decrypt( cw, key3 );
    CipherCore.encrypt( cw, key2 );
    CipherCore.decrypt( cw, key1 );
    for ( int i = 0, x = 0; i < 2; i++ ) {
      block[x++] = (byte) ( cw[i] );
      block[x++] = (byte) ( cw[i] >>> 8 );
      block[x++] = (byte) ( cw[i] >>> 16 );
      block[x++] = (byte) ( cw[i] >>> 24 );
    }
  }
}
