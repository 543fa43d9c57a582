/*
 * Exercises CallbackHandler as an image listener, a component factory and a completion listener.
 * Frames come from real ImageReader instances of 4 by 4 RGBA pixels that hold at most one image,
 * filled by locking and posting the reader's surface. The tests check four things. Pending images
 * must be counted while the consumer runs. The capture node must report missing or unobtainable
 * images as failures of the current request. The factory must ignore its container. Screen flash
 * completion must pass on once and then log a warning.
 */
package app.camerax.bridge

import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.util.Log
import cameraimpl.ImageSource
import capture.CaptureRequestInfo
import capture.CaptureStage
import capture.RequestError
import flash.ScreenFlashHolder
import messaging.CompletionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import registry.ComponentContext
import registry.RegisteredComponent

// Images, the capture node, screen flash completion and the component factory.
@RunWith(RobolectricTestRunner::class)
class ImageAndFlashTest {
    /**
     * With maxImages of 1, a second acquire throws while the first image is still open.
     */
    private fun emptyReader() = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 1)

    private fun readerWithFrame(): ImageReader {
        val reader = emptyReader()
        // Posting an empty canvas queues one frame, so acquireLatestImage returns an image instead
        // of null.
        reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        return reader
    }

    @Test
    fun pendingReaderCountsTheImageWhileItsConsumerHasIt() {
        val countsSeen = mutableListOf<Int>()
        lateinit var pending: PendingImageReader
        // The consumer reads pendingCount under the same lock the reader uses. pending is lateinit
        // so the lambda can refer to the reader it is passed to.
        pending = PendingImageReader { synchronized(pending.lock) { countsSeen += pending.pendingCount } }

        // The test expects the type 1 handler to raise the count before the image reaches the
        // consumer, so the consumer sees 1. The reader brings the count back to 0 afterwards.
        CallbackHandler(pending, 1).onImageAvailable(ImageSource(readerWithFrame()))

        assertEquals(listOf(1), countsSeen)
        assertEquals(0, pending.pendingCount)
    }

    @Test
    fun captureNodeTakesImagesAndFailsTheRequestWithoutOne() {
        val images = mutableListOf<Image>()
        val errors = mutableListOf<RequestError>()
        val node = CaptureStage({ images += it }, { errors += it })
        node.currentRequest = CaptureRequestInfo(7)
        val reader = readerWithFrame()
        val handler = CallbackHandler(node, 0)

        handler.onImageAvailable(ImageSource(reader))
        assertEquals(1, images.size)

        // No frame queued: the request fails with code 2 and no cause.
        handler.onImageAvailable(ImageSource(emptyReader()))
        // The one image allowed is still held, so taking another throws IllegalStateException.
        handler.onImageAvailable(ImageSource(reader))
        assertEquals(listOf(7, 7), errors.map { it.requestId })
        assertEquals(listOf(2, 2), errors.map { it.exception.code })
        assertNull(errors[0].exception.cause)
        assertTrue(errors[1].exception.cause is IllegalStateException)

        // With no current request, a missing frame adds no error.
        node.currentRequest = null
        handler.onImageAvailable(ImageSource(emptyReader()))
        assertEquals(2, errors.size)
    }

    @Test
    fun factoryReturnsItsComponentWhateverTheContainer() {
        val component = RegisteredComponent()
        // The container passed in is a bare object, and the factory must still return the
        // component it was built with.
        assertSame(component, CallbackHandler(component, 3).create(object : ComponentContext {}))
    }

    @Test
    fun screenFlashCompletesThePendingListenerOnce() {
        var completions = 0
        val holder = ScreenFlashHolder()
        holder.pendingListener = CompletionListener { completions++ }
        val handler = CallbackHandler(holder, 0)

        // The first call completes and clears the pending listener. The second finds none and must
        // log exactly one warning under ScreenFlashWrapper.
        handler.onComplete()
        handler.onComplete()

        assertEquals(1, completions)
        val warnings = ShadowLog.getLogsForTag("ScreenFlashWrapper")
        assertEquals(listOf(Log.WARN), warnings.map { it.type })
        assertEquals("apply: pendingListener is null!", warnings[0].msg)
    }
}
