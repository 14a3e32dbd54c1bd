/*
 * Requests the current account's favorites, ordered by creation time newest first and optionally
 * filtered by object type. Each item's "favid" arrives beside the troute rather than inside it, so
 * it is captured as a setter and applied after parsing.
 */
package app.routes.remote

import com.google.gson.stream.JsonReader
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.util.CacheDirs
import kotlin.io.resolve
import app.main.RWAppHelper
import java.io.File

class TrouteFavoritesRequest(path: String?, private val objectType: String?) : PagedTrouteRequest(path) {
	init {
		addHeader("order_by", "created_at")
		addHeader("order_dir", "desc")

		objectType?.let { addHeader("object_type", objectType) }
	}

	/**
	 * Each account and filter gets its own cache file, under favorites/<account id>/<objectType,
	 * or "all" when null>.
	 */
	override fun getCacheFile(): File? = CacheDirs.getCacheDir(RWAppHelper.instance).resolve("favorites").resolve(Account.get().id).resolve(objectType ?: "all")

	override fun isCacheEnabled(): Boolean = true
	override fun parseExtraField(key: String, reader: JsonReader): ((Troute) -> Unit)? {
		return when(key) {
			"favid" -> {
				FavIdSetter(reader.nextString())
			}
			else -> {
				reader.skipValue()
				null
			}
		}
	}

	class FavIdSetter(private val favId: String): (Troute) -> Unit{
		override fun invoke(troute: Troute) {
			troute.favId = favId
		}
	}

	override fun getPath(): String = String.format("/users/%1\$s/favorites.json", Account.get().id)
}
