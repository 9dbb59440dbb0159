/*
 * Turns a finished Play services Task into a reply, with kind choosing how. Kind 0 passes a Result
 * to the stored callback. The other kinds cast the callback to ResultReplier and write straight to
 * its reply. In those kinds a successful task replies with a wrapped value: nothing, the result
 * Uri as a string, or the result as a byte array. A failed task replies with a wrapped error built
 * by TaskErrors.fromTaskException.
 */
package app.database.bridge

import android.net.Uri

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import dberrors.TaskErrors

import replyerrors.ErrorReplies
import replyvalues.ValueReplies

/**
 * For any kind but 0 the callback must be a ResultReplier, because those branches cast it to reach
 * its reply, and the cast throws inside onComplete otherwise.
 */
class TaskCompleteListener(val callback: (Result<Any?>) -> Unit, val kind: Int) : OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            0 -> {
                if (task.isSuccessful) {
                    callback.invoke(Result.success(Unit))
                } else {
                    val taskException = task.exception
                    // Only the exception's message is carried and the details slot is null; a task
                    // with no exception gives a null message.
                    val error = FlutterError("firebase_database",
                        taskException?.message,
                        null)
                    callback.invoke(Result.failure(error))
                }
            }
            1 -> {
                val reply = (callback as ResultReplier).reply
                // A Result is built and then unpacked. On success the reply carries
                // wrapResult(null), and on failure it carries the wrapped, converted exception.
                if (task.isSuccessful) {
                    val result = Result.success(Unit)
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        reply.reply(ErrorReplies.wrapError(error))
                    } else {
                        reply.reply(ValueReplies.wrapResult(null))
                    }
                } else {
                    val result = Result.failure<Unit>(
                        TaskErrors.fromTaskException(task.exception),
                    )
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        reply.reply(ErrorReplies.wrapError(error))
                    } else {
                        reply.reply(ValueReplies.wrapResult(null))
                    }
                }
            }
            2 -> {
                val reply = (callback as ResultReplier).reply
                if (task.isSuccessful) {
                    // The result is cast to Uri, so a successful task whose result is null or of
                    // another type throws here instead of replying.
                    val result = Result.success((task.result as Uri).toString())
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        reply.reply(ErrorReplies.wrapError(error))
                    } else {
                        reply.reply(ValueReplies.wrapResult(result.getOrNull()))
                    }
                } else {
                    val result = Result.failure<String>(
                        TaskErrors.fromTaskException(task.exception),
                    )
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        reply.reply(ErrorReplies.wrapError(error))
                    } else {
                        reply.reply(ValueReplies.wrapResult(null))
                    }
                }
            }
            else -> {
                val reply = (callback as ResultReplier).reply
                if (task.isSuccessful) {
                    val result = Result.success(task.result)
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        reply.reply(ErrorReplies.wrapError(error))
                    } else {
                        // A null result passes through as a null byte array, and any result that
                        // is not a byte array fails the cast.
                        reply.reply(ValueReplies.wrapResult(result.getOrNull() as ByteArray?))
                    }
                } else {
                    val result = Result.failure<ByteArray>(
                        TaskErrors.fromTaskException(task.exception),
                    )
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        reply.reply(ErrorReplies.wrapError(error))
                    } else {
                        reply.reply(ValueReplies.wrapResult(null))
                    }
                }
            }
        }
    }

}
