/*
 * Keeps at most one pending CompletionListener. The listener runs while the lock is held, so it
 * must not wait on another thread that needs this lock.
 */
package flash

import messaging.CompletionListener

class ScreenFlashHolder {
    @JvmField val lock = Any()
    @JvmField var pendingListener: CompletionListener? = null

    // Completes the pending listener once and clears it. Nothing happens when none is pending.
    fun completePendingListener() {
        synchronized(lock) {
            val listener = pendingListener ?: return
            pendingListener = null
            listener.onComplete()
        }
    }
}
