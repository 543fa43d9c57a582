/*
 * Builds CameraRuntime instances over camera2 cameras from Robolectric and shuts them down through
 * a type 0 CallbackHandler used as a FutureResolver. Camera callbacks are queued on the main
 * looper and only run when idle() drains it, so a shutdown future stays pending until the closes
 * are delivered. The tests check several outcomes. The controller must stop, and the rotation
 * monitor must drop its sensor and listeners and reset lastRotation. An unbuilt monitor must stay
 * unbuilt. Overlapping shutdowns must share one release.
 */
package app.camerax.bridge

import adapters.FutureAdapters
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import cameraimpl.CameraRegistry
import cameraimpl.ManagedCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.SensorBuilder
import support.Utils

// A camera runtime's shutdown, with cameras opened through Robolectric's camera2.
@RunWith(RobolectricTestRunner::class)
class ShutdownTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(CameraManager::class.java)!!

    /**
     * The id is registered with the shadow CameraManager before opening, because openCamera needs
     * a known camera. onOpened arrives only after the main looper idles.
     */
    private fun openCamera(id: String): ManagedCamera {
        shadowOf(cameraManager).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())
        val camera = ManagedCamera()
        cameraManager.openCamera(id, camera, Handler(Looper.getMainLooper()))
        return camera
    }

    private fun runtime(rotationMonitor: Lazy<RotationMonitor>, vararg ids: String): CameraRuntime {
        val registry = CameraRegistry()
        ids.forEach { registry.cameras[it] = openCamera(it) }
        idle()
        // The direct executor runs each handed task on the calling thread, so only the main looper
        // needs draining here.
        return CameraRuntime(CameraController(), rotationMonitor, registry, Utils.directExecutor())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun shutdownStopsEverythingAndSettlesAfterTheLastRelease() {
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        // The accelerometer gives the orientation listener a sensor to register with, so enabling
        // it and the later check for no sensor listeners both mean something.
        sensors.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
        val monitor = RotationMonitor(context)
        val rotations = mutableListOf<Int>()
        monitor.listeners += { rotations += it }
        monitor.orientationListener.enable()
        // 90 degrees maps to ROTATION_270 and is stored as lastRotation, which the shutdown must
        // reset to -1.
        monitor.orientationListener.onOrientationChanged(90)
        assertEquals(listOf(Surface.ROTATION_270), rotations)
        val runtime = runtime(lazyOf(monitor), "0", "1")

        // The future must stay pending until idle() delivers onClosed for both cameras.
        val future = FutureAdapters.getFuture(CallbackHandler(runtime, 0))
        assertFalse(future.isDone)
        idle()

        assertTrue(future.isDone)
        assertTrue(runtime.controller.stopped)
        assertTrue(sensors.listeners.isEmpty())
        assertTrue(monitor.listeners.isEmpty())
        assertEquals(-1, monitor.lastRotation)
    }

    @Test
    fun laterShutdownsJoinTheReleaseInProgressOrSettleAtOnce() {
        // Unlike lazyOf, lazy builds nothing until it is read, and the check below confirms that
        // shutdown never read it.
        val unbuilt = lazy { RotationMonitor(context) }
        val runtime = runtime(unbuilt, "0")
        val first = FutureAdapters.getFuture(CallbackHandler(runtime, 0))
        // A second shutdown during the first release joins it, so it waits for the same close.
        val second = FutureAdapters.getFuture(CallbackHandler(runtime, 0))
        assertFalse(second.isDone)
        idle()
        assertTrue(first.isDone && second.isDone)
        assertFalse(unbuilt.isInitialized())

        // With nothing left to release, a shutdown settles at once.
        assertTrue(FutureAdapters.getFuture(CallbackHandler(runtime, 0)).isDone)
        // A camera opened after the finished release is waited for again.
        runtime.cameraRegistry.cameras["1"] = openCamera("1")
        // idle() lets the new camera open, so the release has a device to close.
        idle()
        val third = FutureAdapters.getFuture(CallbackHandler(runtime, 0))
        // A new release is started because the earlier one cleared the registry's deinit fields
        // when it finished.
        assertFalse(third.isDone)
        idle()
        assertTrue(third.isDone)
    }
}
