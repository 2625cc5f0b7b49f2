/*
 * Holds a subscriber's named alert targets and owner claims; id and services are skipped by
 * serialization, so decoding leaves them at their defaults.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Subscriber(
    val targets: Map<String, Target>,
    val owners: List<OwnerClaim> = listOf(),
    @Transient val id: String = "",
    @Transient val services: Map<String, ServiceSettings> = mapOf(),
) {
    companion object {
        const val DEFAULT_TARGET = "default"
        const val FILE = "subscriber.yaml"
    }
}
