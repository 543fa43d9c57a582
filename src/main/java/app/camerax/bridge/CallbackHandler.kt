/*
 * Routes platform, image-reader and message-channel callbacks to the object held in `target`,
 * choosing a branch by the `type` fixed when the handler is built. Image callbacks either count
 * and forward a new image, or hand the latest image to a capture stage and turn a failed
 * acquisition into a request error. Incoming channel messages register an instance created on the
 * Dart side (a proxy, an integer Range or a Size) under a given identifier, and answer with a
 * one-element null list or an error triple. Replies to outgoing channel calls are unpacked into
 * errors reported against a callback. Completer attachment either stores the completer on the
 * target or runs a shutdown chain that builds a second handler of type 5 to feed the registry's
 * deinit future.
 */
package app.camerax.bridge

import adapters.FutureAdapters
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import cameraimpl.CameraRegistry
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageSource
import capture.CaptureStage
import capture.RequestError
import channels.KeyEventCallback
import channels.MessageReply
import channels.PigeonHelpers
import components.InstanceFactory
import concurrency.ObservableFuture
import flash.ScreenFlashHolder
import futures.FutureCompleter
import futures.FutureResolver
import immediate.ImmediateFuture
import logging.CameraLog
import messaging.CompletionListener
import messaging.MessageHandler
import org.json.JSONException
import org.json.JSONObject
import pigeon.CallbackHolder
import pigeon.ChannelError
import pigeon.ProxyApi
import pigeon.ProxyImpl
import pigeon.StrongReferenceRemoval
import processing.SettableFutureHolder
import processing.SurfaceOutputEntry
import providers.ValueFetcher
import registry.ComponentContext
import registry.RegisteredComponent
import support.Utils

// One class serves many callback roles; `type` selects the behaviour and `target` is the object it acts on.
class CallbackHandler(@JvmField val target: Any?, @JvmField val type: Int) :
    FutureResolver, ImageAvailableListener, InstanceFactory, CompletionListener, ReplyCallback, MessageHandler {

    /**
     * Type 1 counts and forwards the image to a pending reader; every other type treats the target
     * as a capture stage and pulls the newest image itself.
     */
    override fun onImageAvailable(reader: ImageSource) {
        when (type) {
            1 -> {
                val imageReader = target as PendingImageReader
                // The counter is raised under the reader's own lock, so code synchronizing on that
                // lock sees the new count. The forwarding call below runs after the increment and
                // outside the lock.
                synchronized(imageReader.lock) {
                    imageReader.pendingCount++
                }
                imageReader.onImageIncoming(reader)
            }
            else -> {
                // Both a null image and an IllegalStateException from the reader map to the same
                // failure: a CaptureException with code 2 tied to the current request id.
                val node = target as CaptureStage
                try {
                    // The newest image is taken rather than the next queued one, so images still
                    // waiting in the reader are passed over.
                    val image = reader.acquireLatestImage()
                    val request = node.currentRequest
                    CameraLog.debug(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = ${request?.requestId}, image.isNull = ${image == null}",
                    )
                    if (image != null) {
                        node.onImageReceived(image)
                    } else {
                        // The current request is read again instead of reusing `request`. If no
                        // request is active, a missing image produces no failure and nothing else
                        // happens.
                        val current = node.currentRequest
                        if (current != null) {
                            node.onRequestFailed(
                                RequestError(current.requestId, CaptureException(2, "Failed to acquire latest image", null)),
                            )
                        }
                    }
                } catch (e: IllegalStateException) {
                    // The same failure as the null-image case, except that the thrown exception is
                    // kept as the cause.
                    val current = node.currentRequest
                    if (current != null) {
                        node.onRequestFailed(
                            RequestError(current.requestId, CaptureException(2, "Failed to acquire latest image", e)),
                        )
                    }
                }
            }
        }
    }

    /**
     * Ignores the container and returns the prebuilt target, so every call yields the same
     * instance. A target of another type fails here with ClassCastException.
     */
    override fun create(container: ComponentContext): Any? {
        return target as RegisteredComponent
    }

    /**
     * A missing pending listener only produces a warning. completePendingListener is still called,
     * and the check and the call both run under the holder's lock.
     */
    override fun onComplete() {
        val wrapper = target as ScreenFlashHolder
        synchronized(wrapper.lock) {
            if (wrapper.pendingListener == null) {
                CameraLog.warn("ScreenFlashWrapper", "apply: pendingListener is null!")
            }
            wrapper.completePendingListener()
        }
    }

    /**
     * Arguments arrive as a list of Longs: an identifier, then two numbers. Type 13 registers a
     * proxy wrapping the api, type 23 registers a Range, and any other type registers a Size. For
     * example, [7, 15, 30] with type 23 registers Range(15, 30) under identifier 7.
     */
    override fun onMessage(message: Any?, reply: MessageReply) {
        when (type) {
            13 -> {
                val api = target as ProxyApi
                val args = message as List<*>
                // The casts run outside the try, so a malformed argument list throws to the caller
                // instead of becoming an error reply.
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(identifier, ProxyImpl(api))
                    listOf(null)
                } catch (e: Throwable) {
                    // A ChannelError keeps its own code, description and details. Any other
                    // throwable is described by its simple class name, its toString, and its cause
                    // plus stack trace.
                    if (e is ChannelError) {
                        listOf(e.code, e.description, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}",
                        )
                    }
                }
                // A success is sent as a one-element list holding null; an error is sent as the
                // three-element list built above.
                reply.reply(wrapped)
            }
            23 -> {
                val api = target as ProxyApi
                val args = message as List<*>
                val identifier = args[0] as Long
                // toInt keeps only the low 32 bits of each Long, so values outside the Int range
                // wrap instead of failing.
                val lower = args[1] as Long
                val upper = args[2] as Long
                val wrapped: List<Any?> = try {
                    // android.util.Range rejects an upper bound below the lower one with
                    // IllegalArgumentException. That lands in the catch below, so [3, 30, 15] is
                    // answered with a triple whose first element is "IllegalArgumentException".
                    api.registrar.instanceManager.addDartCreatedInstance(
                        identifier,
                        Range(lower.toInt(), upper.toInt()),
                    )
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.description, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}",
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val api = target as ProxyApi
                val args = message as List<*>
                val identifier = args[0] as Long
                val width = args[1] as Long
                // The width and height are narrowed with toInt exactly like the Range bounds. Size
                // itself does not check their sign.
                val height = args[2] as Long
                val wrapped: List<Any?> = try {
                    api.registrar.instanceManager.addDartCreatedInstance(
                        identifier,
                        Size(width.toInt(), height.toInt()),
                    )
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is ChannelError) {
                        listOf(e.code, e.description, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}",
                        )
                    }
                }
                // The Size branch sends its reply the same way as the other two branches.
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Type 7 handles a key-event answer and type 12 a strong-reference removal. Each remaining
     * listed type reports errors for one named instance-creation channel, and the else branch
     * covers every unlisted type.
     */
    override fun onReply(reply: Any?) {
        when (type) {
            7 -> {
                // Here the target is another handler, whose own target is the key-event callback.
                val handler = target as CallbackHandler
                var handled = false
                // A null reply or unreadable JSON leaves `handled` false, and the callback is
                // still called once with that value. {"handled": true} yields true.
                if (reply != null) {
                    try {
                        handled = (reply as JSONObject).getBoolean("handled")
                    } catch (ex: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $ex")
                    }
                }
                (handler.target as KeyEventCallback).onKeyEventHandled(handled)
            }
            12 -> {
                // The identifier is used only in the log line.
                val identifier = (target as StrongReferenceRemoval).identifier
                if (reply is List<*>) {
                    // A list of one element or fewer counts as success and does nothing. Two or
                    // more elements are read as code, message and details.
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        Utils.createFailure(ChannelError(code, message, details))
                        // The failure is only logged here and is not passed to any callback.
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    // Any reply that is not a list, null included, is treated as an unreachable
                    // channel.
                    Utils.createFailure(
                        ChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            "",
                        ),
                    )
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            14 -> {
                // This branch and each numbered branch after it, through the else, differ only in
                // the channel name and the type label passed to PigeonHelpers.
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "AspectRatioStrategy", callback)
                    }
                } else {
                    // An empty string stands in for details when the channel itself could not be
                    // reached.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.AspectRatioStrategy.pigeon_newInstance'.",
                        "",
                        "AspectRatioStrategy",
                        callback,
                    )
                }
            }
            15 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "Camera", callback)
                    }
                } else {
                    // The unreachable-channel case passes the fixed code "channel-error" together
                    // with the Camera label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera.pigeon_newInstance'.",
                        "",
                        "Camera",
                        callback,
                    )
                }
            }
            16 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "Camera2CameraControl", callback)
                    }
                } else {
                    // The unreachable-channel case uses the Camera2CameraControl channel name and
                    // label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraControl.pigeon_newInstance'.",
                        "",
                        "Camera2CameraControl",
                        callback,
                    )
                }
            }
            17 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "Camera2CameraInfo", callback)
                    }
                } else {
                    // The unreachable-channel case uses the Camera2CameraInfo channel name and
                    // label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.Camera2CameraInfo.pigeon_newInstance'.",
                        "",
                        "Camera2CameraInfo",
                        callback,
                    )
                }
            }
            18 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraCharacteristics", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraCharacteristics channel name and
                    // label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristics.pigeon_newInstance'.",
                        "",
                        "CameraCharacteristics",
                        callback,
                    )
                }
            }
            19 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraCharacteristicsKey", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraCharacteristicsKey channel name
                    // and label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraCharacteristicsKey.pigeon_newInstance'.",
                        "",
                        "CameraCharacteristicsKey",
                        callback,
                    )
                }
            }
            20 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraControl", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraControl channel name and label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraControl.pigeon_newInstance'.",
                        "",
                        "CameraControl",
                        callback,
                    )
                }
            }
            21 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraInfo", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraInfo channel name and label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraInfo.pigeon_newInstance'.",
                        "",
                        "CameraInfo",
                        callback,
                    )
                }
            }
            22 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraIntegerRange", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraIntegerRange channel name and
                    // label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraIntegerRange.pigeon_newInstance'.",
                        "",
                        "CameraIntegerRange",
                        callback,
                    )
                }
            }
            24 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraPermissionsError", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraPermissionsError channel name
                    // and label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraPermissionsError.pigeon_newInstance'.",
                        "",
                        "CameraPermissionsError",
                        callback,
                    )
                }
            }
            25 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraSelector", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraSelector channel name and label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraSelector.pigeon_newInstance'.",
                        "",
                        "CameraSelector",
                        callback,
                    )
                }
            }
            26 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraSize", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraSize channel name and label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraSize.pigeon_newInstance'.",
                        "",
                        "CameraSize",
                        callback,
                    )
                }
            }
            28 -> {
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraState", callback)
                    }
                } else {
                    // The unreachable-channel case uses the CameraState channel name and label.
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraState.pigeon_newInstance'.",
                        "",
                        "CameraState",
                        callback,
                    )
                }
            }
            else -> {
                // Every type not listed above, including 13 and 23, falls here and is reported
                // under the CameraStateStateError label.
                val callback = (target as CallbackHolder).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val code = reply[0] as String
                        val message = reply[1] as String
                        val details = reply[2] as String?
                        PigeonHelpers.reportReplyError(ChannelError(code, message, details), "CameraStateStateError", callback)
                    }
                } else {
                    PigeonHelpers.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.CameraStateStateError.pigeon_newInstance'.",
                        "",
                        "CameraStateStateError",
                        callback,
                    )
                }
            }
        }
    }

    /**
     * Each branch returns a label string for the future being built and keeps or uses the
     * completer it is given.
     */
    override fun attachCompleter(completer: FutureCompleter): Any? {
        return when (type) {
            0 -> {
                val runtime = target as CameraRuntime
                // The controller is stopped before the rotation monitor and the cameras are torn
                // down.
                runtime.controller.stop()
                // Checking isInitialized first avoids creating the lazily held monitor only to
                // shut it down.
                if (runtime.rotationMonitor.isInitialized()) {
                    val monitor = runtime.rotationMonitor.value
                    // Disabling the listener, clearing the listeners and resetting lastRotation
                    // all happen under the monitor's lock, so other holders of that lock never see
                    // a partly cleared monitor.
                    synchronized(monitor.lock) {
                        monitor.orientationListener.disable()
                        monitor.listeners.clear()
                        monitor.lastRotation = -1
                    }
                }
                val registry = runtime.cameraRegistry
                val future: ObservableFuture = synchronized(registry.lock) {
                    // With no cameras left, an earlier deinit future is returned if one exists;
                    // otherwise an already-completed null future is returned.
                    if (registry.cameras.isEmpty()) {
                        registry.deinitFuture ?: ImmediateFuture.NULL_FUTURE
                    } else {
                        var pending = registry.deinitFuture
                        // A pending deinit future is reused, so repeated shutdowns share one
                        // future. A new future is built from a type-5 handler, which stores its
                        // completer in registry.deinitCompleter.
                        if (pending == null) {
                            pending = FutureAdapters.getFuture(CallbackHandler(registry, 5))
                            registry.deinitFuture = pending
                        }
                        // Cameras enter releasingCameras before any release listener is attached.
                        // The direct executor can run a listener at once, inside this lock-held
                        // block.
                        registry.releasingCameras.addAll(registry.cameras.values)
                        for (camera in registry.cameras.values) {
                            camera.release().addListener(PairRunnable(registry, camera, 15), Utils.directExecutor())
                        }
                        // Clearing the map sends later calls into the empty branch, where they get
                        // the same deinitFuture back.
                        registry.cameras.clear()
                        pending
                    }
                }
                // The final step runs on the runtime's executor once the registry future finishes,
                // whichever branch produced it.
                future.addListener(PairRunnable(runtime, completer, 1), runtime.executor)
                "CameraX shutdownInternal"
            }
            // The completer is stored under the registry lock, the same lock the shutdown branch
            // holds while building this future.
            5 -> {
                val registry = target as CameraRegistry
                synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                }
                "CameraRepository-deinit"
            }
            // The fetch runs on the fetch executor. The label carries the uptime in milliseconds,
            // so two fetches of the same fetcher get different labels.
            6 -> {
                val fetcher = target as ValueFetcher
                Utils.fetchExecutor().execute(PairRunnable(fetcher, completer, 19))
                "$fetcher [fetch@${SystemClock.uptimeMillis()}]"
            }
            // The completer is stored without any locking; the label carries the holder's hash
            // code.
            9 -> {
                val holder = target as SettableFutureHolder
                holder.completer = completer
                "SettableFuture hashCode: " + holder.hashCode()
            }
            else -> {
                (target as SurfaceOutputEntry).closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }
        }
    }
}
