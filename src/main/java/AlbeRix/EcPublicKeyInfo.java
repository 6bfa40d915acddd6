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
		EncoderOutput p1 = new EncoderOutput();
		p1.beginSequence();
		p1.writeOid("1.2.840.10045.2.1");
		p1.writeOid(curveOid);
		EncoderOutput p = new EncoderOutput();
		p.beginSequence();
		p.writeRaw(p1.toByteArray());
		p.writeTagged(publicKey, 0x03);
		writer.writeRaw(p.toByteArray());
	}
}
