/*
 * Screen that sets a new password. It reads the token from the launch URI and, when the button is
 * tapped, runs UpdatePasswordAction with both password fields.
 */
package com.evdetor.mobile.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ui.binding.ResetPasswordBinding
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.actions.misc.UpdatePasswordAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResetPasswordActivity: RWAppCompatActivity() {
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ResetPasswordBinding.inflate(layoutInflater)
    }

    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        val data = intent.data
        // The reset token is the last URI path segment (/reset_password/<token>), or null when
        // launched without data.
        val reset = data?.pathSegments?.last()

        binding.resetButton.setOnClickListener { submitReset(this, reset, it) }
    }

    /**
     * Both fields are read at tap time and a null token is passed on as it is; the home screen
     * opens only when handle reports ActiveJobs, otherwise the user stays here.
     */
    private fun submitReset(activity: ResetPasswordActivity, token: String?, view: View) {
        activity.lifecycleScope.launch {
            val action: Action = UpdatePasswordAction(activity.getActionHost(), activity.binding.resetPassword.text.toString(), activity.binding.resetPasswordConf.text.toString(), token, true, false)
            if (action.handle() is Action.HandleResult.ActiveJobs) {
                withContext(Dispatchers.Main) {
                    BaseHomeActivity.start(activity, true)
                }
            }
        }
    }
}
