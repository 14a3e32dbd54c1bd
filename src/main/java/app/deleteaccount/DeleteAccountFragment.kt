/*
 * Shows the pending-deletion screen: the user's photo and name, the scheduled deletion date, and
 * buttons to email support or log out. show() formats the date once and reuses a fragment already
 * registered under its tag. It passes the date string in the arguments and adds the fragment only
 * when it is neither added nor detached. onCreateView then builds the whole view from the current
 * Account and that argument.
 */
package app.deleteaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import app.actions.misc.SupportEmailSender
import app.resources2.AppUtils
import app.ui.ImageLoader
import app.ui.binding.DeletedAccountDialogBinding
import app.ui.transform.PhotoTransformation
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.fragments.BaseFragment
import com.evdetor.mobile.lib.model.Account
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import nl.snp.mobile.R

class DeleteAccountFragment : BaseFragment() {
    companion object {
        private val TAG = DeleteAccountFragment::class.java.name
        /**
         * Long localized style, so the wording of the date follows the formatter's locale rather
         * than a fixed pattern.
         */
        private val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)

        fun show(deleteOn: LocalDate, containerId: Int, manager: FragmentManager) {
            val deleteOnString = dateFormatter.format(deleteOn)

            // Looking up by tag means repeated calls reuse one instance instead of stacking copies
            // in the container.
            val existing = manager.findFragmentByTag(TAG)
            val fragment = existing ?: DeleteAccountFragment()
            // Arguments are replaced on every call, so the latest date wins, but a fragment
            // already showing reads it only when its view is rebuilt.
            fragment.arguments = bundleOf(
                "arg.deleteOn" to deleteOnString
            )

            // An existing fragment that is detached is left as it is, and one already added is not
            // added again.
            if (!fragment.isAdded && !fragment.isDetached) {
                manager
                    .beginTransaction()
                    .add(containerId, fragment, TAG)
                    .commit()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = DeletedAccountDialogBinding.inflate(inflater, container, false)

        val account = Account.get()

        // One pixel size is used both for the size requested in the photo URL and for the resize,
        // so the image is not scaled twice.
        val profileSize = AppUtils.getDimensionRes(R.dimen.delete_account_profile_image_size).toInt()
        ImageLoader.loadUrl(account.asUser.photoUrl(profileSize, profileSize))
            .resize(profileSize, profileSize)
            .transform(PhotoTransformation(true))
            .into(binding.userImage)

        binding.userName.text = account.name

        // The key must match the one written in show(); if it is absent, getString returns null.
        val deleteOnString = requireArguments().getString("arg.deleteOn")
        binding.deletedBody1.text = AppUtils.getFormattedString(R.string.deletion_requested_body_1, deleteOnString)

        binding.contactSupport.setOnClickListener {
            SupportEmailSender("Delete Account Support Request").sendEmail(this.requireActivity())
        }

        // The cast assumes the host activity is an RWAppCompatActivity; any other host throws
        // ClassCastException here.
        binding.logOut.setOnClickListener {
            (requireActivity() as RWAppCompatActivity).logout()
        }

        return binding.root
    }
}
