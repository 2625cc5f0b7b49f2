/*
 * Renders a settings repository into one JSON document per service, plus a manifest that records
 * each document's SHA-256, all in a freshly cleared output directory. main takes the root and
 * output paths from its arguments and loads the repository. It builds artifact metadata from
 * environment variables and passes everything to Render.write. write gets every service's document
 * from all, which calls service, then notification, then subscription for each subscriber.
 * Services, subscribers, event fields and manifest entries are written in sorted order, and
 * notifications are ordered by id.
 */
package org.jetbrains.ideinfra.alerts

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

fun main(args: Array<String>) {
    // Both paths are made absolute and normalized; without arguments the root is the working
    // directory and the output goes to build/dist under it.
    val root = Path.of(args.getOrElse(0) { "." }).toAbsolutePath().normalize()
    val outDir = Path.of(args.getOrElse(1) { "build/dist" }).toAbsolutePath().normalize()
    val repository = loadOrExit(root)
    // Blank environment values count as unset: version falls back to "0.0.0-local" and commit
    // becomes null, which the encoder then omits. generatedAt is cut to whole seconds, so its ISO
    // string has no fractional part.
    val meta = ArtifactMeta(
        version = System.getenv("ARTIFACT_VERSION")?.takeIf(String::isNotBlank) ?: "0.0.0-local",
        commit = System.getenv("ARTIFACT_COMMIT")?.takeIf(String::isNotBlank),
        generatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
    )
    val files = Render.write(repository, meta, outDir)
    println("Rendered ${meta.version} from ${meta.commit ?: "an unknown commit"}:")
    files.forEach { println("  $it") }
}

/** Renders effective per-service artifacts and a manifest into an output directory. */
object Render {
    const val FORMAT_VERSION = 1

    /**
     * encodeDefaults writes fields that still hold their default values, while explicitNulls =
     * false drops null properties such as an unknown commit.
     */
    val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * A service named by several definitions collapses to one entry in the sorted set, so each
     * service is rendered once, in alphabetical order.
     */
    fun all(repository: SettingsRepository, meta: ArtifactMeta): Map<String, EffectiveService> =
        repository.definitions.map { it.service }.toSortedSet().associateWith { service(repository, it, meta) }

    fun service(repository: SettingsRepository, service: String, meta: ArtifactMeta): EffectiveService =
        EffectiveService(
            formatVersion = FORMAT_VERSION,
            service = service,
            version = meta.version,
            commit = meta.commit,
            generatedAt = meta.generatedAt,
            notifications = repository.definitions(service)
                .sortedBy { it.id }
                .associate { it.id to notification(repository, it) },
        )

    internal fun notification(repository: SettingsRepository, definition: NotificationDefinition): EffectiveNotification {
        val defaults = definition.effectiveSpec()
        // Subscribers for which subscription returns null are dropped, and the rest are keyed by
        // id in sorted order.
        val subscribers = repository.subscribers.mapNotNull { subscriber ->
            subscription(definition, defaults, subscriber)?.let { subscriber.id to it }
        }.toMap(sortedMapOf())
        return EffectiveNotification(
            description = definition.description.trim(),
            owners = definition.ownerMatching,
            eventFields = definition.eventFields.mapValues { it.value.description.trim() }.toSortedMap(),
            fallback = definition.fallback,
            spec = defaults,
            subscribers = subscribers,
        )
    }

    private fun subscription(
        definition: NotificationDefinition,
        defaults: JsonObject,
        subscriber: Subscriber,
    ): EffectiveSubscription? {
        val serviceSettings = subscriber.services[definition.service]
        val settings = serviceSettings?.notifications?.get(definition.id)
        val ownerClaims = if (definition.ownerMatching) subscriber.owners else emptyList()
        val matchBlocks = settings?.effectiveMatch.orEmpty()
        // A subscriber with no owner claims and no match blocks gets no entry at all, so it is left
        // out of the subscribers map.
        if (ownerClaims.isEmpty() && matchBlocks.isEmpty()) return null

        // The target name is taken from the notification settings, then the service settings, then
        // Subscriber.DEFAULT_TARGET. getValue throws if the subscriber defines no target under
        // that name, and the same holds for each block's target.
        val topTarget = settings?.target ?: serviceSettings?.target ?: Subscriber.DEFAULT_TARGET
        // Specs are layered through merge: first the definition's effective spec, then the
        // notification settings spec, then each match block's spec on top of that result.
        val topSpec = merge(defaults, settings?.spec)
        return EffectiveSubscription(
            enabled = definition.isEnabledFor(settings),
            target = subscriber.targets.getValue(topTarget),
            spec = topSpec,
            owners = ownerClaims,
            match = matchBlocks.map { block ->
                EffectiveBlock(
                    fields = block.fields.toSortedMap(),
                    target = subscriber.targets.getValue(block.target ?: topTarget),
                    spec = merge(topSpec, block.spec),
                )
            },
        )
    }

    fun write(repository: SettingsRepository, meta: ArtifactMeta, outDir: Path): List<Path> {
        // The whole output directory is deleted first, so files from earlier runs cannot linger,
        // and anything else stored there is lost as well.
        outDir.toFile().deleteRecursively()
        Files.createDirectories(outDir)
        val files = mutableListOf<Path>()
        val manifest = sortedMapOf<String, ManifestEntry>()
        all(repository, meta).forEach { (service, document) ->
            val file = outDir.resolve("$service.json")
            val bytes = writeJson(file, document)
            // The hash covers the exact bytes written, trailing newline included.
            manifest[service] = ManifestEntry(file.fileName.toString(), sha256(bytes))
            files.add(file)
        }
        val manifestFile = outDir.resolve("manifest.json")
        writeJson(manifestFile, Manifest(FORMAT_VERSION, meta.version, meta.commit, meta.generatedAt, manifest))
        return files + listOf(manifestFile)
    }

    private inline fun <reified T> writeJson(file: Path, value: T): ByteArray {
        // Kotlin's toByteArray encodes as UTF-8.
        val bytes = (json.encodeToString(value) + "\n").toByteArray()
        Files.write(file, bytes)
        return bytes
    }

    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
