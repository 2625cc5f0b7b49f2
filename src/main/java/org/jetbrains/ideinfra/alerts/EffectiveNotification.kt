/*
 * Carries one notification's settings as a kotlinx-serializable value, with subscriptions keyed by
 * string.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only fallback has a default, so only it may be absent when decoding.
 */
@Serializable
data class EffectiveNotification(
    val description: String,
    val owners: Boolean,
    val eventFields: Map<String, String>,
    val fallback: String? = null,
    val spec: JsonObject,
    val subscribers: Map<String, EffectiveSubscription>,
)
