/*
 * Watches every key under the prefix WatcherBase supplies for the cell. For each event in a batch,
 * it passes the tenant id taken from that event's key to every registered listener.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import io.etcd.jetcd.KV;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Tells listeners the tenant id of every key put or deleted under the cell.
 */
@Slf4j
public class CellKeyWatcher extends WatcherBase {

    public CellKeyWatcher(String cellId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
    }

    @Override
    protected WatchOption getWatchOption() {
        // With isPrefix, etcd reports puts and deletes on any key that begins with the watched
        // key, not on that key alone.
        return WatchOption.newBuilder()
                .isPrefix(true)
                .build();
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        events.forEach(event -> {
            String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
            log.info("Key changed for tenant id: {} in cell id: {}", tenantId, cellId);
            // Listeners run once per event, so a batch with three changed keys of one tenant calls
            // each listener three times.
            tenantListeners.forEach(callback -> callback.accept(tenantId));
        });
    }
}
