/*
 * Stand-in for the maker's test-tools library, which no registry serves: called members only.
 */
package com.calnelor.ultraman.test.tools.core.container.basic;

import com.calnelor.ultraman.test.tools.core.common.AbstractContainerExtension;
import com.calnelor.ultraman.test.tools.core.common.Global;

import java.util.Properties;

import org.testcontainers.containers.GenericContainer;

public class RedisContainer extends AbstractContainerExtension {

    @Override
    protected String getName() {
        return "REDIS_CONTAINER";
    }

    @Override
    protected GenericContainer setupContainer(Properties properties) {
        GenericContainer<?> container = new GenericContainer<>("redis:6.2")
                .withNetwork(Global.NETWORK)
                .withNetworkAliases("redis")
                .withExposedPorts(6379);
        container.start();
        System.setProperty("REDIS_ALIAS", "redis");
        System.setProperty("REDIS_ALIAS_PORT", "6379");
        return container;
    }
}
