/*
 * A callback that is handed an ImageSource to read images from.
 */
package cameraimpl

interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageSource)
}
