// Stand-in for the Firebase Realtime Database client (not served here): small helpers of writes.
package dbutil

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import database.DatabaseReference

object Utilities {

    fun hardAssert(condition: Boolean) {
        if (!condition) {
            throw AssertionError("hardAssert failed")
        }
    }

    /** A task and the completion listener that completes it. */
    fun wrapOnComplete(): Pair<Task<Any?>, DatabaseReference.CompletionListener> {
        // Unlike Firebase's wrapOnComplete, which returns a caller's own listener as it is, this
        // stub takes no listener and always builds a new task.
        val source = TaskCompletionSource<Any?>()
        val listener = DatabaseReference.CompletionListener { error ->
            if (error == null) source.setResult(null) else source.setException(error.toException())
        }
        return Pair(source.task, listener)
    }

}
