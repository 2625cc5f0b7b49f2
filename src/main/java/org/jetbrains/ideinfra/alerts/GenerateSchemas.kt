package org.jetbrains.ideinfra.alerts

import java.nio.file.Path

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
