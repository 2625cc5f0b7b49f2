/*
 * Runs each job of the tool against the example repository: schema generation, loading, rendering,
 * and reading a rendered service back. Render.write writes into a temporary directory, and
 * EffectiveService.read then loads the JSON from there. BoundNotification.create decodes specs
 * into BuildFailedSpec, so the expected Resolutions compare typed specs. Nothing is written under
 * the example directory, because the schema test works on a copy.
 */
package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import kotlin.io.path.deleteExisting
import kotlin.io.path.readBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.io.TempDir

/** One test for each job, on the example repository. */
class JobsTest {
    /**
     * JUnit gives each test a fresh directory, so rendered output never carries over between
     * tests.
     */
    @TempDir
    lateinit var tmp: Path

    @Serializable
    data class BuildFailedSpec(val severity: String, val includeLog: Boolean)

    /**
     * Loads and renders the example into tmp/out and returns that directory; the version "1.2.3"
     * is what the read-back test expects.
     */
    private fun render(): Path {
        val out = tmp.resolve("out")
        Render.write(SettingsRepository.load(example), ArtifactMeta("1.2.3", "abc", "2026-01-01T00:00:00Z"), out)
        return out
    }

    @Test
    fun `generated schemas are up to date and rewritten when changed`() {
        // GenerateSchemas.write rewrites files, so it runs on a copy of the example.
        val root = tmp.resolve("repo")
        example.toFile().copyRecursively(root.toFile())
        // An empty list means every generated schema already matches what is on disk.
        assertEquals(emptyList(), GenerateSchemas.write(root))
        root.resolve("schemas/subscriber.yaml").deleteExisting()
        // After the deletion, only the missing schema is reported as written.
        assertEquals(listOf(root.resolve("schemas/subscriber.yaml")), GenerateSchemas.write(root))
    }

    @Test
    fun `example validates`() {
        val repository = SettingsRepository.load(example)
        assertEquals(listOf("build-failed", "deploy-finished"), repository.definitions.map { it.id }.sorted())
        assertEquals(listOf("platform-team", "qa-team"), repository.subscribers.map { it.id }.sorted())
    }

    @Test
    fun `render writes one file per service and a manifest with their hashes`() {
        val out = tmp.resolve("out")
        val files = Render.write(SettingsRepository.load(example), ArtifactMeta("1.2.3", null, "2026-01-01T00:00:00Z"), out)
        // One JSON file per service plus the manifest, returned in name order.
        assertEquals(listOf("builds.json", "deployments.json", "manifest.json").map(out::resolve), files)
        val manifest = lenientJson.decodeFromString(Manifest.serializer(), out.resolve("manifest.json").toFile().readText())
        // The manifest records each service file's SHA-256 as Render.sha256 computes it over the
        // bytes on disk.
        assertEquals(Render.sha256(out.resolve("builds.json").readBytes()), manifest.services.getValue("builds").sha256)
    }

    @Test
    fun `rendered service reads back, other formats and text are rejected`() {
        val service = EffectiveService.read(render().resolve("builds.json"))
        assertEquals("1.2.3", service.version)
        assertEquals(setOf("platform-team", "qa-team"), service.notifications.getValue("build-failed").subscribers.keys)
        val future = assertFailsWith<IllegalArgumentException> {
            // The format version is checked before the rest of the document, and the error names
            // the service and its version.
            EffectiveService.parse("""{"formatVersion": 2, "service": "builds", "version": "9"}""")
        }
        assertEquals("builds configuration 9 has formatVersion 2, this library reads 1", future.message)
        val text = assertFailsWith<IllegalArgumentException> { EffectiveService.parse("not json") }
        // Text that is not JSON gets its own message prefix; the parser's detail after it is left
        // unchecked.
        assert(text.message!!.startsWith("Not a service configuration: ")) { text.message!! }
    }

    @Test
    fun `event resolves to block, owner claim and fallback deliveries`() {
        val service = EffectiveService.read(render().resolve("builds.json"))
        val bound = BoundNotification.create("builds", "build-failed", service.notifications.getValue("build-failed"), BuildFailedSpec.serializer())
        // Owner "platform/ci" with ancestor "platform"; the project and branch values are there
        // for the example's match blocks.
        val release = NotificationEvent(
            owner = "platform/ci",
            ownerAncestors = listOf("platform"),
            fieldValues = mapOf("project" to listOf("ide-core"), "branch" to listOf("release/1.0")),
        )
        // Both subscribers are selected, each with its own target and a decoded spec, in
        // subscriber order.
        assertEquals(
            listOf(
                Resolution("platform-team", Target(channel = "#platform"), BuildFailedSpec("warning", false)),
                Resolution("qa-team", Target(channel = "#qa-oncall", mention = listOf("@qa-duty")), BuildFailedSpec("critical", true)),
            ),
            bound.resolve(release),
        )
        // Owner "web" with no ancestors, and no branch value.
        val other = bound.resolve(NotificationEvent(owner = "web", fieldValues = mapOf("project" to listOf("ide-core"))))
        // No subscriber is selected, so the notification's fallback channel and its default spec
        // are used.
        assertEquals(listOf(Resolution(null, Target(channel = "#build-failures"), BuildFailedSpec("warning", false))), other)
    }

    companion object {
        /**
         * A relative path, resolved against the test process's working directory.
         */
        val example: Path = Path.of("example")
    }
}
