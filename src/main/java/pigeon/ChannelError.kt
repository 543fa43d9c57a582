/*
 * A Throwable that carries a channel error's code, description and details.
 */
package pigeon

class ChannelError(val code: String, val description: String?, val details: Any?) : Throwable(description)
