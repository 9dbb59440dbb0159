/*
 * Base for the plug-in tests. Each test instance gets its own Messenger and plugin, plus a fresh
 * app name, so the process-wide cache in databaseFor gives each test a new database. send() and
 * settle() turn asynchronous replies into a list that is read only after the database thread and
 * the main looper have drained.
 */
package app.database.bridge

import android.os.Looper

import channels.Messenger

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A host of its own for each test: a messenger, the plug-in on it and an app nothing else uses. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginTestBase {

    val messenger = Messenger()
    val plugin = FirebaseDatabasePlugin(messenger)
    /**
     * The counter makes names unique: "app0", "app1", and so on. The URL is shared, so only the
     * name separates entries in the database map.
     */
    val app = DatabasePigeonFirebaseApp("app${next.getAndIncrement()}", "https://demo.example.test")
    /**
     * Looked up on every read, but always the same instance for this app.
     */
    val database get() = FirebaseDatabasePlugin.databaseFor(app)

    /** Sends [args] on [channel] and returns the replies that have come once all is idle. */
    fun send(channel: String, vararg args: Any?): MutableList<Any?> {
        val replies = mutableListOf<Any?>()
        // The callback may run later. An empty list afterwards means no reply has come.
        messenger.send(channel, args.toList()) { replies.add(it) }
        settle()
        return replies
    }

    /** Lets the repo's thread and the main looper run until both are idle. */
    fun settle() {
        // Work drained on one side can post new work to the other, so the drain is repeated in
        // rounds.
        repeat(3) {
            val latch = CountDownLatch(1)
            // Queues a marker on the repo's thread. When repo is still null, because the database
            // hasn't been used, the latch is released at once and only the looper is idled.
            database.repo?.scheduleNow { latch.countDown() } ?: latch.countDown()
            // The main looper is pumped every 10 ms while waiting. Repo work that needs the main
            // thread, such as asking the host during a transaction, can then finish.
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun set(path: String, value: Any?, priority: Any? = null) =
        send("setWithPriority", app, DatabaseReferenceRequest(path, value, priority))

    /** The value that queryGet replies for [path] with [modifiers]. */
    fun get(path: String, vararg modifiers: Map<String, Any?>): Any? {
        // The reply is [{snapshot: ...}]. single() fails the test if no reply arrived.
        val reply = send("queryGet", app, QueryRequest(path, modifiers.toList(), null)).single() as List<*>
        // The snapshot may be null, as with a cursor placed before orderBy, and then null is
        // returned.
        val snapshot = (reply.single() as Map<*, *>)["snapshot"] as Map<*, *>?
        return snapshot?.get("value")
    }

    /**
     * Reads the repo's local tree directly, where a priority is stored as the ".priority" child.
     */
    fun priorityAt(path: String): Any? = database.repo!!.root.getChild(dbcore.Path("$path/.priority")).getValue()

    companion object {
        private val next = AtomicInteger()
        // What send returns for one successful reply: [[null]].
        val OK = listOf(listOf<Any?>(null))
    }

}
