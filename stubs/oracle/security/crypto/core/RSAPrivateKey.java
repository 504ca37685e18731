/*
 * Stand-in for the outside crypto library's RSA private key, which can't be had here: a JDK key
 * read from its PKCS#8 encoding.
 */
package oracle.security.crypto.core;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAPrivateKey
{
  private final PrivateKey m_key;

  public RSAPrivateKey(byte[] pkcs8Encoded) throws IOException
  {
    try
    {
      m_key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8Encoded));
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Not an RSA private key", e);
    }
  }

  /**
   * @return the PKCS#8 encoding
   */
  public byte[] getEncoded()
  {
    return m_key.getEncoded();
  }
}
