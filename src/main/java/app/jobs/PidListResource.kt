/*
 * JSON request for a list of strings from a fixed path.
 */
package app.jobs

import app.jobs.net.JsonRequest

class PidListResource : JsonRequest<List<String>>() {
    override fun getPath(): String {
        return "/andpids2.json"
    }
}
