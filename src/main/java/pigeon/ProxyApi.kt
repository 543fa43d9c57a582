/*
 * Holds the registrar that an API works through.
 */
package pigeon

class ProxyApi(val registrar: ProxyApiRegistrar)
