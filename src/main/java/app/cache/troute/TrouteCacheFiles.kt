/*
 * Maps troutes to gzipped JSON cache files and checks or deletes them. A troute can have two cache
 * files: one under an "api3/"-prefixed collection and one under the plain collection, selected by
 * useRemoteRouteCollection. Local troutes use their local id and are kept forever. Other troutes
 * use their remote id and their Keep flag.
 */
package app.cache.troute

import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.experiences.Experience
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId
import com.evdetor.mobile.lib.util.CacheDirs
import logging.Logger2
import java.io.File

class TrouteCacheFiles {
  companion object {
    private fun cacheFile(id: String, type: Troute.Type, keepForever: Boolean, useRemoteRouteCollection: Boolean): java.io.File {
      // The default, non-remote layout puts each type's collection under an extra "api3/"
      // directory. The remote layout uses the collection name directly.
      val preCollection = if (useRemoteRouteCollection) "" else "api3/"
      val collection = "$preCollection${type.collection}"
      val filename = "%s.json.gz".format(id)
      return CacheDirs.resolveFile(RWAppHelper.instance, collection, filename, keepForever)
    }

    fun fileFor(t: Troute, useRemoteRouteCollection: Boolean = false): java.io.File {
      val (id, keepFile) = when {
        t.isLocal -> t.lId?.value to true
        else -> t.id?.value to t.getFlag(Troute.Flag.Keep)
      }

      if (id == null) {
        Logger2.d("Unable to determine cache id for $t")
      }

      // A missing id falls back to "0", so all such troutes of one type share a single file per
      // layout.
      return cacheFile(id ?: "0", t.type, keepFile, useRemoteRouteCollection)
    }

    /**
     * Uses the unprefixed layout and is always kept, whatever the troute state.
     */
    fun localNavigationFile(): java.io.File {
      return cacheFile("local_navigation", Troute.Type.LocalRoute, true, true)
    }

    fun extrasFile(type: Troute.Type, localId: TrouteLocalId): java.io.File {
      return CacheDirs.resolveAppFile(type.collection, "%s-extras.json".format(localId.value), true)
    }

    fun deleteCacheFiles(troute: Troute) {
      listOf(
        fileFor(troute, useRemoteRouteCollection = false),
        fileFor(troute, useRemoteRouteCollection = true),
      ).forEach { it.takeIf { it.exists() }?.delete() }
    }

    private fun isUsableFile(file: java.io.File): Boolean {
      // While an experience is active, no file counts as usable, so every cached check returns
      // false.
      if (Experience.active()) return false
      return file.exists() && file.length() > 0  // File exists in file system and is non-empty
    }

    fun isCached(t: Troute): Boolean {
      return isLocallyCached(t) || isRemoteCached(t)
    }

    fun isRemoteCached(t: Troute): Boolean {
      return isUsableFile(fileFor(t, useRemoteRouteCollection = true))
    }

    fun isLocallyCached(t: Troute): Boolean {
      return isUsableFile(fileFor(t))
    }
  }
}
