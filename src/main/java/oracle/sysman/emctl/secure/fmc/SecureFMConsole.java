/*
 * Secures a console by building its SSL identity, run as a command-line tool through main or by a
 * caller through doSecure with a ready CommandContext. doSecure checks the domain home, starts a
 * log under its sysman directory, and reads the CA key and certificate from the credential store
 * over a domain-runtime JMX connection. It makes a new self-signed CA when none is stored or reset
 * is requested, then signs a fresh host certificate with it. Both go into a JKS file with a random
 * password; the AdminServer is pointed at that file through an edit session on a second JMX
 * connection. Finally it reads the SSL listen port and writes it into the console's emoms
 * properties.
 */
package oracle.sysman.emctl.secure.fmc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.RSAPrivateKey;
import oracle.security.crypto.core.RSAPublicKey;
import oracle.security.crypto.core.SignatureException;
import oracle.security.crypto.util.Utils;
import oracle.sysman.emSDK.sec.credstore.JMXCredentialStoreUtil;
import oracle.sysman.emSDK.sec.credstore.data.CertInfo;
import oracle.sysman.emctl.util.ctxt.CommandArgument;
import oracle.sysman.emctl.util.ctxt.CommandContext;
import oracle.sysman.emctl.util.ctxt.CommandContextException;
import oracle.sysman.emctl.util.passwd.Password;
import oracle.sysman.util.jmx.JMXUtil;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

import weblogic.management.EncryptionHelper;

/**
* This class is used to secure FMConsole.
* It creates a CA and a server certificate, stores them in a Java KeyStore
* and configures the WebLogic AdminServer to use that keystore for SSL.
*
*/
public class SecureFMConsole
{

  /**
   * Keys for the system property and command arguments; DOMAIN_HOME doubles as the environment
   * parameter name that main puts into the CommandContext.
   */
  public static final String DOMAIN_HOME = "domain_home";
  public static final String SERVER_NAME = "server_name";
  public static final String ADMIN_HOST = "admin_host";
  public static final String ADMIN_PORT = "admin_port";
  public static final String ADMIN_USER = "admin_user";
  public static final String ADMIN_PWD = "admin_pwd";
  public static final String RESET_CA = "reset";
  private static final String SERVERS_DIRNAME = "servers";
  private static final String SYSMAN = "sysman";
  /**
   * The AdminServer SSL MBean: getSSLPort reads its ListenPort, and configureJKSForWLS sets the
   * server private key alias and passphrase on it.
   */
  public static final String SSL_SERVER_OBJECTNAME = "com.bea:Name=AdminServer,Type=SSL,Server=AdminServer";
  public static final String LISTENPORT_ATTR = "ListenPort";
  private static final String EMOMS_PROP_MBEAN = "emoms.props:Location=AdminServer,name=emoms.properties,type=Properties,Application=em";
  private static final String DOMAIN_RUNTIME_MBEANSERVER = "weblogic.management.mbeanservers.domainruntime";
  private static final String EDIT_MBEANSERVER = "weblogic.management.mbeanservers.edit";
  /**
   * Milliseconds passed to startEdit: how long to wait for the edit lock, then how long the lock
   * is held.
   */
  private static final int DEFAULT_WAITTIME = 60000;
  /**
   * Also the activate timeout in configureJKSForWLS, passed there as a Long.
   */
  private static final int DEFAULT_TIMEOUT = 120000;
  private static final String EDIT_SERVICE_MBEAN = "com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean";
  private static final String SERVER_OBJECTNAME = "com.bea:Name=AdminServer,Type=Server";
  private static final String CONFIGURATION_MANAGER = "ConfigurationManager";
  private static final String START_EDIT_METHOD = "startEdit";
  /**
   * JMX operation signature matching the two Integer arguments built from DEFAULT_WAITTIME and
   * DEFAULT_TIMEOUT.
   */
  private static final String[] START_EDIT_SIG = new String[] {"java.lang.Integer", "java.lang.Integer"};

  private static final String ATTR_SVR_PVTKEY_ALIAS = "ServerPrivateKeyAlias";
  private static final String ATTR_SVR_PVTKEY_PWD = "ServerPrivateKeyPassPhrase";
  private static final String ATTR_KEYSTORES = "KeyStores";
  private static final String CUSTOM_IDENTITY_AND_TRUST = "CustomIdentityAndCustomTrust";
  private static final String ATTR_CUSTOM_IDKS_FILENAME = "CustomIdentityKeyStoreFileName";
  private static final String ATTR_CUSTOM_IDKS_PWD = "CustomIdentityKeyStorePassPhrase";
  private static final String ATTR_CUSTOM_IDKS_PWD_ENCR = "CustomIdentityKeyStorePassPhraseEncrypted";
  private static final String ATTR_CUSTOM_IDKS_TYPE = "CustomIdentityKeyStoreType";
  private static final String ATTR_CUSTOM_TRUSTKS_FILENAME = "CustomTrustKeyStoreFileName";
  private static final String ATTR_CUSTOM_TRUSTKS_PWD = "CustomTrustKeyStorePassPhrase";
  private static final String ATTR_CUSTOM_TRUSTKS_PWD_ENCR = "CustomTrustKeyStorePassPhraseEncrypted";
  private static final String ATTR_CUSTOM_TRUSTKS_TYPE = "CustomTrustKeyStoreType";

  private static final String LOG_DIRNAME = "log";
  private static final String SECURE_LOGNAME = "secure.log";
  private static final String DEFAULT_RESET = "false";
  /**
   * A non-negative long has at most 19 decimal digits, so generateRandom always pads its string to
   * this length and never cuts it.
   */
  private static final int SEED_LENGTH = 20;
  private static final String ALGO_RSA = "RSA";
  private static final String KEYSTORE_TYPE_JKS = "jks";
  private static final String FMC_KEYSTORE_DIR = "keystore";
  /**
   * Stored as sysman/keystore/fmcKeyStore.jks under the domain home; see getFMCJKSLoc.
   */
  private static final String FMC_KEYSTORE_FILENAME = "fmcKeyStore.jks";
  /**
   * Alias of the host key entry; createJKS stores the key under it and configureJKSForWLS names it
   * as the server private key alias, so both must match.
   */
  private static final String ALIAS_PRIV_KEY = "fmw_priv_key";
  private static final String ALIAS_TRUST_CERT = "fmw_ca_cert";
  public static final int NDAYS_CERT_VALID = 3650;  //10 years: 10 * 365 = 3650
  public static final int KEY_SIZE = 2048;
  private static final String DEFAULT_ROOT_COUNTRY = "US";
  private static final String DEFAULT_ROOT_STATE = "CA";
  private static final String B64_LOCAL_CERT_FILENAME = "b64LocalCertificate.txt";
  private static final String CERT_START = "-----BEGIN CERTIFICATE-----";
  private static final String CERT_END = "-----END CERTIFICATE-----";
  /**
   * Type name used to build the JMX signature for setEmomsProperty's two String arguments.
   */
  private static final String STRING_CLASS = String.class.getName();

  /**
   * Property key in emoms.properties that receives the SSL listen port.
   */
  private static final String SERVLET_CTX_ATTR_CONSOLE_SERVER_SECURE_PORT = "oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort";

  //Error Messages
  public static final String INVALID_DOMAIN_HOME_MSG = "Invalid domain home";
  public static final String CA_CERT_FILE_MISSING_MSG = "b64LocalCertificate.txt is missing";
  public static final String FAILED_TO_CREATE_LOG_DIR_MSG = "Failed to create log directory";
  public static final String FAILED_TO_CREATE_JKS_DIR_MSG = "Failed to create keystore directory";
  public static final String ADMIN_PWD_PROMPT = "Enter Admin user's password: ";
  public static final String GEN_ROOT_CA_MSG = "Generating root CA";
  public static final String FAILED_TO_GET_LOCK_MSG = "Failed to get a lock to edit";

  //Return codes from main
  public static final int SUCCESS = 0;
  public static final int FAILURE = 1;
  public static final int INVALID_INPUT = 2;

  /**
   * Gets no appender until initLogging runs, so anything logged before that is not written to
   * secure.log.
   */
  private static final Category s_log = Category.getInstance("secure.fmc.SecureFMConsole");

  public static void main(String[] args)
  {
      // The domain home comes from a JVM system property, not from the command arguments.
      String domainHome = System.getProperty(DOMAIN_HOME);
      int exitCode = FAILURE;
      ArrayList<CommandArgument> validArgs = null;

      try
        {
          // With a null domain home this yields the text "null" plus the separator and sysman;
          // nothing is thrown, and the null check below rejects it.
          String sysmanLoc = getSysmanLoc(domainHome);
          if ((domainHome == null) || (!(new File(domainHome)).exists()) ||
                (!(new File(sysmanLoc)).exists()))
          {
              throw new CommandContextException(INVALID_DOMAIN_HOME_MSG);
          }

          String secureLog = getSecureLogLoc(sysmanLoc);
          File parentDir = new File(secureLog).getParentFile();
          // The log directory must exist before initLogging, because log4j opens secure.log there;
          // mkdirs' result is ignored and the directory is checked directly instead.
          parentDir.mkdirs();
          if ((!parentDir.exists()) || (!parentDir.isDirectory()))
          {
              throw new IOException(FAILED_TO_CREATE_LOG_DIR_MSG);
          }

          initLogging(secureLog);

          validArgs = getValidArgs();
          // Parsing happens only after logging is set up, so a bad-argument failure is logged to
          // secure.log.
          CommandContext cmdCtxt = CommandContext.processArguments(validArgs, args);
          cmdCtxt.setEnvParameter(DOMAIN_HOME, domainHome);
          cmdCtxt.validateAndSetDfltVals(validArgs);
          // doSecure repeats the domain-home check and the logging setup, so it can also be called
          // directly with a prepared CommandContext.
          exitCode = doSecure(cmdCtxt);
       }
       catch(CommandContextException cce)
       {
           s_log.info("Invalid input passed: ", cce);
           // Input errors map to exit code 2, any other Exception to 1, and any other Throwable to
           // 1 with the trace also printed to standard output.
           exitCode = INVALID_INPUT;
       }
       catch(Exception e)
       {
           s_log.error("Exception occured while securing fmconsole: ", e);
           exitCode = FAILURE;
       }
       catch(Throwable t)
       {
           s_log.error("Error occured while securing fmconsole: ", t);
           t.printStackTrace(System.out);
           exitCode = FAILURE;
       }
       // Always ends the JVM, even on success, so main is not fit for use inside another process.
       System.exit(exitCode);
  }

  public static int doSecure(CommandContext cmdCtxt) throws Exception
  {
      MBeanServerConnection mbeanConn = null;   //to access WLS domain & fmconsole emoms mbeans
      String domainHome = cmdCtxt.getEnvParameter(DOMAIN_HOME);
      s_log.info("Domain Home: " + domainHome);
      String sysmanLoc = getSysmanLoc(domainHome);
      // Stricter than main: the domain home must be non-empty and both it and its sysman
      // subdirectory must be directories, not just exist.
      if ((domainHome == null) || (domainHome.equals("")) ||
           (!(new File(domainHome)).isDirectory()) ||
           (!(new File(sysmanLoc)).isDirectory()))
      {
        throw new CommandContextException(INVALID_DOMAIN_HOME_MSG);
      }

      String secureLog = getSecureLogLoc(sysmanLoc);
      File parentDir = new File(secureLog).getParentFile();
      parentDir.mkdirs();
      if ((!parentDir.exists()) || (!parentDir.isDirectory()))
      {
          throw new IOException(FAILED_TO_CREATE_LOG_DIR_MSG);
      }

      initLogging(secureLog);

      s_log.info("Securing FMConsole ... started");

      ArrayList<CommandArgument> validArgs = getValidArgs();
      // Fills in defaults and checks the parsed parameters against the same five argument
      // definitions main uses.
      cmdCtxt.validateAndSetDfltVals(validArgs);

      // The host name goes into the CA DN and the host certificate's CN, so it should be the name
      // clients use to reach the console.
      String thisHost = getLocalHostName();
      s_log.info("Name of host : " + thisHost);

      // Read the command parameters
      String adminHost = cmdCtxt.getParameter(ADMIN_HOST);
      String adminPortStr = cmdCtxt.getParameter(ADMIN_PORT);
      // Throws NumberFormatException on a non-numeric value, which main reports as a failure (1),
      // not as invalid input (2).
      int adminPort = Integer.parseInt(adminPortStr);
      String adminUser = cmdCtxt.getParameter(ADMIN_USER);
      Password adminPwd = cmdCtxt.getSensitiveParam(ADMIN_PWD);
      boolean resetCA = cmdCtxt.getBooleanParameter(RESET_CA);

      s_log.info("Admin Host: " + adminHost);
      s_log.info("Admin Port: " + adminPort);
      s_log.info("Admin User: " + adminUser);
      s_log.info("Reset specified? " + resetCA);

      String caDNStr = getCADNString(thisHost);
      // Starting one day back means the certificates are already valid when issued; adding 3650
      // days gives an end of about ten years, e.g. issued 10 Mar with validity 9 Mar to 7 Mar ten
      // years on, depending on leap days.
      Date validFrom = addDaysToDate(new Date(), -1); //day before today
      Date validTill = addDaysToDate(new Date(), NDAYS_CERT_VALID);

      s_log.info("Getting mbean connection");
      // This domain-runtime connection serves the credential store, the SSL port and the emoms
      // property; configureJKSForWLS opens its own edit connection.
      mbeanConn = JMXUtil.getMBeanServerConn(adminHost, adminPort, adminUser, adminPwd.getPassword(), DOMAIN_RUNTIME_MBEANSERVER);

      try
      {
          CertInfo caCertInfo = null;
          //start get the CAs key & cert from credstore
          s_log.info("Getting CA private key & cert from credstore");
          RSAPrivateKey caPvtKeyInCredStore = JMXCredentialStoreUtil.getCAPvtKey(mbeanConn);
          String caCertB64InCredStore = JMXCredentialStoreUtil.getCACert(mbeanConn);
          //end: get the CAs key & cert from credstore

          boolean rootCAAlreadyExists = false;
          // The stored CA is reused only when both the key and the certificate are present; if
          // either is missing, a new CA is generated and both are overwritten.
          if ((caPvtKeyInCredStore != null) && (caCertB64InCredStore != null))
          {
              s_log.info("CA private key & cert exists in credstore");
              rootCAAlreadyExists = true;
              caCertInfo = new CertInfo(caCertB64InCredStore, caPvtKeyInCredStore);
          }
          else //root CA( self-signed cert) doesn't exist.
          {
              s_log.info("CA private key doesn't exist in credstore. This can happen if fmconsole is not yet secured.");
          }

          //Create root CA if specified by user using -reset flag
          //(OR)
          //create if key & cert don't exist in credstore
          if (resetCA || (!rootCAAlreadyExists))
          {
              s_log.info("Generating self-signed CA");
              s_log.info("CA DN: " + caDNStr);
              s_log.info("Valid From: " + validFrom + " Till: " + validTill);

              // Generate self-signed CA(root CA) certificate.
              caCertInfo = createSelfSignedCA(caDNStr, KEY_SIZE, validFrom, validTill);

              //Store CA's secrets in credstore
              s_log.info("Storing the self-signed CA private key & cert in credstore");
              byte[] caCertBytes = caCertInfo.getCert().getEncoded();
              // The credential store holds the CA certificate as Base64 DER text, the same form
              // that getCACert returned above.
              String caCertB64 = Utils.toBase64(caCertBytes);

              JMXCredentialStoreUtil.storeCAPvtKey(mbeanConn, caCertInfo.getPvtKey());
              JMXCredentialStoreUtil.storeCACert(mbeanConn, caCertB64);
          }
          //create a User Cert( signed by CA) for FMConsole
          String fmcCertDNStr = "CN=" + thisHost;

          s_log.info("Creating user cert with DN: " + fmcCertDNStr);

          // Create user certs for FMC
          CertInfo fmcCertInfo = createCert(caCertInfo, fmcCertDNStr, KEY_SIZE, validFrom, validTill);

          // Creating FMC's Java KeyStore:
          // 1. Create a JKS Keystore
          // 2. load it with fmcCertInfo's pvt key and cert chain
          // 3. load it with caCertInfo's cert
          char[] ksPwd = generateRandom().toCharArray() ;
          String fmcJKSFileName = getFMCJKSLoc(sysmanLoc);
          s_log.info("Creating JKS at " + fmcJKSFileName);
          File parentDir2 = new File(fmcJKSFileName).getParentFile();
          // The keystore directory is created here because saveJKSToFile only opens the file and
          // does not create parent directories.
          parentDir2.mkdirs();
          if ((! parentDir2.exists()) || (! parentDir2.isDirectory()))
          {
            throw new IOException(FAILED_TO_CREATE_JKS_DIR_MSG);
          }

          KeyStore fmcJKS = createJKS(caCertInfo, fmcCertInfo, ksPwd);
          // Overwrites any keystore left by an earlier run at the same path.
          saveJKSToFile(fmcJKS, fmcJKSFileName, ksPwd);

          // configure WLS to use the generated JKS
          s_log.info("Configuring WLS to use custom JKS");
          // Must run after the file is saved, because WLS is pointed at this path and password and
          // the activation may load it.
          configureJKSForWLS(adminHost, adminPort, adminUser, adminPwd.getPassword(), fmcJKSFileName, ksPwd);

          // Get the ssl port
          s_log.info("Finding SSL port");
          int sslPort = getSSLPort(mbeanConn);
          String sslPortStr = String.valueOf(sslPort);

          // Update the FMC emoms.propeties with the ssl port
          s_log.info("Updating emoms.properties. Setting https port to " + sslPortStr);
          // The previous value returned by setEmomsProperty is ignored.
          setEmomsProperty(mbeanConn, SERVLET_CTX_ATTR_CONSOLE_SERVER_SECURE_PORT, sslPortStr);

          s_log.info("Securing FMConsole ... completed");
          return SUCCESS;
      }
      finally
      {
          // Closes the domain-runtime connection on both success and failure; the credential store
          // may already hold a new CA if a later step failed.
          JMXUtil.closeConnection(mbeanConn);
      }
  }

  /**
  * Set weblogic to use JKS file `fmcJKSFileName`
  *
  * @param adminHost
  * @param adminPort
  * @param adminUser
  * @param adminPwd
  * @param fmcJKSFileName
  * @param ksPwd
  */
  private static void configureJKSForWLS(String adminHost, int adminPort, String adminUser, char[] adminPwd,
                                          String fmcJKSFileName, char[] ksPwd) throws Exception
  {
      ObjectName domainConfigRoot = null;
      //get conn to access weblogic edit mbeans
      MBeanServerConnection mbeanConn = JMXUtil.getMBeanServerConn
            (adminHost, adminPort, adminUser, adminPwd, EDIT_MBEANSERVER);

      try
      {
          //Get the EditService MBean
          ObjectName service = new ObjectName(EDIT_SERVICE_MBEAN);
          // The configuration manager owns the edit session; startEdit, save, activate and
          // cancelEdit are all invoked on it.
          ObjectName cfgMgr = (ObjectName)mbeanConn.getAttribute(service, CONFIGURATION_MANAGER);

          //  Start the edit sequence
          domainConfigRoot = (ObjectName)mbeanConn.invoke( cfgMgr, START_EDIT_METHOD,
                                    new Object[] { new Integer(DEFAULT_WAITTIME),
                                    new Integer(DEFAULT_TIMEOUT)}, START_EDIT_SIG );
          // startEdit returns the domain configuration root when the lock is granted; a null
          // result is treated as failure to get the lock.
          if(domainConfigRoot == null)
          {
              throw new Exception(FAILED_TO_GET_LOCK_MSG);
          }

          try
          {
              //Add keystores for AdminServer
              byte[] ksPwdBytes = (new String(ksPwd)).getBytes();

              ObjectName on = new ObjectName(SERVER_OBJECTNAME);

              // Identity and trust both point at the same file: the key entry supplies the server
              // identity and the CA certificate entry supplies trust.
              Attribute attr1 = new Attribute(ATTR_KEYSTORES,             CUSTOM_IDENTITY_AND_TRUST);
              Attribute attr2 = new Attribute(ATTR_CUSTOM_IDKS_FILENAME,  fmcJKSFileName);
              // The passphrases are encrypted with the WebLogic helper before being set on the
              // encrypted attributes.
              Attribute attr3 = new Attribute(ATTR_CUSTOM_IDKS_PWD_ENCR,  EncryptionHelper.encrypt(ksPwdBytes));
              Attribute attr4 = new Attribute(ATTR_CUSTOM_IDKS_TYPE,      KEYSTORE_TYPE_JKS);
              Attribute attr5 = new Attribute(ATTR_CUSTOM_TRUSTKS_FILENAME, fmcJKSFileName);
              Attribute attr6 = new Attribute(ATTR_CUSTOM_TRUSTKS_PWD_ENCR, EncryptionHelper.encrypt(ksPwdBytes));
              Attribute attr7 = new Attribute(ATTR_CUSTOM_TRUSTKS_TYPE, KEYSTORE_TYPE_JKS);

              mbeanConn.setAttribute(on, attr1);
              mbeanConn.setAttribute(on, attr2);
              mbeanConn.setAttribute(on, attr3);
              mbeanConn.setAttribute(on, attr4);
              mbeanConn.setAttribute(on, attr5);
              mbeanConn.setAttribute(on, attr6);
              mbeanConn.setAttribute(on, attr7);

              ObjectName on2 = new ObjectName(SSL_SERVER_OBJECTNAME);
              Attribute attr21 = new Attribute(ATTR_SVR_PVTKEY_ALIAS, ALIAS_PRIV_KEY);
              // The private key passphrase equals the keystore password, because createJKS
              // protects the key entry with ksPwd.
              Attribute attr22 = new Attribute(ATTR_SVR_PVTKEY_PWD, new String(ksPwd));

              mbeanConn.setAttribute(on2, attr21);
              mbeanConn.setAttribute(on2, attr22);

              // Changes take effect only after save and then activate; activate waits up to
              // DEFAULT_TIMEOUT milliseconds.
              mbeanConn.invoke(cfgMgr, "save", null, null);

              mbeanConn.invoke(cfgMgr, "activate", new Object[] {new Long(DEFAULT_TIMEOUT)},
                                                     new String[] {"java.lang.Long"});
          }
          catch (Exception e)
          {
              // Releases the edit lock and drops the pending changes, so that the domain can be
              // edited again.
              mbeanConn.invoke(cfgMgr, "cancelEdit", null, null);
              // If cancelEdit itself throws, that exception propagates instead of the original
              // one.
              throw e;
          }
      }
      finally
      {
          JMXUtil.closeConnection(mbeanConn);
      }
  }

  /**
  * Create and return self signed CA's cert and private key
  * @param caDNStr
  * @param keySize
  * @param validFrom
  * @param validTill
  * @return
  */
  private static final CertInfo createSelfSignedCA(String caDNStr, int keySize, Date validFrom, Date validTill)
                                    throws NoSuchAlgorithmException, IOException, SignatureException
  {
      // Holds the returned certificate and private key; stays null until both are built below.
      CertInfo caCertInfo = null;     //return obj

      //Create public-private keypair for CA cert
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGO_RSA);
      kpg.initialize(keySize);
      KeyPair keys = kpg.generateKeyPair();
      PublicKey publicKey = keys.getPublic();
      PrivateKey privateKey = keys.getPrivate();
      // The JCA keys are rebuilt from their encoded bytes as Oracle crypto RSA types, which the
      // X509 constructor takes.
      RSAPublicKey publicKeyRSA = new RSAPublicKey(publicKey.getEncoded());
      RSAPrivateKey privateKeyRSA = new RSAPrivateKey(privateKey.getEncoded());

      //CA's DN
      X500Name caDN = new X500Name(caDNStr);

      //Generate serial number for CA's certificate
      BigInteger serialNum = new BigInteger(generateRandom());

      //Create self signed CA cert
      X509 cert = new X509(caDN, publicKeyRSA, caDN, privateKeyRSA, serialNum, validFrom, validTill );

      caCertInfo = new CertInfo(cert, privateKeyRSA);
      return caCertInfo;
  }

  /**
  * Create and return a cert( signed by CA; `caCert` ). Its private key is also returned.
  *
  * @param caCertInfo
  * @param userCertDNStr
  * @param keySize
  * @return
  */
  private static CertInfo createCert(CertInfo caCertInfo, String userCertDNStr, int keySize, Date validFrom, Date validTill)
                                  throws NoSuchAlgorithmException, IOException, SignatureException
  {
      // create a user cert signed by CA user cert info object
      X509 caCert = caCertInfo.getCert();
      // The holder (subject) of the CA certificate becomes the issuer of the new certificate, so
      // the chain links by name.
      X500Name caDN = caCert.getHolder();
      RSAPrivateKey caPrivateKeyRSA = caCertInfo.getPvtKey();

      // Create a key pair and keys for user certificate
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGO_RSA);
      kpg.initialize(keySize);
      KeyPair keys = kpg.generateKeyPair();
      PublicKey userCertPublicKey = keys.getPublic();
      PrivateKey userCertPrivateKey = keys.getPrivate();
      RSAPublicKey userCertPublicKeyRSA = new RSAPublicKey(userCertPublicKey.getEncoded());
      RSAPrivateKey userCertPrivateKeyRSA = new RSAPrivateKey(userCertPrivateKey.getEncoded());

      //Create a Serial Number for user certificate
      BigInteger userCertSerialNum = new BigInteger(generateRandom());

      X500Name userCertDN = new X500Name(userCertDNStr);

      //Create user cert signed by `caCert`.
      X509 userCert = new X509(userCertDN, userCertPublicKeyRSA, caDN, caPrivateKeyRSA, userCertSerialNum, validFrom, validTill);

      // The new private key is returned with the certificate, because createJKS needs it for the
      // key entry.
      CertInfo ci = new CertInfo(userCert, userCertPrivateKeyRSA);

      return ci;
  }

  /**
  * Create a Java KeyStore with private key and cert entries.
  * Private key is that of `userCertInfo`; associate cert chain with its cert; add the generated cert chain
  * as an entry in the created keystore
  * `caCertInfo` cert is added as another entry in the keystore
  *
  * @param caCertInfo
  * @param userCertInfo
  * @param ksPwd  - keystore password
  * @return  created keystore
  */
  private static KeyStore createJKS( CertInfo caCertInfo, CertInfo userCertInfo, char[] ksPwd )
     throws NoSuchAlgorithmException, InvalidKeySpecException,
            CertificateException, KeyStoreException, IOException
  {
      X509 caCert =  caCertInfo.getCert();
      X509 userCert =  userCertInfo.getCert();
      RSAPrivateKey userPrivateKeyRSA = userCertInfo.getPvtKey();

      //-- get private key
      KeyFactory keyFactory = KeyFactory.getInstance(ALGO_RSA);

      // Convert the RSAPrivateKey object into a PrivateKey object that
      // is suitable for use in a KeyStore
      EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec( userPrivateKeyRSA.getEncoded() ) ;
      PrivateKey userPrivateKey = keyFactory.generatePrivate(privateKeySpec);

      // Create Certificate objects
      CertificateFactory  cf = CertificateFactory.getInstance("X.509");
      // Both certificates are re-parsed from their DER bytes into standard X509Certificate objects
      // for the same reason.
      X509Certificate caX509Cert = (X509Certificate)cf.generateCertificate( new ByteArrayInputStream(caCert.getEncoded()) );
      X509Certificate userX509Cert = (X509Certificate)cf.generateCertificate( new ByteArrayInputStream(userCert.getEncoded()) );

      // Associate a cert chain with userCert, first X509Certificate element is certificate, second is CA.
      X509Certificate[] certChain = new X509Certificate[2];
      certChain[0] = userX509Cert;
      certChain[1] = caX509Cert;

      //create JKS; load it with certChain as a PrivateKey entry
      KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
      // Loading from a null stream starts an empty keystore; without this call setKeyEntry throws
      // KeyStoreException.
      ks.load(null, ksPwd);

      //add "fmw_priv_key" keyEntry
      ks.setKeyEntry(ALIAS_PRIV_KEY, userPrivateKey, ksPwd, certChain);

      //add "fmw_ca_cert" certificate entry
      ks.setCertificateEntry(ALIAS_TRUST_CERT, caX509Cert);

      return ks;
  }

  /**
   * Writes the keystore protected by ksPwd, replacing any existing file; the stream is closed even
   * when store fails.
   */
  private static void saveJKSToFile(KeyStore ks, String ksFileName, char[] ksPwd) throws IOException, FileNotFoundException, KeyStoreException, NoSuchAlgorithmException, CertificateException
  {
      FileOutputStream fos = null;
      try
      {
          // Store away the keystore.
          fos = new FileOutputStream(ksFileName);
          ks.store(fos, ksPwd);
      }
      finally
      {
          if (fos != null)
          {
            fos.close();
          }
      }
  }

  /**
   * Invokes setProperty on the console's emoms.properties MBean and returns its result cast to
   * String, which the caller treats as the old value.
   */
  private static String setEmomsProperty(MBeanServerConnection conn, String key, String val) throws InstanceNotFoundException, MalformedObjectNameException, MBeanException, ReflectionException, IOException
  {
      ObjectName emomsPropName  = new ObjectName(EMOMS_PROP_MBEAN);
      String oldVal = (String) conn.invoke(emomsPropName, "setProperty", new Object[]{key, val},new String[]{STRING_CLASS, STRING_CLASS});
      return oldVal;
  }

  /**
   * Reads ListenPort from the AdminServer SSL MBean; the value is cast to Integer and unboxed, so
   * a null attribute would throw NullPointerException.
   */
  private static int getSSLPort(MBeanServerConnection conn) throws InstanceNotFoundException, MalformedObjectNameException, MBeanException, ReflectionException, IOException, AttributeNotFoundException
  {
      ObjectName objName = new ObjectName(SSL_SERVER_OBJECTNAME);
      Integer i = (Integer) conn.getAttribute(objName, LISTENPORT_ATTR);
      int sslPort = i.intValue();
      return sslPort;
  }

  /**
   * Gives domainHome/sysman, the root for the log and keystore paths built by the two helpers
   * below.
   */
  private static String getSysmanLoc(String domainHome)
  {
      return domainHome + File.separator + SYSMAN;
  }

  private static String getFMCJKSLoc(String sysmanLoc)
  {
    return sysmanLoc + File.separator + FMC_KEYSTORE_DIR + File.separator + FMC_KEYSTORE_FILENAME;
  }

  private static String getSecureLogLoc(String sysmanLoc)
  {
      return sysmanLoc + File.separator + LOG_DIRNAME + File.separator + SECURE_LOGNAME;
  }

  /**
   * Sets the root category to INFO with an appending rolling file appender at logLoc; calling it
   * again, as doSecure does after main, reconfigures log4j to the same file.
   */
  private static void initLogging(String logLoc)
  {
      Properties logProp = new Properties();
      logProp.setProperty("log4j.appender.logAppender", "org.apache.log4j.RollingFileAppender");
      logProp.setProperty("log4j.appender.logAppender.File", logLoc);
      logProp.setProperty("log4j.appender.logAppender.Append", "true");
      logProp.setProperty("log4j.appender.logAppender.layout", "org.apache.log4j.PatternLayout");
      // Each line shows the date, thread, padded level, the last two parts of the category name,
      // the method and line number, then the message.
      logProp.setProperty("log4j.appender.logAppender.layout.ConversionPattern", "%d [%t] %-5p %c{2} %M.%L - %m\n");
      logProp.put("log4j.rootCategory", "INFO, logAppender");
      PropertyConfigurator.configure(logProp);
  }

  /**
   * For host h1 this builds CN=h1,C=US,ST=CA,L=FMConsole on h1,OU=FMConsole on h1,O=FMConsole on
   * h1, so CAs made on different hosts get different names.
   */
  private static String getCADNString(String hostName)
  {
      //CA's DN
      String rootLoc = "FMConsole on " + hostName;      //to differentiate this CA
      String rootUnit = "FMConsole on " + hostName;     //to differentiate this CA
      String rootOrg = "FMConsole on " + hostName;      //to differentiate this CA
      StringBuffer caDNStrBuf = new StringBuffer();
      caDNStrBuf.append("CN=");
      caDNStrBuf.append(hostName);
      caDNStrBuf.append(",C=");
      caDNStrBuf.append(DEFAULT_ROOT_COUNTRY);
      caDNStrBuf.append(",ST=");
      caDNStrBuf.append(DEFAULT_ROOT_STATE);
      caDNStrBuf.append(",L=");
      caDNStrBuf.append(rootLoc);
      caDNStrBuf.append(",OU=");
      caDNStrBuf.append(rootUnit);
      caDNStrBuf.append(",O=");
      caDNStrBuf.append(rootOrg);

      String caDNStr = caDNStrBuf.toString();

      return caDNStr;
  }

  /**
   * Four mandatory one-value arguments plus an optional reset flag that takes no value and
   * defaults to false.
   */
  private static ArrayList<CommandArgument> getValidArgs() throws CommandContextException
  {
      ArrayList<CommandArgument> validArgs = new ArrayList<CommandArgument>();
      CommandArgument cmdArg = null;
      cmdArg = new CommandArgument(ADMIN_HOST, "mandatory",
                                   "string", "onearg",
                                   null);
      validArgs.add(cmdArg);

      cmdArg = new CommandArgument(ADMIN_PORT, "mandatory",
                                   "integer", "onearg",
                                   Integer.toString(-1));
      validArgs.add(cmdArg);

      cmdArg = new CommandArgument(ADMIN_USER, "mandatory",
                                   "string", "onearg",
                                   null);
      validArgs.add(cmdArg);

      // The password is a sensitive parameter with its own prompt, read back by doSecure through
      // getSensitiveParam.
      cmdArg = new CommandArgument(ADMIN_PWD, "mandatory",
                                   "password", "onearg",
                                   null, ADMIN_PWD_PROMPT);
      validArgs.add(cmdArg);

      cmdArg = new CommandArgument(RESET_CA, "optional",
                                   "boolean",
                                   "noarg", DEFAULT_RESET);
      validArgs.add(cmdArg);
      return validArgs;
  }

  /**
   * Returns a random numeric string of SEED_LENGTH characters.
   * @return
   */
  public static String generateRandom()
  {
       String szSeed = null;
       // The sum wraps around on overflow; the sign bit is cleared so that the string, which also
       // serves as a certificate serial number, is never negative.
       long lseed = (new Date().getTime() + (new SecureRandom()).nextLong()) & Long.MAX_VALUE;
       Long lSeed = new Long(lseed);
       if(null != lSeed)
       {
          szSeed = lSeed.toString();
       }

       if (null != szSeed)
       {
         szSeed = getFixedLengthStr(szSeed, SEED_LENGTH);
       }
       return szSeed;
  }

  /**
   * Longer input is cut to nLength; shorter input is right-padded with '0'; equal length comes
   * back unchanged. For nLength 5: "1234567" gives "12345", and "12" gives "12000".
   */
  private static String getFixedLengthStr(String szIn, int nLength)
  {
       String szOut = szIn;
       StringBuffer szBuffer = new StringBuffer();

       if(szIn.length() > nLength)
       {
          szOut = szIn.substring(0, nLength);
       }
      else if(szIn.length() < nLength)
      {
          szBuffer = szBuffer.append(szIn);
          while(szBuffer.length() < nLength)
          {
             szBuffer = szBuffer.append("0");
          }
       szOut = szBuffer.toString();
      }

      return szOut;
    }

    /**
    * add days(negative number to substract days) to a date.
    * @ret   1 Dec 2009 + 364 returns 30 Nov 2010
    */
    private static Date addDaysToDate(Date d, int days)
    {
        // Calendar rolls over months and years, so adding 3650 days or subtracting one on the 1st
        // of a month lands on the correct date.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * Reads the whole file one character at a time using the platform default charset; the reader
     * is closed even if a read fails.
     */
    private static String readContentsFromFile(String fileName) throws FileNotFoundException, IOException
    {
        FileReader fr = null;
        StringBuffer contents = new StringBuffer();
        try
        {
             fr = new FileReader( fileName );
             int c = fr.read();
             while( c !=  -1)
             {
               contents.append( (char) c );
               c = fr.read();
             }
        }
        finally
        {
            if (fr != null)
            {
              fr.close();
            }
        }
        return contents.toString();
    }

    private static X509 getCertFromFile(String fileName) throws FileNotFoundException, IOException
    {
        String contents = readContentsFromFile(fileName);
        // The PEM marker lines are removed before Base64 decoding; the hyphens in them have no
        // special meaning in a regex here.
        contents = contents.replaceAll(CERT_START, "");
        contents = contents.replaceAll(CERT_END, "");
        byte[] certBytes = Utils.fromBase64(contents);
        return new X509(certBytes);
    }

    /**
     * Resolves the local address, then looks that address up again to get a host name; on any
     * lookup error it logs it and returns what it has so far, which may be null or the bare IP
     * address.
     */
    private static String getLocalHostName()
    {
        String thisHostname = null;
        String envHostname = null;
        InetAddress local = null;
        try
        {
            if(null != envHostname && envHostname.length() != 0)
            {
                thisHostname = envHostname;
                local = InetAddress.getByName(thisHostname);
                thisHostname = local.getHostAddress();
            }
            else
            {
                envHostname = null;
                local = InetAddress.getLocalHost();
                if(null != local)
                {
                    thisHostname = local.getHostAddress();
                }
            }

            if(null != thisHostname)
            {
                local = InetAddress.getByName(thisHostname);
                // A reverse lookup that finds no name gives back the address text itself, so the
                // result may be an IP string.
                thisHostname = local.getHostName();
            }
        }
        catch(Exception e)
        {
            s_log.error("Exception while finding local host's name:", e);
        }
        if(null != envHostname)
        {
            return envHostname;
        }
        else
        {
            return thisHostname;
        }

    }
};
