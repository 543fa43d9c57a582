/*
 * Lets code settle an ObservableFuture without holding the future itself, either with a value or
 * with an exception.
 */
package futures

import concurrency.ObservableFuture

// Settles one future. Only the first settle counts.
class FutureCompleter(private val future: ObservableFuture) {
    fun set(value: Any?) {
        future.complete(value)
    }

    fun setException(t: Throwable) {
        future.completeExceptionally(t)
    }
}
