/*
 * Builds a component, given the container that asks for it.
 */
package components

import registry.ComponentContext

interface InstanceFactory {
    fun create(container: ComponentContext): Any?
}
