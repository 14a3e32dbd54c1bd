/*
 * Captures the generic type List<Cue> so Gson can look up a list adapter for it.
 */
package app.planner.persist

import com.google.gson.reflect.TypeToken
import com.evdetor.mobile.lib.model.tracks.Cue

class CueListTypeToken : TypeToken<List<Cue>>()
