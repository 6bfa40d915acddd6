/*
 * Packet with a fixed id whose flag byte is recomputed on every toBytes, switching value once the
 * payload exceeds 255 bytes.
 */
package AlbeRix;

class PacketHeader extends Packet {
	public PacketHeader() {
		setId(encodeNumber(116L));
		setFlags(0xC1);
	}

	@Override
	public byte[] toBytes() {
		int len = getPayload().length;
		setFlags(len <= 0xFF ? 0xC1 : 0xD1); // flag depends on payload length
		return super.toBytes();
	}
}
