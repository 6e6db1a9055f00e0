/*
 * Reads the tenant registry client's settings from SysConfig on every call and keeps no values of
 * its own. Each getter builds its key from one shared prefix plus a fixed suffix and passes a
 * default, so unset numbers fall back to the constants below, booleans to false and strings to an
 * empty string. Only the endpoint list is parsed: the raw value loses its outer brackets and is
 * then handed to StringList.
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.jfrog.common.StringList;

public class TenantRegistryClientConfigurationImpl implements TenantRegistryClientConfiguration {
    /**
     * Full key prefix: for a multiTenantPrefix of "mt." it is "mt.tenantRegistryClient.", so
     * endpoints are read from "mt.tenantRegistryClient.endpoints".
     */
    private final String tenantRegistryClientPrefix;
    private static final long DEFAULT_DIAL_TIMEOUT_SEC = Duration.ofSeconds(10).toSeconds();
    private static final long DEFAULT_REQUEST_TIMEOUT_SEC = Duration.ofSeconds(30).toSeconds();
    /**
     * Defaults are kept as seconds, so six hours gives 21600, while the keepalive defaults below
     * come to 3600 and 60.
     */
    private static final long DEFAULT_CACHE_EXPIRATION_SECS = Duration.ofHours(6).toSeconds();
    private static final long DEFAULT_RETRY_MAX_CONNECTION_SECS = Duration.ofSeconds(5).toSeconds();
    private static final long DEFAULT_CONNECTION_TIMEOUT_SECS = Duration.ofSeconds(5).toSeconds();
    private static final long DEFAULT_KEEPALIVE_TIME_SECS = Duration.ofHours(1).toSeconds();
    private static final long DEFAULT_KEEPALIVE_TIMEOUT_SECS = Duration.ofMinutes(1).toSeconds();
    private final SysConfig sysConfig;

    public TenantRegistryClientConfigurationImpl(SysConfig sysConfig, String multiTenantPrefix) {
        this.sysConfig = sysConfig;
        // The caller's prefix is joined as is, with no separator added, so it must already end
        // with one for the keys to stay dotted.
        this.tenantRegistryClientPrefix = multiTenantPrefix + "tenantRegistryClient.";
    }

    @Override
    public List<String> getEndpoints() {
        // An absent key yields an empty immutable list rather than null.
        Optional<String> optionalEndpoints = this.sysConfig.get(this.tenantRegistryClientPrefix + "endpoints");
        if (optionalEndpoints.isEmpty()) {
            return List.of();
        }
        // The stored value must be at least two characters long, with brackets as its first and
        // last characters; "[a,b]" becomes "a,b" before StringList receives it.
        String endpoints = optionalEndpoints.get();
        // Removing the brackets from the value of endpoints coming from SysConfig.
        return new StringList(endpoints.substring(1, endpoints.length() - 1));
    }

    @Override
    public long getDialTimeoutSecs() {
        return this.sysConfig.getLong(this.tenantRegistryClientPrefix + "dialTimeoutSecs", DEFAULT_DIAL_TIMEOUT_SEC);
    }

    @Override
    public long getRequestTimeoutSecs() {
        return this.sysConfig.getLong(this.tenantRegistryClientPrefix + "requestTimeoutSecs",
                DEFAULT_REQUEST_TIMEOUT_SEC);
    }

    @Override
    public long getCacheExpirationSecs() {
        return this.sysConfig.getLong(this.tenantRegistryClientPrefix + "cacheExpirationSecs",
                DEFAULT_CACHE_EXPIRATION_SECS);
    }

    @Override
    public long getRetryMaxDuration() {
        return this.sysConfig.getLong(this.tenantRegistryClientPrefix + "retryMaxDuration",
                DEFAULT_RETRY_MAX_CONNECTION_SECS);
    }

    @Override
    public long getConnectionTimeout() {
        // The key suffix here is "connectTimeout", not "connectionTimeout", despite the method's
        // name.
        return this.sysConfig.getLong(this.tenantRegistryClientPrefix + "connectTimeout",
                DEFAULT_CONNECTION_TIMEOUT_SECS);
    }

    @Override
    public long getKeepaliveTime() {
        return this.sysConfig.getLong(this.tenantRegistryClientPrefix + "keepaliveTime",
                DEFAULT_KEEPALIVE_TIME_SECS);
    }

    @Override
    public long getKeepaliveTimeout() {
        return this.sysConfig.getLong(this.tenantRegistryClientPrefix + "keepaliveTimeout",
                DEFAULT_KEEPALIVE_TIMEOUT_SECS);
    }

    @Override
    public boolean getRequireSslContext() {
        // Both boolean flags default to false when the key is unset, so the extra SSL context and
        // waiting for readiness are opt-in.
        return this.sysConfig.getBoolean(this.tenantRegistryClientPrefix + "requireSslContext", false);
    }

    @Override
    public boolean getWaitForReady() {
        return this.sysConfig.getBoolean(this.tenantRegistryClientPrefix + "waitForReady", false);
    }

    @Override
    public String getNamespace() {
        // String settings, including certificates and credentials, default to an empty string
        // rather than null when unset.
        return this.sysConfig.get(this.tenantRegistryClientPrefix + "namespace", "");
    }

    @Override
    public String getCaCert() {
        return this.sysConfig.get(this.tenantRegistryClientPrefix + "caCert", "");
    }

    @Override
    public String getClientKey() {
        return this.sysConfig.get(this.tenantRegistryClientPrefix + "clientKey", "");
    }

    @Override
    public String getClientCert() {
        return this.sysConfig.get(this.tenantRegistryClientPrefix + "clientCert", "");
    }

    @Override
    public String getUsername() {
        return this.sysConfig.get(this.tenantRegistryClientPrefix + "username", "");
    }

    @Override
    public String getPassword() {
        return this.sysConfig.get(this.tenantRegistryClientPrefix + "password", "");
    }
}
