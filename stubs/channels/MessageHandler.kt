// Stand-in for the host's channel message handler type (the host program is not part of this project).
package channels

import replies.Reply

fun interface MessageHandler {

    fun onMessage(message: Any?, reply: Reply)

}
