/*
 * Shows the logged-out screen with sign-in, create-account and back buttons. Sign-in and
 * create-account each launch AuthHostActivity with the target screen class and pass on whether the
 * host activity's intent carries the from-home extra. Back either defers to normal back handling
 * or, when this activity is the task root, starts home and finishes. A hidden sequence of long
 * presses on the two buttons, tracked in serverMode, opens a server choice dialog.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources2.AppUtils
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.auth.AuthHostActivity
import com.evdetor.mobile.activity.auth.CreateAccountActivity
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.activity.auth.LoginActivity
import com.evdetor.mobile.dialog_fragment.ServerChoiceDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import app.track.ExtraKeys
import app.ui.binding.AuthButtonsBinding
import nl.snp.mobile.R

class LoggedOutFragment : BaseFragment() {
    // Step of the long-press sequence (create account, sign in, create account) that opens the server chooser
    private var serverMode = 0

    /**
     * Read again from the activity's intent on each access, with a default of false, so it works
     * only while the fragment is attached.
     */
    private val intentFlag: Boolean
        get() = requireActivity().intent.getBooleanExtra(ExtraKeys.EXTRA_FROM_HOME, false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.fragment_logged_out, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AuthButtonsBinding.bind(view).apply {
            signIn.setOnClickListener(::openLogin)
            createAccount.setOnClickListener(::openCreateAccount)
            goBack.setOnClickListener(::onBackClicked)
            createAccount.setOnLongClickListener(::onCreateAccountLongClick)
            signIn.setOnLongClickListener(::onLoginLongClick)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with request code 16 acts, and only when the host is a
        // LoggedOutActivity; otherwise the cast yields null and nothing happens.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            (activity as? LoggedOutActivity)?.returnToHome()
        }
    }
    private fun openLogin(v: View) {
        AuthHostActivity.launch(requireActivity(), LoginActivity::class.java, intentFlag)
    }

    private fun openCreateAccount(v: View) {
        AuthHostActivity.launch(requireActivity(), CreateAccountActivity::class.java, intentFlag)
    }

    private fun onBackClicked(v: View) {
        val activity = requireActivity()
        // With nothing beneath this activity in the task, home is started first so the user lands
        // there instead of leaving the task.
        if (activity.isTaskRoot) {
            startActivity(AppUtils.newActivityIntent(BaseHomeActivity.getTargetClass()))
            activity.finish()
        } else {
            activity.onBackPressed()
        }
    }

    private fun onLoginLongClick(v: View): Boolean {
        // Only a long press on sign-in at step 1 moves to step 2, and at any other step it resets
        // to 0; for example, a long press on sign-in at step 0 leaves it at 0.
        serverMode = if (serverMode == 1) 2 else 0
        // Returning true consumes the long press, so the plain click listener does not also fire.
        return true
    }

    private fun onCreateAccountLongClick(v: View): Boolean {
        // Trace: create account moves 0 to 1, sign-in moves 1 to 2, then create account shows the
        // dialog and resets to 0. Two create-account presses in a row hit the else branch and
        // reset to 0.
        serverMode = when (serverMode) {
            0 -> 1
            2 -> {
                ServerChoiceDialogFragment().show(parentFragmentManager, "ChooseServerDialog")
                0
            }
            else -> 0
        }
        return true
    }

}
