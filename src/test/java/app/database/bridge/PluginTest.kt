/*
 * Tests one messenger round trip, and TaskCompleteListener's kinds 0 to 3 on ready-made Tasks.
 * Kind 0 passes the Result to a plain callback. Kinds 1 to 3 reply through ResultReplier, so they
 * produce wrapped lists.
 */
package app.database.bridge

import android.net.Uri

import com.google.android.gms.tasks.Tasks

import org.junit.Assert.assertEquals
import org.junit.Test

class PluginTest : PluginTestBase() {

    /**
     * A failed task with message "gone". failure is the list that its TaskErrors FlutterError
     * becomes: code, message and null details.
     */
    private val failed = Tasks.forException<Any?>(IllegalStateException("gone"))
    private val failure = listOf("firebase_database", "gone", null)

    @Test
    fun registeredChannelRepliesThroughTheMessenger() {
        // The relative path "a/b" comes back as "/a/b", wrapped once by ResultReplier and once by
        // the replies list.
        assertEquals(listOf(listOf(DatabaseReferencePlatform("/a/b"))), send("ref", app, "a/b"))
        // A channel with no handler gets a single null reply, not an error list.
        assertEquals(listOf(null), send("noSuchChannel", app))
    }

    @Test
    fun kind0HandsTheOutcomeToTheCallback() {
        val results = mutableListOf<Result<Any?>>()
        TaskCompleteListener({ results.add(it) }, 0).onComplete(Tasks.forResult(null))
        TaskCompleteListener({ results.add(it) }, 0).onComplete(failed)
        // Success carries Unit, not the task's null result.
        assertEquals(Result.success(Unit), results[0])
        val error = results[1].exceptionOrNull() as FlutterError
        assertEquals(listOf("firebase_database", "gone", null), listOf(error.code, error.message, error.details))
    }

    @Test
    fun kinds1To3ReplyTheTaskResult() {
        val replies = mutableListOf<Any?>()
        val replier = ResultReplier({ replies.add(it) }, 0)
        // Kind 1 drops the task's value, so "ignored" replies as [null].
        TaskCompleteListener(replier, 1).onComplete(Tasks.forResult("ignored"))
        // Kind 2 replies a Uri as its string.
        TaskCompleteListener(replier, 2).onComplete(Tasks.forResult(Uri.parse("https://x.test/a")))
        TaskCompleteListener(replier, 3).onComplete(Tasks.forResult(null))
        // Kind 3 passes a byte array through as it is; a null result replies [null].
        TaskCompleteListener(replier, 3).onComplete(Tasks.forResult(byteArrayOf(7)))
        assertEquals(listOf(null), replies[0])
        assertEquals(listOf("https://x.test/a"), replies[1])
        assertEquals(listOf(null), replies[2])
        assertEquals(7.toByte(), ((replies[3] as List<*>)[0] as ByteArray)[0])
    }

    @Test
    fun kinds1To3ReplyAFailedTaskAsAnError() {
        val replies = mutableListOf<Any?>()
        val replier = ResultReplier({ replies.add(it) }, 0)
        for (kind in 1..3) {
            // Every kind turns the same failure into the same three-element list.
            TaskCompleteListener(replier, kind).onComplete(failed)
        }
        assertEquals(listOf(failure, failure, failure), replies)
    }

}
