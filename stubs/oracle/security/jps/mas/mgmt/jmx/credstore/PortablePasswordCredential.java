/*
 * Stand-in for the security platform's password credential, which can't be had here.
 */
package oracle.security.jps.mas.mgmt.jmx.credstore;

public class PortablePasswordCredential extends PortableCredential
{
  public static final String PASSWORD_TYPE = "password";

  /**
   * @param type the credential's type; null for PASSWORD_TYPE
   */
  public PortablePasswordCredential(String name, char[] password, String type, String description)
  {
    super(name, (type == null) ? PASSWORD_TYPE : type, password, description);
  }
}
