/*
 * Thin wrappers over android.util.Log at debug and warning levels.
 */
package logging

import android.util.Log

object CameraLog {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
