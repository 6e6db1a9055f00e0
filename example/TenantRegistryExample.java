/*
 * Lists a cell's tenants from an etcd registry, then prints registry notifications until a timer
 * runs out. The three arguments become in-memory settings for TenantRegistryService. For each
 * tenant id, in sorted order, that tenant's context is set on TenantContextService while the
 * context and certificates are printed, and is cleared afterwards. Four listeners are then
 * registered, each printing its type and the tenant id it hears, and the main thread sleeps before
 * exiting.
 */
import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfigurationImpl;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;
import com.jalrenor.sysconf.SysConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Prints each tenant of a cell with its context and certificates, then prints what the registry's
 * listeners hear for a number of seconds.
 *
 * Arguments: the etcd endpoint, the cell id and the number of seconds to listen.
 */
public class TenantRegistryExample {

    public static void main(String[] args) throws Exception {
        String endpoint = args[0];
        String cellId = args[1];
        // Throws NumberFormatException when the third argument isn't a whole number, before the
        // service is built.
        long seconds = Long.parseLong(args[2]);
        SysConfig sysConfig = new SysConfig(Map.of(
                "mt.enabled", "true",
                "mt.cellId", cellId,
                "mt.tenantRegistryClient.endpoints", "[" + endpoint + "]"));
        TenantRegistryService service = new TenantRegistryService(new MultiTenantConfigurationImpl(sysConfig, "mt."));
        TenantContextService contextService = new TenantContextService();

        // The TreeSet sorts the ids and drops duplicates, so tenants print alphabetically and
        // get(0) below is the first of them.
        List<String> tenantIds = new ArrayList<>(new TreeSet<>(service.getAllTenantIds(cellId)));
        for (String tenantId : tenantIds) {
            contextService.setTenantContext(service.buildTenantContextForId(cellId, tenantId));
            try {
                System.out.println("Tenant " + tenantId + ": " + contextService.getTenantContext());
                service.getTenantCertificates(cellId, tenantId).forEach((name, certificate) ->
                        System.out.println("  certificate " + name + ": " + certificate));
            } finally {
                // Cleared in finally so that a failure while printing a tenant doesn't leave its
                // context set.
                contextService.clearTenantContext();
            }
        }

        listen(service, ListenerType.TENANT_ADDED, null);
        listen(service, ListenerType.TENANT_DELETED, null);
        // A null tenant id registers a cell-wide listener; only the certificate listener below
        // names a tenant.
        listen(service, ListenerType.CELL_KEY_CHANGED, null);
        if (!tenantIds.isEmpty()) {
            listen(service, ListenerType.CERTIFICATE_CHANGED, tenantIds.get(0));
        }
        System.out.println("Listening for " + seconds + " seconds");
        Thread.sleep(seconds * 1000);
        System.exit(0);
    }

    private static void listen(TenantRegistryService service, ListenerType type, String tenantId) {
        service.registerListener(type, tenantIdHeard -> System.out.println(type + ": " + tenantIdHeard), tenantId);
    }
}
