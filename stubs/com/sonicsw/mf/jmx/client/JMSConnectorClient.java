// Stand-in for the SonicMF SDK's JMSConnectorClient, for tests and tries without the SDK; the
// user's own SDK jars replace it at run time. It hands on to the JDK's JMX RMI connector:
// ConnectionURLs "tcp://host:port" names the stand-in domain manager (DomainManagerStandIn).
package com.sonicsw.mf.jmx.client;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMSConnectorClient {

    private JMXConnector connector;
    private MBeanServerConnection connection;

    public JMSConnectorClient() {
    }

    public void connect(JMSConnectorAddress address, long timeoutMillis) throws Exception {
        URI url = new URI((String) address.env.get("ConnectionURLs"));
        // Only the host and port are read from ConnectionURLs. Its scheme is ignored, as are any
        // other settings in the Hashtable, while the SDK's client uses the scheme to choose its
        // transport.
        final JMXServiceURL service = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/jmxrmi");
        final Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnector.CREDENTIALS, new String[] { (String) address.env.get("DefaultUser"), (String) address.env.get("DefaultPassword") });
        FutureTask<JMXConnector> task = new FutureTask<JMXConnector>(() -> JMXConnectorFactory.connect(service, env));
        Thread thread = new Thread(task, "connect " + url);
        thread.setDaemon(true);
        thread.start();
        try {
            connector = task.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            throw new TimeoutException("No answer from " + url + " within " + timeoutMillis + " ms");
        }
        connection = connector.getMBeanServerConnection();
    }

    public void disconnect() throws Exception {
        connector.close();
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws Exception {
        return connection.queryNames(name, query);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
        return connection.invoke(name, operation, params, signature);
    }

    public Object getAttribute(ObjectName name, String attribute) throws Exception {
        return connection.getAttribute(name, attribute);
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
        return connection.getMBeanInfo(name);
    }
}
