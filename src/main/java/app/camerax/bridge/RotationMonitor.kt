/*
 * An OrientationEventListener maps each reading to one of four Surface rotations. Under the lock
 * it drops repeats of lastRotation, records a new rotation and takes a snapshot of the listeners.
 * Those listeners are then called outside the lock.
 */
package app.camerax.bridge

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

// Turns the device orientation into a Surface rotation and tells the listeners when it changes.
class RotationMonitor(context: Context) {
    @JvmField val lock = Any()
    @JvmField val listeners = mutableListOf<(Int) -> Unit>()
    /**
     * -1 matches no Surface rotation, so the first known reading is always passed on.
     */
    @JvmField var lastRotation = -1

    @JvmField
    val orientationListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            // Readings are in degrees. For example, 90 falls in 45 until 135 and gives
            // ROTATION_270, while 350 or 10 fall through to ROTATION_0.
            val rotation = when (orientation) {
                in 45 until 135 -> Surface.ROTATION_270
                in 135 until 225 -> Surface.ROTATION_180
                in 225 until 315 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
            val toTell = synchronized(lock) {
                if (rotation == lastRotation) return
                lastRotation = rotation
                listeners.toList()
            }
            toTell.forEach { it(rotation) }
        }
    }
}
