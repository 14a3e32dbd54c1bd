/*
 * Runs a login screen offering password, Facebook and Google sign-in, while subclasses do the
 * actual password check and handle password failures. The view binding exists only between
 * onViewCreated and onDestroyView, so updateLoadingState and showError reach it through null-safe
 * calls. In onCreate the three auth view models are observed: their awaiting flags drive the
 * progress indicator and primary button, and each one-shot result event either ends in
 * finishAuthSuccess or shows an error or a dialog. Activity results and dialog callbacks are sent
 * back to the models by request code and dialog tag.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.ResetPasswordDialog
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.service.RoutesSyncService
import com.evdetor.mobile.service.TripsSyncService
import com.evdetor.mobile.view_models.FacebookAuthViewModel
import com.evdetor.mobile.view_models.GoogleAuthViewModel
import com.evdetor.mobile.view_models.PasswordAuthViewModel
import app.ui.binding.LoginFormBinding
import logging.Logger2
import nl.snp.mobile.R
import app.resources2.AppUtils

abstract class BaseAuthFragment: BaseFragment() {

    /**
     * Set only in onViewCreated and cleared in onDestroyView; subclasses can read it but never
     * assign it.
     */
    protected var binding : LoginFormBinding? = null
        private set

    private val facebookModel: FacebookAuthViewModel by viewModels()

    private val googleModel: GoogleAuthViewModel by viewModels()

    protected val passwordModel : PasswordAuthViewModel by viewModels()

    /**
     * Built lazily so the view-model delegates are first resolved when onCreate iterates this
     * list.
     */
    private val authModels by lazy { listOf(facebookModel, googleModel, passwordModel) }

    protected abstract val signUpEnabled : Boolean

    protected abstract fun signInWithPassword(email: String, password: String)

    protected abstract fun onPasswordLoginFailed(message: String? = null)

    /**
     * Trims every leading and trailing character whose code is at or below a space, so control
     * characters go too; it throws if binding is null, so it is only read from click listeners
     * tied to the live view.
     */
    private val trimmedEmail get() = binding!!.emailEdit.text.toString().trim { it <= ' ' }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_base_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = LoginFormBinding.bind(view)
        this.binding = binding

        binding.cancelText.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // Cancelling reports RESULT_CANCELED to the caller and closes the whole activity, not
            // just this fragment.
            setOnClickListener {
                requireActivity().apply {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }

        binding.resetPasswordText.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                // This fragment's tag is passed so the dialog can report back here through the
                // listener callbacks.
                ResetPasswordDialog.newInstance(trimmedEmail, this@BaseAuthFragment.tag).show(parentFragmentManager, ResetPasswordDialog::class.java.name)
            }
        }

        binding.primaryButton.apply {
            isEnabled = true
            setOnClickListener {
                val password = binding.passwordEdit.text.toString()
                // The password is copied and then cleared from the field before the subclass is
                // called, so it is gone from the screen whatever the outcome.
                binding.passwordEdit.setText("")
                signInWithPassword(trimmedEmail, password)
            }
        }
        binding.facebookButton.setOnClickListener {
            // The visible button only forwards the click to the hidden one, which facebookModel
            // binds below.
            binding.hiddenFacebookButton.performClick()
        }

        binding.hiddenFacebookButton.apply {
            setPermissions("user_location", "user_birthday", "email")
            setFragment(this@BaseAuthFragment)
        }.also { facebookModel.bindLoginButton(it) }

        binding.googleButton.setOnClickListener {
            googleModel.signIn(requireActivity())
        }
    }

    private fun updateLoadingState() {
        // Progress stays on while any model is awaiting; if Google finishes while password is
        // still awaiting, the button stays disabled. The error text is hidden only when loading
        // starts, so each new attempt clears a stale error.
        if (authModels.any { it.awaitingLiveData.value == true }) {
            showProgress()
            binding?.also {
                it.primaryButton.isEnabled = false
                it.errorText.visibility = View.GONE
            }
        } else {
            hideProgress()
            binding?.also {
                it.primaryButton.isEnabled = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        authModels.forEach { model ->
            model.awaitingLiveData.observe(this) { updateLoadingState() }
            model.isAwaiting = signUpEnabled
        }

        passwordModel.state.observe(this) { event ->
            event?.consumeWith { state -> passwordModel.saveCredentials(requireActivity(), state) }
        }

        passwordModel.result.observe(this) { event ->
            event?.consumeWith { result ->
                if (result.success) {
                    // A successful password result is cast to AuthState; the toast appears only
                    // when credentialsSaved is true, before the activity finishes.
                    if ((result as PasswordAuthViewModel.AuthState).credentialsSaved) Toast.makeText(requireContext(), R.string.credentials_saved, Toast.LENGTH_SHORT).show()
                    finishAuthSuccess()
                } else {
                    // The message passed on may be null.
                    onPasswordLoginFailed(result.message)
                }
            }
        }

        googleModel.result.observe(this) { event ->
            event?.consumeWith { result ->
                Logger2.log("googleSignIn result: ${result.success} ${result.message}")
                if (result.success) finishAuthSuccess()
                else showError(result.message)
            }
        }

        facebookModel.result.observe(this) { event ->
            event?.consumeWith { result ->
                val error = (result as? FacebookAuthViewModel.AuthFailure)?.errorMessage
                val success = result.success
                // Success is checked first; a failure carrying an errorMessage opens the
                // user-exists dialog, and any other result shows the inline error.
                when {
                    success -> finishAuthSuccess()
                    error != null -> {
                        SimpleAlertDialogFragment.FACTORY.newFromResources(R.string.user_exists, R.string.user_exists_prompt, R.string.link, android.R.string.cancel).apply {
                            withListener(this@BaseAuthFragment.tag)
                            // The error string rides on the dialog and comes back in
                            // onPositiveClick as the argument for attachFacebookAccount.
                            setStringArg(error)
                        }.show(parentFragmentManager, "UsersExistsDialog")
                    }
                    else -> showError(result.message)
                }
            }
        }
        facebookModel.loginState.observe(this) { event ->
            event?.consumeWith {
                SimpleAlertDialogFragment.FACTORY.createWithMessage(R.string.email_attach_sent)
                    .withListener(tag)
                    .show(parentFragmentManager, "EmailAttachDialog")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The superclass sees the result only when neither the code 16 branch nor any model claims
        // it.
        if (!handleAuthActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    fun handleAuthActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // 16 is the request code of the auth activity
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) finishAuthSuccess()
            else Logger2.log("handleActivityResult: ACTIVITY_AUTH failed")
            return true
        }
        // any stops at the first model that returns true, so later models never see a result that
        // is already claimed.
        return authModels.any { it.handleActivityResult(requestCode, resultCode, data) }
    }

    private fun finishAuthSuccess() {
        val activity = requireActivity()
        val redirectUrl = activity.intent?.data?.getQueryParameter("redirect_url")
        // A redirect_url query parameter on the launching intent is opened only if some activity
        // can resolve it; otherwise it is skipped without notice.
        redirectUrl?.let { AppUtils.newUriViewIntent(Uri.parse(it)) }?.takeIf { it.resolveActivity(activity.packageManager) != null }?.also { startActivity(it) }
        // Both sync services start on every successful sign-in, before the activity finishes with
        // RESULT_OK.
        listOf(TripsSyncService::class.java, RoutesSyncService::class.java).forEach { activity.startService(AppUtils.newActivityIntent(it)) }
        activity.apply {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDismissed(ndf: NotifyingDialogFragment) {
        // Dismissing the dialog tagged ForgotPasswordOk counts as a password failure with no
        // message.
        if (ndf.tag == "ForgotPasswordOk") onPasswordLoginFailed() else super.onDismissed(ndf)
    }

    protected fun showError(message: String?) {
        binding?.errorText?.apply {
            // A null message falls back to the generic error string.
            text = message ?: getString(R.string.generic_error)
            visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared because the fragment outlives its view; the lifecycle observers then skip any
        // view updates.
        binding = null
    }

    override fun onPositiveClick(ndf: NotifyingDialogFragment) {
        if (ndf.tag == "UsersExistsDialog") {
            // The account is attached only if the dialog still holds the string set by
            // setStringArg.
            ndf.stringArg?.also { facebookModel.attachFacebookAccount(it) }
        }
        else super.onPositiveClick(ndf)
    }

    companion object
}
