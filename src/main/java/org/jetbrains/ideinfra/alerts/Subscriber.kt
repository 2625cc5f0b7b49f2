package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

@Serializable
data class Subscriber(
    val targets: Map<String, Target>,
    val owners: List<OwnerClaim> = listOf(),
    @kotlinx.serialization.Transient val id: String = "",
    @kotlinx.serialization.Transient val services: Map<String, ServiceSettings> = mapOf(),
) {
    companion object {
        const val DEFAULT_TARGET = "default"
        const val FILE = "subscriber.yaml"
    }
}
