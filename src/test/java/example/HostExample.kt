/*
 * Drives FirebaseDatabasePlugin through an in-memory Messenger as a Robolectric test. It answers
 * calls on transactionHandler itself. It then sends a set of 41 at the path (default
 * "example/counter"), a read, transaction 1 and its result, and a second read, printing each
 * reply. Every send blocks until its reply arrives or 5 s pass, idling the main looper meanwhile,
 * because replies may be posted to that looper rather than given during the call.
 */
package example

import android.os.Looper

import app.database.bridge.DatabasePigeonFirebaseApp
import app.database.bridge.DatabaseReferenceRequest
import app.database.bridge.FirebaseDatabasePlugin
import app.database.bridge.QueryRequest
import app.database.bridge.TransactionHandlerResult
import app.database.bridge.TransactionRequest

import channels.Messenger

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A short example host, started with `mvn -q test -Dtest=HostExample [-Dpath=…]`: it creates the
 * messenger and the plug-in, answers transactionHandler, sends a set, a get and a transaction at
 * the path, and prints each reply.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    private val messenger = Messenger()
    private val app = DatabasePigeonFirebaseApp("example", "https://example.invalid")

    private fun send(channel: String, vararg args: Any?) {
        var reply: Any? = null
        var replied = false
        messenger.send(channel, args.toList()) { reply = it; replied = true }
        val deadline = System.currentTimeMillis() + 5000
        // Robolectric's main looper only runs posted work when idled, so each round drains it;
        // after the deadline the channel is printed with "no reply".
        while (!replied && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        println("$channel -> ${if (replied) reply else "no reply"}")
    }

    @Test
    fun run() {
        val path = System.getProperty("path") ?: "example/counter"
        FirebaseDatabasePlugin(messenger)
        messenger.setMessageHandler("transactionHandler") { message, reply ->
            val current = (message as List<*>)[1] as Number?
            println("transactionHandler <- $message")
            // Element 1 of the message is taken as the current value; the answer is that value
            // plus one, or 1 when it is null, so a current 41 gives 42.
            reply.reply(TransactionHandlerResult((current?.toLong() ?: 0L) + 1, false, false))
        }
        send("set", app, DatabaseReferenceRequest(path, 41L, null))
        send("queryGet", app, QueryRequest(path, emptyList(), null))
        send("runTransaction", app, TransactionRequest(path, 1L))
        // The id 1 matches the one given in the TransactionRequest above.
        send("getTransactionResult", app, 1L)
        send("queryGet", app, QueryRequest(path, emptyList(), null))
    }

}
