package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A subscriber's settings for one notification; every property is optional.
 */
@Serializable
data class NotificationSettings(
    val enabled: Boolean? = null,
    val target: String? = null,
    val spec: JsonObject? = null,
    val fields: Map<String, List<String>> = emptyMap(),
    val match: List<MatchBlock> = emptyList(),
) {
    /**
     * The blocks Render emits: each [match] block inherits the top-level [fields] (its own field
     * wins); without [match] blocks, the top-level [fields] alone form one block, if there are any.
     * Settings that only set [enabled], [target] or [spec] add no block, so the subscriber is
     * selected through its owner claims alone.
     */
    val effectiveMatch: List<MatchBlock>
        get() = when {
            match.isNotEmpty() -> match.map { it.copy(fields = fields + it.fields) }
            // This single block carries no target or spec patch of its own.
            fields.isNotEmpty() -> listOf(MatchBlock(fields))
            else -> emptyList()
        }
}

/**
 * One `match` block: its field globs, and the target and spec patch used when it matches.
 */
@Serializable
data class MatchBlock(
    val fields: Map<String, List<String>> = emptyMap(),
    val target: String? = null,
    val spec: JsonObject? = null,
)
