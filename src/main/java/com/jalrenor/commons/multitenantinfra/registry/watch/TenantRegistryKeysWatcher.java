package com.jalrenor.commons.multitenantinfra.registry.watch;

import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.Watch;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Register listeners for events on the Tenant Registry keys. Possible events are:
 * 1) Changes in cell keys.
 * 2) Tenants added.
 * 3) Tenants deleted.
 * 4) Certificate added, changed or removed in a tenant.
 */
@Slf4j
public class TenantRegistryKeysWatcher {
    private final Watch watchClient;
    private final KV kvClient;
    private final String cellId;
    /**
     * Each watcher is null until its first registration and is then reused for every later
     * callback of that type. Certificate watchers are kept per tenant id.
     */
    private CellKeyWatcher cellKeyWatcher;
    private TenantAddedWatcher tenantAddedWatcher;
    private TenantDeletedWatcher tenantDeletedWatcher;
    private final Map<String, CertificateWatcher> certificateWatchers = new HashMap<>();

    /**
     * Every ListenerType has an entry, so register never gets null here. The lambdas read the
     * watcher fields only when called, so building them before the constructor body runs is fine.
     */
    private final Map<ListenerType, BiConsumer<Consumer<?>, String>> listenersMap = Map.of(
            ListenerType.CELL_KEY_CHANGED, registerCellKeyChangesListener(),
            ListenerType.TENANT_ADDED, registerTenantAddedListener(),
            ListenerType.TENANT_DELETED, registerTenantDeletedListener(),
            ListenerType.CERTIFICATE_CHANGED, registerCertificateListener()
    );

    /**
     * @param client jetcd client providing the watch and KV clients used by the watchers.
     */

    public TenantRegistryKeysWatcher(String cellId, Client client) {
        this.cellId = cellId;
        watchClient = client.getWatchClient();
        kvClient = client.getKVClient();
    }

    /**
     * tenantId is used only for CERTIFICATE_CHANGED. Callbacks receive a String tenant id, except
     * possibly certificate callbacks, whose argument type depends on CertificateWatcher.
     */
    public void register(@NonNull ListenerType type, @NonNull Consumer<?> callback, String tenantId) {
        listenersMap.get(type).accept(callback, tenantId);
    }

    private BiConsumer<Consumer<?>, String> registerCertificateListener() {
        return (callback, tenantId) -> {
            // Registrations for the same tenantId join that tenant's watcher.
            certificateWatchers.computeIfAbsent(tenantId,
                    id -> new CertificateWatcher(cellId, id, watchClient, kvClient)).register(callback);
        };
    }

    private BiConsumer<Consumer<?>, String> registerTenantDeletedListener() {
        return (callback, tenantId) -> {
            if (tenantDeletedWatcher == null) {
                tenantDeletedWatcher = new TenantDeletedWatcher(cellId, watchClient, kvClient);
            }
            tenantDeletedWatcher.register(callback);
        };
    }

    private BiConsumer<Consumer<?>, String> registerTenantAddedListener() {
        return (callback, tenantId) -> {
            if (tenantAddedWatcher == null) {
                tenantAddedWatcher = new TenantAddedWatcher(cellId, watchClient, kvClient);
            }
            tenantAddedWatcher.register(callback);
        };
    }

    private BiConsumer<Consumer<?>, String> registerCellKeyChangesListener() {
        return (callback, tenantId) -> {
            if (cellKeyWatcher == null) {
                cellKeyWatcher = new CellKeyWatcher(cellId, watchClient, kvClient);
            }
            cellKeyWatcher.register(callback);
        };
    }
}
