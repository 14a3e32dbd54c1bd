/*
 * Shows a confirmation screen with the logo, a home button and an email button, both of which
 * start BaseHomeActivity. The email button then also opens a chooser over apps in the email
 * category.
 */
package com.evdetor.mobile.expactivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.resources2.AppUtils
import app.ui.binding.ActivityConfirmationBinding
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.RWAppCompatActivity
import ui.logo.LogoLoader
import kotlin.LazyThreadSafetyMode.NONE
import nl.snp.mobile.R

class ActivityConfirmationActivity : RWAppCompatActivity() {
  companion object

  /**
   * Inflated on first access in onCreate; the NONE mode skips synchronization.
   */
  private val binding by lazy(NONE) {
    ActivityConfirmationBinding.inflate(layoutInflater)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)
    binding.vHome.setOnClickListener { onHomeClicked(it) }
    binding.vEmail.setOnClickListener { onEmailClicked(it) }

    LogoLoader.bindLogo(

      binding.vBackground,
      binding.vLogo,
      binding.vIcon
    )
  }

  private fun onHomeClicked(v: View) {
    BaseHomeActivity.start(this)
  }

  private fun onEmailClicked(v: View) {
    // Any exception thrown while starting either activity is swallowed; if starting the home
    // screen throws, the chooser is not shown.
    try {
      BaseHomeActivity.start(this)
      val intent = AppUtils.newActionIntent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_EMAIL)
      startActivity(Intent.createChooser(intent, getString(R.string.open_email)))
    } catch (ignored: Exception) {
    }
  }
}
