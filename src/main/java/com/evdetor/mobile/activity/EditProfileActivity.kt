/*
 * Lets the signed-in user edit profile fields and the profile photo. onResume binds each form
 * field to a property of the view model's pending changes, seeds it from the current Account, and
 * loads the photo. The save menu item asks the view model to sync, and its save state comes back
 * through onResult. onResult shows progress while the state is empty, closes the screen on
 * success, and on failure puts the server's per-field messages onto the matching fields by API
 * name. A photo picked through ChoosePhotoAction is kept in the view model, so later calls to
 * onResume show it instead of the account photo.
 */
package com.evdetor.mobile.activity

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import com.evdetor.mobile.actions.upsells.ShowUpsellAction
import com.evdetor.mobile.lib.jobs.net.troutes.UserProfile
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.AccountData
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.views.FormFieldView
import com.squareup.picasso.Callback
import app.resources2.AppUtils
import app.ui.binding.EditProfileBinding
import app.ui.transform.PhotoTransformation
import kotlin.reflect.KMutableProperty0
import logging.Logger2
import nl.snp.mobile.R
import app.actions.misc.ChoosePhotoAction
import app.ui.ImageLoader
import app.ui.Outcome

class EditProfileActivity : RWAppCompatActivity() {
    companion object {
        /**
         * Turns the EXIF orientation tag into a rotation in degrees; the flip variants only get
         * the rotation of their nearest turn and stay mirrored. A null exif or a missing tag gives
         * 0, and ORIENTATION_ROTATE_270 gives -90.
         */
        fun getRotation(exif: ExifInterface?): Float {
            return when (exif?.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
                ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> -90f
                else -> 0f
            }
        }
    }

    private lateinit var binding: EditProfileBinding
    private val viewModel by viewModels<EditProfileViewModel>()
    /**
     * Filled in onResume; until then it is empty, so updateErrors changes no field.
     */
    private var formFields: List<FormFieldView> = emptyList()

    private fun loadProfilePhoto(uri: Uri) {
        // Clears the previous image so it isn't shown while the new one loads.
        binding.photo.setImageDrawable(null)

        // Only non-http(s) URIs are read through the content resolver for EXIF data. A remote
        // photo gets no EXIF data and therefore no rotation.
        val maybeLocal = uri.scheme != "https" && uri.scheme != "http"
        // use closes the stream once the EXIF data is read; if no stream opens, exif stays null
        // and the photo is not rotated.
        val exif = (if (maybeLocal) contentResolver else null)
            ?.openInputStream(uri)?.use { ExifInterface(it) }

        ImageLoader.loadUri(uri)
            .rotate(getRotation(exif))
            .transform(PhotoTransformation(true))
            .into(
                binding.photo,
                object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception) {
                        Logger2.error(e, "loadProfilePhoto: failed")
                        // A local image that fails to load falls back to the account's stored
                        // photo URL. An http(s) URI never retries, so a failing remote photo stops
                        // here.
                        if (maybeLocal) Account.get().photoUrl?.let { loadProfilePhoto(it.toUri()) }
                    }
                }
            )
    }

    /**
     * A null outcome is not Empty, so it hides progress and shows the action bar, and it neither
     * finishes nor reports an error. Hiding the action bar while saving also hides the save item.
     */
    private fun onResult(outcome: Outcome<AccountData>?) {
        if (outcome is Outcome.Empty) {
            showProgress()
            supportActionBar?.hide()
        } else {
            hideProgress()
            supportActionBar?.show()
        }
        if (outcome is Outcome.Success) {
            Toast.makeText(this, getString(R.string.account_details_updated), Toast.LENGTH_SHORT)
                .show()
            finish()
        } else if (outcome is Outcome.Failure) {
            // Only an ErrorWithHeaders failure carries per-field messages; any other failure gives
            // null, which clears every field error and shows the generic toast.
            val headers = (outcome as? EditProfileViewModel.ErrorWithHeaders)?.headers
            Logger2.debug("Error (${outcome.error}): $headers")

            updateErrors(headers)
            if (headers == null)
                Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Joins each field's messages with newlines, so ["too short", "taken"] becomes "too
     * short\ntaken"; a null map or a missing key clears that field's error.
     */
    private fun updateErrors(headers: Map<String, List<String>>?) {
        Logger2.debug("updateErrors $headers")

        formFields.forEach { field ->
            val key = UserProfile.toApiName(field.propName)
            field.error = headers?.get(key)?.joinToString("\n")
        }
    }

    /**
     * Returns the receiver so binding can be chained.
     */
    private fun FormFieldView.bindField(
        prop: KMutableProperty0<String?>, value: String?
    ) = apply {
        bind(prop, value)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = EditProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.edit_profile_title)

        binding.photoHolder.setOnClickListener {
            ChoosePhotoAction(getActionHost()).start()
        }
        binding.passwordHolder.setOnClickListener {
            startActivity(AppUtils.newActivityIntent(ChangePasswordActivity::class.java))
        }

        viewModel.saveStateFlow.observe(this, ::onResult)
        // Results from other actions are ignored, and a photo result without a URI is only logged.
        getActionHost().getActionEvents().observe(this) { result ->
            if (result.action !is ChoosePhotoAction) return@observe
            if (result is ChoosePhotoAction.ChoosePhotoResult && result.uri != null) {
                // Kept in the view model so the next onResume loads this photo rather than the
                // account's stored one.
                viewModel.sourceUri = result.uri
                loadProfilePhoto(result.uri!!)
            } else {
                Logger2.warn("failed to load profile photo")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_edit_profile, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            R.id.save -> {
                // The outcome arrives later through saveStateFlow and onResult.
                viewModel.syncChanges(getActionHost())
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on every resume, including a return from the photo picker or the password screen, so
     * fields are rebound to the Account values and the change properties each time.
     */
    override fun onResume() {
        super.onResume()
        Account.get().let {
            binding.displayName.bindField(viewModel.changes::displayName, it.displayName)
            binding.email.bindField(viewModel.changes::email, it.email)
            binding.firstName.bindField(viewModel.changes::firstName, it.firstName)
            binding.lastName.bindField(viewModel.changes::lastName, it.lastName)
            binding.description.bindField(viewModel.changes::description, it.description)
            binding.interests.bindField(viewModel.changes::interests, it.interests)

            formFields = listOf(
                binding.displayName,
                binding.email,
                binding.firstName,
                binding.lastName,
                binding.description,
                binding.interests,
            )

            // A source URI selected by the user takes precedence over an existing photo
            (viewModel.sourceUri ?: it.photoUrl?.toUri()).let { uri ->
                Logger2.debug("onResume: loading profile photo: $uri")
                uri?.let(::loadProfilePhoto)
            }

            // The when covers all three levels, so no else branch is needed.
            binding.subscription.text = getString(
                when (it.accountLevel) {
                    Account.Level.Basic -> R.string.basic
                    Account.Level.Starter -> R.string.starter
                    Account.Level.Premium -> R.string.premium
                }
            )

            // The subscription row only opens the upsell when the level can be upgraded.
            if (it.accountLevel.canUpgrade) {
                binding.upgrade.visibility = View.VISIBLE
                binding.subscriptionHolder.setOnClickListener {
                    ShowUpsellAction(getActionHost()).start()
                }
            }
            else binding.upgrade.visibility = View.GONE
        }
    }
}
