/*
 * Checks two things: how SettingsRepository.load reports errors, and how settings stack into what
 * Render emits. The first test copies the example into a temporary directory and breaks some of
 * its files. It expects every error to be collected into one InvalidRepositoryException and listed
 * in file order. The second test checks effectiveSpec, which layers a subscriber's spec patch over
 * a definition's spec, and the effectiveMatch rules of NotificationSettings.
 */
package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.io.TempDir

/** Loader's error reports, and how subscriber settings stack into what Render emits. */
class LoaderTest {
    @TempDir
    lateinit var root: Path

    private fun write(path: String, text: String) {
        // Creates any missing directories; trimIndent removes the indentation of the raw strings
        // passed in below.
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent())
    }

    /**
     * Fails with a cast error if the text is valid JSON but not an object.
     */
    private fun json(text: String) = Json.parseToJsonElement(text) as JsonObject

    @Test
    fun `every error of a broken repository is reported against its file`() {
        JobsTest.example.toFile().copyRecursively(root.toFile())
        // Replaces a valid definition; only the non-boolean "enabled" is expected as an error for
        // this file.
        write("services/deployments/notifications/deploy-finished.yaml", "id: deployed\ndescription: x\nenabled: maybe\nowners: false")
        // Unterminated flow sequence, so the file is not valid YAML at all.
        write("services/deployments/notifications/broken.yaml", "id: [")
        // Lacks the "default" target and adds a property the schema forbids, giving two errors for
        // one file.
        write("subscribers/platform-team/subscriber.yaml", "targets:\n  main: {channel: x}\nextra: 1")
        write(
            "subscribers/qa-team/builds.yaml",
            """
            notifications:
              build-failed:
                target: pager
                match:
                  - fields: {brunch: [x]}
                    spec: {severity: panic}
              unknown: {}
            """,
        )
        // A subscriber directory with settings but no subscriber.yaml.
        write("subscribers/nobody/builds.yaml", "{}")
        val errors = assertFailsWith<InvalidRepositoryException> { SettingsRepository.load(root) }.errors
        // Each file's errors keep their own order, and files are listed by path; the text after ":
        // while" is cut off before comparing.
        assertEquals(
            listOf(
                "services/deployments/notifications/broken.yaml: cannot parse YAML",
                "services/deployments/notifications/deploy-finished.yaml: enabled: element is not a boolean",
                "subscribers/nobody/subscriber.yaml: missing",
                "subscribers/platform-team/subscriber.yaml: targets: missing required properties: [default]",
                "subscribers/platform-team/subscriber.yaml: extra: all values fail against the false schema",
                "subscribers/qa-team/builds.yaml: unknown notification \"builds/unknown\"",
                "subscribers/qa-team/builds.yaml: notifications.build-failed.target references undeclared target \"pager\"",
                "subscribers/qa-team/builds.yaml: notifications.build-failed.match[0] uses undeclared field \"brunch\"",
                "subscribers/qa-team/builds.yaml: notifications.build-failed.match[0].spec.severity: element is not in enum",
                "subscribers/qa-team/deployments.yaml: unknown service \"deployments\"",
            ),
            errors.map { it.toString().substringBefore(": while") },
        )
    }

    @Test
    fun `spec patches merge recursively and top-level fields flow into match blocks`() {
        val definition = NotificationDefinition("n", "", true, false, spec = json("""{"a": {"x": 1, "y": 2}, "b": 1}"""))
        // "a" objects merge, so x stays 1 and y becomes 3; for "b" the base is a number, so the
        // patch object replaces it.
        assertEquals(json("""{"a": {"x": 1, "y": 3}, "b": {"z": 1}}"""), definition.effectiveSpec(json("""{"a": {"y": 3}, "b": {"z": 1}}""")))

        val settings = NotificationSettings(
            fields = mapOf("project" to listOf("p"), "branch" to listOf("main")),
            match = listOf(MatchBlock(mapOf("branch" to listOf("release/*")), target = "oncall")),
        )
        // The block's "branch" overrides the top-level "main", "project" is inherited, and the
        // block's target is kept.
        assertEquals(
            listOf(MatchBlock(mapOf("project" to listOf("p"), "branch" to listOf("release/*")), target = "oncall")),
            settings.effectiveMatch,
        )
        // Without match blocks, the top-level fields alone form one block.
        assertEquals(listOf(MatchBlock(settings.fields)), settings.copy(match = emptyList()).effectiveMatch)
        // Settings that only set enabled or target produce no block.
        assertEquals(emptyList(), NotificationSettings(enabled = false, target = "oncall").effectiveMatch)
    }
}
