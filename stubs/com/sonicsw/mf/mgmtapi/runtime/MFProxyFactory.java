// Stand-in for the SonicMF SDK's MFProxyFactory, for tests and tries without the SDK; the user's
// own SDK jars replace it at run time. Its agent proxy carries each call out on the agent's MBean.
package com.sonicsw.mf.mgmtapi.runtime;

import javax.management.ObjectName;

import com.sonicsw.mf.jmx.client.JMSConnectorClient;

public final class MFProxyFactory {

    private MFProxyFactory() {
    }

    public static AgentProxy createAgentProxy(JMSConnectorClient client, ObjectName agent) {
        return new AgentProxy(client, agent);
    }

    public static final class AgentProxy {
        private final JMSConnectorClient client;
        private final ObjectName agent;

        AgentProxy(JMSConnectorClient client, ObjectName agent) {
            this.client = client;
            this.agent = agent;
        }

        public void stop() throws Exception {
            client.invoke(agent, "stop", new Object[0], new String[0]);
        }

        public void restart() throws Exception {
            client.invoke(agent, "restart", new Object[0], new String[0]);
        }

        public void shutdown() throws Exception {
            client.invoke(agent, "shutdown", new Object[0], new String[0]);
        }

        public String getStateString() throws Exception {
            return String.valueOf(client.getAttribute(agent, "State"));
        }
    }
}
