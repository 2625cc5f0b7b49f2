/*
 * Loads notification definitions and then subscribers from a root path, throwing one exception
 * with all collected loader errors, and answers definition lookups by service and id.
 */
package org.jetbrains.ideinfra.alerts

import java.nio.file.Path

/** A loaded, validated settings repository. */
class SettingsRepository private constructor(
    val definitions: List<NotificationDefinition>,
    val subscribers: List<Subscriber>,
) {
    fun definitions(service: String) = definitions.filter { it.service == service }

    fun definition(service: String, id: String) =
        definitions.firstOrNull { it.service == service && it.id == id }

    companion object {
        fun load(root: Path): SettingsRepository {
            val loader = Loader(root)
            val definitions = loader.loadDefinitions()
            // Subscriber loading takes the definitions, so they must be loaded first.
            val subscribers = loader.loadSubscribers(definitions)
            if (loader.errors.isNotEmpty()) throw InvalidRepositoryException(loader.errors)
            return SettingsRepository(definitions, subscribers)
        }
    }
}
