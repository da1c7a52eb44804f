/*
 * Stand-in for the maker's test-tools library, which no registry serves: called members only.
 */
package com.calnelor.ultraman.test.tools.core.container.basic;

import com.calnelor.ultraman.test.tools.core.common.AbstractContainerExtension;
import com.calnelor.ultraman.test.tools.core.common.Global;

import java.util.Properties;

import org.testcontainers.containers.GenericContainer;

public class MysqlContainer extends AbstractContainerExtension {

    @Override
    protected String getName() {
        return "MYSQL_CONTAINER";
    }

    @Override
    protected GenericContainer setupContainer(Properties properties) {
        GenericContainer<?> container = new GenericContainer<>("mysql:5.7")
                .withNetwork(Global.NETWORK)
                .withNetworkAliases("mysql")
                .withEnv("MYSQL_ROOT_PASSWORD", "root")
                .withEnv("MYSQL_DATABASE", "oqsengine")
                .withExposedPorts(3306);
        container.start();
        System.setProperty("MYSQL_ALIAS", "mysql");
        System.setProperty("MYSQL_ALIAS_PORT", "3306");
        return container;
    }
}
