/*
 * Stand-in for the maker's test-tools library, which no registry serves: called members only.
 */
package com.calnelor.ultraman.test.tools.core.common;

import org.testcontainers.containers.Network;

public class Global {
    public static final Network NETWORK = Network.newNetwork();
}
