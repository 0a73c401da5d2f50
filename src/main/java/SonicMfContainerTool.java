/*
 * Connects to a management domain through a JMS connector client loaded by reflection, then pings
 * it, lists its agent containers or restarts one container, with agents identified by JMX
 * ObjectNames. main parses the arguments with Args, opens one client through connect, dispatches
 * to ping, list or restart, and disconnects in a finally block. Every client call (queryNames,
 * invoke, getMBeanInfo) goes by reflection, so the connector classes only need to be present at
 * run time. restart resolves the agent name and then tries three strategies in turn: direct MBean
 * operations, an agent proxy, then manager operations that take the container name. Progress goes
 * to stdout as INFO, WARN and OK lines, and errors go to stderr before exit status 2.
 */
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Einheitliches SonicMF SDK Werkzeug fuer MfApiPing, List und container-Neustart.
 */
public final class SonicMfContainerTool {

    /**
     * Each check calls fail, which exits with status 2, so the returns after it are not reached in
     * practice. Any throwable is reduced to its innermost cause before it is reported.
     */
    public static void main(String[] argv) {
        try {
            Args a = Args.parse(argv);
            if (a.command == null) {
                fail("Usage: SonicMfContainerTool ping|list|restart --domain D --url U --user U [--password P] [--container C] [--timeout SEC]");
                return;
            }
            if (isBlank(a.domain) || isBlank(a.url) || isBlank(a.user)) {
                fail("domain, url und user sind Pflicht.");
                return;
            }
            if ("restart".equals(a.command) && isBlank(a.container)) {
                fail("restart erfordert --container.");
                return;
            }

            // The timeout has a floor of 5000 ms. The default of 120 s gives 120000 ms, while
            // --timeout 2 gives 2000, which is raised to 5000. Multiplying by 1000L keeps the
            // product in long range.
            long timeoutMs = Math.max(5000, a.timeoutSec * 1000L);
            Object client = connect(a.url, a.user, a.password, timeoutMs);
            try {
                if ("ping".equals(a.command)) {
                    ping(client, a.domain);
                } else if ("list".equals(a.command)) {
                    list(client, a.domain);
                } else if ("restart".equals(a.command)) {
                    restart(client, a.domain, a.container);
                } else {
                    fail("Unbekannter Befehl: " + a.command);
                }
            } finally {
                // Disconnect is best effort, and its failures are swallowed so they cannot replace
                // the outcome of the command.
                try {
                    client.getClass().getMethod("disconnect").invoke(client);
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable t) {
            // This walks the cause chain to the innermost throwable and stops at a cause that
            // refers to itself. For a failed reflective call it reports the target exception
            // rather than the InvocationTargetException wrapper.
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            fail(root.getClass().getName() + ": " + root.getMessage());
        }
    }

    /**
     * Builds the connector address from a Hashtable holding the connection URLs and default
     * credentials, creates a client, and calls its two-argument connect. A null password is sent
     * as an empty string.
     */
    private static Object connect(String url, String user, String password, long timeoutMs) throws Exception {
        Hashtable<String,String> env = new Hashtable<String,String>();
        env.put("ConnectionURLs", url);
        env.put("DefaultUser", user);
        env.put("DefaultPassword", password == null ? "" : password);

        Class<?> addrCls = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorAddress");
        Constructor<?> addrCtor = addrCls.getConstructor(Hashtable.class);
        Object address = addrCtor.newInstance(env);

        Class<?> clientCls = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorClient");
        Object client = clientCls.getConstructor().newInstance();

        // connect is found by name and arity rather than by exact signature, so its timeout
        // parameter may be long or int. The first two-parameter connect returned by getMethods is
        // used.
        Method connect = null;
        Method[] methods = clientCls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if ("connect".equals(m.getName()) && m.getParameterTypes().length == 2) {
                connect = m;
                break;
            }
        }
        if (connect == null) {
            fail("JMSConnectorClient.connect(address, timeout) nicht gefunden.");
            return null;
        }

        // The timeout is adapted to the type of the second parameter. An int parameter gets the
        // value capped at Integer.MAX_VALUE, so 3000000000 ms would become 2147483647. Any other
        // type gets the Long as it is.
        Class<?>[] params = connect.getParameterTypes();
        Object timeout = Long.valueOf(timeoutMs);
        if (params[1] == long.class || params[1] == Long.class) {
            timeout = Long.valueOf(timeoutMs);
        } else if (params[1] == int.class || params[1] == Integer.class) {
            timeout = Integer.valueOf((int) Math.min(Integer.MAX_VALUE, timeoutMs));
        }

        // A failed connection throws here, and main reports its root cause.
        connect.invoke(client, address, timeout);
        info("Connected url=" + url + " user=" + user);
        return client;
    }

    /**
     * Counts only agents that extractContainer places in the given domain. A count of zero still
     * prints the OK line, so the line shows that queryNames worked on the connection, not that
     * agents exist.
     */
    private static void ping(Object client, String domain) throws Exception {
        Set<?> agents = queryAgents(client);
        int count = 0;
        if (agents != null) {
            for (Object on : agents) {
                ObjectName name = (ObjectName) on;
                String container = extractContainer(name, domain);
                if (container != null) {
                    count++;
                }
            }
        }
        System.out.println("OK:MfApiPing domain=" + domain + " agents=" + count);
        System.out.flush();
    }

    /**
     * Prints one container name per agent of the domain, in the order of the Set that queryNames
     * returned, then an OK line with the count. An INFO line comes first when nothing matched.
     */
    private static void list(Object client, String domain) throws Exception {
        Set<?> agents = queryAgents(client);
        int count = 0;
        if (agents != null) {
            for (Object on : agents) {
                ObjectName name = (ObjectName) on;
                String container = extractContainer(name, domain);
                if (container != null) {
                    System.out.println(container);
                    count++;
                }
            }
        }
        if (count == 0) {
            info("KeineAgentContainer Domain=" + domain);
        }
        System.out.println("OK:List count=" + count);
        System.out.flush();
    }

    /**
     * A domain-qualified container is shortened first, so "Dom.Ct1" becomes "Ct1", and that short
     * name is used for resolution and for every attempt. The first strategy that returns true ends
     * the method. If all three return false, fail exits with status 2.
     */
    private static void restart(Object client, String domain, String container) throws Exception {
        String shortName = shortContainer(container);
        ObjectName agentName = resolveAgentObjectName(client, domain, shortName);
        info("ObjectName=" + agentName);
        // Logs the lifecycle-like operations of the resolved MBean for diagnosis. It never throws,
        // so the restart attempts go on even if it fails.
        dumpOps(client, agentName);

        if (tryMBeanLifecycle(client, agentName, shortName, domain)) {
            return;
        }
        if (tryAgentProxyLifecycle(client, agentName, shortName, domain)) {
            return;
        }
        if (tryDomainManagerRestart(client, domain, shortName)) {
            return;
        }
        fail("Kein Neustart-Weg funktioniert (MBean invoke / IAgentProxy / DomainManager). Siehe INFO:Ops und unbounded-Hinweise oben.");
    }

    /**
     * Each operation is sent with no arguments to the agent MBean through the client's invoke, and
     * each failure is logged as a WARN line with its root cause.
     */
    private static boolean tryMBeanLifecycle(Object client, ObjectName agentName, String container, String domain) {
        // Operations are tried in this order, and any failure moves on to the next one. A
        // successful restart returns without trying stop or shutdown.
        String[] ops = new String[] { "restart", "stop", "shutdown" };
        for (int i = 0; i < ops.length; i++) {
            String op = ops[i];
            try {
                info("Trying MBean.invoke(" + op + ") on " + agentName);
                invokeNoArgs(client, agentName, op);
                // Success means only that invoke returned without throwing. The operation's return
                // value is not examined.
                System.out.println("OK:RestartInvoked method=MBean." + op + " container=" + container + " domain=" + domain);
                System.out.flush();
                return true;
            } catch (Throwable t) {
                Throwable root = rootOf(t);
                warn("MBean." + op + " failed: " + root.getClass().getName() + ": " + root.getMessage());
                if (isUnbounded(root)) {
                    continue;
                }
                if ("stop".equals(op) || "restart".equals(op) || "shutdown".equals(op)) {
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * Creates an agent proxy through a static factory method found by name, logs its state string,
     * and calls restart, stop and then shutdown on it with no arguments. A missing factory class
     * or method, or a failing createAgentProxy, lands in the outer catch and returns false, so
     * restart moves on to the manager path.
     */
    private static boolean tryAgentProxyLifecycle(Object client, ObjectName agentName, String container, String domain) {
        try {
            Class<?> factoryCls = Class.forName("com.sonicsw.mf.mgmtapi.runtime.MFProxyFactory");
            Class<?> clientCls = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorClient");
            Method createProxy = factoryCls.getMethod("createAgentProxy", clientCls, ObjectName.class);
            Object proxy = createProxy.invoke(null, client, agentName);
            info("StateBefore=" + safeState(proxy));

            String[] ops = new String[] { "restart", "stop", "shutdown" };
            for (int i = 0; i < ops.length; i++) {
                String op = ops[i];
                try {
                    info("Trying IAgentProxy." + op);
                    // getMethod looks for a public no-argument method on the proxy's runtime
                    // class. If it is missing, NoSuchMethodException is logged like a failed call.
                    proxy.getClass().getMethod(op).invoke(proxy);
                    System.out.println("OK:RestartInvoked method=IAgentProxy." + op + " container=" + container + " domain=" + domain);
                    System.out.flush();
                    return true;
                } catch (Throwable t) {
                    Throwable root = rootOf(t);
                    warn("IAgentProxy." + op + " failed: " + root.getClass().getName() + ": " + root.getMessage());
                }
            }
            return false;
        } catch (Throwable t) {
            Throwable root = rootOf(t);
            warn("IAgentProxy path failed: " + root.getClass().getName() + ": " + root.getMessage());
            return false;
        }
    }

    /**
     * Works in two stages: first fixed ObjectName candidates under the given domain, then a scan
     * of agents whose JMX domain looks like a manager. For domain "Dom" the first candidate is
     * "Dom.DomainManager:ID=DomainManager". Errors while building or querying a candidate are
     * ignored and the next candidate is tried.
     */
    private static boolean tryDomainManagerRestart(Object client, String domain, String container) {
        String[] dmPatterns = new String[] {
            domain + ".DomainManager:ID=DomainManager",
            domain + ".DomainManager:ID=AGENT",
            domain + ".dm:ID=AGENT",
            domain + ".DOMAIN_MANAGER:ID=AGENT",
            domain + ".ManagementFramework:ID=AGENT"
        };

        for (int i = 0; i < dmPatterns.length; i++) {
            try {
                ObjectName dm = new ObjectName(dmPatterns[i]);
                @SuppressWarnings("unchecked")
                Set<ObjectName> hits = (Set<ObjectName>) client.getClass()
                    .getMethod("queryNames", ObjectName.class, javax.management.QueryExp.class)
                    .invoke(client, dm, null);
                if (hits != null && !hits.isEmpty()) {
                    // Only the first hit of each candidate is used. queryNames returns a Set, so
                    // which hit comes first is not fixed.
                    ObjectName found = hits.iterator().next();
                    info("DomainManager candidate=" + found);
                    dumpOps(client, found);
                    // Only the names ending in Container lead to an invoke, each with the
                    // container name as its single String argument. For the other names the loop
                    // moves on without a call.
                    String[] dmOps = new String[] { "restartContainer", "stopContainer", "startContainer", "restart", "stop", "shutdown" };
                    for (int j = 0; j < dmOps.length; j++) {
                        String op = dmOps[j];
                        try {
                            if (op.endsWith("Container")) {
                                info("Trying DomainManager." + op + "(\"" + container + "\")");
                                invokeStringArg(client, found, op, container);
                                System.out.println("OK:RestartInvoked method=DomainManager." + op + " container=" + container + " domain=" + domain);
                                System.out.flush();
                                return true;
                            }
                        } catch (Throwable t) {
                            Throwable root = rootOf(t);
                            warn("DomainManager." + op + " failed: " + root.getClass().getName() + ": " + root.getMessage());
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // The second stage walks every agent from the wildcard query. It keeps those whose JMX
        // domain both belongs to the given domain and contains a manager-like substring, and tries
        // container operations on each in Set order until one succeeds.
        try {
            Set<?> all = queryAgents(client);
            if (all != null) {
                Iterator<?> it = all.iterator();
                while (it.hasNext()) {
                    ObjectName on = (ObjectName) it.next();
                    String od = on.getDomain();
                    if (od == null) {
                        continue;
                    }
                    String ld = od.toLowerCase();
                    // This is a substring test on the lowercased JMX domain. For example
                    // "Dom.Host1" matches through "host". Agents of other domains are skipped.
                    boolean mgmt = ld.contains("domainmanager") || ld.contains(".dm") || ld.contains("collector") || ld.contains("host") || ld.contains("launch");
                    if (!mgmt || extractContainer(on, domain) == null) {
                        continue;
                    }
                    info("Scanning manager agent " + on);
                    if (tryInvokeContainerOp(client, on, container, domain)) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            // If the query or a cast fails, the scan ends and the method returns false.
            warn("Manager scan failed: " + rootOf(t).getMessage());
        }
        return false;
    }

    /**
     * Tries restartContainer and then stopContainer, each taking the container name. The first
     * call that returns without throwing counts as success, whatever it returns.
     */
    private static boolean tryInvokeContainerOp(Object client, ObjectName on, String container, String domain) {
        String[] ops = new String[] { "restartContainer", "stopContainer" };
        for (int i = 0; i < ops.length; i++) {
            try {
                info("Trying " + on + "." + ops[i] + "(\"" + container + "\")");
                invokeStringArg(client, on, ops[i], container);
                System.out.println("OK:RestartInvoked method=" + ops[i] + " on=" + on + " container=" + container + " domain=" + domain);
                System.out.flush();
                return true;
            } catch (Throwable t) {
                warn(ops[i] + " on " + on + " failed: " + rootOf(t).getMessage());
            }
        }
        return false;
    }

    /**
     * Calls the client's invoke(ObjectName, String, Object[], String[]) with empty parameter and
     * signature arrays, which by JMX convention selects the no-argument form of the operation.
     */
    private static void invokeNoArgs(Object client, ObjectName target, String operation) throws Exception {
        Method m = client.getClass().getMethod("invoke", ObjectName.class, String.class, Object[].class, String[].class);
        m.invoke(client, target, operation, new Object[0], new String[0]);
    }

    /**
     * The signature array names java.lang.String so the server can pick the operation that takes
     * one String. The parameter and signature arrays must keep the same length.
     */
    private static void invokeStringArg(Object client, ObjectName target, String operation, String arg) throws Exception {
        Method m = client.getClass().getMethod("invoke", ObjectName.class, String.class, Object[].class, String[].class);
        m.invoke(client, target, operation, new Object[] { arg }, new String[] { "java.lang.String" });
    }

    /**
     * Logs, comma-separated, each operation name whose lowercase form contains restart, stop,
     * start, shutdown or container. For example, operations startAll and getState give
     * Ops(...)=startAll. Any failure becomes a WARN line instead of an exception.
     */
    private static void dumpOps(Object client, ObjectName on) {
        try {
            Method m = client.getClass().getMethod("getMBeanInfo", ObjectName.class);
            javax.management.MBeanInfo info = (javax.management.MBeanInfo) m.invoke(client, on);
            if (info == null || info.getOperations() == null) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            javax.management.MBeanOperationInfo[] ops = info.getOperations();
            for (int i = 0; i < ops.length; i++) {
                String name = ops[i].getName();
                String l = name.toLowerCase();
                if (l.contains("restart") || l.contains("stop") || l.contains("start") || l.contains("shutdown") || l.contains("container")) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(name);
                }
            }
            info("Ops(" + on + ")=" + (sb.length() == 0 ? "(keine lifecycle)" : sb.toString()));
        } catch (Throwable t) {
            warn("getMBeanInfo failed: " + rootOf(t).getMessage());
        }
    }

    /**
     * Without a trailing ",*" the pattern "*:ID=AGENT" matches names in any JMX domain whose only
     * key is ID=AGENT. Callers filter the result by domain themselves.
     */
    private static Set<?> queryAgents(Object client) throws Exception {
        return (Set<?>) client.getClass()
            .getMethod("queryNames", ObjectName.class, javax.management.QueryExp.class)
            .invoke(client, new ObjectName("*:ID=AGENT"), null);
    }

    /**
     * First queries the exact name, for example Dom.Ct1:ID=AGENT. Since that match is case
     * sensitive, it then scans all agents for a container part equal to the name ignoring case. If
     * both fail, the unmatched pattern is returned, so later invocations target a name that was
     * not found and fail there.
     */
    private static ObjectName resolveAgentObjectName(Object client, String domain, String container) throws Exception {
        ObjectName pattern = new ObjectName(domain + "." + container + ":ID=AGENT");
        @SuppressWarnings("unchecked")
        Set<ObjectName> hits = (Set<ObjectName>) client.getClass()
            .getMethod("queryNames", ObjectName.class, javax.management.QueryExp.class)
            .invoke(client, pattern, null);
        if (hits != null && !hits.isEmpty()) {
            return hits.iterator().next();
        }
        Set<?> agents = queryAgents(client);
        if (agents != null) {
            Iterator<?> it = agents.iterator();
            while (it.hasNext()) {
                ObjectName on = (ObjectName) it.next();
                String cn = extractContainer(on, domain);
                if (cn != null && cn.equalsIgnoreCase(container)) {
                    return on;
                }
            }
        }
        return pattern;
    }

    /**
     * Returns the part of the JMX domain after "<domain>.", with the prefix matched ignoring case.
     * For example, domain "dom" and ObjectName domain "Dom.Ct1" give "Ct1". A blank domain or a
     * name outside it gives null. A JMX domain equal to the prefix alone gives an empty string,
     * not null.
     */
    private static String extractContainer(ObjectName name, String domain) {
        if (name == null || isBlank(domain)) {
            return null;
        }
        String d = name.getDomain();
        if (d == null) {
            return null;
        }
        String prefix = domain + ".";
        if (d.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return d.substring(prefix.length());
        }
        return null;
    }

    /**
     * Drops everything up to and including the first dot, so "Dom.Ct1.X" becomes "Ct1.X". A name
     * without a dot, or whose only dot comes last as in "Ct1.", is returned unchanged, and null
     * becomes an empty string.
     */
    private static String shortContainer(String container) {
        if (container == null) {
            return "";
        }
        int dot = container.indexOf('.');
        if (dot >= 0 && dot < container.length() - 1) {
            return container.substring(dot + 1);
        }
        return container;
    }

    /**
     * Returns "?" when getStateString is missing, fails or returns null, so logging the state
     * never breaks the proxy path.
     */
    private static String safeState(Object proxy) {
        try {
            Object state = proxy.getClass().getMethod("getStateString").invoke(proxy);
            return state == null ? "?" : String.valueOf(state);
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Tests the message for "unbounded" ignoring case. A null throwable or a null message counts
     * as no match.
     */
    private static boolean isUnbounded(Throwable t) {
        String msg = t == null ? null : t.getMessage();
        String m = msg == null ? "" : msg.toLowerCase();
        return m.indexOf("unbounded") >= 0;
    }

    /**
     * Uses the same cause walk as main and stops at a cause that refers to itself.
     */
    private static Throwable rootOf(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root == null ? t : root;
    }

    private static void info(String msg) {
        System.out.println("INFO:" + msg);
        System.out.flush();
    }

    private static void warn(String msg) {
        System.out.println("WARN:" + msg);
        System.out.flush();
    }

    /**
     * Writes to stderr and ends the JVM with status 2. Code after the call does not run, and
     * neither do enclosing finally blocks.
     */
    private static void fail(String msg) {
        System.err.println("ERROR:" + msg);
        System.err.flush();
        System.exit(2);
    }

    /**
     * A string of whitespace only counts as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Holds the command-line values. Fields stay null when an option is absent, and timeoutSec
     * defaults to 120.
     */
    private static final class Args {
        String command;
        String domain;
        String url;
        String user;
        String password;
        String container;
        int timeoutSec = 120;

        /**
         * The first argument is the command, lowercased, so PING also works. Each later token
         * starting with -- takes the next token as its value, even when the option is unknown.
         * Other tokens, and a trailing option without a value, are skipped. A repeated option
         * overwrites the earlier value.
         */
        static Args parse(String[] argv) {
            Args r = new Args();
            if (argv == null || argv.length == 0) {
                return r;
            }
            r.command = argv[0].toLowerCase();
            for (int i = 1; i < argv.length; i++) {
                String o = argv[i];
                if (o.startsWith("--") && i + 1 < argv.length) {
                    String v = argv[++i];
                    if ("--domain".equals(o)) r.domain = v;
                    else if ("--url".equals(o)) r.url = v;
                    else if ("--user".equals(o)) r.user = v;
                    else if ("--password".equals(o)) r.password = v;
                    else if ("--container".equals(o)) r.container = v;
                    else if ("--timeout".equals(o)) {
                        // A non-numeric timeout keeps the previous value, 120 by default.
                        try {
                            r.timeoutSec = Integer.parseInt(v);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // When --password is missing or blank, the ESB_SONIC_PASSWORD environment variable is
            // used if it is set and non-blank. Otherwise the password stays as parsed, and connect
            // sends an empty string for null.
            if (isBlank(r.password)) {
                String fromEnv = System.getenv("ESB_SONIC_PASSWORD");
                if (!isBlank(fromEnv)) {
                    r.password = fromEnv;
                }
            }
            return r;
        }
    }
}
