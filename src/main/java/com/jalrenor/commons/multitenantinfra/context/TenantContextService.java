package com.jalrenor.commons.multitenantinfra.context;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

/**
 * A thread safe service for managing tenant context
 */
@Slf4j
public class TenantContextService {
    private static final String TENANT_ID_KEY = "tenantid";

    /**
     * Threads started while a context is set begin with the same TenantContext reference. Later
     * set or clear calls in either thread do not reach the other.
     */
    private final ThreadLocal<TenantContext> tenantContext = new InheritableThreadLocal<>();

    /**
     * Get the current tenant context for this thread, this method is thread safe
     *
     * @return tenant context
     * @throws TenantRegistryException if tenant context is null
     */
    public TenantContext getTenantContext() throws TenantRegistryException {
        Optional<TenantContext> optionalTenantContext = getOptionalTenantContext();
        // Throws rather than returning null. Use getOptionalTenantContext where absence is
        // expected.
        return optionalTenantContext.orElseThrow(() -> new TenantRegistryException("Tenant context is missing"));
    }

    /**
     * Get the current tenant context for this thread, this method is thread safe
     *
     * @return tenant context
     */
    public Optional<TenantContext> getOptionalTenantContext() {
        return Optional.ofNullable(tenantContext.get());
    }

    /**
     * Set the current tenant context, this method is thread safe
     *
     * @param tenantContext The tenant context object
     */
    public void setTenantContext(TenantContext tenantContext) {
        // tenantContext must not be null. Otherwise getTenantId throws after the thread-local has
        // already been set, leaving the two out of step.
        log.debug("Set tenant context: {}", tenantContext);
        this.tenantContext.set(tenantContext);
        // The MDC is per thread too, so log lines from this thread carry the tenant id under
        // "tenantid".
        MDC.put(TENANT_ID_KEY, tenantContext.getTenantId());
    }

    /**
     * Clear the current tenant context, this method is thread safe
     */
    public void clearTenantContext() {
        TenantContext currentContext = this.tenantContext.get();
        // Nothing happens when no context is set, so repeated calls are allowed. The MDC entry is
        // removed only when a context was present.
        if (currentContext != null) {
            log.debug("Remove tenant context id: {}", currentContext.getTenantId());
            this.tenantContext.remove();
            MDC.remove(TENANT_ID_KEY);
        }
    }
}
