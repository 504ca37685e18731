package oracle.sysman.util.mas;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.sysman.util.jmx.JMXUtil;
import oracle.sysman.util.logging.log4j.Log4jLogger;

/**
 * 
 * This class provides the methods to begin, commit and roll back read write
 * transactions on the MAS
 * 
 *
 */
public class MASUtil {
	/**
	 * Log4j based, unlike MASDocUtil, which uses the emSDK logger.
	 */
	private static Log4jLogger s_log = Log4jLogger.getLogger(MASUtil.class);

	public static final String OP_BEGIN_TRANSACTION_MTHD = "beginReadWriteTransaction";

	/**
	 * Empty signatures, since the transaction operations take no arguments; the calls below pass
	 * their own empty arrays rather than these.
	 */
	public static final String[] OP_BEGIN_TRANSACTION_MTHD_SIG = new String[0];

	public static final String OP_COMMIT_TRANSACTION_MTHD = "commitTransaction";

	public static final String[] OP_COMMIT_TRANSACTION_MTHD_SIG = new String[0];

	public static final String OP_ROLLBACK_TRANSACTION_MTHD = "rollbackTransaction";

	public static final String[] OP_ROLLBACK_TRANSACTION_MTHD_SIG = new String[0];

	/**
	 * Each call looks up the MAS object name again; if none is found, a null name reaches JMXUtil.
	 */
	public static void beginTransaction(MBeanServerConnection connection)
			throws MalformedObjectNameException, JMException, IOException {
		JMXUtil.invokeOperation(connection, getMasObjectName(connection),
				OP_BEGIN_TRANSACTION_MTHD, new Object[0], new String[0]);
	}

	/**
	 * Commits the transaction begun by beginTransaction on the same MAS MBean.
	 */
	public static void commitTransaction(MBeanServerConnection connection)
			throws MalformedObjectNameException, JMException, IOException {
		JMXUtil.invokeOperation(connection, getMasObjectName(connection),
				OP_COMMIT_TRANSACTION_MTHD, new Object[0], new String[0]);
	}

	public static void rollbackTransaction(MBeanServerConnection connection)
			throws MalformedObjectNameException, JMException, IOException {
		JMXUtil.invokeOperation(connection, getMasObjectName(connection),
				OP_ROLLBACK_TRANSACTION_MTHD, new Object[0], new String[0]);
	}

	/**
	 * Utility method to get the object name for MAS
	 * 
	 * @param connection the MBean server connection
	 * @return the first matching object name, or null if none is found
	 * @throws MalformedObjectNameException
	 * @throws IOException
	 */
	public static ObjectName getMasObjectName(MBeanServerConnection connection)
			throws MalformedObjectNameException, IOException {
		Set<ObjectName> onames = null;

		ObjectName retObjName = null;

		Map<String, String> props = new HashMap<String, String>();
		// Matches topology nodes whose type property equals the admin server node path.
		props.put(MASConstants.TYPE_KEY, MASConstants.MAS_NODE);

		onames = JMXUtil.queryObjectNames(connection,
				MASConstants.TOPOLOGY_DOMAIN, props);

		// With several matches the choice depends on the set's iteration order, so only one MAS
		// node is expected.
		if (onames != null && onames.size() > 0) {
			retObjName = onames.iterator().next();
		}
		return retObjName;
	}

	/**
	 * Utility method to get the farm object name
	 * 
	 * @param connection the MBean server connection
	 * @return the first matching object name, or null if none is found
	 * @throws MalformedObjectNameException
	 * @throws IOException
	 */
	public static ObjectName getFarmObjectName(MBeanServerConnection connection)
			throws MalformedObjectNameException, IOException {
		Set<ObjectName> onames = null;

		ObjectName retObjName = null;

		Map<String, String> props = new HashMap<String, String>();
		// Same query as getMasObjectName but for the farm node path.
		props.put(MASConstants.TYPE_KEY, MASConstants.FARM_NODE);

		onames = JMXUtil.queryObjectNames(connection,
				MASConstants.TOPOLOGY_DOMAIN, props);

		// Null means no farm node was registered under the topology domain.
		if (onames != null && onames.size() > 0) {
			retObjName = onames.iterator().next();
		}
		return retObjName;
	}
}
