/*
 * Holds one subscriber's decoded state for BoundNotification.resolve.
 */
package org.jetbrains.ideinfra.alerts

internal class BoundSubscription<S>(
    val enabled: Boolean,
    val owners: List<OwnerClaim>,
    val resolution: Resolution<S>,
    val blocks: List<BoundBlock<S>>,
) {
    /**
     * A null owner never matches; a subgroups claim also matches any ancestor name.
     */
    fun claims(owner: String?, ancestors: Set<String>): Boolean = owner != null && owners.any {
        it.name == owner || (it.subgroups && it.name in ancestors)
    }
}
