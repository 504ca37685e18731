package oracle.sysman.util.jmx;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import oracle.sysman.util.logging.log4j.Log4jLogger;

/**
 *
 * Utility methods to connect to WLS and MAS servers, query ObjectNames, get attribute values,
 * invoke operations etc
 *
 */
public class JMXUtil
{
  /**
   * The Default Constructor for this class.
   */
  private JMXUtil()
  {
    super();
  }
  private static Log4jLogger s_log = Log4jLogger.getLogger(JMXUtil.class);

  /** Type Java String. */
  public static final String TYPE_JAVA_LANG_STRING = "java.lang.String";

  /** Type Java Integer. */
  public static final String TYPE_JAVA_LANG_INTEGER = "java.lang.Integer";

  /** Type Java Serializable. */
  public static final String TYPE_JAVA_IO_SERIALIZABLE = "java.io.Serializable";

  /** Type Java Object. */
  public static final String TYPE_JAVA_LANG_OBJECT = "java.lang.Object";

  /** Type CompositeData. */
  public static final String TYPE_COMPOSITE_DATA = "javax.management.openmbean.CompositeData";


  private static final String T3_PROTOCOL = "t3";

  private static final String JNDI_ROOT = "/jndi/";

  private static final String DOMAIN_RUNTIME_MBEANSERVER =
    "weblogic.management.mbeanservers.domainruntime";

  private static final String PROTOCOL_PROVIDER_PKG =
    "weblogic.management.remote";

  private static final String TIMEOUT_PROP = "jmx.remote.x.request.waiting.timeout";
  private static final int DEFAULT_TIMEOUT = 30000;

  /** The connector behind each connection handed out here, until closeConnection closes it. */
  private static final Map<MBeanServerConnection, JMXConnector> s_connectors =
    Collections.synchronizedMap(new HashMap<MBeanServerConnection, JMXConnector>());

  /**
   * Method Description: This method is a utility to return the MBeanServerConnection when the host,
   * port, user and password are provided. The caller closes the connection with
   * {@link #closeConnection} when it is done with it.
   *
   * @param  serverName - The server host name
   * @param  port - The server port
   * @param  userName - User name
   * @param  pwd - User password
   * @param  mbeanName {@link String} - Name of the MBean that we will be connecting to
   *                                    foe example connecting to a stand alone weblogic instance we will use
   *                                    its domain runtime, so the string will be :-
   *                                    weblogic.management.mbeanservers.domainruntime
   *
   */
  public static MBeanServerConnection getMBeanServerConn(final String serverName, final int port,
                                                         final String userName, final char[] pwd,final String mbeanName)
    throws MalformedURLException, IOException
  {
    // The t3 service URL points at the JNDI name of the target MBean server, e.g. host "h", port
    // 7001 and the domain runtime name give path
    // "/jndi/weblogic.management.mbeanservers.domainruntime".
    final JMXServiceURL serviceURL = new JMXServiceURL(T3_PROTOCOL, serverName, port,
                                                       JNDI_ROOT + mbeanName);
    final Hashtable h = new Hashtable();
    h.put(Context.SECURITY_PRINCIPAL, userName);
    // The password travels as a String in the environment, so it stays in memory until collected;
    // the caller's char array is left unchanged.
    h.put(Context.SECURITY_CREDENTIALS, new String (pwd));
    // Without the provider package, JMXConnectorFactory cannot find a connector for the t3
    // protocol and connect fails with MalformedURLException.
    h.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, PROTOCOL_PROVIDER_PKG);
    // The timeout is put as a Long of 30000 milliseconds, not an int, so any reader of this key
    // that expects a Long gets one.
    h.put(TIMEOUT_PROP, new Long(DEFAULT_TIMEOUT));

    // The connector is kept until closeConnection; the returned connection stays open as long as
    // the connector does.
    final JMXConnector connector = JMXConnectorFactory.connect(serviceURL,
                                                               h);
    final MBeanServerConnection conn = connector.getMBeanServerConnection();
    s_connectors.put(conn, connector);

    return conn;
  }

  //  ------------------------------------------------------------------------

  /**
   * Utility to get MBeanServerConnection to MAS
   *
   * @param masHostPort String MAS host and port in the format "masHost:masPort"
   * @param masServerAdminUser String
   * @param masServerAdminPwd char[]
   * @return MBeanServerConnection
   * @throws MalformedURLException
   * @throws IOException
   */
  public static MBeanServerConnection getMASConnection(final String masHostPort,
                                                         final String masServerAdminUser,
                                                         final char[] masServerAdminPwd)
      throws MalformedURLException, IOException
  {
    String masHost = null;
    int masPort = -1;
    // Only the first colon splits host from port, so "h:1:2" gives host "h" and a port string
    // "1:2" that fails to parse.
    int index = masHostPort.indexOf(':');
    if (index == -1)
      throw new MalformedURLException("MAS URL not in correct format");
    masHost = masHostPort.substring(0, index);
    try
    {
      String masPortStr = masHostPort.substring(index+1);
      // A missing, non-numeric or out-of-int-range port lands in the catch below and is reported
      // as the same MalformedURLException as a missing colon.
      masPort = Integer.parseInt(masPortStr);
    }
    catch (Exception e)
    {
      throw new MalformedURLException("MAS URL not in correct format");
    }

    final MBeanServerConnection conn = getMASConnection(masHost, masPort,masServerAdminUser,masServerAdminPwd);
    return conn;
  }


  /**
   * Utility to get MBeanServerConnection to MAS
   * @param masServerName String
   * @param masServerPort int
   * @param masServerAdminUser String
   * @param masServerAdminPwd char[]
   * @return MBeanServerConnection
   * @throws MalformedURLException
   * @throws IOException
   */
  public static MBeanServerConnection getMASConnection(final String masServerName,
                                                       final int masServerPort,
                                                       final String masServerAdminUser,
                                                       final char[] masServerAdminPwd)
      throws MalformedURLException, IOException
  {
    JMXServiceURL url = new JMXServiceURL("rmi", masServerName, masServerPort,
        "/jndi/rmi://" + masServerName + ':' + masServerPort + "/casserver");

    final MBeanServerConnection conn = getMASConnection(url,masServerAdminUser,masServerAdminPwd);
    return conn;
  }

  /**
   * Connects to a MAS server at the given URL using the standard credentials key; like the t3
   * variant, the connector is kept until {@link #closeConnection} closes it.
   */
  public static MBeanServerConnection getMASConnection(final JMXServiceURL url,
                                                       final String masServerAdminUser,
                                                       final char[] masServerAdminPwd)
      throws IOException
  {
    // Get the MBeanServerConnection
    Map<String,Object> env = new HashMap<String,Object>();
    // The credentials value is a two-element String array, user name first and password second.
    env.put(JMXConnector.CREDENTIALS, new String[]{masServerAdminUser,new String(masServerAdminPwd)});
    JMXConnector connector = JMXConnectorFactory.connect(url, env);
    MBeanServerConnection conn = connector.getMBeanServerConnection();
    s_connectors.put(conn, connector);

    return conn;
  }

  /**
   * Closes the connector behind a connection that getMBeanServerConn or getMASConnection returned.
   *
   * @param conn MBeanServerConnection
   * @throws IOException
   */
  public static void closeConnection(final MBeanServerConnection conn)
      throws IOException
  {
    final JMXConnector connector = s_connectors.remove(conn);
    if (connector != null)
      connector.close();
  }


  /**
   * Method Description: This method is a utility method to invoke operation on an MBean
   *
   *
   * @param  mbsConn {@link MBeanServerConnection} Instance of the MBean server connection
   * @param  objName {@link ObjectName} Represents the MBean Name
   * @param  methodName  {@link String} The operation name to invoke
   * @param  params {@link Object} Value of the attributes, the caller is suppose to know this type before calling this method
   * @param  signatures {@link String} Signature of params
   */
  public static Object invokeOperation(final MBeanServerConnection mbsConn,
                                  final ObjectName objName,
                                  final String methodName,
                                  final Object[] params,
                                  final String[] signatures)
    throws JMException, IOException

  {
    // Passes straight through to the connection; params and signatures must have the same length
    // and order.
    return mbsConn.invoke(objName, methodName, params, signatures);

  }



  /**
   * Create an {@link javax.management.ObjectName}.  This defaults to query=true
   * @param domain  The domain to use or can be null to mean any domain
   * @param properties key-value pairs that will be co-oped into an jmx objectname string as follows :-
   *
   *      <keyname1>=<val1>,<keyname2>=<val2>
   *
   * @throws MalformedObjectNameException
   */
  public static ObjectName createObjectName(String domain, Map<String, String> properties)
    throws MalformedObjectNameException
  {
    return createObjectName(domain, properties, true);
  }


  /**
   * Create an {@link javax.management.ObjectName}.
   * @param domain  The domain to use or can be null to mean any domain
   * @param properties key-value pairs that will be co-oped into an jmx objectname string as follows :-
   * @param query true to append ",*" to the name to make this a query ObjectName expression.
   *        This must be set in a manner depending on what the queryXXX APIs need.
   *
   *      <keyname1>=<val1>,<keyname2>=<val2>
   *
   * @throws MalformedObjectNameException
   */
  public static ObjectName createObjectName(String domain, Map<String, String> properties, boolean query)
    throws MalformedObjectNameException
  {
    // Builds "domain:k1=v1,k2=v2" and, for a query, adds ",*"; a null domain becomes "*:". For
    // example domain "d" with {type=X} and query true gives "d:type=X,*".
    ObjectName objectName = null;
    StringBuffer buf = new StringBuffer();
    if (domain != null)
      buf.append(domain).append(":");
    else
      buf.append("*:");

    // Keys and values are appended unquoted, so a value with a comma, equals sign or colon changes
    // or breaks the name. Pair order follows the map's iteration order.
    Iterator iter = properties.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry entry = (Map.Entry) iter.next();
      buf.append(entry.getKey()).append("=").append(entry.getValue());
      if (iter.hasNext())
        buf.append(",");
    }
    // With an empty map and query true, the string becomes "d:*", which matches every MBean of
    // the domain.
    if (query)
      buf.append(properties.isEmpty() ? "*" : ",*");
    objectName = new ObjectName(buf.toString());
    return objectName;
  }



  /**
   * Method Description: This method is a utility method to perform an MBean server query.
   * All ObjectName attributes not specified will be treated like wildcards.
   *
   *
   * @param  mbsConn {@link MBeanServerConnection} Instance of the MBean server connection
   * @param  query {@link ObjectName} - ObjectName expression
   * @return Set of {@link ObjectName} The set of {@link ObjectName} representing
   *    the MBeans queried
   */
  public static Set<ObjectName> queryObjectNames(final MBeanServerConnection mbsConn,
                                                 final ObjectName query)
    throws IOException
  {
    // Make a List representing all of the supplied ObjectNames
    final Set<ObjectName> nameList = new HashSet<ObjectName>();
    // A null query expression matches every MBean on the server; an empty result gives an empty
    // set, never null.
    final Set topoNodes = mbsConn.queryNames(query, null);
    final Iterator i = topoNodes.iterator();
    while (i.hasNext()) {
      final ObjectName oname = (ObjectName) i.next();
      nameList.add(oname);
    }
    return nameList;

  }


  /**
   * Method Description: This method is a utility method to perform an MBean server query.
   * All ObjectName attributes not specified will be treated like wildcards.
   *
   *
   * @param  mbsConn {@link MBeanServerConnection} Instance of the MBean server connection
   * @param  domain {@link String} MBean Domain, this can be null
   * @param  props {@link java.util.Map} KeyProperties for the objectName expression
   *
   *
   *      <keyname1>=<val1>,<keyname2>=<val2>
   *
   * @return Set of {@link ObjectName} The set of {@link ObjectName} representing the MBeans queried
   */
  public static Set<ObjectName> queryObjectNames(final MBeanServerConnection mbsConn,
                                                 final String domain,
                                                 final Map<String, String> props)
    throws MalformedObjectNameException, IOException
  {
    // Always builds a query name, so MBeans with extra key properties also match.
    return queryObjectNames(mbsConn, createObjectName(domain, props));
  }

  /**
   * Method Description: This method is a utility method to get the value of an attribute
   *
   *
   * @param  mbsConn {@link MBeanServerConnection} Instance of the MBean server connection
   * @param  objName {@link ObjectName} Represents the MBean Name
   * @param  attName {@link String} The attribute name
   * @return {@link Object} Value of the attributes. The caller is supposed to know what
   *         Object type to cast this returned type to
   */
  public static Object getAttributeValue(final MBeanServerConnection mbsConn,
                                         final ObjectName objName,
                                         final String attName)
    throws
    MBeanException,
    AttributeNotFoundException,
    JMException,
    IOException
  {
    return mbsConn.getAttribute(objName, attName);
  }


  /**
   * Method Description: This method is a utility method to get the value of sevral attributes
   *
   *
   * @param  mbsConn {@link MBeanServerConnection} Instance of the MBean server connection
   * @param  objName {@link ObjectName} Represents the MBean Name
   * @param  attNames {@link String} Array of attributes
   *
   * @return Map&lt;String, Object&gt;The key is the attribute name while the object is the value.
   */
  public static Map<String, Object> getAttributeValues(final MBeanServerConnection mbsConn,
                                                       final ObjectName objName,
                                                       final String[] attNames)
    throws
    MBeanException,
    AttributeNotFoundException,
    JMException,
    IOException
  {
    // Get the current attribute objects
    AttributeList attList = null;
    // Get attributes from server
    attList = mbsConn.getAttributes(objName, attNames);
    // The server may leave out attributes it could not read, so the map can have fewer entries
    // than attNames.
    Map<String, Object> attValues = new HashMap<String, Object>();
    // Iterate through the attributes
    Iterator i = attList.iterator();
    while (i.hasNext())
    {
      // Get attribute value
      Attribute attr = (Attribute) i.next();
      attValues.put(attr.getName(), attr.getValue());
    }
    return attValues;
  }


}
