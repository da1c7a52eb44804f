/*
 * Starts the OQS engine image as a Testcontainers container on the shared Global.NETWORK and
 * publishes how to reach it. Its database and Redis settings come from system properties read at
 * start-up, and its configuration files are mounted read-only from the classpath. Once it is
 * listening, its host, mapped port, alias and alias port are written back as system properties
 * under the LocalConstant keys.
 */
package com.calnelor.integration.test.utils.localization.container;

import com.calnelor.integration.test.utils.localization.constant.LocalConstant;
import com.calnelor.ultraman.test.tools.core.common.AbstractContainerExtension;
import com.calnelor.ultraman.test.tools.core.common.Global;

import java.time.Duration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testcontainers.containers.BindMode;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.wait.strategy.Wait;

public class OqsLocalContainer extends AbstractContainerExtension {
    private static final Logger LOGGER = LoggerFactory.getLogger(OqsLocalContainer.class);
    private static final String USE_VERSION ="2021.6.22-151457-hotfix-1-2-0-negative-number-and-eq";

    @Override
    protected String getName() {
        return "OQS_LOCAL_CONTAINER";
    }

    @Override
    protected GenericContainer setupContainer(Properties properties) {
        GenericContainer<?> oqsContainer = new GenericContainer("registry.example/ultraman-xplat-metadata/oqs-engine:"+USE_VERSION)
                .withNetwork(Global.NETWORK)
                .withNetworkAliases("oqsengineLocal")
                .withExposedPorts(8086,8090)
                .withEnv("WRITE_JDBC_URL",System.getProperty("WRITE_JDBC_URL"))
                .withEnv("SEARCH_JDBC_URL",System.getProperty("SEARCH_JDBC_URL"))
                .withEnv("master_JDBC_URL"
                        ,String.format("jdbc:mysql://%s:%s/oqsengine"
                                , System.getProperty("MYSQL_ALIAS")
                                , System.getProperty("MYSQL_ALIAS_PORT")))
                .withEnv("REDIS_HOST", System.getProperty("REDIS_ALIAS"))
                .withEnv("REDIS_PORT", System.getProperty("REDIS_ALIAS_PORT"))
                .withClasspathResourceMapping("oqsengine-ds.conf", "/xplat/oqsengine-ds.conf", BindMode.READ_ONLY)
                .withClasspathResourceMapping("application-local.yaml", "/xplat/application.yml", BindMode.READ_ONLY)
                .withClasspathResourceMapping("/local/15_2_0.json", "/xplat/15_2_0.json", BindMode.READ_ONLY)
                .waitingFor(Wait.forListeningPort().withStartupTimeout(Duration.ofSeconds(180)));

        // start returns only after the wait strategy is met, so the properties set below describe
        // a listening engine; output is followed afterwards and logged line by line.
        oqsContainer.start();
        oqsContainer.followOutput(outputFrame -> LOGGER.info(outputFrame.getUtf8String()));

        System.setProperty(LocalConstant.OQS_LOCAL_HOST,oqsContainer.getContainerIpAddress());
        // getFirstMappedPort is the host port mapped to 8086, the first exposed port, while the
        // alias port published below is 8090 inside the network, so host callers and callers on
        // the network reach different container ports.
        System.setProperty(LocalConstant.OQS_LOCAL_PORT,oqsContainer.getFirstMappedPort().toString());
        System.setProperty(LocalConstant.OQS_LOCAL_ALIAS,"oqsengineLocal");
        System.setProperty(LocalConstant.OQS_LOCAL_ALIAS_PORT,"8090");
        LOGGER.info("Start Redis server.({}:{})", oqsContainer.getContainerIpAddress(), oqsContainer.getFirstMappedPort());
        return oqsContainer;
    }
}
