package pigeon

// The native instance that Dart asked for, bound to its API.
class ProxyImpl(val api: ProxyApi)
