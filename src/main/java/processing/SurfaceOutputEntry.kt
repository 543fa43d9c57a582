/*
 * Keeps a completer, set later, that settles a close future.
 */
package processing

import futures.FutureCompleter

class SurfaceOutputEntry {
    var closeCompleter: FutureCompleter? = null
}
