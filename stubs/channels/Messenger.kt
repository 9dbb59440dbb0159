// Stand-in for the host's channel switch (the host program is not part of this project): it hands a
// message to the handler registered for its channel. A handler that throws, or a channel with no
// handler, gets a null reply, which the host takes as a failed call.
package channels

import replies.Reply

class Messenger {

    private val handlers = mutableMapOf<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler) {
        handlers[channel] = handler
    }

    fun send(channel: String, message: Any?, reply: Reply) {
        val handler = handlers[channel] ?: return reply.reply(null)
        try {
            handler.onMessage(message, reply)
        } catch (e: Exception) {
            System.err.println("Uncaught exception in handler of $channel: $e")
            reply.reply(null)
        }
    }

}
