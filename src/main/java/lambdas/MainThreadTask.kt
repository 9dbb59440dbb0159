/*
 * Lets another thread wait for the host. The task sends the transaction key and current value to
 * the host's transactionHandler channel, stores a TransactionHandlerResult reply in resultRef, and
 * counts down latch, after which a thread awaiting latch can read resultRef.
 */
package lambdas

import app.database.bridge.FirebaseDatabasePlugin
import app.database.bridge.TransactionHandlerResult
import app.database.bridge.TransactionRequest

import database.MutableData

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

/**
 * Runs on the main thread: asks the host's transactionHandler for the new value of the current
 * one, keeps a TransactionHandlerResult reply, and always releases the waiting transaction.
 */
class MainThreadTask(
    val plugin: FirebaseDatabasePlugin,
    val request: TransactionRequest,
    val mutableData: MutableData,
    val latch: CountDownLatch,
    val resultRef: Ref.ObjectRef<Any?>,
    val kind: Int,
) : Runnable {

    override fun run() {
        plugin.messenger.send("transactionHandler", listOf(request.transactionKey, mutableData.value)) { reply ->
            if (reply is TransactionHandlerResult) {
                // A reply of any other type, including null, leaves resultRef as it was.
                // TransactionsTest's host answering null commits nothing.
                resultRef.element = reply
            }
            // A waiter must still check resultRef, because the countdown happens whether or not a
            // result was stored.
            latch.countDown()
        }
    }

}
