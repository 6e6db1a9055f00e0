package com.jalrenor.commons.multitenantinfra.configuration;

import java.util.List;

/**
 * API for configurations for TenantRegistryClient.
 */
public interface TenantRegistryClientConfiguration {

    /**
     * List of endpoints for the tenant registry service.
     *
     * @return A list of available endpoints to connect to the Tenant Registry Service.
     */
    List<String> getEndpoints();

    /**
     * Seconds. The implementation returns 10 when no value is configured.
     */
    long getDialTimeoutSecs();

    /**
     * Seconds. The implementation returns 30 when no value is configured.
     */
    long getRequestTimeoutSecs();

    /**
     * Seconds. The implementation defaults to 6 hours, which is 21600.
     */
    long getCacheExpirationSecs();

    /**
     * Unlike its neighbours, the name carries no unit. The implementation's default of 5 comes
     * from a constant named in seconds.
     */
    long getRetryMaxDuration();

    /**
     * Connection timeout to configure network connection
     */
    long getConnectionTimeout();

    /**
     * Amount of time in seconds to wait before sending a KEEPALIVE ping to server.
     *
     * @return The configured duration of time between each KEEPALIVE ping to the server
     */
    long getKeepaliveTime();

    /**
     * Duration in seconds of the time without read activity after the KEEPALIVE ping is sent before the connection is closed.
     *
     * @return The time in seconds configured for the KEEPALIVE time-out for the client
     */
    long getKeepaliveTimeout();

    /**
     * Configures if the client require extra SSL certificates for connection
     *
     * @return Bool value configuration if it requires extra SSL certificates
     */
    boolean getRequireSslContext();

    /**
     * Configures if the client waits for the tenant registry server to become reachable.
     *
     * @return True if the client wait for tenant registry become available, otherwise error
     */
    boolean getWaitForReady();

    /**
     * Get the namespace where the agents are running
     *
     * @return Namespace as String
     */
    String getNamespace();

    /**
     * Get the CA Certificate
     *
     * @return CA Certificate
     */
    String getCaCert();

    /**
     * Get the Client Key
     *
     * @return Client Key
     */
    String getClientKey();

    /**
     * Get the Client Certificate
     *
     * @return Client Certificate
     */
    String getClientCert();

    /**
     * Get the username for basic auth
     *
     * @return The username in basic auth which is used to authenticate client to server
     */
    String getUsername();

    /**
     * Get the password for basic auth
     *
     * @return The password in basic auth which used to authenticate client to server
     */
    String getPassword();
}
