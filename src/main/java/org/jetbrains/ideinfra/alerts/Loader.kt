/*
 * Reads notification definitions from each service directory, then the subscriber directories, and
 * returns typed models while collecting problems in the shared errors list. The per-notification
 * spec schemas that loadDefinitions registers are looked up again when subscriber spec patches are
 * checked, so loadDefinitions must run before loadSubscribers on the same instance. All messages
 * name files relative to root. Directory listings are sorted, so files are visited, and errors
 * recorded, in the same order on every run.
 */
package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.relativeTo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Loads the repo into typed models, checking every file against the schemas under `schemas/`
 * plus the rules no schema can express (id = file name, references between files). Every problem
 * found is collected instead of stopping at the first; unparseable files are reported and skipped.
 */
internal class Loader(private val root: Path) {

    /**
     * Public and only appended to, never cleared, so calling the load methods twice on one
     * instance accumulates errors from both runs.
     */
    val errors = mutableListOf<ValidationError>()

    /**
     * These load during construction; a load failure is recorded here and leaves null, which makes
     * check return false for every file validated against that schema.
     */
    private val envelope = schema(root.resolve("schemas/envelope.yaml"))
    private val subscriberSchema = schema(root.resolve("schemas/subscriber.yaml"))
    private val serviceFileSchema = schema(root.resolve("schemas/subscriber-service.yaml"))

    // Loaded from the services' schemas/ directories when the notifications are loaded
    // and used when the subscribers are loaded.
    private val specSchemas = mutableMapOf<Pair<String, String>, Schema>()

    private fun error(file: Path, message: String) {
        errors += ValidationError(file.relativeTo(root).toString(), message)
    }

    /**
     * Any Exception thrown by block becomes one error of file, prefixed with what and reduced to
     * e.firstLine; the null result lets callers skip the file with ?: continue.
     */
    private fun <T> recording(file: Path, what: String, block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        error(file, "$what: ${e.firstLine}")
        null
    }

    private fun schema(file: Path): Schema? = try {
        Schema.load(file)
    } catch (e: Exception) {
        error(file, "cannot load schema: ${e.firstLine}")
        null
    }

    private fun read(file: Path): JsonElement? = recording(file, "cannot parse YAML") { readYaml(file) }

    /**
     * A missing path or a non-directory yields an empty list rather than an error.
     */
    private fun directories(dir: Path): List<Path> =
        if (dir.isDirectory()) dir.listDirectoryEntries().filter { it.isDirectory() }.sorted() else emptyList()

    /**
     * Only direct entries matching *.yaml are returned; subdirectories are not searched.
     */
    private fun yamlFiles(dir: Path): List<Path> =
        if (dir.isDirectory()) dir.listDirectoryEntries("*.yaml").sorted() else emptyList()

    /** Checks [element] against [schema]; on failure, each message is recorded as an error of
     *  [file] (with [at] prepended as the context path) and false is returned. A missing
     *  [schema] also yields false. */
    private fun check(schema: Schema?, element: JsonElement, file: Path, at: String = ""): Boolean {
        // No error is added here, because schema() already recorded why the schema is missing.
        if (schema == null) return false
        val messages = schema.validate(element, at)
        messages.forEach { error(file, it) }
        return messages.isEmpty()
    }

    // --- Notifications ---------------------------------------------------------------------

    fun loadDefinitions(): List<NotificationDefinition> {
        val definitions = mutableListOf<NotificationDefinition>()
        for (serviceDir in directories(root.resolve("services"))) {
            for (file in yamlFiles(serviceDir.resolve("notifications"))) {
                val element = read(file) ?: continue
                // Validating against the envelope before decoding means the decoder only sees
                // elements with the expected shape.
                if (!check(envelope, element, file)) continue
                val definition = Json.decodeFromJsonElement<NotificationDefinition>(element)
                // A mismatched id is reported, but the definition is still kept and used.
                if (definition.id != file.nameWithoutExtension) {
                    error(file, "id \"${definition.id}\" does not match the file name")
                }
                // For example, services/foo/notifications/bar.yaml with id bar looks for
                // services/foo/schemas/bar.yaml and registers it under the key (foo, bar).
                val specSchemaFile = serviceDir.resolve("schemas/${definition.id}.yaml")
                if (specSchemaFile.exists()) {
                    schema(specSchemaFile)?.let { specSchema ->
                        specSchemas[serviceDir.name to definition.id] = specSchema
                        // The schema is registered even when the definition has no spec, so
                        // subscribers can still be checked against it.
                        definition.spec?.let { check(specSchema, it, file, "spec") }
                    }
                } else if (definition.spec != null) {
                    error(file, "has spec but no schema at ${specSchemaFile.relativeTo(root)}")
                }
                // The service is taken from the directory name; loadSubscribers groups definitions
                // by this value.
                definitions.add(definition.copy(service = serviceDir.name))
            }
        }
        return definitions
    }

    // --- Subscribers -----------------------------------------------------------------------

    fun loadSubscribers(definitions: List<NotificationDefinition>): List<Subscriber> {
        val subscribers = mutableListOf<Subscriber>()
        // Maps service to notification id to definition; if a service has two definitions with the
        // same id, associateBy keeps the last one.
        val byService = definitions.groupBy { it.service }.mapValues { (_, defs) -> defs.associateBy { it.id } }
        for (dir in directories(root.resolve("subscribers"))) {
            val subscriberFile = dir.resolve(Subscriber.FILE)
            // The error is recorded against the expected file path even though that file does not
            // exist.
            if (!subscriberFile.exists()) {
                error(subscriberFile, "missing")
                continue
            }
            val element = read(subscriberFile) ?: continue
            if (!check(subscriberSchema, element, subscriberFile)) continue
            val subscriber = Json.decodeFromJsonElement<Subscriber>(element)
            // Every other YAML file is treated as settings for the service named by its file name;
            // files that fail to load return null and are left out of the map.
            val services = yamlFiles(dir).filter { it.name != Subscriber.FILE }
                .mapNotNull { file -> loadServiceFile(file, subscriber.targets.keys, byService)?.let { file.nameWithoutExtension to it } }
                .toMap()
            // The directory name overrides any id decoded from the file.
            subscribers.add(subscriber.copy(id = dir.name, services = services))
        }
        return subscribers
    }

    private fun loadServiceFile(
        file: Path,
        targets: Set<String>,
        byService: Map<String, Map<String, NotificationDefinition>>,
    ): ServiceSettings? {
        val service = file.nameWithoutExtension
        val element = read(file) ?: return null
        if (!check(serviceFileSchema, element, file)) return null
        // A service counts as unknown when none of its definitions loaded, including when all of
        // them failed validation.
        val notifications = byService[service]
        if (notifications == null) {
            error(file, "unknown service \"$service\"")
            return null
        }
        val settings = Json.decodeFromJsonElement<ServiceSettings>(element)
        settings.target.checkIn(targets, file, "target")
        // Unknown ids are reported and then filtered out, so the returned settings only reference
        // existing definitions.
        for (id in (settings.notifications.keys - notifications.keys)) {
            error(file, "unknown notification \"$service/$id\"")
        }
        val known = settings.notifications.filterKeys { it in notifications }
        for ((id, cfg) in known) {
            val definition = notifications.getValue(id)
            cfg.target.checkIn(targets, file, "notifications.$id.target")
            cfg.spec?.let { patch ->
                val specSchema = specSchemas[service to id]
                // What is validated is the result of definition.effectiveSpec applied to the
                // patch, not the raw patch.
                if (specSchema == null) error(file, "notifications.$id.spec set but the notification has no spec schema")
                else check(specSchema, definition.effectiveSpec(patch), file, "notifications.$id.spec")
            }
            cfg.fields.keys.forEach { field ->
                if (field !in definition.eventFields) {
                    error(file, "notifications.$id.fields uses undeclared field \"$field\"")
                }
            }
            cfg.match.forEachIndexed { i, block ->
                val at = "notifications.$id.match[$i]"
                block.target.checkIn(targets, file, "$at.target")
                block.fields.keys.forEach { field ->
                    if (field !in definition.eventFields) {
                        error(file, "$at uses undeclared field \"$field\"")
                    }
                }
                block.spec?.let { patch ->
                    val specSchema = specSchemas[service to id]
                    if (specSchema == null) {
                        error(file, "$at.spec set but the notification has no spec schema")
                    } else {
                        // A match block's patch is first combined with the notification-level
                        // cfg.spec through merge, and the result is validated through
                        // effectiveSpec.
                        check(specSchema, definition.effectiveSpec(merge(cfg.spec, patch)), file, "$at.spec")
                    }
                }
            }
        }
        return settings.copy(notifications = known)
    }

    /**
     * A null target means none was set and is accepted; only a named target that is missing from
     * the subscriber's targets is reported.
     */
    private fun String?.checkIn(targets: Set<String>, file: Path, where: String) {
        if (this != null && this !in targets) {
            error(file, "$where references undeclared target \"$this\"")
        }
    }
}
