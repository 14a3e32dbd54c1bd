/*
 * Gson-mapped hill span between two indices, with elevation gain and loss, distance, average grade
 * and a climb flag.
 */
package com.evdetor.mobile.lib.model.troutes

import com.google.gson.annotations.SerializedName

class Hill(
    @SerializedName("first_i")
    val firstIndex: Int,

    @SerializedName("last_i")
    val lastIndex: Int,

    @SerializedName("ele_gain")
    val eleGain: Double,

    @SerializedName("ele_loss")
    val eleLoss: Double,

    val distance: Double,

    @SerializedName("avg_grade")
    val avgGrade: Double,

    @SerializedName("is_climb")
    val isClimb: Boolean
) {
    /**
     * Equal gain and loss yields false.
     */
    val hasMoreGain: Boolean get() = eleGain > eleLoss
}
