/*
 * Checks the reads of TenantRegistryService against a live etcd: listing tenants, building one
 * context or all of them, looking up certificates, the disabled and incomplete-tenant errors, and
 * a connection with TLS and a password. Each test starts with two complete tenants, t1 and t2, in
 * cell "svc", two certificates for t1 and one key in a neighbouring cell, and all of these are
 * deleted afterwards.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.PREFIX;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.certificateKey;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.delete;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.deletePrefix;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.mandatoryKey;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.put;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.putTenant;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.service;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TenantRegistryServiceTest {
    private static final String CELL = "svc";
    /**
     * A cell whose id starts with CELL's.
     */
    private static final String OTHER_CELL = "svc0";
    private static final String TLS = "target/etcd-tls/";

    private TenantRegistryService service;

    @BeforeEach
    void putTenants() throws Exception {
        putTenant(CELL, "t1");
        putTenant(CELL, "t2");
        put(certificateKey(CELL, "t1", "cert1"), "pem1");
        put(certificateKey(CELL, "t1", "cert2"), "pem2");
        put(mandatoryKey(OTHER_CELL, "t9", "jfrogUrl"), "http://t9");
        this.service = service(settings(CELL));
    }

    @AfterEach
    void removeKeys() throws Exception {
        deletePrefix("cells." + CELL + ".");
        deletePrefix("cells." + OTHER_CELL + ".");
    }

    @Test
    void refusesWhenMultiTenancyIsOff() throws Exception {
        Map<String, String> settings = settings(CELL);
        // Without this key, getEnabled falls back to false.
        settings.remove(PREFIX + "enabled");
        // Building the service still succeeds; the refusal comes only from the call below.
        TenantRegistryService disabled = service(settings);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> disabled.getAllTenantIds(CELL));
        assertEquals("Multi tenant must be enabled in order to init client.", e.getMessage());
    }

    @Test
    void listsEachTenantOfTheCellOnly() throws Exception {
        // t9 lives under "cells.svc0.", which also begins with "cells.svc", so this checks that
        // the listing stops at the cell's own keys.
        assertEquals(Set.of("t1", "t2"), this.service.getAllTenantIds(CELL));
    }

    @Test
    void buildsOneTenantContext() throws Exception {
        // Only a tenant id is passed, so the cell is the one named in the service's settings.
        TenantContext context = this.service.getTenantContext("t1");
        assertEquals("t1", context.getTenantId());
        // Each expected value is putTenant's "tenantId:name" text, so it names the key the getter
        // reads; here the master key comes from security.masterKey.
        assertEquals("t1:security.masterKey", context.getTenantMasterKey());
        assertEquals("t1:security.joinKey", context.getTenantJoinKey());
        assertEquals("t1:jfrogUrl", context.getTenantJpdUrl());
        assertEquals("t1:database.username", context.getTenantUsername());
        assertEquals("t1:database.schema", context.getTenantSchema());
    }

    @Test
    void refusesMissingOrIncompleteTenant() throws Exception {
        TenantRegistryException missing = assertThrows(TenantRegistryException.class,
                () -> this.service.buildTenantContextForId(CELL, "nobody"));
        assertEquals("Tenant with id: nobody, doesn't exist", missing.getMessage());

        // Dropping one of the five keys makes the tenant incomplete, which gives a different
        // message from a tenant with no keys at all.
        delete(mandatoryKey(CELL, "t2", "security.joinKey"));
        TenantRegistryException incomplete = assertThrows(TenantRegistryException.class,
                () -> this.service.buildTenantContextForId(CELL, "t2"));
        assertEquals("Missing mandatory keys", incomplete.getMessage());
    }

    @Test
    void buildsEveryTenantContextOfTheCell() throws Exception {
        Map<String, TenantContext> contexts = this.service.buildTenantContexts(CELL);
        // The map is keyed by tenant id; t9 from the other cell is absent.
        assertEquals(Set.of("t1", "t2"), contexts.keySet());
        assertEquals("t2:database.schema", contexts.get("t2").getTenantSchema());
    }

    @Test
    void readsTenantCertificatesByName() {
        // Each certificate name is the last segment of its key, mapped to the stored text.
        assertEquals(Map.of("cert1", "pem1", "cert2", "pem2"), this.service.getTenantCertificates(CELL, "t1"));
    }

    @Test
    void connectsWithTlsAndPassword() throws Exception {
        Map<String, String> settings = settings("secure");
        String client = PREFIX + "tenantRegistryClient.";
        // A second etcd server listens with TLS on port 2381; the files under TLS are the CA, the
        // client certificate and the client key.
        settings.put(client + "endpoints", "[https://127.0.0.1:2381]");
        settings.put(client + "requireSslContext", "true");
        settings.put(client + "caCert", TLS + "ca.pem");
        settings.put(client + "clientCert", TLS + "client.pem");
        settings.put(client + "clientKey", TLS + "client.key");
        settings.put(client + "username", "root");
        settings.put(client + "password", "etcd-test-password");
        // This test writes nothing to that server, so the server must already hold tenant t1 in
        // cell "secure".
        assertEquals(Set.of("t1"), service(settings).getAllTenantIds("secure"));

        settings.put(client + "password", "wrong");
        // A new service is needed because SysConfig copied the map when the first service was
        // built.
        TenantRegistryService wrongPassword = service(settings);
        // The wrong password shows up as TenantRegistryException on the first read, not when the
        // service is built.
        assertThrows(TenantRegistryException.class, () -> wrongPassword.getAllTenantIds("secure"));
    }
}
