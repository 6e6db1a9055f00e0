/*
 * Immutable tenant descriptor built through a Lombok builder; string fields left unset default to
 * empty, and explicit nulls are rejected with a NullPointerException.
 */
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class TenantContext {
  @NonNull
  @Builder.Default
  String tenantId = "";
  @NonNull
  @Builder.Default
  String tenantSchema = "";
  @NonNull
  @Builder.Default
  String tenantUsername = "";
  @NonNull
  @Builder.Default
  String tenantJpdUrl = "";
  /**
   * Both keys are excluded from toString, so logging the context, as setTenantContext does, omits
   * them.
   */
  @NonNull
  @Builder.Default
  @ToString.Exclude
  String tenantMasterKey = "";
  @NonNull
  @Builder.Default
  @ToString.Exclude
  String tenantJoinKey = "";
  @Singular(value = "tenantAdditionalProperty")
  Map<String, String> tenantAdditionalProperties;
}
