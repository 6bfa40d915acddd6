/*
 * Writes an EC public key as a DER SEQUENCE holding an algorithm SEQUENCE (the EC public key OID
 * plus the curve OID) followed by the key bytes.
 */
package AlbeRix;

class EcPublicKeyInfo extends Asn1Structure
{
	String curveOid;
	byte[] publicKey;
	public EcPublicKeyInfo()
	{
		tag = 0x30;
	}
	@Override
	public void encode(EncoderOutput writer) throws SshException
	{
		EncoderOutput algorithm = new EncoderOutput();
		algorithm.beginSequence();
		algorithm.writeOid("1.2.840.10045.2.1");
		algorithm.writeOid(curveOid);
		EncoderOutput info = new EncoderOutput();
		info.beginSequence();
		info.writeRaw(algorithm.toByteArray());
		// Tag 0x03 is the ASN.1 BIT STRING tag; publicKey is written under it as given.
		info.writeTagged(publicKey, 0x03);
		writer.writeRaw(info.toByteArray());
	}
}
