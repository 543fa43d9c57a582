/*
 * Shared state for camera shutdown: deinitFuture and deinitCompleter stand for a shutdown in
 * progress, and they are cleared together when releasingCameras empties.
 */
package cameraimpl

import concurrency.ObservableFuture
import futures.FutureCompleter

// The open cameras by id, and the cameras of a shutdown that are still releasing. The lock guards
// every field.
class CameraRegistry {
    @JvmField val lock = Any()
    @JvmField val cameras = mutableMapOf<String, ManagedCamera>()
    @JvmField val releasingCameras = mutableSetOf<ManagedCamera>()
    @JvmField var deinitFuture: ObservableFuture? = null
    @JvmField var deinitCompleter: FutureCompleter? = null
}
