package org.jetbrains.ideinfra.alerts

/**
 * A decoded `match` block: its field patterns (glob → Regex) and its decoded resolution.
 */
internal class BoundBlock<S>(
    val patterns: Map<String, List<Regex>>,
    val resolution: Resolution<S>,
) {
    /**
     * Every field pattern must match; a block with no patterns matches any event, and a field the
     * event lacks fails the block.
     */
    fun matches(event: NotificationEvent): Boolean = patterns.all { (field, regexes) ->
        val values = event.fieldValues[field] ?: return false
        // Within one field, any value matching any of its globs is enough.
        values.any { value -> regexes.any { it.matches(value) } }
    }
}
