/*
 * Plain stand-in for the application server's admin server and the management admin server,
 * which can't be had here. It serves one MBeanServer over JMX RMI, bound in an RMI registry on PORT
 * under the domain runtime, edit and casserver names, to the one user and password it is started
 * with. It holds the MBeans that the console's secure command, CredStoreUtil, MASUtil and
 * MASDocUtil read and write: the edit service and its configuration manager, the admin server's
 * Server and SSL MBeans (the SSL listen port reported is PORT + 1), the console's properties MBean,
 * a credential store, and a farm's topology with its topology and configuration services. The
 * credentials and documents are kept in memory while it runs. It prints one line for each
 * attribute set and operation invoked, and for each client connection opened and closed.
 *
 *   java -cp "target/classes:target/lib/*" standin.AdminServer PORT USER PASSWORD
 *        [FARM INSTANCE INSTANCE_HOME ORACLE_HOME OC4J OHS]
 *
 * Without the topology arguments it serves TOPOLOGY.
 */
package standin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class AdminServer
{
  private static final String STRING = "java.lang.String";
  private static final String[] SERVER_NAMES = {"weblogic.management.mbeanservers.domainruntime",
                                                "weblogic.management.mbeanservers.edit", "casserver"};
  /** The topology served without topology arguments: FARM INSTANCE INSTANCE_HOME ORACLE_HOME OC4J OHS. */
  private static final String[] TOPOLOGY = {"farm1", "instance1", "/oracle/instance1", "/oracle/home", "home", "ohs1"};
  private static final String[] KEYSTORE_ATTRS = {
    "KeyStores", "CustomIdentityKeyStoreFileName", "CustomIdentityKeyStorePassPhraseEncrypted",
    "CustomIdentityKeyStoreType", "CustomTrustKeyStoreFileName",
    "CustomTrustKeyStorePassPhraseEncrypted", "CustomTrustKeyStoreType"};

  /** The connector servers, kept so that they stay exported while the stand-in runs. */
  private static final List<JMXConnectorServer> s_servers = new ArrayList<JMXConnectorServer>();

  /** The documents that the configuration service keeps, by node and document name. */
  private static final Map<String, byte[]> s_documents = new HashMap<String, byte[]>();

  /** The documents uploaded in the open transaction; null when none is open. */
  private static Map<String, byte[]> s_pending;

  public static void main(String[] args) throws Exception
  {
    int port = Integer.parseInt(args[0]);
    String user = args[1];
    String password = args[2];
    // Every stub it hands out names the loopback, so no connection goes anywhere else.
    System.setProperty("java.rmi.server.hostname", "localhost");

    MBeanServer mbs = MBeanServerFactory.newMBeanServer();
    ObjectName cfgMgr = new ObjectName("com.bea:Name=ConfigurationManager,Type=weblogic.management.mbeanservers.edit.ConfigurationManagerMBean");
    ObjectName domain = new ObjectName("com.bea:Name=domain,Type=Domain");
    register(mbs, new Bean("com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean")
                    .attr("ConfigurationManager", cfgMgr));
    register(mbs, new Bean(cfgMgr.toString())
                    .op("startEdit", "java.lang.Integer,java.lang.Integer", a -> domain)
                    .op("save", "", a -> null)
                    .op("activate", "java.lang.Long", a -> null)
                    .op("cancelEdit", "", a -> null));
    Bean server = new Bean("com.bea:Name=AdminServer,Type=Server");
    for (String attr : KEYSTORE_ATTRS)
    {
      server.attr(attr, null);
    }
    register(mbs, server);
    register(mbs, new Bean("com.bea:Name=AdminServer,Type=SSL,Server=AdminServer")
                    .attr("ServerPrivateKeyAlias", null)
                    .attr("ServerPrivateKeyPassPhrase", null)
                    .attr("ListenPort", Integer.valueOf(port + 1)));
    Properties props = new Properties();
    register(mbs, new Bean("emoms.props:Location=AdminServer,name=emoms.properties,type=Properties,Application=em")
                    .op("setProperty", STRING + "," + STRING, a -> props.setProperty((String) a[0], (String) a[1])));
    register(mbs, credentialStore());
    topology(mbs, (args.length > 3) ? Arrays.copyOfRange(args, 3, 9) : TOPOLOGY);

    JMXAuthenticator auth = credentials -> {
      if (credentials instanceof String[] c && c.length == 2 && user.equals(c[0]) && password.equals(c[1]))
      {
        return new Subject();
      }
      throw new SecurityException("Invalid user or password");
    };
    Map<String, Object> env = new HashMap<String, Object>();
    env.put(JMXConnectorServer.AUTHENTICATOR, auth);
    LocateRegistry.createRegistry(port);
    for (String name : SERVER_NAMES)
    {
      JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/" + name), env, mbs);
      cs.addNotificationListener((n, handback) -> System.out.println(name + ": " + n.getType() + " " +
                                   ((JMXConnectionNotification) n).getConnectionId()), null, null);
      cs.start();
      s_servers.add(cs);
    }
    System.out.println("Admin server stand-in listening on port " + port);
  }

  private static void register(MBeanServer mbs, Bean bean) throws JMException
  {
    mbs.registerMBean(bean, bean.m_name);
  }

  /**
   * The management admin server's topology, from FARM INSTANCE INSTANCE_HOME ORACLE_HOME OC4J OHS:
   * the farm node, the admin server node that begins and ends transactions, the instance node and
   * its OC4J and OHS components, the topology service that names a component's node from its path
   * (/FARM_FarmRoot/FARM/INSTANCE/COMPONENT), and the configuration service that keeps documents.
   */
  private static void topology(MBeanServer mbs, String[] t) throws JMException
  {
    String nodes = "OracleAS_Topology_Nodes:type=FarmRoot.";
    register(mbs, new Bean(nodes + "Farm,name=" + t[0]));
    register(mbs, new Bean(nodes + "AdminServer,name=AdminServer")
                    .op("beginReadWriteTransaction", "", AdminServer::beginTransaction)
                    .op("commitTransaction", "", a -> endTransaction(true))
                    .op("rollbackTransaction", "", a -> endTransaction(false)));
    register(mbs, new Bean(nodes + "Farm.ASInstance,name=" + t[1])
                    .attr("InstanceHome", t[2])
                    .attr("OracleHome", t[3]));
    String component = nodes + "Farm.ASInstance.%sComponent,AsInstance=" + t[1] + ",name=%s";
    Bean oc4j = new Bean(String.format(component, "OC4J", t[4]));
    Bean ohs = new Bean(String.format(component, "OHS", t[5]));
    register(mbs, oc4j);
    register(mbs, ohs);
    String instancePath = "/" + t[0] + "_FarmRoot/" + t[0] + "/" + t[1] + "/";
    Map<String, ObjectName> paths = Map.of(instancePath + t[4], oc4j.m_name, instancePath + t[5], ohs.m_name);
    register(mbs, new Bean("OracleAS_Admin_Services:name=TopologyService")
                    .op("getTopologyNodeMBeanName", STRING, a -> {
                      if (!paths.containsKey(a[0]))
                      {
                        throw new IllegalArgumentException("No topology node at " + a[0]);
                      }
                      return paths.get(a[0]);
                    }));
    ObjectName cfgSvc = new ObjectName("OracleAS_Admin_Services:name=ConfigurationService");
    register(mbs, new Bean("OracleAS_Admin_Server:name=AdminServerMainMBean")
                    .op("getConfigurationServiceMBeanName", "", a -> cfgSvc));
    String node = "javax.management.ObjectName";
    String bool = "java.lang.Boolean";
    register(mbs, new Bean(cfgSvc.toString())
                    .op("uploadDocument", String.join(",", node, STRING, STRING, STRING, STRING, STRING, bool),
                        AdminServer::upload)
                    .op("downloadDocument", String.join(",", node, STRING, STRING, bool), AdminServer::download));
  }

  /** @return the handle of a document: its node's canonical name and its name */
  private static String handle(Object[] args)
  {
    return ((ObjectName) args[0]).getCanonicalName() + "/" + args[1];
  }

  /**
   * Keeps the content of the file at args[2] as the document args[1] of the node args[0]; in an
   * open transaction, only once it commits.
   * @return the document's handle
   */
  private static synchronized Object upload(Object[] args) throws IOException
  {
    byte[] content = Files.readAllBytes(Paths.get((String) args[2]));
    String handle = handle(args);
    ((s_pending == null) ? s_documents : s_pending).put(handle, content);
    return handle;
  }

  /** @return the handle of the kept document args[1] of the node args[0] */
  private static synchronized Object download(Object[] args) throws FileNotFoundException
  {
    String handle = handle(args);
    if (!s_documents.containsKey(handle))
    {
      throw new FileNotFoundException("No document " + args[1] + " on " + args[0]);
    }
    return handle;
  }

  /** Opens a transaction, in place of any open one. */
  private static synchronized Object beginTransaction(Object[] args)
  {
    s_pending = new HashMap<String, byte[]>();
    return null;
  }

  /** Ends the open transaction, keeping its documents when keep is true. */
  private static synchronized Object endTransaction(boolean keep)
  {
    if (s_pending == null)
    {
      throw new IllegalStateException("No transaction is open");
    }
    if (keep)
    {
      s_documents.putAll(s_pending);
    }
    s_pending = null;
    return null;
  }

  /** A generic credential: a value of any serializable type. */
  private record Generic(Object value) {}

  /**
   * The credential store: maps of keys to a portable credential (its CompositeData) or a
   * generic credential. A missing map or credential gives null or false.
   */
  private static Bean credentialStore() throws Exception
  {
    Map<String, Map<String, Object>> maps = new TreeMap<String, Map<String, Object>>();
    CompositeType keyType = new CompositeType("CredentialKey", "A credential's key", new String[] {"name"},
                                              new String[] {"name"}, new OpenType<?>[] {SimpleType.STRING});
    CompositeType mapType = new CompositeType("CredentialMap", "A credential map", new String[] {"credentials"},
                                              new String[] {"credentials"},
                                              new OpenType<?>[] {new ArrayType<CompositeData>(1, keyType)});
    Bean store = new Bean("com.oracle.jps:type=JpsCredentialStore")
    {
      @Override
      public synchronized Object getAttribute(String name) throws AttributeNotFoundException
      {
        return "Aliases".equals(name) ? maps.keySet().toArray(new String[0]) : super.getAttribute(name);
      }
    };
    String mapKey = STRING + "," + STRING;
    return store
      .op("store", "", a -> null)
      .op("containsMap", STRING, a -> maps.containsKey(a[0]))
      .op("containsCredential", mapKey, a -> maps.getOrDefault(a[0], Map.of()).containsKey(a[1]))
      .op("setPortableCredential", mapKey + ",javax.management.openmbean.CompositeData",
          a -> put(maps, a, a[2]))
      .op("getPortableCredential", mapKey,
          a -> (maps.getOrDefault(a[0], Map.of()).get(a[1]) instanceof CompositeData c) ? c : null)
      .op("assignGenericCredential", mapKey + ",java.io.Serializable," + STRING,
          a -> put(maps, a, new Generic(a[2])))
      .op("getGenericCredential", mapKey,
          a -> (maps.getOrDefault(a[0], Map.of()).get(a[1]) instanceof Generic g) ? g.value() : null)
      .op("deleteCredential", mapKey, a -> {
        maps.getOrDefault(a[0], new TreeMap<String, Object>()).remove(a[1]);
        return null;
      })
      .op("deleteCredentialMap", STRING, a -> {
        maps.remove(a[0]);
        return null;
      })
      .op("getPortableCredentialMap", STRING, a -> {
        if (!maps.containsKey(a[0]))
        {
          return null;
        }
        List<CompositeData> keys = new ArrayList<CompositeData>();
        for (String key : maps.get(a[0]).keySet())
        {
          keys.add(new CompositeDataSupport(keyType, new String[] {"name"}, new Object[] {key}));
        }
        return new CompositeDataSupport(mapType, new String[] {"credentials"},
                                        new Object[] {keys.toArray(new CompositeData[0])});
      });
  }

  /**
   * Puts the credential under the map args[0] and key args[1], making the map when it is
   * missing.
   * @return null, as the store's setters give nothing back
   */
  private static Object put(Map<String, Map<String, Object>> maps, Object[] args, Object credential)
  {
    maps.computeIfAbsent((String) args[0], m -> new TreeMap<String, Object>()).put((String) args[1], credential);
    return null;
  }

  /** An operation's body. */
  private interface Op
  {
    Object call(Object[] args) throws Exception;
  }

  /**
   * One MBean: its attributes held in a map, its operations found by name and signature. It
   * prints each attribute set and operation invoked; values of types other than java.lang ones and
   * object names, and pass phrases, are not shown.
   */
  private static class Bean implements DynamicMBean
  {
    final ObjectName m_name;
    private final Map<String, Object> m_attrs = new HashMap<String, Object>();
    private final Map<String, Op> m_ops = new HashMap<String, Op>();

    Bean(String name) throws JMException
    {
      m_name = new ObjectName(name);
    }

    Bean attr(String name, Object value)
    {
      m_attrs.put(name, value);
      return this;
    }

    Bean op(String name, String signature, Op body)
    {
      m_ops.put(name + "(" + signature + ")", body);
      return this;
    }

    public synchronized Object getAttribute(String name) throws AttributeNotFoundException
    {
      if (!m_attrs.containsKey(name))
      {
        throw new AttributeNotFoundException(name);
      }
      return m_attrs.get(name);
    }

    public synchronized void setAttribute(Attribute attr) throws AttributeNotFoundException
    {
      getAttribute(attr.getName());
      m_attrs.put(attr.getName(), attr.getValue());
      System.out.println(m_name + ": " + attr.getName() + " = " +
                         (attr.getName().contains("PassPhrase") ? "****" : attr.getValue()));
    }

    public AttributeList getAttributes(String[] names)
    {
      AttributeList list = new AttributeList();
      for (String name : names)
      {
        try
        {
          list.add(new Attribute(name, getAttribute(name)));
        }
        catch (AttributeNotFoundException e)
        {
          // left out, as an MBean server does
        }
      }
      return list;
    }

    public AttributeList setAttributes(AttributeList attrs)
    {
      AttributeList set = new AttributeList();
      for (Attribute attr : attrs.asList())
      {
        try
        {
          setAttribute(attr);
          set.add(attr);
        }
        catch (AttributeNotFoundException e)
        {
          // left out, as an MBean server does
        }
      }
      return set;
    }

    public synchronized Object invoke(String name, Object[] params, String[] signature)
      throws MBeanException, ReflectionException
    {
      params = (params == null) ? new Object[0] : params;
      signature = (signature == null) ? new String[0] : signature;
      String key = name + "(" + String.join(",", signature) + ")";
      Op body = m_ops.get(key);
      if (body == null)
      {
        throw new ReflectionException(new NoSuchMethodException(key));
      }
      List<String> shown = new ArrayList<String>();
      for (int i = 0; i < params.length; i++)
      {
        shown.add((signature[i].startsWith("java.lang.") || params[i] instanceof ObjectName)
                  ? String.valueOf(params[i]) : signature[i]);
      }
      System.out.println(m_name + ": " + name + "(" + String.join(", ", shown) + ")");
      try
      {
        return body.call(params);
      }
      catch (Exception e)
      {
        throw new MBeanException(e);
      }
    }

    public MBeanInfo getMBeanInfo()
    {
      // This info lists no attributes, operations or notifications, unlike the application
      // server's own MBeans, which describe theirs. A client that finds attributes or operations
      // through getMBeanInfo sees none here, though getAttribute and invoke still serve them by
      // name.
      return new MBeanInfo(getClass().getName(), "A stand-in MBean", null, null, null, null);
    }
  }
}
