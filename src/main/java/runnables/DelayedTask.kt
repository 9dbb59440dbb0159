/*
 * Fallback half of the one-shot pair with TaskListener, sharing completed. WritesTest expects an
 * offline setPriority to reply [null] after 3000 ms of main-looper time, and to reply only once.
 */
package runnables

import com.google.android.gms.tasks.Task

import kotlin.jvm.internal.Ref

/** Replies success unless the task's listener has already replied; a write may stay queued offline. */
class DelayedTask(
    val completed: Ref.BooleanRef,
    val task: Task<Any?>,
    val callback: (Result<Any?>) -> Unit,
    val kind: Int,
) : Runnable {

    override fun run() {
        if (completed.element) {
            return
        }
        completed.element = true
        callback.invoke(Result.success(Unit))
    }

}
