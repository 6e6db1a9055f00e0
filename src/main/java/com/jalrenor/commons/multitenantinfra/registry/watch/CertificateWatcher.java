/*
 * Watches the certificate keys of one tenant in a cell and gives every registered listener that
 * tenant's id when any of them change. Unlike CellKeyWatcher, it sets its own watched prefix and
 * ignores what each event holds.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Tells listeners the tenant id when a certificate of that tenant is put or deleted.
 */
@Slf4j
public class CertificateWatcher extends WatcherBase {
    /**
     * Fixed at construction, so each watched tenant needs its own watcher.
     */
    private final String tenantId;

    public CertificateWatcher(String cellId, String tenantId, Watch watchClient, KV kvClient) {
        super(cellId, watchClient, kvClient);
        this.tenantId = tenantId;
    }

    @Override
    protected WatchOption getWatchOption() {
        return WatchOption.newBuilder()
                .isPrefix(true)
                .build();
    }

    @Override
    protected ByteSequence getPrefixKeyToWatch() {
        // MessageFormat fills the format's placeholders with the cell id and the tenant id, as
        // arguments 0 and 1.
        String prefix = MessageFormat.format(TenantRegistryUtils.CERTIFICATES_PREFIX_FORMAT, cellId, this.tenantId);
        return ByteSequence.from(prefix, StandardCharsets.UTF_8);
    }

    @Override
    protected void notifyKeyChanged(List<WatchEvent> events) {
        log.info("Certificates changed for tenant id: {} in cell id: {}", this.tenantId, cellId);
        // Runs once per batch, not once per event: three certificates changed together give each
        // listener a single call with this tenant id.
        tenantListeners.forEach(callback -> callback.accept(this.tenantId));
    }
}
