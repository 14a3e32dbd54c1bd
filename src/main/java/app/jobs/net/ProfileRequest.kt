package app.jobs.net

import app.main.RWAppHelper
import com.evdetor.mobile.lib.jobs.net.ProfileResponse
import com.evdetor.mobile.lib.model.users.RWUser
import com.evdetor.mobile.lib.util.CacheDirs
import java.io.File

class ProfileRequest(private val userId: String) : JsonRequest<ProfileResponse>() {
    /**
     * Stored as "<userId>.json.gz" under "users". Lazy, so the app context is read only on first
     * use.
     */
    // Its getter would clash with getCacheFile() on the JVM.
    @get:JvmName("lazyCacheFile")
    private val cacheFile by lazy {
        RWAppHelper.instance.let {
            CacheDirs.resolveFile(it, "users", "$userId.json.gz", false)
        }
    }

    override fun getCacheFile(): File {
        return cacheFile
    }

    override fun getPath(): String {
        return String.format("/users/%s.json", userId)
    }

    override fun isCacheEnabled(): Boolean {
        return true
    }

    fun getUser(): RWUser? {
        return result2?.user
    }
}
