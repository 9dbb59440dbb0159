/*
 * One-shot completion listener that shares its completed flag with DelayedTask. Whichever runs
 * first sets the flag and replies; the other returns. A success always replies Unit, which
 * ResultReplier sends as [null], and a failure replies a TaskErrors FlutterError.
 */
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import dberrors.TaskErrors

import kotlin.jvm.internal.Ref

/** Replies the task's outcome once, unless something else has already replied. */
class TaskListener(
    val kind: Int,
    val completed: Ref.BooleanRef,
    val callback: (Result<Any?>) -> Unit,
) : OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {
        if (completed.element) {
            return
        }
        completed.element = true
        if (task.isSuccessful) {
            // The task's own result value is dropped here.
            callback.invoke(Result.success(Unit))
        } else {
            callback.invoke(Result.failure(TaskErrors.fromTaskException(task.exception)))
        }
    }

}
