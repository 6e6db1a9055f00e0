/*
 * Test helper that builds registry settings and services the way callers do, and writes etcd keys
 * in the layout the registry reads. Keys start with "cells.<cell>.tenants.<tenant>.", followed by
 * "system.shared.<name>" for the five mandatory keys or "access.keys.<name>" for certificates.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.sysconf.SysConfig;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.options.DeleteOption;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Writes keys to the plain etcd server that test.sh starts, and joins a service as a user does.
 */
final class RegistryTestSupport {
    static final String PREFIX = "mt.";
    static final List<String> MANDATORY_KEYS = List.of("security.masterKey", "security.joinKey", "jfrogUrl",
            "database.username", "database.schema");
    /**
     * One client shared by every test, built when the class loads and never closed.
     */
    private static final Client ETCD = Client.builder().endpoints("http://127.0.0.1:2379").build();

    private RegistryTestSupport() {
    }

    static Map<String, String> settings(String cellId) {
        // A mutable HashMap, so tests can drop or override entries before they build a service.
        Map<String, String> settings = new HashMap<>();
        settings.put(PREFIX + "enabled", "true");
        settings.put(PREFIX + "cellId", cellId);
        settings.put(PREFIX + "tenantRegistryClient.endpoints", "[http://127.0.0.1:2379]");
        return settings;
    }

    static TenantRegistryService service(Map<String, String> settings) throws SSLException {
        // SysConfig copies the map, so changing the settings later needs a new service.
        return new TenantRegistryService(new MultiTenantConfigurationImpl(new SysConfig(settings), PREFIX));
    }

    static String mandatoryKey(String cellId, String tenantId, String name) {
        // For example, mandatoryKey("svc", "t1", "database.schema") gives
        // "cells.svc.tenants.t1.system.shared.database.schema".
        return "cells." + cellId + ".tenants." + tenantId + ".system.shared." + name;
    }

    static String certificateKey(String cellId, String tenantId, String name) {
        return "cells." + cellId + ".tenants." + tenantId + ".access.keys." + name;
    }

    /**
     * Puts the tenant's five mandatory keys, each holding "tenantId:name".
     */
    static void putTenant(String cellId, String tenantId) throws Exception {
        for (String name : MANDATORY_KEYS) {
            // A value such as "t1:database.schema" lets a test tell which key each context field
            // was read from.
            put(mandatoryKey(cellId, tenantId, name), tenantId + ":" + name);
        }
    }

    static void put(String key, String value) throws Exception {
        // Waiting on the future makes the write finish before the caller goes on, so a following
        // read or watch sees it.
        ETCD.getKVClient().put(bytes(key), bytes(value)).get();
    }

    static void delete(String key) throws Exception {
        ETCD.getKVClient().delete(bytes(key)).get();
    }

    static void deletePrefix(String prefix) throws Exception {
        // Removes every key that starts with the prefix; callers end the prefix with a dot so that
        // cleaning cell "svc" doesn't also clear "svc0".
        ETCD.getKVClient().delete(bytes(prefix), DeleteOption.newBuilder().isPrefix(true).build()).get();
    }

    private static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }
}
