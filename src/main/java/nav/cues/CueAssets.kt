/*
 * Maps each cue action to its icons and string resources, and supplies the regex list that expands
 * abbreviations in cue notes. Both tables live in the companion object. The action map is built
 * when the companion initializes, while the abbreviation patterns read app resources only on first
 * use. The Cue extensions in CueText read both tables, and getSimpleNote and getExpandedNote call
 * back into those extensions.
 */
package nav.cues

import app.main.RWAppHelper
import com.evdetor.mobile.lib.model.tracks.Cue
import com.evdetor.mobile.lib.model.tracks.Cue.CueAction
import nl.snp.mobile.R

class CueAssets {
    /**
     * Resource ids for one action: large icon, small icon, action label, and note string. The note
     * string falls back to take_note for actions with no turn phrase, such as DANGER or FOOD.
     */
    data class CueAsset(
            val asset: Int,
            val smallAsset: Int,
            val actionId: Int,
            val simpleNoteId: Int = R.string.take_note
    )

    companion object {
        /**
         * Pairs the i-th abbreviation pattern with the i-th entry of R.array.longs. zip stops at
         * the shorter array, so an extra entry in either array is silently dropped.
         */
        private val abbreviationPatterns: Lazy<List<Pair<Regex, String>>> = lazy {
            // Each entry is matched as a whole word with an optional trailing dot: an entry "rd"
            // matches "rd" and "rd." but not the end of "third". Matching is case-sensitive and
            // the note is lowercased first, so entries only match if they are lowercase.
            val abbreviations = RWAppHelper.instance.resources.getStringArray(R.array.abbreviations)
                    .map { Regex("\\b"+ it + "\\b\\.?") }
            val replacements = RWAppHelper.instance.resources.getStringArray(R.array.longs)
            abbreviations.zip(replacements)
        }

        fun getAbbreviationPatterns(): List<Pair<Regex, String>> {
            return abbreviationPatterns.value
        }

        /**
         * Lookups in CueText use !! on this map, so a cue whose action has no entry here throws
         * when its icon or text is read.
         */
        private val cueAssets = mapOf(
                CueAction.LEFT to CueAsset(R.drawable.ic_dir_left, R.drawable.ic_next_dir_left, R.string.left, R.string.turn_left),
                CueAction.RIGHT to CueAsset(R.drawable.ic_dir_right, R.drawable.ic_next_dir_right, R.string.right, R.string.turn_right),
                CueAction.STRAIGHT to CueAsset(R.drawable.ic_dir_straight, R.drawable.ic_next_dir_straight, R.string.straight, R.string.continue_straight),
                CueAction.UTURN to CueAsset(R.drawable.ic_dir_uturn, R.drawable.ic_next_dir_uturn, R.string.uturn, R.string.u_turn),
                CueAction.DANGER to CueAsset(R.drawable.ic_dir_danger, R.drawable.ic_next_dir_danger, R.string.danger),
                CueAction.WATER to CueAsset(R.drawable.ic_dir_water, R.drawable.ic_next_dir_water, R.string.water),
                CueAction.FOOD to CueAsset(R.drawable.ic_dir_food, R.drawable.ic_next_dir_food, R.string.food),
                CueAction.FIRSTAID to CueAsset(R.drawable.ic_dir_first_aid, R.drawable.ic_next_dir_firstaid, R.string.first_aid),
                CueAction.CLIMB to CueAsset(R.drawable.ic_dir_climb, R.drawable.ic_next_dir_climb, R.string.climb),
                CueAction.SUMMIT to CueAsset(R.drawable.ic_dir_summit, R.drawable.ic_next_dir_summit, R.string.summit),
                CueAction.VALLEY to CueAsset(R.drawable.ic_dir_valley, R.drawable.ic_next_dir_valley, R.string.valley),
                CueAction.SPRINT to CueAsset(R.drawable.ic_dir_sprint, R.drawable.ic_next_dir_sprint, R.string.sprint),
                CueAction.CAT1 to CueAsset(R.drawable.ic_dir_1_cat, R.drawable.ic_next_dir_cat1, R.string.cat_1),
                CueAction.CAT2 to CueAsset(R.drawable.ic_dir_2_cat, R.drawable.ic_next_dir_cat2, R.string.cat_2),
                CueAction.CAT3 to CueAsset(R.drawable.ic_dir_3_cat, R.drawable.ic_next_dir_cat3, R.string.cat_3),
                CueAction.CAT4 to CueAsset(R.drawable.ic_dir_4_cat, R.drawable.ic_next_dir_cat4, R.string.cat_4),
                CueAction.HC to CueAsset(R.drawable.ic_dir_h_cat, R.drawable.ic_next_dir_hc, R.string.cat_h),
                CueAction.CONTROL to CueAsset(R.drawable.ic_dir_control, R.drawable.ic_next_dir_control, R.string.control),
                CueAction.SLIGHT_LEFT to CueAsset(R.drawable.ic_dir_slight_left, R.drawable.ic_next_dir_slight_left, R.string.slight_left, R.string.turn_slight_left),
                CueAction.SLIGHT_RIGHT to CueAsset(R.drawable.ic_dir_slight_right, R.drawable.ic_next_dir_slight_right, R.string.slight_right, R.string.turn_slight_right),
                CueAction.SHARP_LEFT to CueAsset(R.drawable.ic_dir_sharp_left, R.drawable.ic_next_dir_sharp_left, R.string.sharp_left, R.string.turn_sharp_left),
                CueAction.SHARP_RIGHT to CueAsset(R.drawable.ic_dir_sharp_right, R.drawable.ic_next_dir_sharp_right, R.string.sharp_right, R.string.turn_sharp_right),
                CueAction.GENERIC to CueAsset(R.drawable.ic_dir_gen, R.drawable.ic_next_dir_general, R.string.generic)
        )

        fun getCueAssets(): Map<CueAction, CueAsset> {
            return cueAssets
        }

        /**
         * Returns the action's generic note string from simpleNoteId, not the cue's own note text.
         */
        fun getSimpleNote(cue: Cue): String {
            return cue.simpleNoteText
        }

        /**
         * Result is the lowercased note with abbreviations expanded, so only the replacement text
         * can keep capitals.
         */
        fun getExpandedNote(cue: Cue): String {
            return cue.expandAbbreviations()
        }
    }
}
