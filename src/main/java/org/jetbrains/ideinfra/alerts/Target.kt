/*
 * Alert destination whose channel, mention list and youtrack fields all default to empty or null.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

@Serializable
data class Target(
    val channel: String? = null,
    val mention: List<String> = listOf(),
    val youtrack: YouTrackTarget? = null,
)
