/*
 * Checked exception raised when the tenant registry cannot be read or holds missing or incomplete
 * tenant data.
 */
package com.jalrenor.commons.multitenantinfra.exception;

/**
 * Exception related to tenants registry.
 *
 */
public class TenantRegistryException extends Exception {

    public TenantRegistryException(Throwable throwable) {
        super(throwable);
    }

    public TenantRegistryException(String message) {
        super(message);
    }
}
