/*
 * Drives CallbackHandler as the message and reply handler of several channels. send builds a
 * handler for a channel type, passes the arguments as a list of Longs and collects every reply.
 * The tests check that constructor channels store their instance in the registrar's instance
 * manager. On success they must reply with a one-element null list, and on failure with a
 * three-element error list that names the exception. Key event replies must read a JSON handled
 * flag. Failed replies must be logged or reported as a ChannelError.
 */
package app.camerax.bridge

import android.util.Range
import android.util.Size
import channels.KeyEventCallback
import channels.MessageReply
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pigeon.CallbackHolder
import pigeon.ChannelError
import pigeon.ProxyApi
import pigeon.ProxyApiRegistrar
import pigeon.ProxyImpl
import pigeon.StrongReferenceRemoval

// The test plays the Dart side, sending decoded lists and reading the replies.
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val api = ProxyApi(ProxyApiRegistrar())
    private val replies = mutableListOf<Any?>()

    /**
     * Each call builds a fresh handler, so the only state shared between calls is api's instance
     * manager and replies.
     */
    private fun send(type: Int, vararg args: Long) {
        CallbackHandler(api, type).onMessage(args.toList(), MessageReply { replies += it })
    }

    /**
     * Reads what a constructor channel stored, or null when the identifier was never added.
     */
    private fun stored(identifier: Long) = api.registrar.instanceManager.getInstance(identifier)

    @Test
    fun proxyConstructorStoresTheInstanceAndRepliesAnErrorForAnIdentifierInUse() {
        // The first message stores a ProxyImpl under identifier 1. The second reuses 1, which
        // InstanceManager refuses with IllegalArgumentException.
        send(13, 1)
        send(13, 1)

        assertSame(api, (stored(1) as ProxyImpl).api)
        assertEquals(listOf(null), replies[0])
        // An error reply lists the exception's simple class name, its toString, and a string that
        // starts with its cause and stack trace.
        val error = replies[1] as List<*>
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: 1", error[1])
        assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
    }

    @Test
    fun rangeConstructorStoresTheRangeAndRefusesLowerAboveUpper() {
        // The arguments are identifier, lower and upper. In the second message lower is 30 and
        // upper is 10, so Range's constructor throws and nothing is stored under 2.
        send(23, 1, 10, 30)
        send(23, 2, 30, 10)

        assertEquals(Range(10, 30), stored(1))
        assertEquals(listOf(null), replies[0])
        assertEquals("IllegalArgumentException", (replies[1] as List<*>)[0])
        assertEquals(null, stored(2))
    }

    @Test
    fun sizeConstructorStoresTheSize() {
        send(27, 1, 640, 480)

        assertEquals(Size(640, 480), stored(1))
        // Success is a one-element list holding null, and it is the only reply sent.
        assertEquals(listOf(listOf(null)), replies)
    }

    @Test
    fun keyEventReplyIsHandledOnlyWhenJsonSaysSo() {
        val handled = mutableListOf<Boolean>()
        // The type 0 handler wraps the key event callback and is itself wrapped by the type 7
        // handler, which takes the replies.
        val handler = CallbackHandler(CallbackHandler(KeyEventCallback { handled += it }, 0), 7)

        // A JSON true gives true, while a missing key and a null reply both give false.
        handler.onReply(JSONObject("{\"handled\": true}"))
        handler.onReply(JSONObject())
        handler.onReply(null)

        assertEquals(listOf(true, false, false), handled)
    }

    @Test
    fun failedStrongReferenceRemovalIsLoggedWithTheIdentifier() {
        val handler = CallbackHandler(StrongReferenceRemoval(5), 12)

        // Of these three replies, the test expects exactly two identical log messages carrying
        // identifier 5, and no other logs under that tag.
        handler.onReply(listOf("code", "message", null))
        handler.onReply("unreachable")
        handler.onReply(listOf(null))

        val logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").map { it.msg }
        assertEquals(List(2) { "Failed to remove Dart strong reference with identifier: 5" }, logs)
    }

    @Test
    fun newInstanceRepliesReachTheCallbackWithTheirApiName() {
        // Each channel type maps to the API name that must end the channel name in the error for
        // an unreachable reply.
        val apiNames = mapOf(
            14 to "AspectRatioStrategy", 15 to "Camera", 16 to "Camera2CameraControl", 17 to "Camera2CameraInfo",
            18 to "CameraCharacteristics", 19 to "CameraCharacteristicsKey", 20 to "CameraControl", 21 to "CameraInfo",
            22 to "CameraIntegerRange", 24 to "CameraPermissionsError", 25 to "CameraSelector", 26 to "CameraSize",
            28 to "CameraState", 29 to "CameraStateStateError",
        )
        for ((type, apiName) in apiNames) {
            val results = mutableListOf<Result<Unit>>()
            val handler = CallbackHandler(CallbackHolder { results += it }, type)

            // A three-element list is a reply error, a non-list reply means the channel could not
            // be reached, and a one-element null list is success.
            handler.onReply(listOf("code", "message", "details"))
            handler.onReply("unreachable")
            handler.onReply(listOf(null))

            // Destructuring takes the first two results. Casting a success's null exception to
            // ChannelError would throw, so both must be failures.
            val (replied, unreached) = results.map { it.exceptionOrNull() as ChannelError }
            assertEquals(listOf("code", "message", "details"), listOf(replied.code, replied.description, replied.details))
            assertEquals("channel-error", unreached.code)
            // apiName is also the assertion message, so a wrong type-to-name mapping shows which
            // API failed.
            assertTrue(apiName, unreached.description!!.endsWith(".$apiName.pigeon_newInstance'."))
            assertEquals(2, results.size)
        }
    }
}
