/*
 * Exercises each listener type of TenantRegistryService against a live etcd cell. Each test
 * registers the shared recording listener, changes keys through RegistryTestSupport, and checks
 * which tenant ids were recorded. A fresh service is built before each test and every key of the
 * cell is removed after it, so tests don't see each other's keys.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.MANDATORY_KEYS;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.certificateKey;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.delete;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.deletePrefix;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.mandatoryKey;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.put;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.putTenant;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.service;
import static com.jalrenor.commons.multitenantinfra.registry.RegistryTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Listeners run on other threads and may hear a tenant more than once, so the tests wait for what
 * is heard within a bounded time and do not count it.
 */
class TenantRegistryListenerTest {
    private static final String CELL = "watch";
    /**
     * Upper bound on waiting for a tenant to be heard; a test fails only after this much time has
     * passed.
     */
    private static final long WAIT_MILLIS = 10_000;
    /**
     * Pause that lets a watch start after registration, and lets any unwanted notification arrive
     * before a test asserts that none came.
     */
    private static final long SETTLE_MILLIS = 1_000;

    /**
     * Takes nulls too, so a listener told of no tenant is seen.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> listener = this.heard::add;
    private TenantRegistryService service;

    @BeforeEach
    void createService() throws Exception {
        this.service = service(settings(CELL));
    }

    @AfterEach
    void removeKeys() throws Exception {
        deletePrefix("cells." + CELL + ".");
    }

    @Test
    void hearsTenantAddedOnceAllMandatoryKeysAreIn() throws Exception {
        this.service.registerListener(ListenerType.TENANT_ADDED, this.listener);
        Thread.sleep(SETTLE_MILLIS);
        // subList(0, 4) puts the first four mandatory keys and leaves out database.schema, so the
        // tenant is still incomplete and nothing may be heard yet.
        for (String name : MANDATORY_KEYS.subList(0, 4)) {
            put(mandatoryKey(CELL, "t1", name), "value");
        }
        Thread.sleep(SETTLE_MILLIS);
        assertEquals(List.of(), copyOfHeard());

        put(mandatoryKey(CELL, "t1", MANDATORY_KEYS.get(4)), "value");
        awaitHeard("t1");
    }

    @Test
    void hearsTenantDeletedButNotACertificateDeleted() throws Exception {
        // The tenant and its certificate exist before registration, so only the deletes below can
        // be heard.
        putTenant(CELL, "t1");
        put(certificateKey(CELL, "t1", "cert1"), "pem1");
        this.service.registerListener(ListenerType.TENANT_DELETED, this.listener);
        Thread.sleep(SETTLE_MILLIS);

        // Removing a single mandatory key is enough for the tenant to count as deleted.
        delete(mandatoryKey(CELL, "t1", "jfrogUrl"));
        awaitHeard("t1");
        // Emptied so the next check sees only what the certificate delete causes.
        this.heard.clear();

        delete(certificateKey(CELL, "t1", "cert1"));
        Thread.sleep(SETTLE_MILLIS);
        assertEquals(List.of(), copyOfHeard());
    }

    @Test
    void hearsTheTenantWhoseCellKeyChanged() throws Exception {
        this.service.registerListener(ListenerType.CELL_KEY_CHANGED, this.listener);
        // Only one of t5's five mandatory keys is written, so this listener hears changes to
        // incomplete tenants too.
        putUntilHeard(mandatoryKey(CELL, "t5", "jfrogUrl"), "t5");
    }

    @Test
    void hearsCertificatePutAndDeletedForEachRegisteredTenant() throws Exception {
        this.service.registerListener(ListenerType.CERTIFICATE_CHANGED, this.listener, "t1");
        putUntilHeard(certificateKey(CELL, "t1", "cert1"), "t1");
        this.heard.clear();

        delete(certificateKey(CELL, "t1", "cert1"));
        awaitHeard("t1");

        // The same listener is registered again for t2; a put of a t2 certificate must then be
        // heard as t2.
        this.service.registerListener(ListenerType.CERTIFICATE_CHANGED, this.listener, "t2");
        putUntilHeard(certificateKey(CELL, "t2", "cert1"), "t2");
    }

    /**
     * Puts the key again until the listener hears the tenant, since the watch starts a little
     * after registration.
     */
    private void putUntilHeard(String key, String tenantId) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!this.heard.contains(tenantId) && System.currentTimeMillis() < deadline) {
            put(key, "value");
            // Puts again every 200 ms, so there are at most about 50 puts within WAIT_MILLIS.
            Thread.sleep(200);
        }
        assertTrue(this.heard.contains(tenantId), "heard " + copyOfHeard());
    }

    private void awaitHeard(String tenantId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (!this.heard.contains(tenantId) && System.currentTimeMillis() < deadline) {
            // Only polls; unlike putUntilHeard it writes nothing, so the change must already have
            // been made while the watch was running.
            Thread.sleep(50);
        }
        assertTrue(this.heard.contains(tenantId), "heard " + copyOfHeard());
    }

    private List<String> copyOfHeard() {
        // Copying iterates the list, and a synchronizedList requires the caller to hold its lock
        // while iterating.
        synchronized (this.heard) {
            return new ArrayList<>(this.heard);
        }
    }
}
