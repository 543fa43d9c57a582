package pigeon

typealias CallbackWrapper = CallbackHolder
