/*
 * Stand-in for the application server's encryption helper, which can't be had here: AES-GCM under
 * a key made once for this JVM. The random IV comes first in what it returns.
 */
package weblogic.management;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptionHelper
{
  private static SecretKey s_key;

  public static synchronized byte[] encrypt(byte[] clear) throws GeneralSecurityException
  {
    if (s_key == null)
    {
      s_key = KeyGenerator.getInstance("AES").generateKey();
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, s_key);
    byte[] iv = cipher.getIV();
    byte[] sealed = cipher.doFinal(clear);
    byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
    System.arraycopy(sealed, 0, out, iv.length, sealed.length);
    return out;
  }
}
