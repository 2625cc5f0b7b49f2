/*
 * Checks how BoundNotification.resolve picks deliveries for an event, using small in-memory
 * notifications instead of a rendered repository. The helpers build every subscriber with target
 * "#own" and spec level 1, every match block with spec level 2 and the notification with
 * "#fallback" at level 0. A result therefore shows which rule produced it. Each case binds with
 * Spec.serializer(), so create also decodes every spec before any event is resolved.
 */
package org.jetbrains.ideinfra.alerts

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The dispatch rules of BoundNotification's KDoc. */
class BoundNotificationTest {
    /**
     * Decodes any spec that has an integer "level", so each test can see which spec layer reached
     * a Resolution.
     */
    @Serializable
    data class Spec(val level: Int)

    private fun spec(level: Int) = JsonObject(mapOf("level" to JsonPrimitive(level)))

    /**
     * Each block gets spec level 2, which marks a delivery that came through a match block.
     */
    private fun block(channel: String, vararg fields: Pair<String, List<String>>) =
        EffectiveBlock(mapOf(*fields), Target(channel), spec(2))

    /**
     * Settings are enabled by default; a test passes enabled = false to check that a selected
     * subscriber is silenced.
     */
    private fun subscription(
        owners: List<OwnerClaim> = emptyList(),
        match: List<EffectiveBlock> = emptyList(),
        enabled: Boolean = true,
    ) = EffectiveSubscription(enabled, Target("#own"), spec(1), owners, match)

    /**
     * Subscribers keep the order they are passed in, and the tests expect results in that order;
     * owners = false turns off owner claims for the whole notification.
     */
    private fun bind(vararg subscribers: Pair<String, EffectiveSubscription>, owners: Boolean = true) =
        BoundNotification.create(
            "svc", "n",
            EffectiveNotification("", owners, emptyMap(), "#fallback", spec(0), mapOf(*subscribers)),
            Spec.serializer(),
        )

    /**
     * Every event uses the same ancestor list, whatever its owner, so ownership depends only on
     * the claim and the owner string.
     */
    private fun event(owner: String? = null, vararg fields: Pair<String, List<String>>) =
        NotificationEvent(owner, listOf("root", "root/team"), mapOf(*fields))

    /**
     * Null subscriber, the notification's own target and spec level 0: the expected result when no
     * subscriber is selected.
     */
    private val fallback = listOf(Resolution(null, Target("#fallback"), Spec(0)))

    @Test
    fun `first matching block wins and globs match whole values`() {
        val bound = bind(
            "a" to subscription(
                match = listOf(
                    block("#release", "branch" to listOf("release/?.*")),
                    block("#any-ide", "project" to listOf("ide-*")),
                ),
            ),
        )
        /**
         * "release/2.x" matches "release/?.*" with '?' = '2', a literal '.' and '*' = "x"; the
         * first block matches, so the second block, which also matches "ide-core", is never used.
         */
        val both = event(null, "branch" to listOf("main", "release/2.x"), "project" to listOf("ide-core"))
        assertEquals(listOf(Resolution("a", Target("#release"), Spec(2))), bound.resolve(both))
        /**
         * '*' also matches an empty run, so "ide-" matches "ide-*".
         */
        assertEquals(listOf("#any-ide"), bound.resolve(event(null, "project" to listOf("ide-"))).map { it.target.channel })
        // `.` is literal, a glob must match the whole value, and a field the event lacks fails the block.
        assertEquals(fallback, bound.resolve(event(null, "branch" to listOf("release/2x"), "project" to listOf("my-ide-core"))))
        /**
         * An event with no fields and no owner fails every block.
         */
        assertEquals(fallback, bound.resolve(event()))
    }

    @Test
    fun `owner claims select through ancestors only with subgroups`() {
        val bound = bind(
            "deep" to subscription(owners = listOf(OwnerClaim("root"))),
            "flat" to subscription(owners = listOf(OwnerClaim("root", subgroups = false))),
            "exact" to subscription(owners = listOf(OwnerClaim("root/team/x", subgroups = false))),
        )
        // "flat" is left out because "root" is only an ancestor of the owner; "exact" names the
        // owner itself.
        assertEquals(listOf("deep", "exact"), bound.resolve(event("root/team/x")).map { it.subscriberId })
        assertEquals(listOf("deep", "flat"), bound.resolve(event("root")).map { it.subscriberId })
        assertEquals(fallback, bound.resolve(event()))
        // The same claim that selected "deep" above is ignored here, because the notification
        // turns owners off.
        val ownersOff = bind("deep" to subscription(owners = listOf(OwnerClaim("root"))), owners = false)
        assertEquals(fallback, ownersOff.resolve(event("root/team/x")))
    }

    @Test
    fun `a selected but disabled subscriber delivers nothing and suppresses the fallback`() {
        val bound = bind("off" to subscription(match = listOf(block("#x", "project" to listOf("*"))), enabled = false))
        // The "*" block matches, which selects the subscriber; since it is disabled, the result is
        // empty rather than the fallback.
        assertEquals(emptyList(), bound.resolve(event(null, "project" to listOf("p"))))
        // Without "project" the block fails, nothing is selected and the fallback applies.
        assertEquals(fallback, bound.resolve(event(null, "other" to listOf("p"))))
    }

    @Test
    fun `a spec that does not decode fails at creation`() {
        // An empty spec object has no "level", so Spec cannot decode it.
        val bad = EffectiveSubscription(true, Target(), JsonObject(emptyMap()), emptyList(), emptyList())
        val e = assertFailsWith<IllegalArgumentException> { bind("a" to bad) }
        // The message names the service/notification pair and the subscriber; only its prefix is
        // fixed.
        assert(e.message!!.startsWith("svc/n: spec class does not decode the effective spec of subscriber \"a\": ")) { e.message!! }
    }
}
