package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.configuration.TenantRegistryClientConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.watch.ListenerType;
import com.jalrenor.commons.multitenantinfra.registry.watch.TenantRegistryKeysWatcher;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.grpc.netty.GrpcSslContexts;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.jfrog.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main service that interacts with the Tenant Registry
 */
public class TenantRegistryService {

    private static final Logger log = LoggerFactory.getLogger(TenantRegistryService.class);

    /**
     * The trailing dot keeps a prefix query for tenant t1 from also matching keys of tenant t10.
     * Keep it equal to the copy in TenantRegistryUtils, whose key formats extend it.
     */
    public static final String SYSTEM_SHARED_PREFIX_FORMAT = "cells.{0}.tenants.{1}.system.shared.";
    private static final String CLIENT_NOT_INITIALIZED_ERROR = "Multi tenant must be enabled in order to init client.";
    @SuppressWarnings("java:S1948")
    private Client client;
    private final MultiTenantConfiguration multiTenantConfiguration;

    private TenantRegistryKeysWatcher keyWatcher;

    /**
     * Constructor for TenantRegistryService instance.
     *
     * @param  multiTenantConfiguration configuration to be used for Tenant Registry.
     */
    public TenantRegistryService(MultiTenantConfiguration multiTenantConfiguration) throws SSLException {
        this.multiTenantConfiguration = multiTenantConfiguration;
        // The client and keyWatcher are created only when multi-tenancy is enabled. Otherwise both
        // stay null, and calls guarded by requireNonNull fail with CLIENT_NOT_INITIALIZED_ERROR.
        if (multiTenantConfiguration.getEnabled()) {
            this.client = getClient(multiTenantConfiguration);
            // The watcher shares this client and is bound to the configured cell only.
            this.keyWatcher = new TenantRegistryKeysWatcher(multiTenantConfiguration.getCellId(), client);
        }
    }

    /**
     * Retrieves all tenant IDs from the tenant registry in the cell
     *
     * @param cellId The tenant registry prefix
     * @return A set of tenant IDs
     * @throws TenantRegistryException If failed to retrieve the keys from the tenant registry
     */
    public Set<String> getAllTenantIds(String cellId) throws TenantRegistryException {
        log.debug("Get all tenant ids for cell: {}", cellId);
        try {
            ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
            // Keys-only prefix query: tenant ids are read from the keys alone, so values are not
            // fetched. The trailing dot keeps cell c1 from matching keys of cell c10. Every key
            // under the cell that names a tenant yields an id, and repeats collapse in the set.
            CompletableFuture<GetResponse> keysOnlyResponse = TenantRegistryUtils.getEtcdKeyValueFromClient(client.getKVClient(), MessageFormat.format("cells.{0}.", cellId), true, true);
            // After 2 seconds the future fails with a TimeoutException. get() surfaces this as an
            // ExecutionException, which is rethrown as TenantRegistryException.
            GetResponse getResponse = keysOnlyResponse.orTimeout(2, TimeUnit.SECONDS).get();
            List<KeyValue> keysOnlyNoValue = getResponse.getKvs();
            Set<String> tenantIds = TenantRegistryUtils.getTenantIdsFromKeyValue(keysOnlyNoValue);
            log.debug("For tenant cell: {}, found tenantIds: {}", cellId, tenantIds);
            return tenantIds;
        } catch (InterruptedException e) {
            log.warn("Interrupted while getting response from tenant registry", e);
            // Restores the interrupt flag. The caller then gets an empty set instead of an
            // exception, so an interrupted lookup looks like a cell with no tenants.
            Thread.currentThread().interrupt();
            return Collections.emptySet();
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e);
        }
    }

    /**
     * Builds a TenantContext object for a tenant in the cell of the MT configuration
     *
     * @param tenantId The tenantId we want the context for
     * @return The TenantContext object the tenant is represented by
     * @throws TenantRegistryException If failed to build the context (missing keys or any other problem)
     */
    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        return buildTenantContextForId(multiTenantConfiguration.getCellId(), tenantId);
    }

    /**
     * Build all tenant contexts from the tenant registry in a cell
     *
     * @param cellId the cell id (prefix)
     * @return A map of all tenants -> tenant contexts
     * @throws TenantRegistryException if we failed to retrieve the keys or to build a tenant context
     */
    public Map<String, TenantContext> buildTenantContexts(String cellId) throws TenantRegistryException {
        log.info("Getting all tenants under cellId [{}]", cellId);
        Map<String, TenantContext> tenantContextMap = new HashMap<>();
        // A failure for any tenant aborts the whole build. Interruption is the exception: it only
        // drops that tenant from the result, and the loop continues.
        for (String tenantId : getAllTenantIds(cellId)) {
            try {
                ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
                CompletableFuture<GetResponse> keyValResponse = TenantRegistryUtils.getEtcdKeyValueFromClient(client.getKVClient(),
                        MessageFormat.format(SYSTEM_SHARED_PREFIX_FORMAT, cellId, tenantId), true, false);
                GetResponse getResponse = keyValResponse.orTimeout(2, TimeUnit.SECONDS).get();
                List<KeyValue> keyVals = getResponse.getKvs();
                // Throws TenantRegistryException when the keys are empty or incomplete, which also
                // ends the whole build.
                TenantContext tenantContext = TenantRegistryUtils.buildTenantContext(cellId, tenantId, keyVals);
                tenantContextMap.put(tenantId, tenantContext);
            } catch (InterruptedException e) {
                log.warn("Interrupted while building tenant context for tenantid {}", tenantId, e);
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new TenantRegistryException(e);
            }
        }
        return tenantContextMap;
    }

    /**
     * Build One tenant context from the tenant registry in a cell
     *
     * @param cellId   the cell id (prefix)
     * @param tenantId The tenant id
     * @return A TenantContext object
     * @throws TenantRegistryException if we failed to retrieve the TenantContext
     */
    public TenantContext buildTenantContextForId(String cellId, String tenantId) throws TenantRegistryException {
        log.debug("Build tenant context for tenant cell: {}, tenant id: {}", cellId, tenantId);
        ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
        CompletableFuture<GetResponse> keyValResponse = TenantRegistryUtils.getEtcdKeyValueFromClient(client.getKVClient(), MessageFormat.format(SYSTEM_SHARED_PREFIX_FORMAT, cellId, tenantId), true, false);
        try {
            // Waits without a timeout, unlike the other lookups in this class.
            GetResponse getResponse = keyValResponse.get();
            return TenantRegistryUtils.buildTenantContext(cellId, tenantId, getResponse.getKvs());
        } catch (InterruptedException e) {
            log.warn("Interrupted while building TenantContext for tenantid {}, reason: {}", tenantId, e);
            // Unlike getAllTenantIds, interruption here is reported as an exception, because no
            // context can be returned.
            Thread.currentThread().interrupt();
            throw new TenantRegistryException(String.format("Tenant id: %s failed to retrieve keys from registry due to interruption", tenantId));
        } catch (ExecutionException e) {
            throw new TenantRegistryException(e);
        }
    }

    /**
     * Get all certificates for the tenant
     *
     * @param cellId   the cell id (prefix)
     * @param tenantId The tenant id
     * @return A map of all certificates for the tenant
     */
    public Map<String, String> getTenantCertificates(String cellId, String tenantId) {
        ArgUtils.requireNonNull(client, CLIENT_NOT_INITIALIZED_ERROR);
        log.debug("Getting all tenant certificates for tenant cell: {}, tenant id: {}", cellId, tenantId);
        return TenantRegistryUtils.getCertificatesForTenantId(client.getKVClient(), cellId, tenantId);
    }

    /**
     * Builds the etcd client from the configuration. The configured durations are read as seconds.
     */
    private Client getClient(MultiTenantConfiguration multiTenantConfiguration) throws SSLException {
        TenantRegistryClientConfiguration tenantRegistryClientConfiguration = multiTenantConfiguration.getTenantRegistryClientConfiguration();
        String username = tenantRegistryClientConfiguration.getUsername();
        String password = tenantRegistryClientConfiguration.getPassword();
        ClientBuilder clientBuilder = Client.builder()
                .endpoints(tenantRegistryClientConfiguration.getEndpoints().toArray(new String[0]))
                .namespace(ByteSequence.from(tenantRegistryClientConfiguration.getNamespace().getBytes()))
                .waitForReady(tenantRegistryClientConfiguration.getWaitForReady())
                .retryMaxDuration(Duration.ofSeconds(tenantRegistryClientConfiguration.getRetryMaxDuration()))
                .connectTimeout(Duration.ofSeconds(tenantRegistryClientConfiguration.getConnectionTimeout()))
                .keepaliveTime(Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTime()))
                .keepaliveTimeout(Duration.ofSeconds(tenantRegistryClientConfiguration.getKeepaliveTimeout()));
        // Credentials are set only when both username and password are non-blank. Either one alone
        // connects without credentials.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            clientBuilder
                    .user(ByteSequence.from(username.getBytes()))
                    .password(ByteSequence.from(password.getBytes()));
        }
        // The CA, client certificate and client key files are read here. If they cannot be loaded,
        // the service constructor fails.
        if (tenantRegistryClientConfiguration.getRequireSslContext()) {
            log.info("Connect to tenant registry using ssl context");
            SslContextBuilder sslContextForClientBuilder = GrpcSslContexts.forClient()
                    .trustManager(new File(tenantRegistryClientConfiguration.getCaCert()))
                    .keyManager(new File(tenantRegistryClientConfiguration.getClientCert()),
                            new File(tenantRegistryClientConfiguration.getClientKey()))
                    .sessionTimeout(2000);
            clientBuilder.sslContext(sslContextForClientBuilder.build());
        }
        return clientBuilder.build();
    }

    /**
     * Register a listener for a given event type to the tenant registry
     *
     * @param type     an enum to describe the type of the listener
     * @param callback the action to be executed upon listener notification
     */
    public void registerListener(@NonNull ListenerType type, @NonNull Consumer<?> callback) {
        registerListener(type, callback, null);
    }

    /**
     * Register a listener for a given event type to the tenant registry
     *
     * @param type     an enum to describe the type of the listener
     * @param callback the action to be executed upon listener notification
     * @param tenantId the tenantId to register listener for this tenant
     */
    public void registerListener(@NonNull ListenerType type, @NonNull Consumer<?> callback, String tenantId) {
        ArgUtils.requireNonNull(keyWatcher, CLIENT_NOT_INITIALIZED_ERROR);
        keyWatcher.register(type, callback, tenantId);
    }
}
