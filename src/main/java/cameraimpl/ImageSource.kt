/*
 * Wraps an ImageReader so callers take only its newest image, and acquireLatestImage drops any
 * older queued ones.
 */
package cameraimpl

import android.media.Image
import android.media.ImageReader

class ImageSource(private val reader: ImageReader) {
    // Null when no frame is queued. Throws IllegalStateException past the reader's maxImages or
    // once it is closed.
    fun acquireLatestImage(): Image? = reader.acquireLatestImage()
}
