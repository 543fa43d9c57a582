package app.camerax.bridge

import cameraimpl.CameraRegistry
import java.util.concurrent.Executor

// What a shutdown acts on. The rotation monitor is built only when something first asks for it.
class CameraRuntime(
    @JvmField val controller: CameraController,
    @JvmField val rotationMonitor: Lazy<RotationMonitor>,
    @JvmField val cameraRegistry: CameraRegistry,
    @JvmField val executor: Executor,
)
