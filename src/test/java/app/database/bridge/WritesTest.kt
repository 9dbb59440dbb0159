/*
 * Tests the write channels through the messenger: set, setWithPriority, update, setPriority, the
 * onDisconnect writes, offline queueing with goOffline and goOnline, purging, and invalid paths or
 * keys. Offline reply timing is driven by advancing the main looper's clock by set amounts.
 */
package app.database.bridge

import android.os.Looper

import java.time.Duration
import java.util.concurrent.CountDownLatch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WritesTest : PluginTestBase() {

    /**
     * Advances the main looper's clock by ms and runs whatever becomes due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Exactly one reply, and its first element, the code, is "DatabaseException".
     */
    private fun assertError(replies: List<Any?>) {
        assertEquals("DatabaseException", ((replies.single() as List<*>)[0]))
    }

    @Test
    fun setWritesTheValue() {
        // set ignores the request's priority, so none is stored.
        assertEquals(OK, send("set", app, DatabaseReferenceRequest("users/1", mapOf("name" to "ada"), "ignored")))
        assertEquals(mapOf("name" to "ada"), get("users/1"))
        assertEquals(null, priorityAt("users/1"))
    }

    @Test
    fun setWithPriorityWritesValueAndPriority() {
        assertEquals(OK, set("p", "x", 5L))
        assertEquals("x", get("p"))
        assertEquals(5L, priorityAt("p"))
    }

    @Test
    fun updateWritesEveryKeyRelativeToThePath() {
        set("u", mapOf("keep" to 0L, "c" to 9L))
        assertEquals(OK, send("update", app, UpdateRequest("u", mapOf("a/b" to 1L, "c" to 2L))))
        // Keys with slashes write nested paths, named keys replace their values (c becomes 2), and
        // unnamed keys such as keep stay.
        assertEquals(mapOf("a" to mapOf("b" to 1L), "c" to 2L, "keep" to 0L), get("u"))
    }

    @Test
    fun updateWithAnAncestorKeyFailsAndWritesNothing() {
        // "a" is an ancestor of "a/b". The reply is [null], not an error list, and nothing is
        // written.
        assertEquals(listOf(null), send("update", app, UpdateRequest("u", mapOf("a" to 1L, "a/b" to 2L))))
        assertEquals(null, get("u"))
    }

    @Test
    fun setPriorityRepliesOnceWhenTheWriteCompletes() {
        set("p", "x")
        assertEquals(OK, send("setPriority", app, DatabaseReferenceRequest("p", null, "high")))
        assertEquals("high", priorityAt("p"))
        val replies = mutableListOf<Any?>()
        messenger.send("setPriority", listOf(app, DatabaseReferenceRequest("p", null, 2.5))) { replies.add(it) }
        settle()
        idleFor(3000)
        // After completion plus 3000 ms, there is still only one reply.
        assertEquals(OK, replies)
    }

    @Test
    fun setPriorityOfflineRepliesAfterThreeSecondsAndNeverTwice() {
        set("p", "x")
        send("goOffline", app)
        // send() drains the repo thread and the looper but doesn't advance the clock, so nothing
        // replies yet.
        val replies = send("setPriority", app, DatabaseReferenceRequest("p", null, 3L))
        messenger.send("setPriority", listOf(app, DatabaseReferenceRequest("p", null, 3L))) { replies.add(it) }
        assertTrue(replies.isEmpty())
        idleFor(2999)
        assertTrue(replies.isEmpty())
        idleFor(1)
        // Both offline replies arrive exactly at 3000 ms.
        assertEquals(OK + OK, replies)
        send("goOnline", app)
        // Going online later adds no second reply.
        assertEquals(OK + OK, replies)
        assertEquals(3L, priorityAt("p"))
    }

    @Test
    fun onDisconnectWritesApplyWhenGoingOffline() {
        // onDisconnectSet ignores priority, while the WithPriority form stores a string or a
        // number.
        assertEquals(OK, send("onDisconnectSet", app, DatabaseReferenceRequest("od/a", 1L, "ignored")))
        assertEquals(OK, send("onDisconnectSetWithPriority", app, DatabaseReferenceRequest("od/b", 2L, "p")))
        assertEquals(OK, send("onDisconnectSetWithPriority", app, DatabaseReferenceRequest("od/c", 3L, 7L)))
        assertEquals(OK, send("onDisconnectUpdate", app, UpdateRequest("od", mapOf("d" to 4L, "e/f" to 5L))))
        // Cancelling "od/e" also drops "e/f" from the earlier update.
        assertEquals(OK, send("onDisconnectCancel", app, "od/e"))
        // Nothing is written until the connection drops.
        assertEquals(null, get("od"))
        send("goOffline", app)
        assertEquals(mapOf("a" to 1L, "b" to 2L, "c" to 3L, "d" to 4L), get("od"))
        assertEquals("p", priorityAt("od/b"))
        assertEquals(7L, priorityAt("od/c"))
        assertEquals(null, priorityAt("od/a"))
    }

    @Test
    fun onDisconnectUpdateRepliesOnlyOnceTheWriteIsRegistered() {
        send("goOnline", app)
        val held = CountDownLatch(1)
        // Blocks the repo thread. The reply below waits until the repo has handled the write, not
        // just until the main looper runs.
        database.repo!!.scheduleNow { held.await() }
        val replies = mutableListOf<Any?>()
        messenger.send("onDisconnectUpdate", listOf(app, UpdateRequest("od", mapOf("a" to 1L)))) { replies.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(replies.isEmpty())
        held.countDown()
        settle()
        assertEquals(OK, replies)
    }

    @Test
    fun offlineWritesWaitAndApplyInOrderOnceOnline() {
        assertEquals(OK, send("goOffline", app))
        val replies = set("x", 1L)
        messenger.send("set", listOf(app, DatabaseReferenceRequest("x", 2L, null))) { replies.add(it) }
        settle()
        // Offline writes don't reply yet and aren't visible through get.
        assertTrue(replies.isEmpty())
        assertEquals(null, get("x"))
        assertEquals(OK, send("goOnline", app))
        // On reconnect, both replies come and the later write, 2, wins.
        assertEquals(OK + OK, replies)
        assertEquals(2L, get("x"))
    }

    @Test
    fun purgeCancelsTheQueuedWrites() {
        send("goOffline", app)
        val replies = set("x", 1L)
        assertEquals(OK, send("purgeOutstandingWrites", app))
        // The queued write replies the cancellation error, and x is never written.
        val cancelled = listOf("firebase_database", "Firebase Database error: The write was canceled by the user.", null)
        assertEquals(listOf(cancelled), replies)
        send("goOnline", app)
        assertEquals(null, get("x"))
    }

    @Test
    fun infoPathsAndInvalidKeysFailTheReply() {
        assertError(set(".info/x", 1L))
        assertError(send("set", app, DatabaseReferenceRequest("ok", mapOf("a.b" to 1L), null)))
        assertError(send("setPriority", app, DatabaseReferenceRequest(".info/x", null, 1L)))
        assertError(send("onDisconnectSet", app, DatabaseReferenceRequest(".info/x", 1L, null)))
        assertError(send("onDisconnectUpdate", app, UpdateRequest("od", mapOf("a#" to 1L))))
        // An invalid key in update replies [null], not an error list.
        assertEquals(listOf(null), send("update", app, UpdateRequest("u", mapOf("a[0]" to 1L))))
        // None of the failed writes left data at the root.
        assertEquals(null, get(""))
    }

}
