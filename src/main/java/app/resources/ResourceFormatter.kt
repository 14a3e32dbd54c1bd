/*
 * Turns a resource id into a readable '@package:type/id' string. It falls back to '#' plus the id
 * in hex when no Resources object is given or, in the safe variant, when the id cannot be
 * resolved.
 */
package app.resources

import android.content.res.Resources

object ResourceFormatter {
  @JvmStatic
  fun describeResource(resources: Resources?, resId: Int): String {
    if (resources == null) return formatHexId(resId)

    // Format is '@package:type/id', e.g. '@android:id/empty'; the app's own package (0x7f) is left out
    val packageId = packageIdOf(resId)
    val hasValidPackage = packageId != 0x7f
    val pkg = if (hasValidPackage) resources.getResourcePackageName(resId) else ""
    val sep = if (hasValidPackage) ":" else ""
    val type = resources.getResourceTypeName(resId)
    val id = resources.getResourceEntryName(resId)

    return "@" + pkg + sep + type + "/" + id
  }

  /**
   * The package id sits in the top byte: 0x7f010002 ushr 24 gives 0x7f.
   */
  private fun packageIdOf(resId: Int): Int = (resId ushr 24) and 0xff

  @JvmStatic
  fun describeResourceSafe(resources: Resources?, resId: Int): String {
    return try {
      describeResource(resources, resId)
    } catch (_: Resources.NotFoundException) {
      formatHexId(resId)
    }
  }

  /**
   * toHexString drops leading zeros, so 0x01020004 formats as '#1020004'.
   */
  private fun formatHexId(resId: Int): String = "#${Integer.toHexString(resId)}"
}
