/*
 * Checks, with the annotation on the class, that the local OQS environment is up and wired. The
 * host and port left in system properties must accept a TCP connection, and the alias properties
 * must hold fixed values. The engine container's environment must carry the MySQL, Redis and JDBC
 * addresses that other system properties record. oqsEngine() asks the Docker engine, through the
 * Testcontainers client, for the container whose image name contains "/oqs-engine:", and the
 * method-level test reuses it.
 */
package com.calnelor.integration.test.utils.localization.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.integration.test.utils.localization.constant.LocalConstant;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;

import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.testcontainers.DockerClientFactory;

@OqsLocalExtension
class OqsLocalExtensionTest {

    /** The one OQS engine container of the run, as the Docker engine knows it. */
    static InspectContainerResponse oqsEngine() {
        DockerClient client = DockerClientFactory.instance().client();
        List<Container> engines = client.listContainersCmd().exec().stream()
                .filter(container -> container.getImage().contains("/oqs-engine:"))
                .collect(Collectors.toList());
        // Exactly one match is required, so a run that starts a second engine fails here instead
        // of inspecting either one.
        assertEquals(1, engines.size());
        return client.inspectContainerCmd(engines.get(0).getId()).exec();
    }

    @Test
    void startsTheEnvironmentAndWiresTheEngine() throws Exception {
        try (Socket socket = new Socket(System.getProperty(LocalConstant.OQS_LOCAL_HOST),
                Integer.parseInt(System.getProperty(LocalConstant.OQS_LOCAL_PORT)))) {
            assertTrue(socket.isConnected());
        }
        assertEquals("oqsengineLocal", System.getProperty(LocalConstant.OQS_LOCAL_ALIAS));
        assertEquals("8090", System.getProperty(LocalConstant.OQS_LOCAL_ALIAS_PORT));

        // Entries come as NAME=value strings, so each check needs an exact entry; the whole list
        // is given as the failure message.
        List<String> env = List.of(oqsEngine().getConfig().getEnv());
        assertTrue(env.contains("master_JDBC_URL=jdbc:mysql://" + System.getProperty("MYSQL_ALIAS") + ":"
                + System.getProperty("MYSQL_ALIAS_PORT") + "/oqsengine"), env.toString());
        assertTrue(env.contains("REDIS_HOST=" + System.getProperty("REDIS_ALIAS")), env.toString());
        assertTrue(env.contains("REDIS_PORT=" + System.getProperty("REDIS_ALIAS_PORT")), env.toString());
        assertTrue(env.contains("WRITE_JDBC_URL=" + System.getProperty("WRITE_JDBC_URL")), env.toString());
        assertTrue(env.contains("SEARCH_JDBC_URL=" + System.getProperty("SEARCH_JDBC_URL")), env.toString());
    }
}
