/*
 * Shows a promo screen for activities with the logo, an activity button and an underlined close
 * link. Opening the screen writes true to the SETTINGS_SEEN_ACTIVITY_PROMO preference, so the flag
 * is set even if the user only closes it. The activity button starts MyActivityActivity and
 * finishes this screen, so going back does not return here.
 */
package com.evdetor.mobile.expactivities

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import app.resources2.AppUtils
import app.ui.binding.ActivityViewPromoBinding
import com.evdetor.mobile.activity.RWAppCompatActivity
import ui.logo.LogoLoader
import kotlin.LazyThreadSafetyMode.NONE

class ActivityViewPromoActivity : RWAppCompatActivity() {
  private val binding by lazy(NONE) { ActivityViewPromoBinding.inflate(layoutInflater) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(binding.root)
    binding.vActivity.setOnClickListener { onActivityClicked(it) }
    binding.vClose.setOnClickListener { onCloseClicked(it) }
    binding.vClose.paintFlags = binding.vClose.paintFlags or Paint.UNDERLINE_TEXT_FLAG

    LogoLoader.bindLogo(
      binding.vBackground,
      binding.vLogo,
      binding.vIcon
    )

    AppUtils.writeBooleanPref(this, "com.evdetor.mobile.settings.SETTINGS_SEEN_ACTIVITY_PROMO", true)
  }

  private fun onCloseClicked(@Suppress("UNUSED_PARAMETER") v: View) {
    finish()
  }

  private fun onActivityClicked(@Suppress("UNUSED_PARAMETER") v: View) {
    startActivity(AppUtils.newActivityIntent(MyActivityActivity::class.java))
    finish()
  }
}
