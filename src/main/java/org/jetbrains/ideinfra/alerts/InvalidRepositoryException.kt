/*
 * Wraps a list of validation errors in one runtime exception, whose message puts each error on its
 * own line.
 */
package org.jetbrains.ideinfra.alerts

class InvalidRepositoryException(val errors: List<ValidationError>) : RuntimeException(
    "Invalid notification settings repository:\n" + errors.joinToString("\n")
)
