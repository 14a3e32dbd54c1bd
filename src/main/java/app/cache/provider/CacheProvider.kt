/*
 * Declares a contract for objects that expose a cache of any element type.
 */
package app.cache.provider

import ge.Cache

interface CacheProvider {
  val cache: Cache<*>
}
