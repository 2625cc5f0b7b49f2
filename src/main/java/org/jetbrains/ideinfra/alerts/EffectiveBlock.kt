package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A rendered `match` block: field globs, its resolved target and its full spec.
 */
@Serializable
data class EffectiveBlock(
    val fields: Map<String, List<String>>,
    val target: Target,
    val spec: JsonObject,
)
