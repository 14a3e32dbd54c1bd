/*
 * Pairs a heatmap name with its key; @Keep protects it from code shrinking.
 */
package com.evdetor.mobile.lib.model

import androidx.annotation.Keep

@Keep
class UserHeatmap(val name: String, val key: String)
