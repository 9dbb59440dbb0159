/*
 * Final step of every reply: ErrorReplies wraps failures and ValueReplies wraps successes.
 */
package app.database.bridge

import replies.Reply
import replyerrors.ErrorReplies
import replyvalues.ValueReplies

/** Replies a Result to the host: a failure as a wrapped error, a success as a wrapped value. */
class ResultReplier(val reply: Reply, val kind: Int) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        val error = result.exceptionOrNull()
        if (error != null) {
            reply.reply(ErrorReplies.wrapError(error))
        } else {
            val value = result.getOrNull()
            // Unit becomes null, so a Result.success(Unit) from TaskListener or DelayedTask
            // reaches the host as [null].
            reply.reply(ValueReplies.wrapResult(if (value == Unit) null else value))
        }
    }

}
