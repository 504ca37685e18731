package oracle.sysman.emSDK.conf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import oracle.sysman.util.jmx.JMXUtil;
import oracle.sysman.util.mas.MASConstants;
import oracle.sysman.util.mas.MASUtil;

/**
 * Reads an instance's place in the farm from the topology MBeans of the management admin server.
 * Each node's name is the "name" key of its object name; a component node names its instance
 * under the "AsInstance" key.
 */
public class EnterpriseManager
{
  /**
   * Keys of the map that getInstanceInfo returns.
   */
  public static final String FARM_NAME = "farmName";
  public static final String EM_INSTANCE_NAME = "emInstanceName";
  public static final String OC4J_NAME = "oc4jName";
  public static final String OHS_NAME = "ohsName";

  /** Attributes of an instance node. */
  public static final String INSTANCE_HOME_ATTR = "InstanceHome";
  public static final String ORACLE_HOME_ATTR = "OracleHome";

  /** Node type of an OHS component; OC4J components are MASConstants.OC4J_INSTANCE_NODE. */
  public static final String OHS_INSTANCE_NODE = "FarmRoot.Farm.ASInstance.OHSComponent";

  private MBeanServerConnection m_conn;

  public EnterpriseManager(MBeanServerConnection conn)
  {
    m_conn = conn;
  }

  /**
   * @return the farm name, the instance's name and its OC4J and OHS component names, under
   *         FARM_NAME, EM_INSTANCE_NAME, OC4J_NAME and OHS_NAME
   * @throws InstanceNotFoundException when the topology holds no instance with these homes
   */
  public HashMap<String, Object> getInstanceInfo(String instanceHome, String oracleHome)
    throws JMException, IOException
  {
    // A missing farm node fails the same way as a missing instance, with
    // InstanceNotFoundException.
    ObjectName farm = MASUtil.getFarmObjectName(m_conn);
    ObjectName instance = null;
    // With no instance name, the query filters on node type only, so every instance node in the
    // topology is checked.
    for (ObjectName node : queryNodes(MASConstants.ASINSTANCE_NODE, null))
    {
      Map<String, Object> homes = JMXUtil.getAttributeValues(m_conn, node,
                                    new String[] {INSTANCE_HOME_ATTR, ORACLE_HOME_ATTR});
      // Both homes must match exactly. A node without one of the attributes never matches. The
      // loop does not stop, so with several matches the last one found is used.
      if (instanceHome.equals(homes.get(INSTANCE_HOME_ATTR)) &&
          oracleHome.equals(homes.get(ORACLE_HOME_ATTR)))
      {
        instance = node;
      }
    }
    if ((farm == null) || (instance == null))
    {
      throw new InstanceNotFoundException("No instance with instance home " + instanceHome +
                                          " and home " + oracleHome + " in the farm");
    }
    String instanceName = instance.getKeyProperty(MASConstants.NAME_KEY);

    HashMap<String, Object> instanceInfo = new HashMap<String, Object>();
    instanceInfo.put(FARM_NAME, farm.getKeyProperty(MASConstants.NAME_KEY));
    instanceInfo.put(EM_INSTANCE_NAME, instanceName);
    // A component type that the instance lacks leaves null under its key.
    instanceInfo.put(OC4J_NAME, getComponentName(MASConstants.OC4J_INSTANCE_NODE, instanceName));
    instanceInfo.put(OHS_NAME, getComponentName(OHS_INSTANCE_NODE, instanceName));
    return instanceInfo;
  }

  /**
   * Returns the name of the first node the query yields, or null when there is none.
   */
  private String getComponentName(String nodeType, String instanceName)
    throws JMException, IOException
  {
    Set<ObjectName> nodes = queryNodes(nodeType, instanceName);
    return nodes.isEmpty() ? null : nodes.iterator().next().getKeyProperty(MASConstants.NAME_KEY);
  }

  /**
   * Matches on the type key and, when given, the instance key. Other keys of the object name may
   * hold any value.
   */
  private Set<ObjectName> queryNodes(String nodeType, String instanceName)
    throws JMException, IOException
  {
    Map<String, String> props = new HashMap<String, String>();
    props.put(MASConstants.TYPE_KEY, nodeType);
    if (instanceName != null)
    {
      props.put(MASConstants.AS_INSTANCE_KEY, instanceName);
    }
    return JMXUtil.queryObjectNames(m_conn, MASConstants.TOPOLOGY_DOMAIN, props);
  }
}
