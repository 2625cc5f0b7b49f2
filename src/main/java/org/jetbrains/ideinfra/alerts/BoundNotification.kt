package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * A [EffectiveNotification] with its effective spec decoded against the notification's spec class.
 *
 * The dispatch [resolve] selects subscribers per event:
 *   - a subscriber is selected when one of its `match` blocks matches the event, or, with owner
 *     matching on, when it claims the event's owner;
 *   - a selected, enabled subscriber produces one resolution: that of its first matching block,
 *     or its own when no block matches;
 *   - a selected but disabled subscriber produces nothing;
 *   - no subscriber selected at all → the `fallback` resolution, if the notification declares one.
 */
class BoundNotification<S : Any> private constructor(
    val service: String,
    val id: String,
    private val ownerMatching: Boolean,
    private val subscribers: List<BoundSubscription<S>>,
    private val fallback: Resolution<S>?,
) {
    /**
     * The resolutions a single event produces, per the rules above. Returns an empty list when no
     * selected subscriber is enabled and the fallback does not apply.
     */
    fun resolve(event: NotificationEvent): List<Resolution<S>> {
        val resolutions = mutableListOf<Resolution<S>>()
        // Built once per event so each subscriber's claims check is a set lookup.
        val ancestors = event.ownerAncestors.toSet()
        var matched = false
        for (subscriber in subscribers) {
            val block = subscriber.blocks.firstOrNull { it.matches(event) }
            val selected = block != null || (ownerMatching && subscriber.claims(event.owner, ancestors))
            if (!selected) continue
            // Set before the enabled check, so a selected but disabled subscriber still suppresses
            // the fallback.
            matched = true
            if (!subscriber.enabled) continue
            // The first matching block's resolution wins; a subscriber selected only through owner
            // claims uses its own resolution.
            val resolution = block?.resolution ?: subscriber.resolution
            resolutions.add(resolution)
        }
        // The fallback applies only when no subscriber was selected at all, not when all selected
        // ones are disabled.
        if (!matched && fallback != null) resolutions.add(fallback)
        return resolutions
    }

    companion object {
        fun <S : Any> create(
            service: String,
            id: String,
            notification: EffectiveNotification,
            spec: KSerializer<S>,
        ): BoundNotification<S> {
            val subscribers = notification.subscribers.map { (subscriberId, subscription) ->
                val where = "the effective spec of subscriber \"$subscriberId\""
                // Every subscriber spec and every block spec is decoded up front, so a bad one
                // fails at creation rather than at dispatch.
                BoundSubscription(
                    enabled = subscription.enabled,
                    owners = subscription.owners,
                    resolution = Resolution(subscriberId, subscription.target, decode(spec, service, id, subscription.spec, where)),
                    blocks = subscription.match.mapIndexed { i, block ->
                        val fields = block.fields.mapValues { (_, globs) -> globs.map { globToRegex(it) } }
                        // The error location names the block's index, e.g. "match[2]" for the
                        // third block.
                        val resolution = Resolution(subscriberId, block.target, decode(spec, service, id, block.spec, "$where match[$i]"))
                        BoundBlock(fields, resolution)
                    },
                )
            }
            // The notification's spec is decoded even without a fallback, so a bad spec always fails.
            val defaults = decode(spec, service, id, notification.spec, "the notification's spec")
            return BoundNotification(
                service = service,
                id = id,
                ownerMatching = notification.owners,
                subscribers = subscribers,
                fallback = notification.fallback?.let { Resolution(null, Target(it), defaults) },
            )
        }

        private fun <S : Any> decode(spec: KSerializer<S>, service: String, id: String, json: JsonObject, where: String): S =
            try {
                lenientJson.decodeFromJsonElement(spec, json)
            } catch (e: Exception) {
                // Only the first line of the cause goes into the message; the full exception stays
                // attached as the cause.
                throw IllegalArgumentException("$service/$id: spec class does not decode $where: ${e.firstLine}", e)
            }
    }
}
