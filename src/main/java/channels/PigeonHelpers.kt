/*
 * Turns channel failures into ChannelError results. reportChannelError builds the error from a
 * code, message and details. reportReplyError logs it at error level under apiName and then fails
 * the callback with it.
 */
package channels

import android.util.Log
import pigeon.ChannelError

object PigeonHelpers {
    // The error is logged under the API's name and handed to the callback as a failure.
    fun reportReplyError(error: ChannelError, apiName: String, callback: (Result<Unit>) -> Unit) {
        Log.e(apiName, "${error.code}: ${error.description}, details: ${error.details}")
        callback(Result.failure(error))
    }

    fun reportChannelError(code: String, message: String, details: Any?, apiName: String, callback: (Result<Unit>) -> Unit) {
        reportReplyError(ChannelError(code, message, details), apiName, callback)
    }
}
