/*
 * Handles one incoming message and answers through the given MessageReply.
 */
package messaging

import channels.MessageReply

interface MessageHandler {
    fun onMessage(message: Any?, reply: MessageReply)
}
