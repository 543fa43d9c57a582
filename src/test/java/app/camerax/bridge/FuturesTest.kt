/*
 * Uses CallbackHandler as a FutureResolver through FutureAdapters.getFuture. Type 6 wraps a
 * ValueFetcher and must settle the future on another thread, with the fetched value or its
 * exception. Types 9 and 10 must leave the future pending and store its completer in the holder or
 * entry. Settling that stored completer then settles the future.
 */
package app.camerax.bridge

import adapters.FutureAdapters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import processing.SettableFutureHolder
import processing.SurfaceOutputEntry
import providers.ValueFetcher
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

// Futures settled by a fetch, by a settable holder and by a surface output's close.
@RunWith(RobolectricTestRunner::class)
class FuturesTest {
    @Test
    fun fetchSettlesTheFutureOffTheCallersThread() {
        val fetched = FutureAdapters.getFuture(CallbackHandler(ValueFetcher { Thread.currentThread() }, 6))
        // The fetcher returns the thread it ran on, so a different thread shows the fetch was
        // handed to an executor. The timeout keeps a hung fetch from blocking the test.
        assertNotEquals(Thread.currentThread(), fetched.get(5, TimeUnit.SECONDS))

        val failure = IllegalStateException("no value")
        val failed = FutureAdapters.getFuture(CallbackHandler(ValueFetcher { throw failure }, 6))
        val thrown = runCatching { failed.get(5, TimeUnit.SECONDS) }.exceptionOrNull()
        // get wraps the fetch's exception in an ExecutionException, with the original as its
        // cause.
        assertSame(failure, (thrown as ExecutionException).cause)
    }

    @Test
    fun settableHolderKeepsTheCompleterThatSettlesTheFuture() {
        val holder = SettableFutureHolder()
        val future = FutureAdapters.getFuture(CallbackHandler(holder, 9))
        assertFalse(future.isDone)
        holder.completer!!.set("value")
        assertEquals("value", future.get())
    }

    @Test
    fun surfaceOutputKeepsTheCloseCompleter() {
        val entry = SurfaceOutputEntry()
        val future = FutureAdapters.getFuture(CallbackHandler(entry, 10))
        assertFalse(future.isDone)
        entry.closeCompleter!!.set(null)
        assertEquals(null, future.get())
    }
}
