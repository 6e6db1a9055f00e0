package com.jalrenor.commons.multitenantinfra.configuration;

/**
 * API for the multi-tenancy configuration.
 */
public interface MultiTenantConfiguration {

    /**
     * Whether multi-tenancy is enabled.
     *
     * @return True when the tenant registry client should be created
     */
    boolean getEnabled();

    /**
     * The id of the cell whose tenants this service reads.
     *
     * @return The cell id
     */
    String getCellId();

    /**
     * The configuration of the tenant registry client.
     *
     * @return The tenant registry client configuration
     */
    TenantRegistryClientConfiguration getTenantRegistryClientConfiguration();
}
