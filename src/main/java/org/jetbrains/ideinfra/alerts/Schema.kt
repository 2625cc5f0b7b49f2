/*
 * Validates JSON elements against a JSON Schema read from a YAML file. Each validation error
 * becomes a readable string, prefixed with a dotted path when one exists.
 */
package org.jetbrains.ideinfra.alerts

import io.github.optimumcode.json.schema.ErrorCollector
import io.github.optimumcode.json.schema.JsonSchema
import io.github.optimumcode.json.schema.ValidationError
import java.nio.file.Path
import kotlinx.serialization.json.JsonElement

class Schema(private val schema: JsonSchema) {

    fun validate(element: JsonElement, at: String = ""): List<String> {
        val errors = mutableListOf<ValidationError>()
        schema.validate(element, ErrorCollector { error -> errors += error })
        // Joins the caller's prefix with the error's object path, turned from slashes to dots. For
        // example, "svc" and "/notifications/email" give "svc.notifications.email". Empty parts
        // are dropped so no stray dots appear.
        return errors.map { error ->
            val path = listOf(at, error.objectPath.toString().trimStart('/').replace('/', '.'))
                .filter { it.isNotEmpty() }
                .joinToString(".")
            if (path.isEmpty()) error.message else "$path: ${error.message}"
        }
    }

    companion object {
        fun load(file: Path): Schema =
            Schema(JsonSchema.fromJsonElement(readYaml(file)))
    }
}
