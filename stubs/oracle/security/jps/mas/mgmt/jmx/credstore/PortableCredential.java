/*
 * Stand-in for the security platform's portable credential, which can't be had here: a
 * credential of the server's credential store, sent over JMX as CompositeData with the items
 * name, type, password and description.
 */
package oracle.security.jps.mas.mgmt.jmx.credstore;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public abstract class PortableCredential
{
  private static final String[] ITEMS = {"name", "type", "password", "description"};

  private final String m_name;
  private final String m_type;
  private final char[] m_password;
  private final String m_description;

  protected PortableCredential(String name, String type, char[] password, String description)
  {
    m_name = name;
    m_type = type;
    m_password = password;
    m_description = description;
  }

  public char[] getPassword()
  {
    return m_password;
  }

  public static CompositeType toCompositeType() throws OpenDataException
  {
    return new CompositeType(PortableCredential.class.getName(), "A credential", ITEMS, ITEMS,
                             new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING,
                                                SimpleType.STRING, SimpleType.STRING});
  }

  public CompositeData toCompositeData(CompositeType type) throws OpenDataException
  {
    return new CompositeDataSupport(type, ITEMS, new Object[] {m_name, m_type,
                                    (m_password == null) ? null : new String(m_password), m_description});
  }

  /**
   * @return a PortableDataSourceCredential where the type says so, else a
   *         PortablePasswordCredential
   */
  public static PortableCredential from(CompositeData data)
  {
    String name = (String) data.get("name");
    String type = (String) data.get("type");
    String password = (String) data.get("password");
    char[] chars = (password == null) ? null : password.toCharArray();
    String description = (String) data.get("description");
    if (PortableDataSourceCredential.DATASOURCE_TYPE.equals(type))
    {
      return new PortableDataSourceCredential(name, chars, description);
    }
    return new PortablePasswordCredential(name, chars, type, description);
  }
}
