/*
 * Checks that setting a tenant context both stores it and puts its tenant id in the SLF4J MDC
 * under "tenantid", and that clearing removes both.
 */
package com.jalrenor.commons.multitenantinfra.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class TenantContextServiceTest {

    @Test
    void keepsTheTenantAndItsMdcEntryUntilCleared() throws Exception {
        TenantContextService service = new TenantContextService();
        TenantContext context = TenantContext.builder().tenantId("t1").build();

        service.setTenantContext(context);
        assertSame(context, service.getTenantContext());
        // The MDC is per thread, so this read sees the entry only because setting it and reading
        // it both happen on the test thread.
        assertEquals("t1", MDC.get("tenantid"));

        service.clearTenantContext();
        assertNull(MDC.get("tenantid"));
        // After clearing, reading the context throws instead of returning null, so callers must
        // set a context first.
        TenantRegistryException e = assertThrows(TenantRegistryException.class, service::getTenantContext);
        assertEquals("Tenant context is missing", e.getMessage());
    }
}
