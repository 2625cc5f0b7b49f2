/*
 * Serializable data class holding a single project string.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

@Serializable
data class YouTrackTarget(val project: String)
