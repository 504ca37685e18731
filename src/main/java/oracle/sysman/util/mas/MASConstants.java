package oracle.sysman.util.mas;

/**
 * This class holds constants that are used for locating and manipulating
 * objects on the MAS.
 */
public class MASConstants {

	/**
	 * The name of a stand-alone MAS.
	 */
	public static final String STANDALONE_MAS_NAME = "standalone";

	/**
	 * The domains under which various relevant MAS MBeans appear.
	 */
	public static final String TOPOLOGY_DOMAIN = "OracleAS_Topology_Nodes";

	/**
	 * Services such as the topology service are looked up under this domain by name key.
	 */
	public static final String SERVICES_DOMAIN = "OracleAS_Admin_Services";

	/**
	 * The admin server main MBean lives under this domain and hands out the configuration service
	 * name.
	 */
	public static final String SERVER_DOMAIN = "OracleAS_Admin_Server";

	/**
	 * Scope strings for configuration documents.
	 */
	public static final String FARM_SCOPE = "farm_scope";

	public static final String OC4J_SCOPE = "oc4j_scope";

	public static final String OC4J_GROUP_SCOPE = "oc4j_group_scope";

	/**
	 * Topology node type string
	 */
	public static final String TOPOLOGY_NODE_TYPE_KEY = "type";

	/**
	 * JMX Object name keys
	 */
	public static final String NAME_KEY = "name";

	/**
	 * Same key string as TOPOLOGY_NODE_TYPE_KEY; both resolve to the "type" property of an object
	 * name.
	 */
	public static final String TYPE_KEY = "type";

	/**
	 * Topology Nodes types
	 */
	public static final String OC4J_COMPONENT_KEY = "OC4JComponent";

	public static final String OC4J_APPLICATION_KEY = "OC4JApplication";

	public static final String AS_INSTANCE_KEY = "AsInstance";

	public static final String FARM_KEY = "Farm";

	/**
	 * Topology Node property keys
	 */
	public static final String BASE_CLASS_KEY = "baseClass";

	/**
	 * Topology tree locations of MASAdmin special nodes.
	 */
	public static final String FARM_ROOT_NODE = "FarmRoot";

	/**
	 * Dotted paths mirror the topology tree from FarmRoot down; MASUtil queries the type key with
	 * these exact values, so renaming one breaks lookup.
	 */
	public static final String FARM_NODE = "FarmRoot.Farm";

	public static final String MAS_NODE = "FarmRoot.AdminServer";

	public static final String ASINSTALL_NODE = "FarmRoot.Farm.ASInstall";

	public static final String ASINSTANCE_NODE = "FarmRoot.Farm.ASInstance";

	public static final String ADMINAGENT_NODE = "FarmRoot.Farm.ASInstance.AdminAgent";

	public static final String OC4J_INSTANCE_NODE = "FarmRoot.Farm.ASInstance.OC4JComponent";

	public static final String GROUP_NODE = "FarmRoot.Farm.Group";

	/**
	 * An application under a single instance, unlike GROUP_APP_NODE, which sits under a group's
	 * configuration.
	 */
	public static final String OC4J_APP_NODE = "FarmRoot.Farm.ASInstance.OC4JComponent.OC4JApplication";

	public static final String GROUP_APP_NODE = "FarmRoot.Farm.Group.GroupConfig.OC4JApplication";

	public static final String SHARED_LIB_NODE = "FarmRoot.Farm.FarmSharedLibraryRoot.FarmSharedLibrary";

	public static final String SHARED_LIB_VER_NODE = "FarmRoot.Farm.FarmSharedLibraryRoot.FarmSharedLibrary.FarmSharedLibraryVersion";

	public static final String MDS_FILE_REPO_NODE = "FarmRoot.Farm.MDSFileRepository";

	public static final String MDS_DB_REPO_NODE = "FarmRoot.Farm.MDSDBRepository";

	/**
	 * Specific MBean name strings
	 */
	public static final String ADMINSERVER_MAINMBEAN = "AdminServerMainMBean";

	public static final String TOPOLOGY_SERVICE = "TopologyService";

	/**
	 * Private so the class only serves as a constant holder.
	 */
	private MASConstants() {
		//cannot be instantiated
	}
}
