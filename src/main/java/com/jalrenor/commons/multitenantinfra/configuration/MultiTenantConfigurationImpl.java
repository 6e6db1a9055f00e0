/*
 * Supplies multi-tenancy settings by reading SysConfig under a fixed key prefix; with prefix
 * "mt.", getCellId reads "mt.cellId".
 */
package com.jalrenor.commons.multitenantinfra.configuration;

import com.jalrenor.sysconf.SysConfig;

/**
 * Every getter reads SysConfig on each call. Keys take the form "<multiTenantPrefix><name>".
 */
public class MultiTenantConfigurationImpl implements MultiTenantConfiguration {
    private final SysConfig sysConfig;
    private final String multiTenantPrefix;

    public MultiTenantConfigurationImpl(SysConfig sysConfig, String multiTenantPrefix) {
        this.sysConfig = sysConfig;
        this.multiTenantPrefix = multiTenantPrefix;
    }

    @Override
    public boolean getEnabled() {
        // An absent key gives false, and Boolean.parseBoolean turns any text but "true" (in any
        // case) into false.
        return this.sysConfig.getBoolean(this.multiTenantPrefix + "enabled", false);
    }

    @Override
    public String getCellId() {
        return this.sysConfig.get(this.multiTenantPrefix + "cellId", "");
    }

    @Override
    public TenantRegistryClientConfiguration getTenantRegistryClientConfiguration() {
        // Builds a new object on each call, sharing this SysConfig and prefix.
        return new TenantRegistryClientConfigurationImpl(this.sysConfig, this.multiTenantPrefix);
    }
}
