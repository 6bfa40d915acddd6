package AlbeRix;

/**
 * DER SEQUENCE of a head element followed by optional context tagged elements [0] and [1].
 */
class Asn1Sequence extends BaseEncoder {
    Asn1Element head = new Asn1Element();
    Asn1Element tagged128;
    Asn1Element tagged129;
    
    public Asn1Sequence() {
        tag = 0x30;
    }

    @Override
    public void encodeTo(EncoderOutput param) throws SshException {
        EncoderOutput param2 = new EncoderOutput();

        head.encode(param2);
        // The tags are reset before encoding so an element assigned from elsewhere is still
        // written as 0x80 or 0x81.
        if (tagged128 != null) {
            tagged128.setTag(0x80);
            tagged128.encode(param2);
        }
        if (tagged129 != null) {
            tagged129.setTag(0x81);
            tagged129.encode(param2);
        }

        // The inner content is written first and wrapped afterwards because the sequence length is
        // only known once the content is complete.
        param2.writeTag(tag);
        param.writeBytes(param2.toByteArray());
    }

    @Override
    protected int decodeFields(byte[] param, int param2) {
        // Each field is decoded only when its tag appears at the current position, so missing
        // optional fields are tolerated; the order must be INTEGER, then 0x80, then 0x81.
        if (hasTag(param, param2) && peekTag(param, param2) == 0x02) {
            param2 = head.decode(param, param2);
        }
        if (hasTag(param, param2) && peekTag(param, param2) == 0x80) {
            tagged128 = new Asn1Element();
            tagged128.setTag(0x80);
            param2 = tagged128.decode(param, param2);
        }
        if (hasTag(param, param2) && peekTag(param, param2) == 0x81) {
            tagged129 = new Asn1Element();
            tagged129.setTag(0x81);
            param2 = tagged129.decode(param, param2);
        }

        return decodeEnd(param, param2);
    }
}
