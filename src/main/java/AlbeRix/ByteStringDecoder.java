/*
 * Decoder whose tag is fixed in its constructor. After the base class decodes an element, it fills
 * the public text field from nested content, while callers still get the outer element's length.
 */
package AlbeRix;

/*
 * Parses the element, unwraps its content three levels deep and keeps the
 * innermost content as ISO-8859-1 text.
 */
class ByteStringDecoder extends BaseEncoder {
    
    public String text = "";
    
    public ByteStringDecoder() {
        tag = 48;
    }

    @Override
    protected int decodeString(byte[] bytes, int startAt) {
        int len = super.decodeString(bytes, startAt);
        
        BaseEncoder b1 = new BaseEncoder();
        b1.setStrict(false);
        b1.parse(this.content);

        BaseEncoder b2 = new BaseEncoder();
        b2.setStrict(false);
        b2.parse(b1.content);
        
        BaseEncoder b3 = new BaseEncoder();
        b3.setStrict(false);
        b3.parse(b2.content);

        byte[] fullString = b3.content;
        String encoding = "ISO-8859-1";
        
        try {
            text = new String(fullString, encoding);
        }catch(Exception e) {
            text = "";
        }
        
        // The length returned is the outer element's, from the base decoder, not the innermost
        // one's.
        return len;
    }
}
