package oracle.sysman.emSDK.sec.credstore.data;

import java.io.IOException;

import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.RSAPrivateKey;
import oracle.security.crypto.util.Utils;

/**
 * A certificate together with its private key.
 */
public class CertInfo
{
  private X509 m_cert;
  private RSAPrivateKey m_pvtKey;

  public CertInfo(X509 cert, RSAPrivateKey pvtKey)
  {
    m_cert = cert;
    m_pvtKey = pvtKey;
  }

  /**
   * @param certB64 the certificate's DER encoding in Base64
   */
  public CertInfo(String certB64, RSAPrivateKey pvtKey) throws IOException
  {
    // The certificate is decoded and parsed here, so a bad encoding fails at construction and
    // never on getCert.
    this(new X509(Utils.fromBase64(certB64)), pvtKey);
  }

  public X509 getCert()
  {
    return m_cert;
  }

  public RSAPrivateKey getPvtKey()
  {
    return m_pvtKey;
  }
}
