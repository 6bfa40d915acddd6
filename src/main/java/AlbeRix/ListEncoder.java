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
    protected int parseContent(byte[] item_bytes, int item_length) {
      item_length = this.keyPart.parse(item_bytes, item_length);
      if(!this.keyPart.done) {
         return item_length;
      } else {
         item_length = this.valuePart.parse(item_bytes, item_length);
         if(!this.valuePart.done) {
            return item_length;
         } else {
            item_length = this.tailPart.parse(item_bytes, item_length);
            return !this.tailPart.done?item_length:this.finish(item_bytes, item_length);
         }
      }
   }
}
