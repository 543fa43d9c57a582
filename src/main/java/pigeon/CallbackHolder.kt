/*
 * Holds a callback that receives a Unit result or a failure.
 */
package pigeon

class CallbackHolder(val callback: (Result<Unit>) -> Unit)
