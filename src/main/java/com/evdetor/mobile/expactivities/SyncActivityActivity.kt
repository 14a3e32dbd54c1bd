/*
 * Prompts the user to sign up or log in so their activities are saved, with a third link to leave.
 * start launches the screen from a FragmentActivity and does nothing when given null. Both auth
 * buttons launch AuthHostActivity with the chosen screen class and then finish this one, while the
 * return link only finishes it. Two optional intent extras adjust the texts and the logo.
 */
package com.evdetor.mobile.expactivities

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.resources2.AppUtils
import app.ui.binding.SyncActivityBinding
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.activity.auth.AuthHostActivity
import com.evdetor.mobile.activity.auth.CreateAccountActivity
import com.evdetor.mobile.activity.auth.LoginActivity
import ui.logo.LogoLoader
import kotlin.LazyThreadSafetyMode.NONE
import nl.snp.mobile.R

class SyncActivityActivity : RWAppCompatActivity() {
  companion object {
    fun start(activity: FragmentActivity?) {
      activity?.startActivity(AppUtils.newActivityIntent(SyncActivityActivity::class.java))
    }
  }

  private val binding by lazy(NONE) { SyncActivityBinding.inflate(layoutInflater) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(binding.root)
    binding.vSignUp.setOnClickListener { onCreateAccountClicked(it) }
    binding.vLogIn.setOnClickListener { onLoginClicked(it) }
    binding.vReturn.setOnClickListener { onReturnClicked(it) }
    binding.vReturn.paintFlags = binding.vReturn.paintFlags or Paint.UNDERLINE_TEXT_FLAG

    // A missing extras bundle or a missing EXTRA_EXIT_SCREEN key counts as false.
    val noReturn = intent.extras?.getBoolean("EXTRA_EXIT_SCREEN") ?: false
    // When the flag is true the link shows the exit string and the body uses the no_return
    // variant; otherwise the return_to_experience link and the plain body are used.
    binding.vReturn.setText(if (noReturn) R.string.exit else R.string.return_to_experience)
    binding.vStatus.setText(if (noReturn) R.string.save_your_activities_body_no_return else R.string.save_your_activities_body)

    LogoLoader.bindLogo(
      binding.vBackground,
      binding.vLogo,
      binding.vIcon,
      logoSource = intent.extras?.getString("EXTRA_LOGO")?.let { LogoLoader.UriSource(it) }
    )
  }

  private fun onReturnClicked(@Suppress("UNUSED_PARAMETER") v: View) {
    finish()
  }

  private fun onLoginClicked(@Suppress("UNUSED_PARAMETER") v: View) {
    AuthHostActivity.launch(this, LoginActivity::class.java)
    finish()
  }

  private fun onCreateAccountClicked(@Suppress("UNUSED_PARAMETER") v: View) {
    AuthHostActivity.launch(this, CreateAccountActivity::class.java)
    finish()
  }
}
