/*
 * onImageIncoming takes the newest image from an ImageSource and passes it to the consumer when
 * one was queued. It always lowers pendingCount afterwards, even when acquiring or consuming
 * throws.
 */
package app.camerax.bridge

import android.media.Image
import cameraimpl.ImageSource

// Counts the images on their way to the consumer. The listener raises the count under the lock
// before handing the image on, and the count falls back once the image has been taken.
class PendingImageReader(private val consumer: (Image) -> Unit) {
    @JvmField val lock = Any()
    @JvmField var pendingCount = 0

    fun onImageIncoming(reader: ImageSource) {
        try {
            reader.acquireLatestImage()?.let(consumer)
        } finally {
            synchronized(lock) {
                pendingCount--
            }
        }
    }
}
