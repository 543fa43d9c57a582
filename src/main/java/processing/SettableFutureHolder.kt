/*
 * Keeps a completer so that other code can settle its future later.
 */
package processing

import futures.FutureCompleter

class SettableFutureHolder {
    var completer: FutureCompleter? = null
}
