package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A subscription with all inherited blocks merged.
 *
 * [spec] contains the full spec as a JSON object.
 *
 * [match] holds the merged blocks for the chain path where the entry applies.
 */
@Serializable
data class EffectiveSubscription(
    val enabled: Boolean,
    val target: Target,
    val spec: JsonObject,
    val owners: List<OwnerClaim>,
    val match: List<EffectiveBlock>,
)
