/*
 * A CompletableFuture of any value with a label, which toString appends in brackets. Listeners are
 * scheduled through whenComplete, so they run after both success and failure.
 */
package concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class ObservableFuture : CompletableFuture<Any?>() {
    @JvmField var label: Any? = null

    // The listener runs on the executor once the future is done, at once when it already is.
    fun addListener(listener: Runnable, executor: Executor) {
        whenComplete { _, _ -> executor.execute(listener) }
    }

    override fun toString(): String = "${super.toString()}[$label]"
}
