/*
 * Describes one alert notification as a JSON-serializable record, and decides whether it is on and
 * which spec applies; service is never read from JSON and stays empty after decoding.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

@Serializable
data class NotificationDefinition(
  val id: String,
  val description: String,
  val enabled: Boolean,
  @SerialName("owners")
  val ownerMatching: Boolean,
  val eventFields: Map<String, EventField> = emptyMap(),
  val fallback: String? = null,
  val spec: JsonObject? = null,
  @Transient
  val service: String = "",
) {
  /**
   * Given settings override the definition's own flag, which applies only when settings is null.
   */
  fun isEnabledFor(settings: NotificationSettings?): Boolean = settings?.enabled ?: enabled

  fun effectiveSpec(overrides: JsonObject? = null): JsonObject = merge(spec, overrides)
}
