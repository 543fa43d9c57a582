/*
 * A camera2 state callback. onOpened stores the device, a disconnect or an error closes it, and
 * onClosed clears it and completes the closed future that release() hands out. When the camera
 * never opened or has already closed, release() returns an already-completed future.
 */
package cameraimpl

import android.hardware.camera2.CameraDevice
import concurrency.ObservableFuture
import immediate.ImmediateFuture

// Keeps the camera2 device once it opens. release() closes it, and its future settles when the
// device reports that it has closed.
class ManagedCamera : CameraDevice.StateCallback() {
    @Volatile private var device: CameraDevice? = null
    private val closed = ObservableFuture()

    override fun onOpened(camera: CameraDevice) {
        device = camera
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
    }

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
    }

    override fun onClosed(camera: CameraDevice) {
        device = null
        closed.complete(null)
    }

    fun release(): ObservableFuture {
        val open = device ?: return ImmediateFuture.NULL_FUTURE
        open.close()
        return closed
    }
}
