/*
 * Holds an event's owner, owner ancestors and multi-valued fields, empty by default.
 */
package org.jetbrains.ideinfra.alerts

data class NotificationEvent(
  val owner: String? = null,
  val ownerAncestors: List<String> = emptyList(),
  val fieldValues: Map<String, List<String>> = emptyMap(),
)
