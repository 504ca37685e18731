/*
 * Stand-in for the application server's t3 JMX client connector, which can't be had here. It
 * reaches the same JNDI name over standard JMX RMI: service:jmx:t3://HOST:PORT/jndi/NAME becomes
 * service:jmx:rmi:///jndi/rmi://HOST:PORT/NAME, and the naming principal and credentials in the
 * environment become the standard jmx.remote.credentials.
 */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider
{
  private static final String JNDI_ROOT = "/jndi/";

  public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException
  {
    if (!"t3".equals(url.getProtocol()) || !url.getURLPath().startsWith(JNDI_ROOT))
    {
      throw new MalformedURLException("Not a t3 JNDI URL: " + url);
    }
    JMXServiceURL rmiURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" +
                                             url.getPort() + "/" + url.getURLPath().substring(JNDI_ROOT.length()));
    Map<String, Object> env = new HashMap<String, Object>(environment);
    env.put(JMXConnector.CREDENTIALS, new String[] {(String) environment.get(Context.SECURITY_PRINCIPAL),
                                                    (String) environment.get(Context.SECURITY_CREDENTIALS)});
    return new RMIConnector(rmiURL, env);
  }
}
