/*
 * Shared base for the cell watchers. The first register call opens one etcd watch on the cell's
 * key prefix, using the subclass's options. Each watch response with events is passed to the
 * subclass's notifyKeyChanged. Listeners are kept in a copy-on-write list, so the watch thread can
 * iterate over them while new registrations are added.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class WatcherBase {

    /**
     * Each callback receives a tenant id.
     */
    protected final List<Consumer<String>> tenantListeners = new CopyOnWriteArrayList<>();
    protected String cellId;
    protected Watch watchClient;
    protected KV kvClient;

    protected abstract WatchOption getWatchOption();

    protected abstract void notifyKeyChanged(List<WatchEvent> events);

    protected void watch() {
        WatchOption watchOption = getWatchOption();
        ByteSequence prefixKeyToWatch = getPrefixKeyToWatch();
        watchClient.watch(prefixKeyToWatch, watchOption, response -> {
            List<WatchEvent> events = response.getEvents();
            log.debug("Found changes for cell id: {}, events: {}", cellId, events);
            // Responses with no events are dropped, so subclasses only see real changes.
            if (!events.isEmpty()) {
                notifyKeyChanged(events);
            }
        });
    }

    protected ByteSequence getPrefixKeyToWatch() {
        // For cell id eu1 this gives the prefix cells.eu1., which matches every key starting with
        // it.
        return ByteSequence.from(MessageFormat.format("cells.{0}.", cellId), StandardCharsets.UTF_8);
    }

    public void register(Consumer<?> callback) {
        // Checking for an empty list before adding means only the first registration opens the
        // watch, and later ones just join the list.
        if (tenantListeners.isEmpty()) {
            log.debug("Setting up tenant watch for cell id: {}", cellId);
            watch();
        }
        // The unchecked cast relies on callers passing consumers of String, since listeners are
        // called with tenant ids.
        tenantListeners.add((Consumer<String>) callback);
    }

    protected boolean isNewKeyValue(KeyValue keyValue) {
        // Treats an absent previous key-value and one holding an empty value alike as having no
        // prior data.
        return keyValue == null || keyValue.getValue().isEmpty();
    }

    public WatcherBase(final String cellId, final Watch watchClient, final KV kvClient) {
        this.cellId = cellId;
        this.watchClient = watchClient;
        this.kvClient = kvClient;
    }
}
