/*
 * Encodes and decodes a structure with tag 0x30 holding a head element and two optional
 * context-tagged elements, 0x80 and 0x81. Encoding writes the head and any present optional
 * element into a separate buffer, calls writeTag on that buffer and copies its bytes to the
 * output.
 */
package AlbeRix;

class Asn1Sequence extends BaseEncoder {
    Asn1Element head = new Asn1Element();
    Asn1Element tagged128;
    Asn1Element tagged129;
    
    public Asn1Sequence() {
        tag = 0x30;
    }

    @Override
    public void encodeTo(EncoderOutput out) throws SshException {
        EncoderOutput content = new EncoderOutput();

        head.encode(content);
        if (tagged128 != null) {
            // The optional elements are given tags 0x80 and 0x81 here, so any tag set on them
            // earlier is replaced.
            tagged128.setTag(0x80);
            tagged128.encode(content);
        }
        if (tagged129 != null) {
            tagged129.setTag(0x81);
            tagged129.encode(content);
        }

        content.writeTag(tag);
        out.writeBytes(content.toByteArray());
    }

    @Override
    protected int decodeFields(byte[] b, int off) {
        // The head is read only when the next tag is 0x02; otherwise it keeps the default element
        // built with the object.
        if (hasTag(b, off) && peekTag(b, off) == 0x02) {
            off = head.decode(b, off);
        }
        if (hasTag(b, off) && peekTag(b, off) == 0x80) {
            // Optional elements are created only when their tag is present, so they stay null when
            // absent from the input.
            tagged128 = new Asn1Element();
            tagged128.setTag(0x80);
            off = tagged128.decode(b, off);
        }
        if (hasTag(b, off) && peekTag(b, off) == 0x81) {
            tagged129 = new Asn1Element();
            tagged129.setTag(0x81);
            off = tagged129.decode(b, off);
        }

        return decodeEnd(b, off);
    }
}
