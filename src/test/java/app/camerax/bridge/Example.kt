/*
 * Sends three constructor messages through CallbackHandler. Two are of type 27 with identifier 1,
 * and the second of those is refused because 1 is already taken. One is of type 23 and stores
 * under 2. It then prints a Size of 640 by 480 under 1 and a Range of 15 to 30 under 2.
 */
package app.camerax.bridge

import channels.MessageReply
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pigeon.ProxyApi
import pigeon.ProxyApiRegistrar

// Plays the Dart side of one ProxyApi's constructor channels and prints what comes back. Run it
// with `mvn -B test -Dtest=Example`; it asserts nothing.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val api = ProxyApi(ProxyApiRegistrar())
        val reply = MessageReply { println("reply: $it") }
        CallbackHandler(api, 27).onMessage(listOf(1L, 640L, 480L), reply)
        CallbackHandler(api, 27).onMessage(listOf(1L, 320L, 240L), reply)
        CallbackHandler(api, 23).onMessage(listOf(2L, 15L, 30L), reply)
        for (identifier in 1L..2L) {
            println("instance $identifier: ${api.registrar.instanceManager.getInstance(identifier)}")
        }
    }
}
