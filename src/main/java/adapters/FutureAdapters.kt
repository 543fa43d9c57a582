/*
 * Adapts callback-style code to ObservableFuture: getFuture makes the future, gives the resolver a
 * FutureCompleter to settle it now or later, and returns the future whether or not it is settled
 * yet.
 */
package adapters

import concurrency.ObservableFuture
import futures.FutureCompleter
import futures.FutureResolver

object FutureAdapters {
    // Makes a future and hands its completer to the resolver. The label the resolver returns
    // names the future, and an exception it throws fails the future.
    fun getFuture(resolver: FutureResolver): ObservableFuture {
        val future = ObservableFuture()
        try {
            future.label = resolver.attachCompleter(FutureCompleter(future))
        } catch (e: Throwable) {
            future.completeExceptionally(e)
        }
        return future
    }
}
