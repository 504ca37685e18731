/*
 * Stand-in for the outside crypto library's utilities, which can't be had here: Base64 by the JDK.
 */
package oracle.security.crypto.util;

import java.util.Base64;

public class Utils
{
  public static String toBase64(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * Line breaks, and anything else outside the Base64 alphabet, are skipped.
   */
  public static byte[] fromBase64(String b64)
  {
    return Base64.getMimeDecoder().decode(b64);
  }
}
