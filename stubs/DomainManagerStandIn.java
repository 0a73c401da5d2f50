// Stand-in for a SonicMF domain manager, for tests and tries without one: it commands no machine.
// It serves, on this machine only, a JMX RMI connector with the agent MBean of each running
// container and the domain manager's own agent, and prints a line for each operation carried out.
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public final class DomainManagerStandIn {

    public interface AgentMBean {
        String getState();
        void stop() throws Exception;
        void restart();
        void shutdown() throws Exception;
    }

    public interface DomainManagerMBean {
        void restartContainer(String container) throws Exception;
        void stopContainer(String container) throws Exception;
        void startContainer(String container) throws Exception;
    }

    private final MBeanServer server = MBeanServerFactory.newMBeanServer();
    private final String domain;
    private final List<String> containers;

    private DomainManagerStandIn(String domain, List<String> containers) {
        this.domain = domain;
        this.containers = containers;
    }

    public static void main(String[] argv) throws Exception {
        Map<String, String> o = new HashMap<String, String>();
        o.put("--port", "2506");
        for (int i = 0; i + 1 < argv.length; i += 2) {
            o.put(argv[i], argv[i + 1]);
        }
        final String user = o.get("--user");
        final String password = o.get("--password");
        if (o.get("--domain") == null || user == null || password == null || o.get("--containers") == null) {
            System.err.println("Usage: DomainManagerStandIn [--port P] --domain D --user U --password P --containers C1,C2");
            System.exit(2);
        }
        int port = Integer.parseInt(o.get("--port"));
        DomainManagerStandIn dm = new DomainManagerStandIn(o.get("--domain"), Arrays.asList(o.get("--containers").split(",")));
        dm.server.registerMBean(new StandardMBean(dm.new DomainManager(), DomainManagerMBean.class), dm.agentName("DomainManager"));
        for (String c : dm.containers) {
            dm.up(c, "start");
        }

        System.setProperty("java.rmi.server.hostname", "localhost");
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, loopback);
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (credentials instanceof String[] && Arrays.equals((String[]) credentials, new String[] { user, password })) {
                return new Subject();
            }
            throw new SecurityException("Invalid user or password");
        });
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServerFactory.newJMXConnectorServer(url, env, dm.server).start();
        System.out.println("Domain manager stand-in for " + dm.domain + " on tcp://localhost:" + port + " containers=" + dm.containers);
    }

    private ObjectName agentName(String container) throws Exception {
        return new ObjectName(domain + "." + container + ":ID=AGENT");
    }

    private synchronized void up(String container, String op) throws Exception {
        ObjectName name = agentName(container);
        if (!server.isRegistered(name)) {
            server.registerMBean(new StandardMBean(new Agent(container), AgentMBean.class), name);
        }
        log(container, op);
    }

    private synchronized void down(String container, String op) throws Exception {
        ObjectName name = agentName(container);
        if (server.isRegistered(name)) {
            server.unregisterMBean(name);
        }
        log(container, op);
    }

    private String known(String container) {
        if (!containers.contains(container)) {
            throw new IllegalArgumentException("Unknown container " + container + " in domain " + domain);
        }
        return container;
    }

    private void log(String container, String op) {
        System.out.println(domain + "." + container + " " + op);
        System.out.flush();
    }

    private final class Agent implements AgentMBean {
        private final String container;

        Agent(String container) {
            this.container = container;
        }

        /**
         * A fixed value: a real SonicMF agent reports the current state of its container, while
         * this one never changes.
         */
        public String getState() {
            return "Online";
        }

        public void stop() throws Exception {
            down(container, "stop");
        }

        /**
         * Only prints a line; the agent MBean stays registered and nothing restarts, unlike a real
         * agent, whose restart restarts its container.
         */
        public void restart() {
            log(container, "restart");
        }

        public void shutdown() throws Exception {
            down(container, "shutdown");
        }
    }

    private final class DomainManager implements DomainManagerMBean {
        public void restartContainer(String container) throws Exception {
            // Registers the agent MBean only if it is absent, then prints a line, so a running
            // container is never taken down first; a real domain manager's restartContainer
            // restarts the container.
            up(known(container), "restartContainer");
        }

        public void stopContainer(String container) throws Exception {
            down(known(container), "stopContainer");
        }

        public void startContainer(String container) throws Exception {
            up(known(container), "startContainer");
        }
    }
}
