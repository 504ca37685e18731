/*
 * Stand-in for the outside crypto library's RSA public key, which can't be had here: a JDK key
 * read from its X.509 encoding.
 */
package oracle.security.crypto.core;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class RSAPublicKey
{
  private final PublicKey m_key;

  public RSAPublicKey(byte[] x509Encoded) throws IOException
  {
    try
    {
      m_key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Encoded));
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Not an RSA public key", e);
    }
  }

  /**
   * @return the X.509 SubjectPublicKeyInfo encoding
   */
  public byte[] getEncoded()
  {
    return m_key.getEncoded();
  }
}
