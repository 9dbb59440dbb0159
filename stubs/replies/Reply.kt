// Stand-in for the host's reply to a channel message (the host program is not part of this project).
package replies

fun interface Reply {

    fun reply(reply: Any?)

}
