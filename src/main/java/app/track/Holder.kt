/*
 * Wraps one value of any type in a mutable property.
 */
package app.track

class Holder<T>(var value: T)
