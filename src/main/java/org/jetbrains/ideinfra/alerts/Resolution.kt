package org.jetbrains.ideinfra.alerts

/** One delivery to emit, plus the subscriber that produced it (null when produced by the fallback). */
data class Resolution<S>(
    val subscriberId: String?,
    val target: Target,
    val spec: S,
) {
    /**
     * The fallback delivery is the only one produced without a subscriber id.
     */
    val isFallback: Boolean get() = subscriberId == null
}
