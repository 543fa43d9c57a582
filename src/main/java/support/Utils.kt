/*
 * Holds executors and a result helper. directExecutor runs each task on the caller's thread.
 * fetchExecutor runs tasks one at a time on a single daemon thread named fetch. createFailure
 * wraps a throwable in a failed Result.
 */
package support

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object Utils {
    private val fetchExecutor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "fetch").apply { isDaemon = true }
    }

    fun directExecutor(): Executor = Executor { it.run() }

    fun fetchExecutor(): Executor = fetchExecutor

    fun createFailure(exception: Throwable): Any = Result.failure<Any?>(exception)
}
