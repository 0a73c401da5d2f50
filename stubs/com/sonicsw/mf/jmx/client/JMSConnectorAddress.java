// Stand-in for the SonicMF SDK's JMSConnectorAddress, for tests and tries without the SDK; the
// user's own SDK jars replace it at run time. It only holds the connection settings.
package com.sonicsw.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {

    final Hashtable<?, ?> env;

    public JMSConnectorAddress(Hashtable<?, ?> env) {
        this.env = env;
    }
}
