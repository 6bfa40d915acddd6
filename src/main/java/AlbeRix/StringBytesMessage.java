/*
 * Encodes a name and byte data as a tagged sequence: an inner sequence holding the name string,
 * then the data written with argument 3. It is built in a separate EncoderOutput and copied raw
 * into des.
 */
package AlbeRix;

class StringBytesMessage extends BaseEncoder {
    String name;
    byte[] data;

    public StringBytesMessage() {
        super();
        this.tag = 48;
    }

    @Override
	public void encode(EncoderOutput des) throws ConfigException {
        EncoderOutput os = new EncoderOutput();
        os.beginSequence();
        os.beginSequence();
        os.writeString(name);
        os.endSequence();
        os.writeBytes(this.data, 3);
        os.endSequence();
        des.writeRaw(os.toByteArray());
    }
}
