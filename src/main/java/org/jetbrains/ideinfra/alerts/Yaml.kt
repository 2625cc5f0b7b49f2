package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/**
 * Default settings are built once; a fresh Load is created for each read.
 */
private val loadSettings: LoadSettings = LoadSettings.builder().build()

// Parses the file with snakeyaml-engine and converts its ordinary Map/List/scalar tree
// into a kotlinx JsonElement via the local toJson helper; an empty document becomes an empty object.
fun readYaml(file: Path): JsonElement {
    val data = Load(loadSettings).loadFromString(file.readText()) ?: emptyMap<Any, Any>()
    return data.toJson()
}

/**
 * Null when there is no message; multi-line messages keep only their first line.
 */
val Throwable.firstLine: String?
    get() = message?.lineSequence()?.first()

/**
 * Map keys are stringified, so YAML key 1 becomes "1"; keys with equal string forms keep the last
 * value. Unknown scalar types fall back to their toString text.
 */
private fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is List<*> -> JsonArray(map { it.toJson() })
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}
