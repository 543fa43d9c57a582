/*
 * Maps identifiers to instances under the object's monitor. Adding an identifier twice throws
 * IllegalArgumentException and leaves the first instance in place.
 */
package pigeon

// The native instances that Dart knows, by their identifiers.
class InstanceManager {
    private val instances = HashMap<Long, Any>()

    @Synchronized
    fun addDartCreatedInstance(identifier: Long, instance: Any) {
        require(identifier !in instances) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }

    @Synchronized
    fun getInstance(identifier: Long): Any? = instances[identifier]
}
