/*
 * Owns one InstanceManager, which is created together with the registrar.
 */
package pigeon

class ProxyApiRegistrar {
    val instanceManager = InstanceManager()
}
