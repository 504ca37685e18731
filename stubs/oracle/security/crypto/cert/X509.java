/*
 * Stand-in for the outside crypto library's X.509 certificate, which can't be had here: the
 * certificate is built, signed and parsed by BouncyCastle and the JDK.
 */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import oracle.security.crypto.core.RSAPrivateKey;
import oracle.security.crypto.core.RSAPublicKey;
import oracle.security.crypto.core.SignatureException;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509
{
  private final X509CertificateHolder m_cert;

  /**
   * A certificate for subject and its public key, issued by issuer and signed with the issuer's
   * private key (SHA256withRSA).
   */
  public X509(X500Name subject, RSAPublicKey subjectKey, X500Name issuer, RSAPrivateKey issuerKey,
              BigInteger serialNum, Date validFrom, Date validTill) throws SignatureException
  {
    try
    {
      m_cert = new X509v3CertificateBuilder(issuer.m_name, serialNum, validFrom, validTill,
                  subject.m_name, SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()))
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(KeyFactory.getInstance("RSA")
                  .generatePrivate(new PKCS8EncodedKeySpec(issuerKey.getEncoded()))));
    }
    catch (GeneralSecurityException | OperatorCreationException e)
    {
      throw new SignatureException("Failed to sign the certificate: " + e);
    }
  }

  /**
   * @param der the certificate's DER encoding
   */
  public X509(byte[] der) throws IOException
  {
    m_cert = new X509CertificateHolder(der);
  }

  public byte[] getEncoded() throws IOException
  {
    return m_cert.getEncoded();
  }

  /**
   * @return the subject's name
   */
  public X500Name getHolder()
  {
    return new X500Name(m_cert.getSubject());
  }
}
