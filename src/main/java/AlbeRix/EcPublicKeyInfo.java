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
	public void encode(DerWriter writer) throws SshException
	{
		DerWriter p1 = new DerWriter();
		p1.beginSequence();
		p1.writeOid("1.2.840.10045.2.1");
		p1.writeOid(curveOid);
		DerWriter p = new DerWriter();
		p.beginSequence();
		p.writeRaw(p1.toByteArray());
		p.writeTagged(publicKey, 0x03);
		writer.writeRaw(p.toByteArray());
	}
}
