/*
 * Stand-in for the maker's test-tools library, which no registry serves: called members only.
 */
package com.calnelor.ultraman.test.tools.core.container.basic;

import com.calnelor.ultraman.test.tools.core.common.AbstractContainerExtension;
import com.calnelor.ultraman.test.tools.core.common.Global;

import java.util.Properties;

import org.testcontainers.containers.GenericContainer;

public class ManticoreSearchContainer extends AbstractContainerExtension {

    @Override
    protected String getName() {
        return "MANTICORE_SEARCH_CONTAINER";
    }

    @Override
    protected GenericContainer setupContainer(Properties properties) {
        GenericContainer<?> container = new GenericContainer<>("manticoresearch/manticore:3.5.4")
                .withNetwork(Global.NETWORK)
                .withNetworkAliases("manticoreSearch")
                .withExposedPorts(9306);
        container.start();
        System.setProperty("SEARCH_JDBC_URL", "jdbc:mysql://manticoreSearch:9306/");
        return container;
    }
}
