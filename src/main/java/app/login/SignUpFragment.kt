/*
 * Sets up the shared auth form for account creation. It hides the reset-password link, sets
 * create-account labels and sends the email, password, nickname and opt-in state to
 * passwordModel's createAccount.
 */
package app.login

import android.os.Bundle
import android.view.View
import nl.snp.mobile.R

class SignUpFragment : BaseAuthFragment() {
    override val signUpEnabled: Boolean = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.apply {
            resetPasswordText.visibility = View.GONE
            primaryButton.setText(R.string.create_account)
            otherAuthText.setText(R.string.orSignUpWith)
        }
    }

    override fun signInWithPassword(email: String, password: String) {
        passwordModel.createAccount(
                email,
                password,
                binding?.nicknameEdit?.text.toString(),
                binding?.emailOptInSwitch?.isChecked == true)
    }

    /**
     * Unlike sign-in, the failure message is shown as given.
     */
    override fun onPasswordLoginFailed(message: String?) = showError(message)
}
