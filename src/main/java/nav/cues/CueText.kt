/*
 * Derives icon ids and display text for a cue from the CueAssets tables. Each getter throws if the
 * cue's action has no entry there.
 */
package nav.cues

import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.tracks.Cue
import java.util.Locale

/**
 * Patterns run in array order on the lowercased note, and each one sees the previous output, so a
 * later pattern can match text an earlier one inserted.
 */
fun Cue.expandAbbreviations(): String =
        CueAssets.getAbbreviationPatterns().fold(note.lowercase(Locale.ROOT)) { f: String, p: Pair<Regex, String> ->
            p.first.replace(f, p.second)
        }

val Cue.assetId: Int get() = CueAssets.getCueAssets()[action]!!.asset
val Cue.actionText: String get() = RWAppHelper.instance.resources.getString(CueAssets.getCueAssets()[action]!!.actionId)
val Cue.simpleNoteText: String get() = RWAppHelper.instance.resources.getString(CueAssets.getCueAssets()[action]!!.simpleNoteId)
val Cue.smallAssetId: Int get() = CueAssets.getCueAssets()[action]!!.smallAsset
