/*
 * Downloads and uploads configuration documents on the MAS over a JMX connection. Each public
 * method first builds a topology path string from instance info (getTnodeStr) and asks the
 * TopologyService MBean to resolve it to a topology node ObjectName. It then asks the
 * AdminServerMainMBean for the configuration service MBean name and invokes downloadDocument or
 * uploadDocument on that service with the node. The short saveDocument overload delegates with an
 * empty document type, and no state is shared between calls beyond the logger.
 */
package oracle.sysman.util.mas;

import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import oracle.sysman.emSDK.conf.EnterpriseManager;
import oracle.sysman.emSDK.util.logging.Logger;

/**
 * 
 * This class provides utility methods to download and upload MAS documents.
 * 
 *
 */
public class MASDocUtil {

	/**
	 * No-argument operation on the admin server main MBean; its result is the ObjectName on which
	 * the document operations are invoked.
	 */
	public static final String GET_CFGSVC_MBEAN_MTHD = "getConfigurationServiceMBeanName";

	/**
	 * Operation on TopologyService that turns a path string into the topology node ObjectName; its
	 * signature array below must match the single String argument.
	 */
	public static final String GET_TOPONODE_MTHD = "getTopologyNodeMBeanName";

	public static final String[] GET_TOPONODE_MTHD_SIG = { "java.lang.String" };

	public static final String DOWNLOAD_DOC_MTHD = "downloadDocument";

	/**
	 * Order must match dnldDocParams: topology node, document name, service name, then the flag,
	 * which is declared as Boolean because the boolean is autoboxed into the Object array.
	 */
	public static final String[] DOWNLOAD_DOC_MTHD_SIG = {
			"javax.management.ObjectName", "java.lang.String",
			"java.lang.String", "java.lang.Boolean" };

	public static final String UPLOAD_DOC_MTHD = "uploadDocument";

	/**
	 * Order must match uploadDocParams: node, document name, document location, document type,
	 * service name, mount point, external flag.
	 */
	public static final String[] UPLOAD_DOC_MTHD_SIG = {
			"javax.management.ObjectName", "java.lang.String",
			"java.lang.String", "java.lang.String", "java.lang.String",
			"java.lang.String", "java.lang.Boolean" };

	private static final int READ_BYTES = 4096;

	private static Logger s_log = Logger.getLogger(MASDocUtil.class);

	/**
	 * Builds the topology path for an instance component, e.g. farm "f1", instance "i1", oc4j
	 * "home" gives "/f1_FarmRoot/f1/i1/home". Returns null for any
	 * compType other than "ohs" or "oc4j", and a null compType throws NullPointerException.
	 */
	private static String getTnodeStr(MBeanServerConnection mbeanConn,
			String oracleHome, String instanceHome, String compType)
			throws Exception {

		EnterpriseManager em = new EnterpriseManager(mbeanConn);

		HashMap<String, Object> instanceInfo = em.getInstanceInfo(instanceHome,
				oracleHome);

		String farmName;
		String emInstanceName;
		String oc4jName;
		String ohsName;
		String tnodeStr = null;

		farmName = (String) instanceInfo.get(EnterpriseManager.FARM_NAME);

		emInstanceName = (String) instanceInfo
				.get(EnterpriseManager.EM_INSTANCE_NAME);

		oc4jName = (String) instanceInfo.get(EnterpriseManager.OC4J_NAME);

		ohsName = (String) instanceInfo.get(EnterpriseManager.OHS_NAME);

		if (compType.equals("ohs")) {

			// Both branches share the farm and instance prefix and differ only in the last
			// segment; a missing map entry concatenates as the text "null".
			tnodeStr = "/" + farmName + "_FarmRoot" + "/" + farmName + "/"
					+ emInstanceName + "/" + ohsName;
		} else if (compType.equals("oc4j")) {
			tnodeStr = "/" + farmName + "_FarmRoot" + "/" + farmName + "/"
					+ emInstanceName + "/" + oc4jName;
		}

		return tnodeStr;

	}

	public static void getDocument(MBeanServerConnection mbeanConn,
			String oracleHome, String instanceHome, String compType,
			String docName, String serviceName, String docLoc) throws Exception {

		// Always false in this method and sent as the last downloadDocument argument.
		boolean macroSubstituted = false;

		try {

			s_log.fine("Geting mbean conn to get the doc");

			String tnodeStr = getTnodeStr(mbeanConn, oracleHome, instanceHome,
					compType);

			ObjectName topoService = new ObjectName(
					MASConstants.SERVICES_DOMAIN, MASConstants.NAME_KEY,
					MASConstants.TOPOLOGY_SERVICE);

			// The resolved node is the first argument of downloadDocument, so the document is
			// addressed by node rather than by path string.
			ObjectName tnode = (ObjectName) mbeanConn.invoke(topoService,
					GET_TOPONODE_MTHD, new String[] { tnodeStr },
					GET_TOPONODE_MTHD_SIG);

			ObjectName mainMBeanName = new ObjectName(
					MASConstants.SERVER_DOMAIN, MASConstants.NAME_KEY,
					MASConstants.ADMINSERVER_MAINMBEAN);

			// Looked up again on every call, so each download makes two remote invocations before
			// the document operation itself.
			ObjectName cfgSvcMBeanName = (ObjectName) mbeanConn.invoke(
					mainMBeanName, GET_CFGSVC_MBEAN_MTHD, new Object[0],
					new String[0]);

			s_log.fine("Getting the doc " + docName + " from " + tnodeStr
					+ " to file " + docLoc);

			Object[] dnldDocParams = { tnode, docName, serviceName,
					macroSubstituted };
			String inputStreamHandle = (String) mbeanConn.invoke(
					cfgSvcMBeanName, DOWNLOAD_DOC_MTHD, dnldDocParams,
					DOWNLOAD_DOC_MTHD_SIG);

			s_log.fine("Downloaded  the doc " + docName + " from "
					+ tnodeStr + " to " + docLoc);

		} catch (Exception e) {
			// Logs with the cause, then rethrows the same exception so callers still see the
			// original failure.
			s_log.severe("Exception occured while getting the doc:"
					+ e.getMessage(), e);
			throw e;
		}

	}

	public static void saveDocument(MBeanServerConnection mbeanConn,
			String oracleHome, String instanceHome, String compType,
			String docName, String serviceName, String docLoc) throws Exception {

		// An empty document type is passed through to the full overload.
		String docType = "";

		saveDocument(mbeanConn, oracleHome, instanceHome, compType, docName,
				serviceName, docLoc, docType);

	}

	public static void saveDocument(MBeanServerConnection mbeanConn,
			String oracleHome, String instanceHome, String compType,
			String docName, String serviceName, String docLoc, String docType)
			throws Exception {

		boolean macroSubstituted = false;

		s_log.fine("Geting mbean conn to save the doc");

		String tnodeStr = getTnodeStr(mbeanConn, oracleHome, instanceHome,
				compType);

		ObjectName topoService = new ObjectName(MASConstants.SERVICES_DOMAIN,
				MASConstants.NAME_KEY, MASConstants.TOPOLOGY_SERVICE);

		ObjectName tnode = (ObjectName) mbeanConn.invoke(topoService,
				GET_TOPONODE_MTHD, new String[] { tnodeStr },
				GET_TOPONODE_MTHD_SIG);

		ObjectName mainMBeanName = new ObjectName(MASConstants.SERVER_DOMAIN,
				MASConstants.NAME_KEY, MASConstants.ADMINSERVER_MAINMBEAN);

		ObjectName cfgSvcMBeanName = (ObjectName) mbeanConn.invoke(
				mainMBeanName, GET_CFGSVC_MBEAN_MTHD, new Object[0],
				new String[0]);

		s_log.fine("Saving the doc " + docLoc + " as " + docName + " to "
				+ tnodeStr);

		String mountPoint = "";
		boolean external = false;

		// The trailing comma adds no element, so the array has seven entries, matching
		// UPLOAD_DOC_MTHD_SIG.
		Object[] uploadDocParams = { tnode, docName, docLoc, docType,
				serviceName, mountPoint, external, };

		String outputStreamHandle = (String) mbeanConn.invoke(cfgSvcMBeanName,
				UPLOAD_DOC_MTHD, uploadDocParams, UPLOAD_DOC_MTHD_SIG);

		// Reached only when the invoke returns; unlike getDocument, failures here propagate
		// without being logged.
		s_log.fine("Saved the doc " + docName);

	}

}
