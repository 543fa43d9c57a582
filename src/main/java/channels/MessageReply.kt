/*
 * Sends one reply value, possibly null, back for a received message.
 */
package channels

fun interface MessageReply {
    fun reply(reply: Any?)
}
