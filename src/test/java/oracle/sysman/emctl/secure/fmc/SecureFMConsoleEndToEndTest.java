/*
 * Runs SecureFMConsole in child JVMs against one standin.AdminServer process shared by the whole
 * class, then reads the keystore and the server's output to check what each run did. startStandin
 * picks a free port, starts the server and waits for it to print "listening". Each test then
 * builds a domain folder, runs the command through secure() and inspects the chain with chain().
 * The server's output file builds up over every run in the class, so counts taken from it cover
 * all earlier runs.
 */
package oracle.sysman.emctl.secure.fmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command in a child JVM, as users run it, against the admin server stand-in.
 */
public class SecureFMConsoleEndToEndTest
{
  /**
   * The credentials the server is started with; secure() sends whatever password it is given, so
   * any other value is refused.
   */
  private static final String USER = "admin";
  private static final String PASSWORD = "secret1";

  /**
   * One folder for the whole class holds the server's output file and every test's domain, and it
   * is removed after the last test.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Also used to check the HTTPS port that the command sets on the server, which the first test
   * expects to be this port plus one.
   */
  private static int s_port;
  private static File s_standinOut;
  private static Process s_standin;

  /**
   * Uses the running JVM's own java binary and class path, so the child sees the same classes as
   * the test. Merging stderr into stdout puts the server's errors in its output file too.
   */
  private static ProcessBuilder java(List<String> args)
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                                                           "-cp", System.getProperty("java.class.path")));
    cmd.addAll(args);
    return new ProcessBuilder(cmd).redirectErrorStream(true);
  }

  /**
   * Reads the whole file each time, so a poll sees everything written so far.
   */
  private static String standinOutput() throws IOException
  {
    return new String(Files.readAllBytes(s_standinOut.toPath()));
  }

  @BeforeClass
  public static void startStandin() throws Exception
  {
    // Binding port 0 gets a free port from the system; the socket is closed at once so that the
    // server can bind the same port.
    try (ServerSocket socket = new ServerSocket(0))
    {
      s_port = socket.getLocalPort();
    }
    s_standinOut = tmp.newFile("standin.out");
    s_standin = java(Arrays.asList("standin.AdminServer", String.valueOf(s_port), USER, PASSWORD))
                  .redirectOutput(s_standinOut).start();
    // Polls every 100 ms for up to 30 seconds; the assertion stops the wait early if the process
    // has already exited.
    long deadline = System.currentTimeMillis() + 30000;
    while (!standinOutput().contains("listening"))
    {
      assertTrue("the stand-in did not start", s_standin.isAlive() && System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }

  @AfterClass
  public static void stopStandin()
  {
    s_standin.destroy();
  }

  private static File domain(String name) throws IOException
  {
    File domain = tmp.newFolder(name);
    new File(domain, "sysman").mkdir();
    return domain;
  }

  /**
   * The -D option comes before the class name so that it reaches the child JVM as a system
   * property rather than as a command argument. Output is discarded and only the exit code is
   * returned, which the tests compare with SUCCESS or FAILURE.
   */
  private static int secure(File domain, String password, String... more) throws Exception
  {
    List<String> args = new ArrayList<String>(Arrays.asList(
      "-Ddomain_home=" + domain, SecureFMConsole.class.getName(), "-admin_host", "localhost",
      "-admin_port", String.valueOf(s_port), "-admin_user", USER, "-admin_pwd", password));
    args.addAll(Arrays.asList(more));
    Process p = java(args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertTrue("the command did not end", p.waitFor(60, TimeUnit.SECONDS));
    return p.exitValue();
  }

  /**
   * @return the chain of fmw_priv_key, checked to be the server certificate and the CA that signed
   *         it, both with 2048-bit keys
   */
  private static Certificate[] chain(File domain) throws Exception
  {
    KeyStore ks = KeyStore.getInstance("jks");
    try (InputStream in = new FileInputStream(new File(domain, "sysman/keystore/fmcKeyStore.jks")))
    {
      // With a null password the keystore is loaded without its integrity check, so the test does
      // not need the keystore password.
      ks.load(in, null);
    }
    Certificate[] chain = ks.getCertificateChain("fmw_priv_key");
    assertEquals(2, chain.length);
    assertEquals(ks.getCertificate("fmw_ca_cert"), chain[1]);
    // verify throws when a signature does not match, so these two lines prove the CA signed the
    // server certificate and signed itself.
    chain[0].verify(chain[1].getPublicKey());
    chain[1].verify(chain[1].getPublicKey());
    for (Certificate cert : chain)
    {
      assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
    }
    return chain;
  }

  @Test
  public void securesTheConsoleKeepingTheCAUntilReset() throws Exception
  {
    File domain = domain("domain");
    assertEquals(SecureFMConsole.SUCCESS, secure(domain, PASSWORD));
    Certificate[] first = chain(domain);
    // With port 40000, for example, the server must have logged
    // "setProperty(oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort, 40001)".
    assertTrue(standinOutput().contains("setProperty(oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort, " +
                                        (s_port + 1) + ")"));

    assertEquals(SecureFMConsole.SUCCESS, secure(domain, PASSWORD));
    Certificate[] second = chain(domain);
    // A second run without -reset keeps the same CA but issues a new server certificate.
    assertEquals(first[1], second[1]);
    assertNotEquals(first[0], second[0]);

    assertEquals(SecureFMConsole.SUCCESS, secure(domain, PASSWORD, "-reset"));
    assertNotEquals(first[1], chain(domain)[1]);

    // Each run opens a domain runtime and an edit connection, and closes both.
    String out = standinOutput();
    // A limit of -1 keeps trailing empty strings, so the count of parts minus one is the count of
    // matches: "aXbX" gives three parts and two matches. Three runs here make six.
    assertEquals(6, out.split("jmx.remote.connection.opened", -1).length - 1);
    assertEquals(6, out.split("jmx.remote.connection.closed", -1).length - 1);
  }

  @Test
  public void wrongPasswordFails() throws Exception
  {
    File domain = domain("wrong");
    assertEquals(SecureFMConsole.FAILURE, secure(domain, "wrong"));
    // The refused login must stop the command before it creates the keystore folder.
    assertFalse(new File(domain, "sysman/keystore").exists());
  }
}
