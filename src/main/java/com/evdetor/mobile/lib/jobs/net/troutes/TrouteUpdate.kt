/*
 * Updates a troute's name, description, gear and visibility with a PUT of form fields, reusing
 * TrouteLoad for the path and for handling the returned troute. Only non-null arguments are sent.
 */
package com.evdetor.mobile.lib.jobs.net.troutes

import com.evdetor.mobile.lib.jobs.net.RequestMethod
import com.evdetor.mobile.lib.model.troutes.Troute
import okhttp3.FormBody

class TrouteUpdate(troute: Troute, name: String?, description: String?, gearId: String?, visibility: Int?) : TrouteLoad(troute) {
    private val body: FormBody

    init {
        // Each field is prefixed with the type name, e.g. a name becomes typeName[name]. Null
        // arguments are skipped.
        val body = FormBody.Builder()
        val typeName = troute.type.typeName
        if (name != null) {
            body.add("$typeName[name]", name)
        }
        if (description != null) {
            body.add("$typeName[description]", description)
        }
        if (gearId != null) {
            body.add("$typeName[gear_id]", gearId)
        }
        if (visibility != null) {
            // Visibility is sent as its decimal string, so 2 becomes "2".
            body.add("$typeName[visibility]", visibility.toString())
        }
        this.body = body.build()
    }

    /**
     * Turns off the caching that TrouteLoad enables.
     */
    override fun isCacheEnabled(): Boolean = false

    override fun getEndpoint(): RequestMethod = RequestMethod.PutMethod(body)
}
