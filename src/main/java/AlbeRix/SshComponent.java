/*
 * Holds the comma-separated cipher, MAC and compression lists that SshClient filters against names
 * JSch knows; an empty list leaves JSch's defaults in place.
 */
package AlbeRix;

/**
 * The algorithm lists an SSH connection offers.
 */
public class SshComponent {
    String compressionAlgorithms = "";
    String encryptionAlgorithms = "";
    String macAlgorithms = "";

    public void setCompressionAlgorithms(String algorithms) throws SshException {
        this.compressionAlgorithms = algorithms;
    }

    public void setEncryptionAlgorithms(String algorithms) throws SshException {
        this.encryptionAlgorithms = algorithms;
    }

    public void setMacAlgorithms(String algorithms) throws SshException {
        this.macAlgorithms = algorithms;
    }
}
