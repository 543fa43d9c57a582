/*
 * Receives whether a key event was handled.
 */
package channels

fun interface KeyEventCallback {
    fun onKeyEventHandled(handled: Boolean)
}
