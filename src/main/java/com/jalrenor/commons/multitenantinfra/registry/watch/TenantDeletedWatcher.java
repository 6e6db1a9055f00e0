/*
 * Reports tenants removed from a cell. Each delete under the cell prefix that names a tenant and
 * had a non-empty previous value is handled on a fresh single-thread executor. That task re-reads
 * the tenant's mandatory keys and calls every registered listener with the tenant id when a
 * mandatory field is now missing.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TenantDeletedWatcher extends WatcherBase {
    public TenantDeletedWatcher(String cellId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
    }

    @Override
    protected WatchOption getWatchOption() {
        // Puts are filtered out, and the previous key-value is needed to see whether the deleted
        // key held data.
        return WatchOption.newBuilder()
                .isPrefix(true)
                .withNoPut(true)
                .withPrevKV(true)
                .build();
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        events.forEach(event -> {
            String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
            // Only deletes of keys that name a tenant and held a non-empty value count.
            if (tenantId != null && !isNewKeyValue(event.getPrevKV())) {
                // Handle the event off the watch callback thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    List<KeyValue> keyValues = TenantRegistryUtils.getMandatoryKeyValuesForTenantId(kvClient, cellId,
                            tenantId);
                    // This is the inverse of the added check. Deleting several of a tenant's
                    // mandatory keys one by one can notify once per delete, since each later
                    // delete also finds a field missing.
                    if (!TenantRegistryUtils.isTenantHaveAllMandatoryFields(cellId, tenantId, keyValues)) {
                        log.info("Tenant with id: {}, removed from cell id: {}", tenantId, cellId);
                        tenantListeners.forEach(callback -> callback.accept(tenantId));
                    }
                });
                // The task already queued still runs after shutdown, and only new submissions are
                // refused.
                executor.shutdown();
            }
        });
    }
}
