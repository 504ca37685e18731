/*
 * Stand-in for the outside crypto library's X.500 name, which can't be had here: a
 * distinguished name held by BouncyCastle.
 */
package oracle.security.crypto.cert;

public class X500Name
{
  final org.bouncycastle.asn1.x500.X500Name m_name;

  public X500Name(String dn)
  {
    this(new org.bouncycastle.asn1.x500.X500Name(dn));
  }

  X500Name(org.bouncycastle.asn1.x500.X500Name name)
  {
    m_name = name;
  }
}
