/*
 * Names each kind of registry change a listener can be registered for.
 */
package com.jalrenor.commons.multitenantinfra.registry.watch;

public enum ListenerType {
    CELL_KEY_CHANGED,
    TENANT_ADDED,
    TENANT_DELETED,
    CERTIFICATE_CHANGED
}
