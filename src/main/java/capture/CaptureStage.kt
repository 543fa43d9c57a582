/*
 * Forwards each received image and each request failure straight to the matching consumer, on the
 * calling thread. currentRequest is only stored here, for others to read.
 */
package capture

import android.media.Image

// The capture node: images and failed requests go on to their consumers.
class CaptureStage(
    private val imageConsumer: (Image) -> Unit,
    private val errorConsumer: (RequestError) -> Unit,
) {
    // Set by whoever issues the request.
    @Volatile var currentRequest: CaptureRequestInfo? = null

    fun onImageReceived(image: Image) {
        imageConsumer(image)
    }

    fun onRequestFailed(error: RequestError) {
        errorConsumer(error)
    }
}
