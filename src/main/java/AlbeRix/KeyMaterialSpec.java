/*
 * Pairs a raw key byte array, stored as passed, with the KeyAlgorithm it belongs to as a KeySpec.
 */
package AlbeRix;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec {
   private KeyAlgorithm owner;
   private byte[] keyData;

   public KeyMaterialSpec(byte[] keyData, KeyAlgorithm owner) {
      this.owner = owner;
      this.keyData = keyData;
   }
}
