/*
 * Keeps three int keys, seeded from fixed values and then from a byte sequence. update mixes one
 * byte in through ByteMixer.crc32 and a multiply-add. nextByte derives an output byte from key2
 * without changing any state, so callers advance the generator by calling update.
 */
package AlbeRix;

class KeystreamGenerator {
   private int key0;
   private int key1;
   private int key2;

    public KeystreamGenerator() {
   }

    public KeystreamGenerator(byte[] hash_bytes) {
      this.seed(hash_bytes);
   }

    public void seed(byte[] seed_bytes) {
      this.key0 = 305419896;
      this.key1 = 591751049;
      this.key2 = 878082192;
      this.absorb(seed_bytes);
   }

    public byte nextByte() {
      // When the low 16 bits of key2 are zero, t is 2 and the result is (2*3)>>8 = 0.
      int temp_value = this.key2 & '\uffff' | 2;
      return (byte)(temp_value * (temp_value ^ 1) >> 8);
   }

    public void update(byte input_byte) {
      this.key0 = ByteMixer.crc32(this.key0, input_byte);
      this.key1 += this.key0 & 255;
      this.key1 = this.key1 * 134775813 + 1;
      this.key2 = ByteMixer.crc32(this.key2, (byte)(this.key1 >> 24));
   }

    public void absorb(byte[] input_bytes) {
      for(int i = 0; i < input_bytes.length; ++i) {
         this.update(input_bytes[i]);
      }

   }
}
