/*
 * Reads, writes and deletes credentials in a credential store reached over a JMX connection that
 * the caller supplies and keeps open, for instance one from JMXUtil.getMASConnection. Each method
 * first queries the connection for the JpsCredentialStore config MBean name, then invokes an MBean
 * operation by name with one of the signature arrays declared below. Every write invokes the
 * setter or delete operation and then the no-argument store operation, in that order. The password
 * and data source variants delegate to setCredential or getCredential and cast the result. When
 * the query matches no MBean, reads return false, null or an empty list, and writes do nothing and
 * raise no error.
 */
package oracle.sysman.util.mas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

import oracle.security.jps.mas.mgmt.jmx.credstore.PortableCredential;
import oracle.security.jps.mas.mgmt.jmx.credstore.PortableDataSourceCredential;
import oracle.security.jps.mas.mgmt.jmx.credstore.PortablePasswordCredential;
import oracle.sysman.util.jmx.JMXUtil;
import oracle.sysman.util.logging.log4j.Log4jLogger;

public class CredStoreUtil
{
  /**
   * The Default Constructor for this class.
   */
  public CredStoreUtil()
  {
    super();
  }


  private static Log4jLogger s_log = Log4jLogger.getLogger(CredStoreUtil.class) ;

  // CONSTANTS ----------------------------------------------------------------------------------------------------------

  /**
   * The name of the JpsCredentialStore Config MBean ObjectName in MAS
   */
  public static final String JPSCREDENTIAL_CONFIGMBEAN = "com.oracle.jps:type=JpsCredentialStore";

  /** JpsCredentialStoreConfigMBean Methods and signatures :- */
  public static final String CREDMBEAN_STORE_MTHD = "store";
  /**
   * Each signature array lists the class names of the operation's parameters in the same order as
   * the Object[] passed with it, and invoke uses both the name and these types to select the
   * operation; the store operation takes no parameters, hence the empty array.
   */
  public static final String CREDMBEAN_STORE_MTHD_SIG[] =
       {};

  public static final String CREDMBEAN_CONTAINS_MAP_MTHD = "containsMap";
  public static final String CREDMBEAN_CONTAINS_MAP_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING};

  public static final String CREDMBEAN_CONTAINS_CREDENTIAL_MTHD = "containsCredential";
  public static final String CREDMBEAN_CONTAINS_CREDENTIAL_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_JAVA_LANG_STRING};

  public static final String CREDMBEAN_SET_PORTABLE_CREDENTIAL_MTHD = "setPortableCredential";
  public static final String CREDMBEAN_SET_PORTABLE_CREDENTIAL_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_COMPOSITE_DATA};

  public static final String CREDMBEAN_GET_PORTABLE_CREDENTIAL_MTHD = "getPortableCredential";
  public static final String CREDMBEAN_GET_PORTABLE_CREDENTIAL_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_JAVA_LANG_STRING};

  public static final String CREDMBEAN_SET_GENERIC_CREDENTIAL_MTHD = "assignGenericCredential";
  public static final String CREDMBEAN_SET_GENERIC_CREDENTIAL_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_JAVA_IO_SERIALIZABLE,JMXUtil.TYPE_JAVA_LANG_STRING};

  public static final String CREDMBEAN_GET_GENERIC_CREDENTIAL_MTHD = "getGenericCredential";
  public static final String CREDMBEAN_GET_GENERIC_CREDENTIAL_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_JAVA_LANG_STRING};
  
  public static final String CREDMBEAN_DELETE_CREDENTIAL_MTHD = "deleteCredential";
  public static final String CREDMBEAN_DELETE_CREDENTIAL_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING,JMXUtil.TYPE_JAVA_LANG_STRING};
  
  public static final String CREDMBEAN_DELETE_CREDENTIAL_MAP_MTHD = "deleteCredentialMap";
  public static final String CREDMBEAN_DELETE_CREDENTIAL_MAP_MTHD_SIG[] =
       {JMXUtil.TYPE_JAVA_LANG_STRING};

  /** Credential -- oracle.security.jps.mas.mgmt.jmx.credstore.PortablePasswordCredential --Java class */
  public static final String COMPOSITE_TYPE_PASSWORD_CREDENTIAL =
    "oracle.security.jps.mas.mgmt.jmx.credstore.PortablePasswordCredential";

  /**
   * Description of the Composite Type {@value}
   *
   */
  public static final String COMPOSITE_TYPE_PASSWORD_CREDENTIAL_DESC =
    ("Type of " + COMPOSITE_TYPE_PASSWORD_CREDENTIAL) ;


  /**
   * Logs every credential in every map of the store: the "Aliases" attribute supplies the map
   * names, getPortableCredentialMap returns each map, and each key listed there is fetched again
   * with getPortableCredential so that its type and description can be logged.
   */
  public static void printAllCredentials(final MBeanServerConnection mbsConn)
    throws MalformedObjectNameException, JMException, IOException
  {

    CompositeData dataPortableMap = null;
    CompositeData[] dataCredentials = null;
    
    try{
      Set<ObjectName> credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      // Only the first credential store MBean is used
      for(ObjectName objName:credObjs)
      {
        String mapNames[] =
          (String[])JMXUtil.getAttributeValue(mbsConn, objName, "Aliases");
        for(String mapName: mapNames)
        {

        s_log.info("Cred Map.. Map -" +mapName);
        // Get the Map data
          dataPortableMap =
              (CompositeData)mbsConn.invoke(objName, "getPortableCredentialMap",
                                            new Object[] {
                                            mapName },
                                            new String[] {
                                            JMXUtil.TYPE_JAVA_LANG_STRING });

          // The map's "credentials" item holds one CompositeData per key; only its "name" is read
          // here, and the details come from the separate per-key call below.
          dataCredentials = (CompositeData[])dataPortableMap.get("credentials");
        for(CompositeData cred: dataCredentials)
        {
          final String keyName =(String)cred.get("name");
          // Get the cred data
          CompositeData dataCred = 
              (CompositeData)mbsConn.invoke(objName, "getPortableCredential",
                                            new Object[] {
                                            mapName,  keyName},
                                            new String[] {
                                            JMXUtil.TYPE_JAVA_LANG_STRING, JMXUtil.TYPE_JAVA_LANG_STRING});
          if(dataCred!=null)
          {
            final String keyType =(String)dataCred.get("type");
            // The password is read but logged only as "****" when present, or as null when absent,
            // so its value never reaches the log.
            final String  password = (String )dataCred.get("password");
            final String  keyDesc = (String )dataCred.get("description");
            s_log.info("Cred Details.. Map -" +mapName+
                       "- Key-" +keyName+"- passwd-"+(password != null ? "****" : null) +"- type-"+keyType+"- desc-" +keyDesc);
            
          }
          else
            s_log.info("Cred Details for key -" +keyName+ " are NULL");
        }
        }
        break;
      }
    }
    finally{
    }
  }


  /**
   * Invokes containsMap on every MBean the query returns, with no break, so with several matches
   * the last answer is returned, and with none the initial false is returned; the cast unboxes the
   * Boolean result.
   */
  public static boolean containsMap(final MBeanServerConnection mbsConn,
                                    final String mapName)
    throws MalformedObjectNameException, JMException, IOException
  {

    boolean bExist = false;

    Set<ObjectName> credObjs = null;
    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {


          bExist =(boolean) mbsConn.invoke(objName, CREDMBEAN_CONTAINS_MAP_MTHD,
                                            new Object[] {
                                            mapName },
                                            CREDMBEAN_CONTAINS_MAP_MTHD_SIG);

      }

    }
    finally{
    }

    return bExist;
  }

  /**
   * Same pattern as containsMap but passes both map and key; returns false when no store MBean
   * matches, otherwise the answer of the last MBean visited.
   */
  public static boolean containsCredential(final MBeanServerConnection mbsConn,
                                    final String mapName, final String keyName)
    throws MalformedObjectNameException, JMException, IOException
  {

    boolean bExist = false;


    Set<ObjectName> credObjs = null;
    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {


          bExist =(boolean) mbsConn.invoke(objName, CREDMBEAN_CONTAINS_CREDENTIAL_MTHD,
                                            new Object[] {
                                            mapName, keyName },
                                            CREDMBEAN_CONTAINS_CREDENTIAL_MTHD_SIG);

      }

    }
    finally{
    }

    return bExist;
  }


  /**
   * Collects the "Aliases" attribute of the first matching MBean, the same list of map names that
   * printAllCredentials walks; returns an empty list when no MBean matches.
   */
  public static List<String> getAllMapNames(final MBeanServerConnection mbsConn)
    throws MalformedObjectNameException, JMException, IOException
  {

    final ArrayList results = new ArrayList();


    try{
      Set<ObjectName> credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {
        String mapNames[] =
          (String[])JMXUtil.getAttributeValue(mbsConn, objName, "Aliases");
        for(String mapName: mapNames)
        {
          results.add(mapName);
        }
        break;
      }
    }
    finally{
    }

    return results;
  }

  /**
   * Converts pCred to CompositeData through PortableCredential's composite type, sends it with
   * setPortableCredential, then invokes store. The finally block logs the exit line whether or not
   * an exception propagates, so that line does not by itself show success.
   */
  public static void setCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName,final PortableCredential pCred)
    throws MalformedObjectNameException, JMException, IOException
  {

    Set<ObjectName> credObjs = null;
    CompositeType compType = null;
    CompositeData filterData = null;


    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {

            // Built inside the loop, but the break after store means the composite type and data
            // are produced at most once per call.
            compType = PortableCredential.toCompositeType();
            filterData = pCred.toCompositeData(compType);

            mbsConn.invoke(objName, CREDMBEAN_SET_PORTABLE_CREDENTIAL_MTHD,
                           new Object[] {
                           mapName, keyName, filterData }, CREDMBEAN_SET_PORTABLE_CREDENTIAL_MTHD_SIG);
          
          mbsConn.invoke(objName, CREDMBEAN_STORE_MTHD,
                         new Object[] {
                         }, CREDMBEAN_STORE_MTHD_SIG);
          break;


      }

    }
    finally{

      s_log.info("setCredential : Exit mapName -" +mapName+" keyName - " +keyName);

    }

  }

  /**
   * Returns null in two cases: when no store MBean matches, or when getPortableCredential returns
   * null for the map and key; otherwise PortableCredential.from rebuilds the typed credential from
   * the returned CompositeData. The log line in finally is written in all cases, including null
   * results and exceptions.
   */
  public static PortableCredential getCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName)
    throws MalformedObjectNameException, JMException, IOException
  {

    Set<ObjectName> credObjs = null;
    CompositeData cData = null;
    PortableCredential pCred = null;


    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {

          cData =(CompositeData) mbsConn.invoke(objName, CREDMBEAN_GET_PORTABLE_CREDENTIAL_MTHD,
                                            new Object[] {
                                            mapName, keyName },
                                            CREDMBEAN_GET_PORTABLE_CREDENTIAL_MTHD_SIG);




        if(cData!=null)
          pCred = PortableCredential.from(cData);
        break;
        }

    }
    finally{

            s_log.info("getCredential : Got creds for mapName -" +mapName+" keyName - " +keyName);
    }

    return pCred;
  }

  public static void setPasswordCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName,final PortablePasswordCredential pCred)
    throws MalformedObjectNameException, JMException, IOException
  {

    // Needs no password-specific logic because setCredential serialises any PortableCredential
    // subtype through the same composite type.
    setCredential(mbsConn, mapName, keyName, pCred);

  }

  public static void setPasswordCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName,final String credValue,final String desc)
    throws MalformedObjectNameException, JMException, IOException
  {
    PortablePasswordCredential ppCred = null;
    
            // The key name doubles as the credential's own name, and credValue is turned into a
            // char array, so a null credValue throws NullPointerException here, before any remote
            // call is made.
            ppCred = new PortablePasswordCredential(keyName,credValue.toCharArray(),null,desc);
            setPasswordCredential(mbsConn, mapName, keyName, ppCred);

  }

  public static PortablePasswordCredential getPasswordCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName)
    throws MalformedObjectNameException, JMException, IOException
  {
    // A null result passes through the cast unchanged; a stored credential of another
    // PortableCredential subtype makes the cast throw ClassCastException.
    return (PortablePasswordCredential)getCredential(mbsConn, mapName, keyName);
  }


  public static void setDataSourceCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName, final PortableDataSourceCredential pCred)
    throws MalformedObjectNameException, JMException, IOException
  {

    // Shares setCredential with the password variant; only the declared parameter type differs.
    setCredential(mbsConn, mapName, keyName, pCred);
  }

  public static PortableDataSourceCredential getDataSourceCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName)
    throws MalformedObjectNameException, JMException, IOException
  {
    // As with getPasswordCredential, null is returned unchanged and a credential of a different
    // subtype raises ClassCastException.
    return (PortableDataSourceCredential)getCredential(mbsConn, mapName, keyName);
  }

   /**
    * Calls assignGenericCredential, whose signature declares credValue as java.io.Serializable and
    * desc as a String, then invokes store on the same MBean; with no matching MBean nothing is
    * sent and the method still logs its exit line.
    */
   public static void setGenericCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName,final Object credValue,final String desc)
    throws MalformedObjectNameException, JMException, IOException
  {

    Set<ObjectName> credObjs = null;
    
    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {


          mbsConn.invoke(objName, CREDMBEAN_SET_GENERIC_CREDENTIAL_MTHD,
                         new Object[] {
                         mapName, keyName, credValue, desc },
                         CREDMBEAN_SET_GENERIC_CREDENTIAL_MTHD_SIG);

          mbsConn.invoke(objName, CREDMBEAN_STORE_MTHD,
                         new Object[] {
                         }, CREDMBEAN_STORE_MTHD_SIG);
          break;

      }

    }
    finally{
      s_log.info("setGenericCredential : Exit mapName -" +mapName+" keyName - " +keyName);

    }

  }

  /**
   * Returns the raw object from getGenericCredential without conversion, so the caller casts it;
   * null when no store MBean matches.
   */
  public static Object getGenericCredential
    (final MBeanServerConnection mbsConn, final String mapName, final String keyName)
    throws MalformedObjectNameException, JMException, IOException
  {

    Set<ObjectName> credObjs = null;
    Object cData = null;
    
    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {

          cData = mbsConn.invoke(objName, CREDMBEAN_GET_GENERIC_CREDENTIAL_MTHD,
                                 new Object[] {
                                 mapName, keyName },
                                 CREDMBEAN_GET_GENERIC_CREDENTIAL_MTHD_SIG);
          break;

      }

    }
    finally{
      s_log.info("getCredential : Got creds for mapName -" +mapName+" keyName - " +keyName);
    }

    return cData;
  }
  
  
  /**
   * Deleting a key that does not exist is a no-op rather than an error: containsCredential is
   * checked first, and the delete and store operations run only when it answers true. Note that
   * containsCredential runs its own query on the connection.
   */
  public static void deleteCredential
    (final MBeanServerConnection mbsConn,final String mapName,final String keyName)
    throws MalformedObjectNameException, JMException, IOException
  {

    boolean commit = false;
    boolean bExist = false;
    Set<ObjectName> credObjs = null;
    
    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {

          bExist = containsCredential(mbsConn, mapName, keyName);
          if(bExist){
              mbsConn.invoke(objName, CREDMBEAN_DELETE_CREDENTIAL_MTHD,
                             new Object[] {
                             mapName, keyName },
                             CREDMBEAN_DELETE_CREDENTIAL_MTHD_SIG);
    
              mbsConn.invoke(objName, CREDMBEAN_STORE_MTHD,
                             new Object[] {
                             }, CREDMBEAN_STORE_MTHD_SIG);
          }
          break;
      }
      // Reached only when the query and any delete completed without throwing, so the finally log
      // reports status false exactly when an exception is propagating.
      commit = true;
      
    }
     finally{
        s_log.info("deleteCredential : Exit mapName -" +mapName+" keyName - " +keyName + " status = " + commit);
    }
  }
  
  
  /**
   * Mirrors deleteCredential at map level: containsMap guards the deleteCredentialMap call, store
   * follows it, and a missing map leaves the store untouched.
   */
  public static void deleteCredentialMap
    (final MBeanServerConnection mbsConn,final String mapName)
    throws MalformedObjectNameException, JMException, IOException
  {

    boolean commit = false;
    boolean bExist = false;
    Set<ObjectName> credObjs = null;
    
    try{
      credObjs = JMXUtil.queryObjectNames(mbsConn,
                                                         new ObjectName(JPSCREDENTIAL_CONFIGMBEAN));
      for(ObjectName objName:credObjs)
      {

          // Uses the containsMap answer across all matching MBeans, while the delete below targets
          // only this first MBean before the break.
          bExist = containsMap(mbsConn, mapName);
          if(bExist){
              mbsConn.invoke(objName, CREDMBEAN_DELETE_CREDENTIAL_MAP_MTHD,
                             new Object[] {
                             mapName },
                             CREDMBEAN_DELETE_CREDENTIAL_MAP_MTHD_SIG);
    
              mbsConn.invoke(objName, CREDMBEAN_STORE_MTHD,
                             new Object[] {
                             }, CREDMBEAN_STORE_MTHD_SIG);
          }
          break;
      }
      // Same meaning as in deleteCredential: status true only when no exception escaped the query,
      // check, delete or store.
      commit = true;
      
    }
    finally{
        s_log.info("deleteCredentialMap : Exit mapName -" +mapName+ " status = " + commit);
    }
  }
}
