/*
 * Parses and writes a tag-4 element whose content is either one run of bytes or, when tag bit 32
 * is set or the length is indefinite, a series of nested segments joined in order. Content goes to
 * the ChunkWriter when one is given, and is otherwise gathered in the content array. parseContent
 * can be called again with a longer buffer: it returns the offset where it stopped, and calls
 * finish only once all content has been read.
 */
package AlbeRix;

class ChunkedReader extends BaseChunkedParser {
   /**
    * When set, content bytes are written here instead of being kept in content.
    */
   ChunkWriter stream = null;
   /**
    * Bytes of a definite-length content already streamed, so that a later call resumes where the
    * last buffer ran out.
    */
   int written = 0;

    public ChunkedReader() {
      this.tag = 4;
   }

    public ChunkedReader(ChunkWriter buffer) {
      this.tag = 4;
      this.stream = buffer;
      this.written = 0;
   }

 
    @Override
    public void writeTo(EncoderOutput targetBuffer) throws SshException {
      // Empty content is written as an indefinite-length header with bit 32 added to the tag, not
      // through the base encoder.
      if(this.content.length == 0) {
         EncoderOutput temp_buffer = new EncoderOutput();
         temp_buffer.setDefiniteLength(false);
         temp_buffer.wrap(this.tag | 32);
         targetBuffer.write(temp_buffer.toByteArray());
      } else {
         super.writeTo(targetBuffer);
      }

   }

    @Override
    protected int parseContent(byte[] source_bytes, int source_index) {
      int r_value;
      if(this.indefinite) {
         while(!this.done) {
            this.headerOk = false;
            r_value = this.parseHeader(source_bytes, source_index);
            // parseHeader reads a nested header, so the outer element is put back in indefinite
            // mode after each one.
            this.indefinite = true;
            if(this.done) {
               break;
            }

            // The nested header is incomplete: its start is returned so that the next call parses
            // it again with more bytes.
            if(!this.headerOk) {
               this.headerOk = true;
               return source_index;
            }

            if(this.done) {
               break;
            }

            // The segment is read only when the buffer extends past its end; otherwise its start
            // is returned and it is parsed again later.
            if(this.parsedTag <= 0 || r_value + this.contentLength >= source_bytes.length) {
               return source_index;
            }

            if(this.stream != null) {
               this.stream.write(source_bytes, r_value, this.contentLength);
            } else {
               // Grows content by one segment: with 3 bytes held and a 5-byte segment, a new
               // 8-byte array gets the old bytes and then the segment.
               byte[] copy_bytes = ByteUtil.copy(this.content);
               this.content = new byte[copy_bytes.length + this.contentLength];
               System.arraycopy(copy_bytes, 0, this.content, 0, copy_bytes.length);
               System.arraycopy(source_bytes, r_value, this.content, copy_bytes.length, this.contentLength);
            }

            source_index = r_value + this.contentLength;
         }
      } else if(this.headerOk && source_index + this.contentLength <= source_bytes.length) {
         if((this.parsedTag & 32) == 32) {
            // r_value is the end of the outer content; nested segments are read until that end,
            // completion or an incomplete header.
            r_value = source_index + this.contentLength;

            while(!this.done && source_index < r_value) {
               this.headerOk = false;
               source_index = this.parseHeader(source_bytes, source_index);
               if(this.done || source_index > r_value) {
                  break;
               }

               if(!this.headerOk) {
                  this.headerOk = true;
                  break;
               }

               if(this.parsedTag <= 0 || source_index + this.contentLength > source_bytes.length) {
                  break;
               }

               if(this.stream != null) {
                  this.stream.write(source_bytes, source_index, this.contentLength);
               } else {
                  byte[] copy_bytes = ByteUtil.copy(this.content);
                  this.content = new byte[copy_bytes.length + this.contentLength];
                  System.arraycopy(copy_bytes, 0, this.content, 0, copy_bytes.length);
                  System.arraycopy(source_bytes, source_index, this.content, copy_bytes.length, this.contentLength);
               }

               source_index += this.contentLength;
            }

            // The element counts as complete and parsing resumes at the outer end, whatever offset
            // the inner loop stopped at.
            this.done = true;
            return r_value;
         }

         if(this.stream != null) {
            this.stream.write(source_bytes, source_index, this.contentLength);
         } else {
            this.content = ByteUtil.copyOfRange(source_bytes, source_index, this.contentLength);
         }

         source_index += this.contentLength;
      } else {
         if(!this.headerOk || this.stream == null) {
            return source_index;
         }

         if((this.parsedTag & 32) == 32) {
            return source_index;
         }

         // Streams whatever is available: with contentLength 100, 40 written and 30 bytes left, it
         // writes 30, sets written to 70 and returns to wait for more.
         int chunk_length = Math.min(this.contentLength - this.written, source_bytes.length - source_index);
         this.stream.write(source_bytes, source_index, chunk_length);
         source_index += chunk_length;
         this.written += chunk_length;
         if(this.written < this.contentLength) {
            return source_index;
         }
      }

      return this.finish(source_bytes, source_index);
   }
}
