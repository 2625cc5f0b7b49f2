package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Unknown keys are skipped, so a reader decodes only the fields its class declares.
 */
internal val lenientJson = Json { ignoreUnknownKeys = true }

/**
 * Layers the spec patch [overrides] over [base]: objects on both sides of a key merge the same
 * way, recursively; any other value in the patch replaces the base's. A null side counts as empty.
 */
internal fun merge(base: JsonObject?, overrides: JsonObject?): JsonObject {
    // A null side counts as an empty object, so a missing base or patch never throws here.
    val merged = base.orEmpty().toMutableMap()
    for ((key, value) in overrides.orEmpty()) {
        val old = merged[key]
        // Only an object meeting an object recurses. An array, a primitive or JsonNull in the
        // patch replaces the base value whole.
        merged[key] = if (old is JsonObject && value is JsonObject) merge(old, value) else value
    }
    return JsonObject(merged)
}
