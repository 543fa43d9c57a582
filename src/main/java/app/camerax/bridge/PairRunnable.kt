/*
 * A single Runnable whose behaviour depends on type. Type 1 settles the completer in second with
 * null and ignores first. Type 15 removes second from the registry's releasing set, and when that
 * set empties it settles the registry's deinit completer and clears the deinit fields. Every other
 * type runs the ValueFetcher in first and settles the completer in second with its result or
 * error. The casts of first and second must match the type, or run throws ClassCastException.
 */
package app.camerax.bridge

import cameraimpl.CameraRegistry
import futures.FutureCompleter
import providers.ValueFetcher

// One class serves several runnables; `type` selects the behaviour and `first` and `second` are
// what it acts on.
class PairRunnable(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val type: Int) : Runnable {

    override fun run() {
        when (type) {
            1 -> {
                // The whole shutdown is done once every camera release has finished.
                (second as FutureCompleter).set(null)
            }
            15 -> {
                val registry = first as CameraRegistry
                // Holding the registry lock makes the emptiness check and the clearing of the
                // deinit fields one step, so no camera can join releasingCameras between them.
                synchronized(registry.lock) {
                    // The last camera to finish releasing settles the deinit future. The registry
                    // then has no deinit in progress, so a later shutdown starts a new one.
                    registry.releasingCameras.remove(second)
                    if (registry.releasingCameras.isEmpty()) {
                        registry.deinitCompleter?.set(null)
                        registry.deinitFuture = null
                        registry.deinitCompleter = null
                    }
                }
            }
            else -> {
                // Runs on the fetch executor and settles the completer with the fetched value, or
                // with whatever the fetch threw.
                val completer = second as FutureCompleter
                try {
                    completer.set((first as ValueFetcher).fetch())
                } catch (e: Throwable) {
                    completer.setException(e)
                }
            }
        }
    }
}
