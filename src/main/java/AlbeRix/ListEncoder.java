/*
 * Encodes and parses a tag-48 element whose content is three ListParts in a fixed order. writeTo
 * writes the parts into a scratch buffer and wraps them with the tag. parseContent parses the
 * parts in turn, returns early while one is incomplete, and calls finish only after the third
 * completes.
 */
package AlbeRix;

class ListEncoder extends BaseEncoder {
   ListPart keyPart = new ListPart();
   ListPart valuePart = new ListPart();
   ListPart tailPart = new ListPart();

    public ListEncoder() {
      this.tag = 48;
   }

 
    @Override
    public void writeTo(EncoderOutput targetBuffer) throws SshException {
      EncoderOutput list_buffer = new EncoderOutput();
      this.keyPart.writeTo(list_buffer);
      this.valuePart.writeTo(list_buffer);
      this.tailPart.writeTo(list_buffer);
      list_buffer.wrap(this.tag);
      targetBuffer.write(list_buffer.toByteArray());
   }

    @Override
    protected int parseContent(byte[] b, int off) {
      off = this.keyPart.parse(b, off);
      if(!this.keyPart.done) {
         return off;
      } else {
         off = this.valuePart.parse(b, off);
         if(!this.valuePart.done) {
            return off;
         } else {
            off = this.tailPart.parse(b, off);
            return !this.tailPart.done?off:this.finish(b, off);
         }
      }
   }
}
