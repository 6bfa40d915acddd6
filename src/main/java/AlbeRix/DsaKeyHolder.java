/*
 * Holds DSA domain parameters and key values, and turns them into public and private key objects
 * through a KeyFactory from the named provider. buildKeys needs p, q and g plus at least one of
 * the two values. keySize reports the prime's bit length, or 0 before the prime is set.
 */
package AlbeRix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

class DsaKeyHolder extends BaseKeyHolder {
   public BigInteger privateValue = null;
   public BigInteger prime = null;
   public BigInteger subprime = null;
   public BigInteger generator = null;
   public BigInteger publicValue = null;

   public DsaKeyHolder() {
      this.keyType = 2;
   }

   public void buildKeys(String provider) {
      if(this.prime == null || this.subprime == null || this.generator == null) {
         throw new SshException(280, "DSA key data is missing one or more parameters.");
      } else {
         if(this.publicValue == null && this.privateValue == null) {
            throw new SshException(280, "DSA key data contained no public or private values.");
         }

         if(this.publicValue == null) {
            // A missing public value is derived as g^x mod p; with g = 2, x = 3 and p = 7 it is 1.
            this.publicValue = this.generator.modPow(this.privateValue, this.prime);
         }

         try {
            KeyFactory keyFactory = this.getKeyFactory("DSA", provider);
            if(this.publicValue != null) {
               this.publicKey = keyFactory.generatePublic(new DSAPublicKeySpec(this.publicValue, this.prime, this.subprime, this.generator));
            }

            if(this.privateValue != null) {
               this.privateKey = keyFactory.generatePrivate(new DSAPrivateKeySpec(this.privateValue, this.prime, this.subprime, this.generator));
            }

         } catch (Exception runtime_exception) {
            throw new SshException(280, "Could not validate DSA key data.");
         }
      }
   }

    @Override
    public int keySize() {
      return this.prime != null?this.prime.bitLength():0;
   }
}
