/*
 * Checks that the annotation on one method, not on the class, sets the engine port property to the
 * host port that engine port 8086 is bound to.
 */
package com.calnelor.integration.test.utils.localization.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnelor.integration.test.utils.localization.constant.LocalConstant;
import com.github.dockerjava.api.model.ExposedPort;

import org.junit.jupiter.api.Test;

class OqsLocalExtensionOnMethodTest {

    @Test
    @OqsLocalExtension
    void annotatedMethodSeesTheSameEnvironment() {
        // oqsEngine() asserts that there is exactly one engine container, so this test also fails
        // if the method annotation starts a second one.
        String engineHostPort = OqsLocalExtensionTest.oqsEngine().getNetworkSettings().getPorts().getBindings()
                .get(ExposedPort.tcp(8086))[0].getHostPortSpec();
        assertEquals(engineHostPort, System.getProperty(LocalConstant.OQS_LOCAL_PORT));
    }
}
