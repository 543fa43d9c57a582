/*
 * Takes the completer for a future and returns that future's label.
 */
package futures

interface FutureResolver {
    fun attachCompleter(completer: FutureCompleter): Any?
}
