/*
 * Sends one account preference change as a form post. Once the server returns a status, the new
 * value is written into the local preference. The factory pairs each preference kind with a typed
 * value wrapper, or returns null when the value does not fit. The account id is captured at
 * construction, so the local write happens only if that same account is still signed in.
 */
package app.jobs.net

import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.api.RWGson
import com.evdetor.mobile.lib.model.users.StatusResponse
import logging.Logger2
import java.io.InputStreamReader

class SetPreferenceRequest private constructor(private val pref: PrefValue<*>) : ParamsRequest() {
    private val accountId: String? = Account.get().id

    init {
        addParam("key", pref.pref.serializedName)
        addParam("value", pref.value.toString())
    }

    override fun getPath(): String {
        return "/set_preference.json"
    }

    override fun parseReader(isr: InputStreamReader) {
        val response = RWGson.gson.fromJson(isr, StatusResponse::class.java)
        // A body without a status counts as failure, and the local preference is left unchanged.
        if (response.status == null) {
            error = "Failed to set user preference '" + pref.pref.serializedName + "' to " + pref.value
        }
        else if (Account.get().hasAccount && accountId == Account.get().id) {
            pref.apply()
        }
    }

    /**
     * Keeps a preference and its pending value together, so apply can store the value after the
     * server accepts it.
     */
    private abstract class PrefValue<T>(val pref: Account.Pref<T>, val value: T) {
        fun apply() {
            pref.value = value
        }
    }

    private class BoolPrefValue(pref: Account.BoolPref?, b: Boolean?) : PrefValue<Boolean?>(pref!!, b)

    private class StringPrefValue(pref: Account.StringPref?, s: String?) : PrefValue<String?>(pref!!, s)

    private class FloatPrefValue(pref: Account.FloatPref?, f: Float?) : PrefValue<Float?>(pref!!, f)

    private class IntPrefValue(pref: Account.IntPref?, i: Int?) : PrefValue<Int?>(pref!!, i)

    companion object Factory {
        fun create(pref: Account.Pref<*>, value: Any?): SetPreferenceRequest? {
            var req: SetPreferenceRequest? = null

            // A null value matches the first branch whose preference kind fits and is sent as
            // "null".
            if (pref is Account.BoolPref && (value == null || value is Boolean)) {
                req = SetPreferenceRequest(BoolPrefValue(pref, value))
            } else if (pref is Account.StringPref && (value == null || value is String)) {
                req = SetPreferenceRequest(StringPrefValue(pref, value))
            } else if (pref is Account.FloatPref && (value == null || value is Float)) {
                req = SetPreferenceRequest(FloatPrefValue(pref, value))
            } else if (pref is Account.IntPref && (value == null || value is Int)) {
                req = SetPreferenceRequest(IntPrefValue(pref, value))
            } else if (pref is Account.IntPref && (value == null || (value is String && value.toIntOrNull() != null))) {
                req = SetPreferenceRequest(IntPrefValue(pref, value?.toInt()))
            } else {
                // Any other mismatch, such as a String for a boolean preference, is logged and
                // gives null.
                Logger2.debug("make: Couldn't use $value (${value?.javaClass?.simpleName}) for ${pref.javaClass.simpleName}")
            }

            return req
        }
    }
}
