/*
 * Holds a one-way stop flag: once stop() runs, stopped stays true.
 */
package app.camerax.bridge

class CameraController {
    @Volatile
    var stopped = false
        private set

    fun stop() {
        stopped = true
    }
}
