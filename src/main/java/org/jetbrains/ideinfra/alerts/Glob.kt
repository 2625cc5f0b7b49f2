package org.jetbrains.ideinfra.alerts

/**
 * A value matches in full: `*` is any run of characters, `?` one character, the rest is literal.
 */
internal fun globToRegex(glob: String): Regex = Regex(
    glob.split("*").joinToString(".*") { part -> part.split("?").joinToString(".") { Regex.escape(it) } },
    RegexOption.DOT_MATCHES_ALL,
)
