/*
 * Tests runTransaction against a fake host on the transactionHandler channel. The host records
 * every message and answers with a value computed from the current one. The stored outcome is then
 * read back with getTransactionResult.
 */
package app.database.bridge

import org.junit.Assert.assertEquals
import org.junit.Test

class TransactionsTest : PluginTestBase() {

    /**
     * Each message is [transactionKey, current value].
     */
    private val asked = mutableListOf<Any?>()

    private fun host(answer: (Any?) -> Any?) = messenger.setMessageHandler("transactionHandler") { message, reply ->
        asked.add(message)
        // Entry [1] of the message is the current value passed to the answer function.
        reply.reply(answer((message as List<*>)[1]))
    }

    /**
     * Unwraps the [[outcome]] reply.
     */
    private fun result(key: Long) = (send("getTransactionResult", app, key).single() as List<*>).single()

    @Test
    fun committedTransactionIsStoredAndWritten() {
        set("counter", 41L)
        // Adds one to the current value, so 41 becomes 42.
        host { TransactionHandlerResult((it as Long) + 1, false, false) }
        assertEquals(OK, send("runTransaction", app, TransactionRequest("counter", 7L)))
        // The host is asked exactly once, with key 7 and value 41.
        assertEquals(listOf(listOf(7L, 41L)), asked)
        val snapshot = mapOf("value" to 42L, "key" to "counter", "exists" to true)
        // The outcome is {committed, snapshot}, and its snapshot shows the written 42.
        assertEquals(mapOf("committed" to true, "snapshot" to snapshot), result(7L))
        assertEquals(42L, get("counter"))
    }

    @Test
    fun abortedFailedOrUnansweredTransactionsWriteNothing() {
        set("counter", 1L)
        // Aborted, then failed, then no answer at all. Each leaves counter at 1 and records
        // committed false.
        host { TransactionHandlerResult(100L, true, false) }
        assertEquals(OK, send("runTransaction", app, TransactionRequest("counter", 1L)))
        host { TransactionHandlerResult(100L, false, true) }
        send("runTransaction", app, TransactionRequest("counter", 2L))
        host { null }
        send("runTransaction", app, TransactionRequest("counter", 3L))
        val snapshot = mapOf("value" to 1L, "key" to "counter", "exists" to true)
        for (key in 1L..3L) {
            assertEquals(mapOf("committed" to false, "snapshot" to snapshot), result(key))
        }
        assertEquals(1L, get("counter"))
    }

    @Test
    fun transactionWithAnInvalidValueRepliesTheDatabaseError() {
        // "a.b" is not a valid key, so the reply is the ErrorConversions list with code
        // "user-code-exception". An outcome is still stored, marked not committed.
        host { TransactionHandlerResult(mapOf("a.b" to 1L), false, false) }
        val error = send("runTransaction", app, TransactionRequest("t", 5L)).single() as List<*>
        assertEquals("firebase_database", error[0])
        assertEquals("user-code-exception", (error[2] as Map<*, *>)["code"])
        assertEquals(false, (result(5L) as Map<*, *>)["committed"])
    }

}
