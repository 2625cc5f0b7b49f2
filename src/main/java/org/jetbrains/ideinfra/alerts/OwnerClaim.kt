package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

/**
 * A (name, subgroups) pair naming an owner; [subgroups] defaults to true.
 */
@Serializable
data class OwnerClaim(
    val name: String,
    val subgroups: Boolean = true,
)
