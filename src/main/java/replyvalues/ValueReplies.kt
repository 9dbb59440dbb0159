/*
 * A success value becomes a one-element list, so null replies as [null].
 */
package replyvalues

object ValueReplies {

    fun wrapResult(value: Any?): List<Any?> = listOf(value)

}
