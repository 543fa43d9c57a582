/*
 * NULL_FUTURE is one shared future that is already completed with null.
 */
package immediate

import concurrency.ObservableFuture

object ImmediateFuture {
    @JvmField
    val NULL_FUTURE = ObservableFuture().apply { complete(null) }
}
