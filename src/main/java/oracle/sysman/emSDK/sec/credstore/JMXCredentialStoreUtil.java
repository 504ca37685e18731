package oracle.sysman.emSDK.sec.credstore;

import java.io.IOException;

import javax.management.JMException;
import javax.management.MBeanServerConnection;

import oracle.security.crypto.core.RSAPrivateKey;
import oracle.security.crypto.util.Utils;
import oracle.security.jps.mas.mgmt.jmx.credstore.PortablePasswordCredential;
import oracle.sysman.util.mas.CredStoreUtil;

/**
 * Keeps the console's CA in the server's credential store: its private key as a password
 * credential (PKCS#8 in Base64) and its certificate as a generic credential (Base64), both in one
 * map of their own.
 */
public class JMXCredentialStoreUtil
{
  /**
   * The key and the certificate share this map, so deleting the map removes both.
   */
  public static final String CA_MAP = "fmconsole.ca";
  public static final String CA_PVTKEY_KEY = "ca.pvtkey";
  public static final String CA_CERT_KEY = "ca.cert";

  private JMXCredentialStoreUtil()
  {
  }

  /**
   * @return the CA's private key, or null when the store has none
   */
  public static RSAPrivateKey getCAPvtKey(MBeanServerConnection conn)
    throws JMException, IOException
  {
    PortablePasswordCredential cred = CredStoreUtil.getPasswordCredential(conn, CA_MAP, CA_PVTKEY_KEY);
    if (cred == null)
    {
      return null;
    }
    // The password characters hold the Base64 text of the PKCS#8 bytes, which is decoded back to
    // bytes before the key is built.
    return new RSAPrivateKey(Utils.fromBase64(new String(cred.getPassword())));
  }

  /**
   * @return the CA's certificate in Base64, or null when the store has none
   */
  public static String getCACert(MBeanServerConnection conn) throws JMException, IOException
  {
    // Throws ClassCastException if something other than a String is stored under this key.
    return (String) CredStoreUtil.getGenericCredential(conn, CA_MAP, CA_CERT_KEY);
  }

  public static void storeCAPvtKey(MBeanServerConnection conn, RSAPrivateKey pvtKey)
    throws JMException, IOException
  {
    // The encoded key is turned into Base64 text so that it fits in a password credential.
    CredStoreUtil.setPasswordCredential(conn, CA_MAP, CA_PVTKEY_KEY,
                                        Utils.toBase64(pvtKey.getEncoded()), "Console CA private key");
  }

  public static void storeCACert(MBeanServerConnection conn, String caCertB64)
    throws JMException, IOException
  {
    CredStoreUtil.setGenericCredential(conn, CA_MAP, CA_CERT_KEY, caCertB64, "Console CA certificate");
  }
}
