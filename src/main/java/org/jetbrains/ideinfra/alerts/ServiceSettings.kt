/*
 * Holds one service's optional target and its notification settings, each defaulting when absent.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

@Serializable
data class ServiceSettings(
    val target: String? = null,
    val notifications: Map<String, NotificationSettings> = emptyMap(),
)
