package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import org.snakeyaml.engine.v2.api.Dump
import org.snakeyaml.engine.v2.api.DumpSettings
import org.snakeyaml.engine.v2.common.FlowStyle

/**
 * Regenerates the schemas under the repository root.
 *
 * Usage: `GenerateSchemas [repo-root]` (defaults to the current directory).
 */
fun main(args: Array<String>) {
    // Relative paths resolve against the working directory; normalizing removes "." and ".."
    // segments from printed paths.
    val root = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    val changed = GenerateSchemas.write(root)
    println(if (changed.isEmpty()) "Generated schemas are up to date" else "Updated:\n${changed.joinToString("\n")}")
}

/**
 * Writes the schemas Loader checks every repository file against, generated from the classes the
 * files decode into.
 */
object GenerateSchemas {
    private val dump = Dump(DumpSettings.builder().setDefaultFlowStyle(FlowStyle.BLOCK).build())

    /** Returns only the files whose content changed. */
    fun write(root: Path): List<Path> {
        val subscriber = schema(Subscriber.serializer().descriptor)
        @Suppress("UNCHECKED_CAST")
        val targets = (subscriber["properties"] as Map<String, MutableMap<String, Any>>).getValue("targets")
        // Render sends to the default target when no other is named, so Validate must find it.
        targets["required"] = listOf(Subscriber.DEFAULT_TARGET)
        val schemas = mapOf(
            "envelope.yaml" to schema(NotificationDefinition.serializer().descriptor),
            "subscriber.yaml" to subscriber,
            "subscriber-service.yaml" to schema(ServiceSettings.serializer().descriptor),
        )
        val dir = root.resolve("schemas").createDirectories()
        return schemas.mapNotNull { (name, schema) ->
            val file = dir.resolve(name)
            val text = dump.dumpToString(schema)
            if (file.exists() && file.readText() == text) null else file.also { it.writeText(text) }
        }
    }

    /**
     * Loader decodes a file right after its check passes, so the schema refuses what the decode
     * would: unknown properties, missing non-optional ones, and values of another type.
     */
    private fun schema(descriptor: SerialDescriptor): MutableMap<String, Any> {
        // A JsonElement, the value in a spec, may be anything.
        if (descriptor.kind is PolymorphicKind) return mutableMapOf()
        val type = when (descriptor.kind) {
            PrimitiveKind.STRING -> "string"
            PrimitiveKind.BOOLEAN -> "boolean"
            StructureKind.LIST -> "array"
            StructureKind.MAP, StructureKind.CLASS -> "object"
            else -> error("No schema for ${descriptor.serialName}")
        }
        val schema = mutableMapOf<String, Any>("type" to if (descriptor.isNullable) listOf(type, "null") else type)
        when (descriptor.kind) {
            StructureKind.LIST -> schema["items"] = schema(descriptor.getElementDescriptor(0))
            StructureKind.MAP -> schema["additionalProperties"] = schema(descriptor.getElementDescriptor(1))
            StructureKind.CLASS -> {
                val elements = 0 until descriptor.elementsCount
                schema["properties"] = elements.associate { descriptor.getElementName(it) to schema(descriptor.getElementDescriptor(it)) }
                schema["required"] = elements.filterNot(descriptor::isElementOptional).map(descriptor::getElementName)
                schema["additionalProperties"] = false
            }
            else -> {}
        }
        return schema
    }
}
