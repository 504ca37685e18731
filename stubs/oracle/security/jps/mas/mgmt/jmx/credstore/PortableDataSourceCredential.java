/*
 * Stand-in for the security platform's data source credential, which can't be had here: the
 * user name and password of a data source.
 */
package oracle.security.jps.mas.mgmt.jmx.credstore;

public class PortableDataSourceCredential extends PortablePasswordCredential
{
  public static final String DATASOURCE_TYPE = "datasource";

  public PortableDataSourceCredential(String user, char[] password, String description)
  {
    super(user, password, DATASOURCE_TYPE, description);
  }
}
