/*
 * A receiver for one reply value of any type, possibly null.
 */
package app.camerax.bridge

interface ReplyCallback {
    fun onReply(reply: Any?)
}
