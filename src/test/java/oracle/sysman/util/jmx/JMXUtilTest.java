/*
 * Tests JMXUtil inside this JVM against the platform MBean server and an RMI connector server
 * started here, with no admin server.
 */
package oracle.sysman.util.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class JMXUtilTest
{
  @Test
  public void masHostPortMustHaveNumericPort() throws Exception
  {
    // Both forms must be refused: one has no colon, and the other has a port that is not a number.
    for (String hostPort : new String[] {"host", "host:port"})
    {
      try
      {
        JMXUtil.getMASConnection(hostPort, "u", "p".toCharArray());
        fail("accepted " + hostPort);
      }
      catch (MalformedURLException expected)
      {
      }
    }
  }

  @Test
  public void closeConnectionEndsTheServersConnection() throws Exception
  {
    // With a null environment the connector server has no authenticator, so the made-up user and
    // password are accepted.
    JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(
      new JMXServiceURL("service:jmx:rmi://localhost"), null, ManagementFactory.getPlatformMBeanServer());
    cs.start();
    try
    {
      MBeanServerConnection conn = JMXUtil.getMASConnection(cs.getAddress(), "u", "p".toCharArray());
      // The server's count of open connections shows that closeConnection really ends the
      // connection and not only the client.
      assertEquals(1, cs.getConnectionIds().length);
      JMXUtil.closeConnection(conn);
      assertEquals(0, cs.getConnectionIds().length);
    }
    finally
    {
      cs.stop();
    }
  }

  @Test
  public void objectNamesAndQueries() throws Exception
  {
    Map<String, String> props = new LinkedHashMap<String, String>();
    props.put("type", "Runtime");
    // The two-argument form adds ",*" and so gives a pattern; passing false gives the exact name,
    // with "*" for the null domain.
    assertEquals(new ObjectName("java.lang:type=Runtime,*"), JMXUtil.createObjectName("java.lang", props));
    assertEquals(new ObjectName("*:type=Runtime"), JMXUtil.createObjectName(null, props, false));

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    Set<ObjectName> found = JMXUtil.queryObjectNames(mbs, "java.lang", props);
    // Only the Runtime MBean in the java.lang domain has type=Runtime.
    assertEquals(1, found.size());
    assertTrue(found.contains(new ObjectName(ManagementFactory.RUNTIME_MXBEAN_NAME)));
  }
}
