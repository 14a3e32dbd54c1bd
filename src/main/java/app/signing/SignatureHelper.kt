/*
 * Builds a colon-separated list of Base64 SHA-1 digests, one for each signing certificate of the
 * running package. It returns an empty string if the package or the algorithm is unavailable.
 */
package app.signing

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHelper {
    @JvmStatic
    fun getSignatureHash(ctx: Context): String {
        return try {
            val signatures = ctx.packageManager.getPackageInfo(
                ctx.packageName,
                PackageManager.GET_SIGNATURES
            ).signatures

            val sb = StringBuilder()
            val sha = MessageDigest.getInstance("SHA1")
            for (signature in signatures) {
                // digest() resets the MessageDigest, so each certificate's hash does not depend on
                // the ones before it.
                sha.update(signature.toByteArray())
                sb.append(Base64.encodeToString(sha.digest(), Base64.DEFAULT))
                sb.append(":")
            }

            // Drops the trailing colon after the last entry.
            if (sb.isNotEmpty())
                sb.setLength(sb.length - 1)

            sb.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }
}
