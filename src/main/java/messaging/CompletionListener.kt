/*
 * A no-argument callback that reports a completion.
 */
package messaging

fun interface CompletionListener {
    fun onComplete()
}
