/*
 * Reports tenants newly added to a cell. Puts under the cell prefix whose previous value was
 * absent or empty are each handled on a fresh single-thread executor. That task reads the tenant's
 * mandatory keys and calls every registered listener with the tenant id only when all mandatory
 * fields are present.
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
public class TenantAddedWatcher extends WatcherBase {

    public TenantAddedWatcher(String cellId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
    }

    @Override
    protected WatchOption getWatchOption() {
        // Deletes are filtered out, and the previous key-value is requested so that the first
        // write of a key can be told apart from an update.
        return WatchOption.newBuilder()
                .isPrefix(true)
                .withNoDelete(true)
                .withPrevKV(true)
                .build();
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        events.forEach(event -> {
            // A key with no prior value, or an empty one, counts as new, and updates to existing
            // values are ignored.
            if (isNewKeyValue(event.getPrevKV())) {
                // Handle the event off the watch callback thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> {
                    String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
                    List<KeyValue> keyValues = TenantRegistryUtils.getMandatoryKeyValuesForTenantId(kvClient, cellId,
                            tenantId);
                    // While mandatory fields are missing, puts notify no one, so a tenant written
                    // key by key is reported when its set becomes complete.
                    if (TenantRegistryUtils.isTenantHaveAllMandatoryFields(cellId, tenantId, keyValues)) {
                        log.info("Tenant with id: {}, added to cell id: {}", tenantId, cellId);
                        tenantListeners.forEach(callback -> callback.accept(tenantId));
                    }
                });
                // Shutdown lets the queued task finish and then ends the executor's thread.
                executor.shutdown();
            }
        });
    }
}
