package org.jetbrains.ideinfra.alerts

/** A single validation problem found in [file]. */
data class ValidationError(val file: String, val message: String) {
    /**
     * Prints as "file: message", one line per error on stderr.
     */
    override fun toString(): String = "$file: $message"
}
