/*
 * Tests CredStoreUtil, MASUtil, MASDocUtil and EnterpriseManager against a standin.AdminServer
 * started in this JVM with a full topology. Every test shares the one connection s_conn, so
 * credential maps and saved documents persist from one test to the next. save() and get() upload
 * and download under the instance homes given to the server.
 */
package oracle.sysman.util.mas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;

import oracle.security.jps.mas.mgmt.jmx.credstore.PortableDataSourceCredential;
import oracle.sysman.emSDK.conf.EnterpriseManager;
import oracle.sysman.util.jmx.JMXUtil;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.AdminServer;

/**
 * The management admin server utilities against the admin server stand-in, started in this JVM.
 */
public class ManagementAdminServerTest
{
  /**
   * Passed both to the server's topology and to every document and instance lookup;
   * getInstanceInfo finds the instance only when both homes match.
   */
  private static final String INSTANCE_HOME = "/u01/instance";
  private static final String ORACLE_HOME = "/u01/home";

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static MBeanServerConnection s_conn;

  @BeforeClass
  public static void startStandin() throws Exception
  {
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    // The arguments are the port, the user, the password, the farm, the instance, the instance
    // home, the oracle home, and the OC4J and OHS component names. The last test expects exactly
    // these names back. main has to return for the tests to run.
    AdminServer.main(new String[] {String.valueOf(port), "admin", "secret1", "farm1", "inst1", INSTANCE_HOME,
                                   ORACLE_HOME, "oc4j1", "ohs1"});
    s_conn = JMXUtil.getMASConnection("localhost:" + port, "admin", "secret1".toCharArray());
  }

  /**
   * Uploads under component type "oc4j" and service "svc"; a call outside a transaction is kept,
   * as aSavedDocumentIsGotFromItsOwnNodeOnly shows.
   */
  private static void save(String docName) throws Exception
  {
    File doc = tmp.newFile();
    Files.write(doc.toPath(), "<doc/>".getBytes());
    MASDocUtil.saveDocument(s_conn, ORACLE_HOME, INSTANCE_HOME, "oc4j", docName, "svc", doc.getPath());
  }

  /**
   * A document the server lacks shows up as an MBeanException from this call.
   */
  private static void get(String compType, String docName) throws Exception
  {
    MASDocUtil.getDocument(s_conn, ORACLE_HOME, INSTANCE_HOME, compType, docName, "svc", "/tmp/" + docName);
  }

  @Test
  public void credentialsAreSetReadAndDeleted() throws Exception
  {
    CredStoreUtil.setPasswordCredential(s_conn, "m", "pw", "secret", "a password");
    CredStoreUtil.setDataSourceCredential(s_conn, "m", "ds",
      new PortableDataSourceCredential("scott", "tiger".toCharArray(), "a data source"));
    // The generic value is an Integer and comes back as one, so assertEquals compares two Integer
    // objects equal to 42.
    CredStoreUtil.setGenericCredential(s_conn, "m", "gen", 42, "a number");
    assertEquals("secret", new String(CredStoreUtil.getPasswordCredential(s_conn, "m", "pw").getPassword()));
    assertEquals("tiger", new String(CredStoreUtil.getDataSourceCredential(s_conn, "m", "ds").getPassword()));
    assertEquals(42, CredStoreUtil.getGenericCredential(s_conn, "m", "gen"));
    // Holds only because no other test in this class creates a credential map.
    assertEquals(Arrays.asList("m"), CredStoreUtil.getAllMapNames(s_conn));
    assertTrue(CredStoreUtil.containsMap(s_conn, "m"));
    assertFalse(CredStoreUtil.containsMap(s_conn, "other"));
    // A missing key gives null rather than an exception, both for a plain and for a generic
    // credential.
    assertNull(CredStoreUtil.getCredential(s_conn, "m", "missing"));
    assertNull(CredStoreUtil.getGenericCredential(s_conn, "m", "missing"));

    CredStoreUtil.deleteCredential(s_conn, "m", "pw");
    assertFalse(CredStoreUtil.containsCredential(s_conn, "m", "pw"));
    // Deleting one credential leaves the others in its map.
    assertTrue(CredStoreUtil.containsCredential(s_conn, "m", "ds"));
    CredStoreUtil.deleteCredentialMap(s_conn, "m");
    assertFalse(CredStoreUtil.containsMap(s_conn, "m"));
  }

  @Test
  public void aRollbackDropsAnUploadThatACommitKeeps() throws Exception
  {
    assertEquals("farm1", MASUtil.getFarmObjectName(s_conn).getKeyProperty(MASConstants.NAME_KEY));
    assertEquals(MASConstants.MAS_NODE, MASUtil.getMasObjectName(s_conn).getKeyProperty(MASConstants.TYPE_KEY));

    MASUtil.beginTransaction(s_conn);
    save("dropped.xml");
    // The upload made inside the transaction is dropped, so downloading it must fail.
    MASUtil.rollbackTransaction(s_conn);
    try
    {
      get("oc4j", "dropped.xml");
      fail("a rolled back upload was kept");
    }
    catch (MBeanException expected)
    {
    }

    MASUtil.beginTransaction(s_conn);
    save("kept.xml");
    // After a commit the download succeeds; the test passes when get throws nothing.
    MASUtil.commitTransaction(s_conn);
    get("oc4j", "kept.xml");
  }

  @Test
  public void aSavedDocumentIsGotFromItsOwnNodeOnly() throws Exception
  {
    save("saved.xml");
    get("oc4j", "saved.xml");
    try
    {
      get("ohs", "saved.xml");
      fail("got a document never saved on the OHS node");
    }
    catch (MBeanException expected)
    {
    }
  }

  @Test
  public void instanceInfoNamesTheFarmInstanceAndComponents() throws Exception
  {
    // Map.of rejects null values, so all four names must be found, and the HashMap must equal it
    // entry by entry.
    assertEquals(Map.of(EnterpriseManager.FARM_NAME, "farm1", EnterpriseManager.EM_INSTANCE_NAME, "inst1",
                        EnterpriseManager.OC4J_NAME, "oc4j1", EnterpriseManager.OHS_NAME, "ohs1"),
                 new EnterpriseManager(s_conn).getInstanceInfo(INSTANCE_HOME, ORACLE_HOME));
    try
    {
      // Only the instance home differs, so no instance matches both homes and the lookup throws.
      new EnterpriseManager(s_conn).getInstanceInfo("/u01/other", ORACLE_HOME);
      fail("found an instance the topology doesn't hold");
    }
    catch (InstanceNotFoundException expected)
    {
    }
  }
}
