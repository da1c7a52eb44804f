/*
 * Keys of the JVM system properties in which OqsLocalContainer publishes the started engine's
 * host, mapped port, network alias and in-network port.
 */
package com.calnelor.integration.test.utils.localization.constant;

public class LocalConstant {
    public static final String OQS_LOCAL_HOST = "OQS_LOCAL_HOST";
    public static final String OQS_LOCAL_ALIAS = "OQS_LOCAL_ALIAS";
    public static final String OQS_LOCAL_PORT = "OQS_LOCAL_PORT";
    public static final String OQS_LOCAL_ALIAS_PORT = "OQS_LOCAL_ALIAS_PORT";
}
