/*
 * An exception that carries an integer code along with its message and optional cause.
 */
package app.camerax.bridge

class CaptureException(val code: Int, message: String, cause: Throwable?) : Exception(message, cause)
