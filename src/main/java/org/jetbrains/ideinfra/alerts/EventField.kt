package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

/**
 * Description of a payload field available in rules.
 */
@Serializable
data class EventField(val description: String)
