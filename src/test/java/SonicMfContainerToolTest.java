import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import com.sonicsw.mf.jmx.client.JMSConnectorAddress;
import com.sonicsw.mf.jmx.client.JMSConnectorClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the tool in a child JVM, as its users do, against the stand-in domain manager. */
class SonicMfContainerToolTest {

    private static String url;

    @BeforeAll
    static void startDomainManager() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DomainManagerStandIn.main(new String[] { "--port", String.valueOf(port), "--domain", "Domain1",
            "--user", "Administrator", "--password", "secret", "--containers", "Broker1,ESB1" });
        url = "tcp://localhost:" + port;
    }

    /**
     * Returns the exit code as a string, then standard output, then standard error; a null
     * password means the child sees no ESB_SONIC_PASSWORD at all.
     */
    private static String[] run(String password, String... args) throws Exception {
        // The child uses this JVM's own java binary and class path, so it loads the same stub SDK
        // classes as the test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "SonicMfContainerTool"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Removed first so that a value inherited from the shell running the tests cannot feed a
        // password to cases that pass none.
        pb.environment().remove("ESB_SONIC_PASSWORD");
        if (password != null) {
            pb.environment().put("ESB_SONIC_PASSWORD", password);
        }
        // Output goes to files instead of pipes, so a child writing a lot cannot block on a full
        // pipe while waitFor is waiting.
        File out = File.createTempFile("tool", ".out");
        File err = File.createTempFile("tool", ".err");
        Process p = pb.redirectOutput(out).redirectError(err).start();
        // Bounds the wait at 60 seconds; exitValue would throw on a process that is still running.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "tool did not end");
        return new String[] { String.valueOf(p.exitValue()),
            new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
            new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8) };
    }

    /**
     * Passes the password as an option, so these calls never depend on the environment variable;
     * any extra arguments follow the fixed ones.
     */
    private static String[] tool(String command, String... more) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(command, "--domain", "Domain1", "--url", url,
            "--user", "Administrator", "--password", "secret"));
        args.addAll(Arrays.asList(more));
        return run(null, args.toArray(new String[0]));
    }

    /**
     * A failing tool exits with 2 and writes "ERROR:" followed by the message to standard error;
     * both streams are shown if the code check fails.
     */
    private static void assertFails(String[] r, String error) {
        assertEquals("2", r[0], r[1] + r[2]);
        assertTrue(r[2].startsWith("ERROR:" + error), r[2]);
    }

    @Test
    void pingCountsTheDomainsAgents() throws Exception {
        String[] r = tool("ping");
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].contains("OK:MfApiPing domain=Domain1 agents=3\n"), r[1]);
    }

    @Test
    void listPrintsTheContainers() throws Exception {
        String[] r = tool("list");
        assertEquals("0", r[0], r[2]);
        // Wrapping each name in newlines makes it match only a whole line, so a name that appears
        // inside a longer line does not count.
        for (String line : new String[] { "DomainManager", "Broker1", "ESB1", "OK:List count=3" }) {
            assertTrue(r[1].contains("\n" + line + "\n"), r[1]);
        }
    }

    @Test
    void restartRestartsARunningContainerAndBringsAStoppedOneBackThroughTheDomainManager() throws Exception {
        String[] r = tool("restart", "--container", "Broker1");
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].contains("OK:RestartInvoked method=MBean.restart container=Broker1 domain=Domain1\n"), r[1]);
        assertTrue(tool("list")[1].contains("\nBroker1\n"));

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("ConnectionURLs", url);
        env.put("DefaultUser", "Administrator");
        env.put("DefaultPassword", "secret");
        JMSConnectorClient client = new JMSConnectorClient();
        client.connect(new JMSConnectorAddress(env), 5000);
        client.invoke(new ObjectName("Domain1.Broker1:ID=AGENT"), "stop", new Object[0], new String[0]);
        client.disconnect();
        assertFalse(tool("list")[1].contains("\nBroker1\n"));
        // The container is given with its domain prefix, yet the expected output reports
        // container=Broker1. The call to restartContainer registers the agent again, which
        // restores the state the other tests rely on.
        r = tool("restart", "--container", "Domain1.Broker1");
        assertEquals("0", r[0], r[2]);
        assertTrue(r[1].contains("OK:RestartInvoked method=DomainManager.restartContainer container=Broker1 domain=Domain1\n"), r[1]);
        assertTrue(tool("list")[1].contains("\nBroker1\n"));
    }

    @Test
    void argumentChecksFailBeforeConnecting() throws Exception {
        // With no arguments at all the tool prints its usage; each of the next three calls leaves
        // out one of domain, url or user.
        assertFails(run(null), "Usage:");
        assertFails(run(null, "ping", "--url", url, "--user", "Administrator"), "domain, url und user");
        assertFails(run(null, "ping", "--domain", "Domain1", "--user", "Administrator"), "domain, url und user");
        assertFails(run(null, "ping", "--domain", "Domain1", "--url", url), "domain, url und user");
        assertFails(tool("restart"), "restart erfordert --container");
    }

    @Test
    void passwordComesFromTheEnvironmentWhenNotGiven() throws Exception {
        String[] r = run("secret", "ping", "--domain", "Domain1", "--url", url, "--user", "Administrator");
        assertEquals("0", r[0], r[2]);
    }

    @Test
    void wrongPasswordUnknownContainerAndOtherDomainFail() throws Exception {
        assertFails(run(null, "ping", "--domain", "Domain1", "--url", url, "--user", "Administrator", "--password", "wrong"),
            "java.lang.SecurityException");
        assertFails(tool("restart", "--container", "Nope"), "Kein Neustart-Weg funktioniert");
        assertFails(run(null, "restart", "--domain", "Domain2", "--url", url, "--user", "Administrator", "--password", "secret",
            "--container", "Broker1"), "Kein Neustart-Weg funktioniert");
    }
}
