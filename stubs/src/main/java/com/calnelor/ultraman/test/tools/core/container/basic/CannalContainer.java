/*
 * Stand-in for the maker's test-tools library, which no registry serves: called members only.
 */
package com.calnelor.ultraman.test.tools.core.container.basic;

import com.calnelor.ultraman.test.tools.core.common.AbstractContainerExtension;
import com.calnelor.ultraman.test.tools.core.common.Global;

import java.util.Properties;

import org.testcontainers.containers.GenericContainer;

public class CannalContainer extends AbstractContainerExtension {

    @Override
    protected String getName() {
        return "CANNAL_CONTAINER";
    }

    @Override
    protected GenericContainer setupContainer(Properties properties) {
        GenericContainer<?> container = new GenericContainer<>("canal/canal-server:v1.1.5")
                .withNetwork(Global.NETWORK)
                .withNetworkAliases("canal")
                .withEnv("canal.instance.master.address",
                        properties.getProperty("MYSQL_ALIAS") + ":" + properties.getProperty("MYSQL_ALIAS_PORT"))
                .withExposedPorts(11111);
        container.start();
        return container;
    }
}
