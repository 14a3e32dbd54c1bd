/*
 * Shows the subscription plans from the billing products as selectable tiles, and lets the user
 * buy one or activate a purchase already made. The view model's live data drives the screen:
 * in-flight request types control the progress display, result events open alert dialogs, and
 * changes to products, the selection or the purchase all rerun updateViews. A tile click stores
 * the chosen product in the view model, and the buy button asks the view model to purchase it.
 * Each result dialog is tagged with its result name, so the dialog callbacks can map it back to a
 * result and retry, finish or do nothing. An optional "buyNow" extra selects and buys a matching
 * product once, when the products first arrive.
 */
package com.evdetor.mobile.activity.upgrades

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import app.resources2.AppUtils
import app.ui.binding.BuyPremiumBinding
import com.android.billingclient.api.SkuDetails
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.core.model.RWConvert
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment
import com.evdetor.mobile.dialog_fragment.PleaseWaitDialogFragment
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment
import com.evdetor.mobile.lib.util.observe
import com.evdetor.mobile.view_models.PurchasePlanViewModel
import com.evdetor.mobile.view_models.SingleEvent
import logging.Logger2
import nl.snp.mobile.R
import java.math.RoundingMode

class BuyPremiumActivity : RWAppCompatActivity() {
    private val viewModel: PurchasePlanViewModel by viewModels()

    /**
     * Holds every tile created in this activity, so updateViews can set the selected state on each
     * one by comparing its sku tag.
     */
    private val planTiles = ArrayList<View>()

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; its
     * only use is to defer preselectPlan.
     */
    private val handler = Handler()

    enum class Level { PREMIUM, BASIC, OTHER }
    enum class Frequency { MONTHLY, YEARLY, OTHER }

    /**
     * Inflated on first access, which is setContentView in onCreate; all later uses are on the
     * main thread, so no lock is needed.
     */
    private val binding: BuyPremiumBinding by lazy(LazyThreadSafetyMode.NONE) { BuyPremiumBinding.inflate(layoutInflater) }

    companion object Launcher {
        private val PROGRESS_DIALOG_TAG = PleaseWaitDialogFragment::class.java.name
        /**
         * While any of these types is in flight, the activity's own showProgress is used instead
         * of the blocking dialog.
         */
        private val PRE_LOGIN_REQUEST_TYPES = listOf(PurchasePlanViewModel.RequestType.LOGIN_INITIAL, PurchasePlanViewModel.RequestType.QUERY_SKUS)

        /**
         * "campaign" is always put, even when null, but "buyNow" is put only when present, because
         * updateViews acts on the extra whenever it exists.
         */
        fun launch(activity: Activity, campaign: String?, buyNow: String?) {
            val intent = AppUtils.newActivityIntent(BuyPremiumActivity::class.java)
            intent.putExtra("campaign", campaign)
            if (buyNow != null) {
                intent.putExtra("buyNow", buyNow)
            }
            activity.startActivityForResult(intent, 17)
        }

        @JvmStatic
        private fun onPlanTileClicked(product: SkuDetails, activity: BuyPremiumActivity, view: View) {
            Logger2.d("selecting ${product.sku}")
            // The attemptedProductState observer set in onCreate then reruns updateViews, which
            // highlights this tile and enables the buy button.
            activity.viewModel.attemptedProductState.value = product
        }

        @JvmStatic
        private fun onRequestTypesChanged(activity: BuyPremiumActivity, set: Set<PurchasePlanViewModel.RequestType>?) {
            activity.updateProgress(set)
        }

        @JvmStatic
        private fun onResultChanged(activity: BuyPremiumActivity, b: SingleEvent<PurchasePlanViewModel.ResultType>?) {
            activity.showResult(b)
        }

        private fun onPlanDataChanged(activity: BuyPremiumActivity) {
            activity.updateViews()
        }

        /**
         * Sets the product as the selection and starts the purchase at once, with no button press.
         */
        private fun preselectPlan(activity: BuyPremiumActivity, details: SkuDetails) {
            // Bail if something has already kicked off
            if (activity.viewModel.result.value != null) return

            activity.viewModel.attemptedProductState.value = details
            activity.viewModel.performPurchase(activity)
        }

        @JvmStatic
        private fun onBuyButtonClicked(activity: BuyPremiumActivity, view: View) {
            activity.viewModel.performPurchase(activity)
        }
    }


    /**
     * Builds one tile; the sku stored as its tag is what updateViews matches against the
     * selection.
     */
    private fun addPlanTile(layout: LinearLayout, details: SkuDetails, discount: String?) {
        val view = layoutInflater.inflate(R.layout.view_buy_tile, layout, false)

        view.setOnClickListener { onPlanTileClicked(details, this, it) }
        view.tag = details.sku

        view.findViewById<TextView>(R.id.v_title).text = planTitle(details)
        view.findViewById<TextView>(R.id.v_price).text = details.price

        // The discount view is looked up as nullable, so a layout without it is handled; a null
        // discount hides the view.
        view.findViewById<TextView?>(R.id.v_discount)?.let {
            if (discount != null) {
                it.text = discount
            }
            it.visibility = if (discount != null) View.VISIBLE else View.GONE
        }

        planTiles.add(view)
        layout.addView(view)
    }

    private fun addPlanTiles(layout: LinearLayout, list: List<SkuDetails>) {
        // Only the first monthly and first yearly product of the list get tiles. A product whose
        // frequency is OTHER, or a second product with the same frequency, is left out.
        val monthly = list.firstOrNull { frequencyOf(it) == Frequency.MONTHLY }
        val yearly = list.firstOrNull { frequencyOf(it) == Frequency.YEARLY }

        val discount = if (monthly != null) {
            val monthlyPrice = monthly.priceAmountMicros.toDouble()
            if (yearly != null) {
                val yearlyPrice = yearly.priceAmountMicros.toDouble()
                // The discount compares one yearly price with twelve monthly ones. With prices of 5
                // for monthly and 50 for yearly, 1 - 50 / 60 = 0.1667, rounded down to 16 percent.
                // A discount is only produced when both frequencies exist.
                getString(R.string.discount, RWConvert.getPercentage(1 - yearlyPrice / (monthlyPrice * 12), roundingMode = RoundingMode.DOWN))
            } else {
                null
            }
        } else {
            null
        }

        // The yearly tile is added above the monthly one, and only the yearly tile carries the
        // discount.
        if (yearly != null) {
            addPlanTile(layout, yearly, discount)
        }
        if (monthly != null) {
            addPlanTile(layout, monthly, null)
        }
    }

    /**
     * Uses substring checks on the sku. "yearly" is tested first, so a sku containing both words
     * counts as yearly.
     */
    private fun frequencyOf(details: SkuDetails): Frequency {
        return if (details.sku.contains("yearly")) {
            Frequency.YEARLY
        } else if (details.sku.contains("monthly")) {
            Frequency.MONTHLY
        } else {
            Frequency.OTHER
        }
    }

    /**
     * "premium" is tested before "basic", so a sku containing both words counts as premium.
     */
    private fun levelOf(details: SkuDetails): Level {
        return if (details.sku.contains("premium")) {
            Level.PREMIUM
        } else if (details.sku.contains("basic")) {
            Level.BASIC
        } else {
            Level.OTHER
        }
    }

    /**
     * A level or frequency that is not recognised becomes an empty string, but the title is still
     * formatted with both parts.
     */
    private fun planTitle(details: SkuDetails): String {
        val frequency = when(frequencyOf(details)) {
            Frequency.YEARLY -> getString(R.string.yearly)
            Frequency.MONTHLY -> getString(R.string.monthly)
            else -> ""
        }

        val level = when(levelOf(details)) {
            Level.PREMIUM -> getString(R.string.premium)
            Level.BASIC -> getString(R.string.basic)
            else -> ""
        }

        return getString(R.string.upgradeSubscriptionTitle, level, frequency)
    }

    /**
     * Three cases: nothing in flight clears every indicator; any pre-login type wins, even when
     * post-login types are also present; otherwise the blocking dialog shows the message for the
     * highest-priority type.
     */
    private fun updateProgress(set: Set<PurchasePlanViewModel.RequestType>?) {
        // Finding the dialog by tag reaches the one shown by an earlier call, including after the
        // activity is recreated.
        val existing = supportFragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG) as PleaseWaitDialogFragment?
        // We have no requests in flight
        if (set == null || set.isEmpty()) {
            existing?.dismiss()
            hideProgress()
        }
        // We have pre-login requests
        else if (set.intersect(PRE_LOGIN_REQUEST_TYPES).isNotEmpty()) {
            existing?.dismiss()
            showProgress()
        }
        // We have post-login requests
        else {
            hideProgress()

            // ACTIVATE_PURCHASE and LOGIN_RETRY share one message. Any other type gives null,
            // which dismisses the old dialog and shows none.
            val message = when {
                set.contains(PurchasePlanViewModel.RequestType.ACTIVATE_PURCHASE)   -> R.string.activating_purchase
                set.contains(PurchasePlanViewModel.RequestType.LOGIN_RETRY)         -> R.string.activating_purchase
                set.contains(PurchasePlanViewModel.RequestType.LOGIN_REFRESH)       -> R.string.refreshing_account
                else -> null
            }

            // Our message is already correct
            if (existing != null && message != null && existing.message == message) {
                return
            }

            existing?.dismiss() // dismiss any old dialog

            if (message != null) {
                PleaseWaitDialogFragment.newInstance(message).apply {
                    // The dialog cannot be cancelled, so it stays up until a later call with a new
                    // set of requests dismisses it.
                    isCancelable = false
                }.also {
                    it.show(supportFragmentManager, PROGRESS_DIALOG_TAG)
                }
            }
        }
    }

    /**
     * Runs after any change to products, selection or purchase, so every step must give the same
     * result when repeated.
     */
    private fun updateViews() {
        // If we have a purchase to activate, then show a different set of views
        if (viewModel.purchase.value != null) {
            // INVISIBLE keeps the space the plans take, while the buy button becomes the
            // activation action.
            binding.plans.visibility = View.INVISIBLE
            binding.buyButton.setText(R.string.activate_purchase)
            binding.buyButton.isEnabled = true
            return
        }

        // If we don't have a purchase, then show the default states
        binding.plans.visibility = View.VISIBLE

        val selected = viewModel.attemptedProductState.value
        if (selected != null) {
            binding.buyButton.text = getString(R.string.upgradeGetSubscription, planTitle(selected))
            binding.buyButton.isEnabled = true
        } else {
            binding.buyButton.setText(R.string.get_premium)
            binding.buyButton.isEnabled = false
        }

        val products = viewModel.products.value
        if (products != null) {
            // Tiles are built only while a container is empty, so a later change to the product
            // list does not rebuild or add tiles.
            if (binding.basicPlans.childCount == 0) {
                addPlanTiles(binding.basicPlans, products.filter { levelOf(it) == Level.BASIC })
            }
            if (binding.premiumPlans.childCount == 0) {
                addPlanTiles(binding.premiumPlans, products.filter { levelOf(it) == Level.PREMIUM })
            }

            intent.getStringExtra("buyNow")?.let { preselect ->
                // Consume the extra so the preselect only happens once
                intent.removeExtra("buyNow")

                products.firstOrNull { it.sku == preselect }?.let {
                    // Defer the preselect to a later pass of the message loop
                    handler.post { preselectPlan(this@BuyPremiumActivity, it) }
                }
            }
        } else {
            // With no product list yet, the plans are removed from the layout completely.
            binding.plans.visibility = View.GONE
        }

        // The disclaimer is shown only when the selected product's free trial period is non-empty. Otherwise, or
        // with no selection, it is hidden.
        binding.freeTrial.visibility = viewModel.attemptedProductState.value?.let {
            if(it.freeTrialPeriod?.isNotEmpty() == true) {
                val freePeriod = "1 ${AppUtils.getString(R.string.uc_month)}"
                val renewPeriod = AppUtils.getString(R.string.uc_year)
                val start =
                    AppUtils.getFormattedString(R.string.upgrade_disclaimer_fmt_start, freePeriod)
                val then = AppUtils.getFormattedString(
                    R.string.upgrade_disclaimer_fmt_then,
                    it.price,
                    renewPeriod
                )

                // The bold span runs from start.length to the end, so it covers the joining space
                // and the whole "then" part. For a start part of 10 characters, bold begins at
                // index 10.
                val out = "$start $then"
                val disclaimer = SpannableString(out)
                disclaimer.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start.length,
                    out.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                binding.freeTrial.text = disclaimer

                View.VISIBLE
            } else {
                View.GONE
            }
        } ?: View.GONE

        // With no selection every tile is cleared; otherwise only the tile whose tag equals the
        // selected sku is marked.
        planTiles.forEach { it.isSelected = selected != null && it.tag == selected.sku }
    }

    override fun onDismissed(ndf: NotifyingDialogFragment) {
        super.onDismissed(ndf)
        // Dialogs from showResult are tagged with the result's enum name. A tag that matches no
        // result gives null, and nothing happens.
        val purchaseResult = PurchasePlanViewModel.ResultType.values().firstOrNull { it.name == ndf.tag }
        // These three results close the screen when dismissed, without calling setResult.
        if (purchaseResult == PurchasePlanViewModel.ResultType.ALREADY_UPGRADED || purchaseResult == PurchasePlanViewModel.ResultType.ACTIVATION_SUCCESS || purchaseResult == PurchasePlanViewModel.ResultType.REFRESH_SUCCESS) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        binding.buyButton.setOnClickListener { onBuyButtonClicked(this@BuyPremiumActivity, it) }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }

        // Each observer is bound to this activity's lifecycle and calls one of the Launcher
        // helpers.
        viewModel.requestsInFlight.observe(this) { onRequestTypesChanged(this, it) }
        viewModel.result.observe(this) { onResultChanged(this, it) }
        viewModel.products.observe(this) { onPlanDataChanged(this) }
        viewModel.attemptedProductState.observe(this) { onPlanDataChanged(this) }
        viewModel.purchase.observe(this) { onPlanDataChanged(this) }
    }

    override fun onPositiveClick(ndf: NotifyingDialogFragment) {
        super.onPositiveClick(ndf)
        val purchaseResult = PurchasePlanViewModel.ResultType.values().firstOrNull { it.name == ndf.tag }
        // Problem results rerun the failed step from their "try again" or "yes" button. Any other
        // result closes with RESULT_OK only when its finish flag is set.
        when (purchaseResult) {
            PurchasePlanViewModel.ResultType.LOGIN_PROBLEM -> viewModel.retryLogin()
            PurchasePlanViewModel.ResultType.ACTIVATION_PROBLEM, PurchasePlanViewModel.ResultType.RETRY_ACTIVATION -> viewModel.performActivation()
            else -> {
                if (purchaseResult != null && purchaseResult.finish) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    private fun showResult(b: SingleEvent<PurchasePlanViewModel.ResultType>?) {
        // consumeWith hands the result to this block, and the dialog's tag is set to the result
        // name so onPositiveClick and onDismissed can recognise it.
        b?.consumeWith {
            val c: DialogFragment? = when (it) {
                PurchasePlanViewModel.ResultType.REFRESH_SUCCESS -> {
                    SimpleAlertDialogFragment.FACTORY.createWithMessage(R.string.refresh_success)
                }
                PurchasePlanViewModel.ResultType.LOGIN_PROBLEM -> {
                    SimpleAlertDialogFragment.FACTORY.newFromResources(R.string.activation_error, R.string.refresh_problem, R.string.try_again, android.R.string.ok)
                }
                PurchasePlanViewModel.ResultType.ALREADY_UPGRADED -> {
                    SimpleAlertDialogFragment.FACTORY.createWithMessage(R.string.already_upgraded)
                }
                PurchasePlanViewModel.ResultType.ACTIVATION_SUCCESS -> {
                    SimpleAlertDialogFragment.FACTORY.createWithMessage(R.string.activation_success)
                }
                PurchasePlanViewModel.ResultType.ACTIVATION_PROBLEM -> {
                    SimpleAlertDialogFragment.FACTORY.newFromResources(R.string.activation_error, R.string.activation_problem, R.string.try_again, android.R.string.ok)
                }
                PurchasePlanViewModel.ResultType.ALREADY_IN_USE -> {
                    // -1 is passed in the positive-button slot where the other problem dialogs
                    // pass a "try again" text.
                    SimpleAlertDialogFragment.FACTORY.newFromResources(R.string.activation_error, R.string.activation_problem_in_use, -1, android.R.string.ok)
                }
                PurchasePlanViewModel.ResultType.RETRY_ACTIVATION -> {
                    SimpleAlertDialogFragment.FACTORY.newFromResources(R.string.purchase_found, R.string.unconsumed, android.R.string.yes, android.R.string.no)
                }
                PurchasePlanViewModel.ResultType.IAB_PROBLEM -> {
                    // Showing a fragment after the state is saved makes the FragmentManager throw,
                    // so this result is dropped in that case. The other results are shown without
                    // this check.
                    if (!supportFragmentManager.isStateSaved()) {
                        SimpleAlertDialogFragment.FACTORY.createWithMessage(R.string.iab_problem)
                    } else {
                        null
                    }
                }
            }

            c?.show(supportFragmentManager, it.name)
        }
    }
}
