/*
 * Identifies a capture request by its integer id.
 */
package capture

class CaptureRequestInfo(val requestId: Int)
