package registry

// The container that asks a factory for its component hands itself in as this.
interface ComponentContext
