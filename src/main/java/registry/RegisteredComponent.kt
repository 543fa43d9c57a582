/*
 * A component with no state, so instances differ only by identity.
 */
package registry

class RegisteredComponent
