/*
 * Maps SSH cipher and MAC algorithm names to sizes in bytes through static lookups: block size,
 * key length and MAC output length. Cipher names must match exactly and case-sensitively, while
 * MAC names match by prefix, so any name starting with a listed prefix gets that prefix's size. A
 * name that is not recognised throws SshException with code 1005, and a null name throws
 * NullPointerException.
 */
package AlbeRix;

public class SshAlgorithmSizes
{
  /**
   * Returns the cipher block size in bytes. The stream ciphers (arcfour) report 0. The GCM ciphers
   * report the AES block size 16, and chacha20-poly1305 reports 8. An unknown name throws error 1005.
   */
  public static int getBlockSize(String cipherAlg) throws SshException
  {
    if(cipherAlg.equals("aes256-cbc") || cipherAlg.equals("aes256-ctr") ||
       cipherAlg.equals("aes192-cbc") || cipherAlg.equals("aes192-ctr") ||
       cipherAlg.equals("aes128-cbc") || cipherAlg.equals("aes128-ctr"))
		return 16;

    if(cipherAlg.equals("3des-cbc") || cipherAlg.equals("3des-ctr"))
	    return 8;

    if(cipherAlg.equals("cast128-cbc"))
		return 8;

    if(cipherAlg.equals("blowfish-cbc"))
		return 8;

    if(cipherAlg.equals("arcfour") || cipherAlg.equals("arcfour128") ||
       cipherAlg.equals("arcfour256"))
		return 0;

	if(cipherAlg.equals("aes128-gcm@openssh.com") ||
	   cipherAlg.equals("aes256-gcm@openssh.com"))
		return 16;

	if(cipherAlg.equals("chacha20-poly1305@openssh.com"))
		return 8;

	String msg = "Cipher algorithm \"" + cipherAlg + "\" not supported.";
    throw new SshException(1005, msg);
  }

  /**
   * Key length in bytes: arcfour and arcfour128 both give 16, arcfour256 gives 32, and the
   * chacha20-poly1305 name gives 64.
   */
  public static int getKeyLength(String cipherAlg) throws SshException
  {
    if(cipherAlg.equals("aes256-cbc") || cipherAlg.equals("aes256-ctr") ||
	   cipherAlg.equals("aes256-gcm@openssh.com"))
		return 32;

    if(cipherAlg.equals("aes192-cbc") || cipherAlg.equals("aes192-ctr"))
		return 24;

    if(cipherAlg.equals("aes128-cbc") || cipherAlg.equals("aes128-ctr") ||
	   cipherAlg.equals("aes128-gcm@openssh.com"))
		return 16;

    if(cipherAlg.equals("3des-cbc") || cipherAlg.equals("3des-ctr"))
		return 24;

    if(cipherAlg.equals("cast128-cbc"))
		return 16;

    if(cipherAlg.equals("blowfish-cbc"))
		return 16;

    if(cipherAlg.equals("arcfour") || cipherAlg.equals("arcfour128"))
		return 16;

    if(cipherAlg.equals("arcfour256"))
		return 32;

	if(cipherAlg.equals("chacha20-poly1305@openssh.com"))
		return 64;

	String msg = "Cipher algorithm \"" + cipherAlg + "\" not supported.";
    throw new SshException(1005, msg);
  }

  /**
   * truncate only affects names starting with hmac-sha1, giving 16 instead of 20; every other
   * prefix ignores it.
   */
  public static int getMacLength(String macAlg, boolean truncate)
    throws SshException
  {
    if(macAlg.startsWith("hmac-sha1"))
		return truncate ? 16 : 20;

    if(macAlg.startsWith("hmac-md5"))
		return 16;

    if(macAlg.startsWith("hmac-sha2-256"))
		return 32;

	if(macAlg.startsWith("hmac-sha2-512"))
       return 64;

	if(macAlg.startsWith("hmac-ripemd160"))
		return 20;

	// Every name that starts with umac- gives 16, whatever follows the prefix.
	if(macAlg.startsWith("umac-"))
		return 16;

	String msg = "HMAC algorithm \"" + macAlg + "\" not supported.";
    throw new SshException(1005, msg);
  }
}
