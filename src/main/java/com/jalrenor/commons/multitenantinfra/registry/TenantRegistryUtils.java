/*
 * Helpers that read a tenant registry through the jetcd KV client and turn what it returns into
 * tenant data. Keys follow the layout "cells.<cell>.tenants.<tenant>.<area>.<field>".
 * getEtcdKeyValueFromClient starts a prefix read or an exact read. convertKeyValToMap picks out
 * five known fields, buildTenantContext checks them and builds a TenantContext, and a regex pulls
 * tenant ids out of keys. The two fetching helpers block on the reply for up to two seconds, and
 * the class holds no mutable state.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for {@link TenantRegistryService} service operations
 */
public final class TenantRegistryUtils {

    private static final Logger log = LoggerFactory.getLogger(TenantRegistryUtils.class);

    /**
     * For "cells.c1.tenants.t1.system.shared.jfrogUrl", the match starts right after "tenants."
     * and the greedy middle runs up to the ".system" that follows, so the result is "t1".
     */
    private static final Pattern TENANTS_ID_PATTERN = Pattern.compile("(?<=tenants.).*(?=.system)");

    /**
     * In MessageFormat, {0} is the cell id and {1} the tenant id. The trailing dot stops a prefix
     * read for tenant t1 from also returning keys of tenant t10.
     */
    private static final String SYSTEM_SHARED_PREFIX_FORMAT = "cells.{0}.tenants.{1}.system.shared.";
    private static final String JOIN_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "security.joinKey";
    private static final String MASTER_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "security.masterKey";
    private static final String JFROG_URL_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "jfrogUrl";
    private static final String DB_USERNAME_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "database.username";
    private static final String DB_SCHEMA_KEY_FORMAT = SYSTEM_SHARED_PREFIX_FORMAT + "database.schema";
    /**
     * The prefix of a tenant's certificate keys, which CertificateWatcher watches too.
     */
    public static final String CERTIFICATES_PREFIX_FORMAT = "cells.{0}.tenants.{1}.access.keys.";

    /**
     * Returns the pending future without waiting, so each caller picks its own timeout. The key is
     * sent as UTF-8 bytes; when searchKeyIsPrefix is false, only that exact key matches.
     */
    public static CompletableFuture<GetResponse> getEtcdKeyValueFromClient(KV kvClient, String key,
                                                                           boolean searchKeyIsPrefix, boolean keysOnly) {
        log.debug("Build key-value response for key: {}, isPrefix: {}, withKeysOnly: {}", key, searchKeyIsPrefix,
                keysOnly);
        GetOption prefixOrExactMatchOption =
                GetOption.newBuilder().isPrefix(searchKeyIsPrefix).withKeysOnly(keysOnly).build();
        log.debug("Getting matches from tenant registry for key [{}] and is searched as prefix [{}] ", key,
                searchKeyIsPrefix);
        return kvClient.get(ByteSequence.from(key.getBytes(StandardCharsets.UTF_8)), prefixOrExactMatchOption);
    }

    public static TenantContext buildTenantContext(String cellId, String tenantId, List<KeyValue> keyVals)
            throws TenantRegistryException {
        log.debug("Build tenant context for tenant cell: {}, tenant id: {}, with keys: {}", cellId, tenantId, keyVals);
        // No key at all under the tenant's prefix counts as an unknown tenant, which gets a
        // different message from a tenant that is only missing some fields.
        if (keyVals.isEmpty()) {
            throw new TenantRegistryException(String.format("Tenant with id: %s, doesn't exist", tenantId));
        }
        Map<String, String> tenantContextHelper = convertKeyValToMap(cellId, tenantId, keyVals);

        // Non-Nullable fields
        assertMandatoryFields(tenantContextHelper);

        // Reads the map by the short names that convertKeyValToMap assigns; the jfrogUrl entry
        // becomes tenantJpdUrl.
        return TenantContext.builder()
                .tenantId(tenantId)
                .tenantMasterKey(tenantContextHelper.get("masterKey"))
                .tenantJoinKey(tenantContextHelper.get("joinKey"))
                .tenantJpdUrl(tenantContextHelper.get("jfrogUrl"))
                .tenantUsername(tenantContextHelper.get("database.username"))
                .tenantSchema(tenantContextHelper.get("database.schema"))
                .build();
    }

    /**
     * Lets a caller test raw key-values and get false back instead of the exception that
     * buildTenantContext throws.
     */
    public static boolean isTenantHaveAllMandatoryFields(String cellId, String tenantId, List<KeyValue> keyVals) {
        Map<String, String> tenantContextHelper = convertKeyValToMap(cellId, tenantId, keyVals);
        return isTenantHaveAllMandatoryFields(tenantContextHelper);
    }

    public static Map<String, String> convertKeyValToMap(String cellId, String tenantId, List<KeyValue> keyVals) {
        Map<String, String> tenantContextHelper = new HashMap<>();
        // Converting key+value to tenant context is just a process of adjusting them to POJO
        for (KeyValue keyVal : keyVals) {
            // The whole stored key is compared with each fully formatted field key. Keys under the
            // prefix that are not one of the five fields are ignored, and a repeated key
            // overwrites the earlier value.
            String prefixedKey = keyVal.getKey().toString();
            if (MessageFormat.format(MASTER_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("masterKey", getValueFromKey(keyVal));
            } else if (MessageFormat.format(JFROG_URL_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("jfrogUrl", getValueFromKey(keyVal));
            } else if (MessageFormat.format(JOIN_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("joinKey", getValueFromKey(keyVal));
            } else if (MessageFormat.format(DB_USERNAME_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("database.username", getValueFromKey(keyVal));
            } else if (MessageFormat.format(DB_SCHEMA_KEY_FORMAT, cellId, tenantId).equals(prefixedKey)) {
                tenantContextHelper.put("database.schema", getValueFromKey(keyVal));
            }
        }
        // The map may hold fewer than five entries; the mandatory check is left to the caller.
        return tenantContextHelper;

    }

    private static void assertMandatoryFields(Map<String, String> tenantContextHelper)
            throws TenantRegistryException {
        if (!isTenantHaveAllMandatoryFields(tenantContextHelper)) {
            throw new TenantRegistryException("Missing mandatory keys");
        }
    }

    /**
     * Only null is checked, so a field whose key exists with an empty value (stored as "") counts
     * as present.
     */
    private static boolean isTenantHaveAllMandatoryFields(Map<String, String> tenantContextHelper) {
        return tenantContextHelper.get("masterKey") != null &&
                tenantContextHelper.get("joinKey") != null &&
                tenantContextHelper.get("jfrogUrl") != null &&
                tenantContextHelper.get("database.username") != null &&
                tenantContextHelper.get("database.schema") != null;

    }

    /**
     * Returns null when the key has no tenants...system segment, such as a certificate key.
     * getTenantIdsFromKeyValue leaves such keys out.
     */
    public static String getTenantIdFromKeyValue(KeyValue keyValue) {
        String prefixedKey = keyValue.getKey().toString();
        Matcher matcher = TENANTS_ID_PATTERN.matcher(prefixedKey);
        // Only the first match is used.
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    public static Set<String> getTenantIdsFromKeyValue(List<KeyValue> keysOnly) {
        // Keys without a tenant segment give null and are dropped, and the set merges repeats: the
        // keys for t1's jfrogUrl and masterKey both yield the single id "t1".
        return keysOnly.stream().map(TenantRegistryUtils::getTenantIdFromKeyValue).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private static String getValueFromKey(KeyValue keyVal) {
        // Falls back to an empty string when the KeyValue carries no value, so map entries are
        // never null.
        return Optional.ofNullable(keyVal.getValue())
                .map(ByteSequence::toString)
                .orElse("");
    }

    /**
     * SneakyThrows rethrows InterruptedException and ExecutionException unchecked; a two-second
     * timeout reaches the caller as an ExecutionException wrapping a TimeoutException.
     */
    @SneakyThrows
    public static List<KeyValue> getMandatoryKeyValuesForTenantId(KV kvClient, String cellId, String tenant)  {
        CompletableFuture<GetResponse> tenantKeyValue = getEtcdKeyValueFromClient(kvClient, MessageFormat.format(SYSTEM_SHARED_PREFIX_FORMAT, cellId, tenant), true, false);
        GetResponse getResponse = tenantKeyValue.orTimeout(2, TimeUnit.SECONDS).get();
        return getResponse.getKvs();
    }

    @SneakyThrows
    public static Map<String, String> getCertificatesForTenantId(KV kvClient, String cellId, String tenant) {
        // With cell c1 and tenant t1, the key "cells.c1.tenants.t1.access.keys.ca" becomes the map
        // key "ca". An empty reply gives an empty map.
        final String prefix = MessageFormat.format(CERTIFICATES_PREFIX_FORMAT, cellId, tenant);
        CompletableFuture<GetResponse> tenantKeyValue = getEtcdKeyValueFromClient(kvClient, prefix, true, false);
        GetResponse getResponse = tenantKeyValue.orTimeout(2, TimeUnit.SECONDS).get();
        return getResponse.getKvs().stream()
                .collect(Collectors.toMap(
                        kv -> kv.getKey().toString().substring(prefix.length()),
                        kv -> kv.getValue().toString()
                ));
    }

    private TenantRegistryUtils() {
        // Throwing here blocks instantiation even when the private constructor is reached by
        // reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
