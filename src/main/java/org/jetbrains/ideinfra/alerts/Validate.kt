/*
 * Validates a settings repository from the command line, printing counts on success or each error
 * to stderr with exit status 1.
 */
package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // No argument means the current directory.
    val root = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    val repository = loadOrExit(root)
    println("OK: ${repository.definitions.size} notification(s), ${repository.subscribers.size} subscriber(s) in $root")
}

fun loadOrExit(root: Path): SettingsRepository = try {
    SettingsRepository.load(root)
} catch (e: InvalidRepositoryException) {
    e.errors.forEach(System.err::println)
    System.err.println("\n${e.errors.size} error(s)")
    exitProcess(1)
}
