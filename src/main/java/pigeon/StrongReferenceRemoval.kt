/*
 * Carries the identifier of the instance that a removal is about.
 */
package pigeon

class StrongReferenceRemoval(val identifier: Long)
