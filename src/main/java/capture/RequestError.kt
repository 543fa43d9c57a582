/*
 * Pairs a failed request's id with the CaptureException that describes the failure.
 */
package capture

import app.camerax.bridge.CaptureException

class RequestError(val requestId: Int, val exception: CaptureException)
