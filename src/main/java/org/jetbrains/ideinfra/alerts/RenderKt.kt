@file:JvmName("RenderKt")

package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import java.time.Instant
import java.time.temporal.ChronoUnit

fun main(args: Array<String>) {
    // Both paths are made absolute and normalized, so relative arguments resolve against the
    // working directory.
    val root = Path.of(args.getOrElse(0) { "." }).toAbsolutePath().normalize()
    val outDir = Path.of(args.getOrElse(1) { "build/dist" }).toAbsolutePath().normalize()
    val repository = loadOrExit(root)
    val meta = ArtifactMeta(
        version = System.getenv("ARTIFACT_VERSION")?.takeIf(String::isNotBlank) ?: "0.0.0-local",
        commit = System.getenv("ARTIFACT_COMMIT")?.takeIf(String::isNotBlank),
        generatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
    )
    val files = Render.write(repository, meta, outDir)
    println("Rendered ${meta.version} from ${meta.commit ?: "an unknown commit"}:")
    files.forEach { println("  $it") }
}
