/*
 * Sets up the shared auth form for signing in. It hides the nickname and opt-in fields, sets
 * sign-in labels and hands the email and password to passwordModel's login. On start it asks
 * passwordModel for stored credentials unless the activity was opened from home.
 */
package app.login

import android.os.Bundle
import android.view.View
import app.track.ExtraKeys
import nl.snp.mobile.R

class LoginFragment : BaseAuthFragment() {
    override val signUpEnabled: Boolean = false

    override fun onStart() {
        super.onStart()
        val activity = activity
        val intent = activity?.intent
        // The extra defaults to false, so an intent without it still leads to a credential
        // request.
        val fromHome = activity != null && intent != null && intent.getBooleanExtra(ExtraKeys.EXTRA_FROM_HOME, false)
        if (!fromHome) {
            passwordModel.requestCredentials(requireActivity())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.apply {
            nicknameSection.visibility = View.GONE
            optInContainer.visibility = View.GONE
            primaryButton.setText(R.string.signIn)
            otherAuthText.setText(R.string.orSignIn)
        }
    }

    override fun signInWithPassword(email: String, password: String) {
        passwordModel.login(email, password)
    }

    /**
     * The given message is ignored and a fixed login-failed string is shown instead.
     */
    override fun onPasswordLoginFailed(message: String?) = showError(getString(R.string.login_failed))
}
