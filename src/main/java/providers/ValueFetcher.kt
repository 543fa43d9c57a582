/*
 * Produces one value on demand, possibly null, or throws.
 */
package providers

fun interface ValueFetcher {
    fun fetch(): Any?
}
