/*
 * Shows the signed-in account's profile and subscription and walks the user toward deleting it.
 * Each account emission rebinds every field and enables the delete button only when the
 * subscription is not an Apple one. The shared view model's submitEnabled flag drives the feedback
 * form: the feedback button sets it to true, and its observer adds or removes the tagged fragment.
 * feedbackText marks the feedback row with a check and supplies the text sent by
 * DeleteAccountAction. The user is logged out only when that action reports ActiveJobs.
 */
package com.evdetor.mobile.activity.delete_account

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.actions.misc.DeleteAccountAction
import app.actions.misc.SupportEmailSender
import app.deleteaccount.DeleteAccountFeedbackFragment
import app.deleteaccount.DeleteAccountViewModel
import app.resources2.AppUtils
import app.resources2.DateFormats
import app.ui.ImageLoader
import app.ui.binding.DeleteAccountBinding
import app.ui.transform.PhotoTransformation
import com.evdetor.mobile.actions.Action
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.activity.WebviewActivity
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.SubscriptionData
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.lib.util.parseIso8601
import kotlinx.coroutines.launch
import nl.snp.mobile.R

class DeleteAccountActivity : RWAppCompatActivity() {
    /**
     * viewModels() scopes this model to the activity, so it outlives configuration changes along
     * with its submitEnabled and feedbackText values.
     */
    private val model: DeleteAccountViewModel by viewModels()
    private lateinit var binding: DeleteAccountBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        enableHomeUp()
        setTitle(R.string.delete_account)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs on each account emission and resets every view it touches, so a changed
        // subscription also flips the delete controls back.
        Account.observable.observe(this) { account ->
            ImageLoader
                .loadUrl(account.photoUrl)
                .transform(PhotoTransformation())
                .into(binding.userProfilePhoto)

            binding.userName.text = account.name
            binding.userEmail.text = account.email

            val memberSinceDate = DateFormat.format("MMMM yyyy", account.asUser.createdAt)
            binding.userMemberSince.text = getString(R.string.member_since_x, memberSinceDate)
            binding.userCurrentSubscription.text = subscriptionLabel(account.subscription)

            // Null when there is no subscription or no next bill date, or when that date does not
            // parse. The billing line is then hidden.
            val nextBillingDateText = account.subscription
                ?.let { formatNextBillDate(it) }
                ?.let { getString(R.string.next_billing_date_x, it) }

            if (nextBillingDateText != null) {
                binding.userNextBilling.text = nextBillingDateText
                binding.userNextBilling.visibility = View.VISIBLE
            } else {
                binding.userNextBilling.visibility = View.GONE
            }

            // An Apple subscription hides the ready-to-delete notice, shows the iTunes notice and
            // disables both delete controls.
            if (account.subscription?.apple == true) {
                binding.readyToDelete.visibility = View.GONE
                binding.itunesSubscription.visibility = View.VISIBLE
                binding.delete.isEnabled = false
                binding.deleteText.isEnabled = false
            } else {
                binding.readyToDelete.visibility = View.VISIBLE
                binding.itunesSubscription.visibility = View.GONE
                binding.delete.isEnabled = true
                binding.deleteText.isEnabled = true
            }
        }

        binding.manageSubscription.setOnClickListener(this::openSubscriptionHelp)
        binding.mergeAccounts.setOnClickListener(this::openMergeAccounts)
        binding.giveFeedback.setOnClickListener(this::showDeleteFeedbackForm)
        binding.logOut.setOnClickListener(this::goBack)
        binding.delete.setOnClickListener(this::submitFeedback)

        // submitEnabled serves as the show or hide flag for the feedback form, not for the delete
        // button.
        model.submitEnabled.observe(this, ::onShowFeedbackFormChanged)

        model.feedbackText.observe(this) { feedback ->
            val icon = if(feedback.isBlank()) null else R.drawable.ic_trsp_menu_check
            binding.giveFeedbackTitle.setCompoundDrawablesWithIntrinsicBounds(
                null, null, icon?.let { AppUtils.getDrawable(it) }, null)
        }
    }

    private fun onShowFeedbackFormChanged(visible: Boolean) {
        // This tag must match the one given to replace() below, or later lookups would miss the
        // fragment and stack duplicates.
        val feedbackFragment = supportFragmentManager.findFragmentByTag("Feedback")
        if (visible) {
            // Skips the transaction when the form is already attached. It reuses a found but
            // detached instance instead of creating a new one.
            if (feedbackFragment == null || !feedbackFragment.isAdded()) {
                val newFragment = feedbackFragment ?: DeleteAccountFeedbackFragment()
                // commitAllowingStateLoss lets this run even after state has been saved, at the
                // cost of the change possibly being lost on restore.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, newFragment, "Feedback")
                    .commitAllowingStateLoss()
            }
        } else {
            // Hides the keyboard before the form goes away, so it does not stay up over the
            // profile view.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(binding.root.windowToken, 0)
            if (feedbackFragment != null) {
                supportFragmentManager.beginTransaction()
                    .remove(feedbackFragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    private fun openSubscriptionHelp(view: View) {
        val intent = AppUtils.newActivityIntent(WebviewActivity::class.java)
        // The custom-scheme URI is passed as intent data for WebviewActivity to load.
        intent.data = Uri.parse("rwgpsx://evdetor.com/app_help/subscription")
        startActivity(intent)
    }

    private fun openMergeAccounts(view: View) {
        SupportEmailSender("Merge Accounts Request").sendEmail(this)
    }

    private fun showDeleteFeedbackForm(view: View) {
        // Triggers the submitEnabled observer, which attaches the feedback fragment.
        model.submitEnabled.value = true
    }

    private fun goBack(view: View) {
        logout()
    }

    private fun submitFeedback(view: View) {
        lifecycleScope.launch {
            // Sends the current feedback text, which may be null if the user never opened the
            // form.
            val action = DeleteAccountAction(getActionHost(), model.feedbackText.value)
            val result = action.handle()
            // Any other result leaves the user on this screen.
            if (result is Action.HandleResult.ActiveJobs) {
                logout()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * For example, premium with yearly gives the premium and yearly labels joined by a space.
         * A null subscription gives only the free label, and unknown values such as "pro" and
         * "weekly" give "PRO WEEKLY".
         */
        private fun subscriptionLabel(subscription: SubscriptionData?): String {
            val level = when (val accountLevel = subscription?.accountLevel) {
                "basic" -> AppUtils.getString(R.string.basic)
                "premium" -> AppUtils.getString(R.string.premium)
                null -> AppUtils.getString(R.string.account_level_free)
                else -> accountLevel.uppercase()
            }
            val period = when (val billing = subscription?.billing) {
                "monthly" -> AppUtils.getString(R.string.monthly)
                "yearly" -> AppUtils.getString(R.string.yearly)
                null -> null
                else -> billing.uppercase()
            }
            return AppUtils.getFormattedString(R.string.current_subscription_x, listOfNotNull(level, period).joinToString(" "))
        }

        /**
         * Returns null if the subscription has no next bill date or parsing yields null. Otherwise
         * it uses the shared medium date format.
         */
        private fun formatNextBillDate(subscription: SubscriptionData): String? =
            subscription.nextBillDate?.parseIso8601()?.let { DateFormats.mediumDateFormat.format(it) }
    }
}
