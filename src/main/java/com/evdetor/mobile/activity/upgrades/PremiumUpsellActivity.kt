/*
 * Shows a premium upsell screen: a list of feature items with upgrade and trial buttons, both of
 * which lead to the same purchase flow. The campaign comes from the launching intent's "campaign"
 * extra and defaults to "drawer". It tags every analytics event and decides which list item is
 * moved to the top. An offer-presented event is logged when the screen first appears, and an
 * add-to-cart event is logged before each purchase launch. Any activity result of RESULT_OK closes
 * the screen.
 */
package com.evdetor.mobile.activity.upgrades

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.ui.binding.PremiumUpsellBinding
import com.google.firebase.analytics.FirebaseAnalytics
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.RWAppCompatActivity
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.views.UpsellItemView
import kotlin.LazyThreadSafetyMode
import nl.snp.mobile.R

class PremiumUpsellActivity : RWAppCompatActivity() {

    /**
     * Logs the add-to-cart event with the campaign as item id and name, then passes the campaign
     * and the optional product id to BuyPremiumActivity; the upgrade button passes null.
     */
    private fun startPurchase(productIdOverride: String?) {
        val params = Bundle(3).apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, campaign)
            putString(FirebaseAnalytics.Param.ITEM_NAME, campaign)
            putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "upsell")
        }
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params)
        BuyPremiumActivity.launch(this, campaign, productIdOverride)
    }

    /**
     * Read from the intent on every access, so a launch with no extras always yields "drawer".
     */
    private val campaign
        get() = intent.extras?.getString("campaign") ?: "drawer"

    override fun onCreate(savedInstanceState: Bundle?) {
        // This first access of binding inflates the layout.
        setContentView(binding.root)

        binding.buttonUpgrade.setOnClickListener {
            startPurchase(null)
        }

        binding.buttonTrial.setOnClickListener {
            startPurchase("com.evdetor.mobile.android.basic.yearly")
        }
        // Only the label changes for eligible accounts; the click handler above still passes the
        // same product id.
        if (Account.get().eligibleForOnetimeTrial) { binding.buttonTrial.setText(R.string.startNow) }

        // Skipped when the activity is recreated from saved state, so the offer is logged once per
        // fresh presentation.
        if (savedInstanceState == null) {
            RWApp.getApp().getAnalytics().logEvent(
                FirebaseAnalytics.Event.PRESENT_OFFER,
                Bundle(1).apply { putString(FirebaseAnalytics.Param.CAMPAIGN, campaign) })
        }

        // Move the item matching the campaign to the top of the list
        val index = when (campaign) {
            "offline_maps" -> 1
            "route_planner" -> 2
            "live_logging" -> 4
            else -> null
        }
        if (index != null) {
            // For example, "live_logging" gives index 4: the fifth entry moves to position 0 and
            // the first four each shift down one place.
            upsellItems.add(0, upsellItems.removeAt(index))
        }

        binding.upsells.adapter = UpsellAdapter()

        super.onCreate(savedInstanceState)
    }

    /**
     * No locking; binding is only touched from activity callbacks.
     */
    private val binding by lazy(mode = LazyThreadSafetyMode.NONE) {
        PremiumUpsellBinding.inflate(layoutInflater)
    }

    private val upsellItems = mutableListOf(
        UpsellItemView.UpsellItem(R.string.upsell_t_2, R.string.upsell_d_2, R.drawable.upsell_nav),
        UpsellItemView.UpsellItem(R.string.upsell_t_4, R.string.upsell_d_4, R.drawable.upsell_offline),
        UpsellItemView.UpsellItem(R.string.upsell_t_6, R.string.upsell_d_6, R.drawable.upsell_mrp),
        UpsellItemView.UpsellItem(R.string.upsell_t_3, R.string.upsell_d_3, R.drawable.upsell_livelog),
        UpsellItemView.UpsellItem(R.string.upsell_t_5, R.string.upsell_d_5, R.drawable.upsell_premium),
    )

    /**
     * Reads upsellItems directly, so it shows the order chosen in onCreate; the item id is simply
     * the position.
     */
    private inner class UpsellAdapter: BaseAdapter() {
        override fun getCount(): Int = upsellItems.size
        override fun getItem(position: Int): UpsellItemView.UpsellItem = upsellItems[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled view is reused only if it is an UpsellItemView; otherwise a new row is
            // created.
            val retv = (convertView as? UpsellItemView) ?: UpsellItemView(this@PremiumUpsellActivity)
            retv.setItem(getItem(position))
            return retv
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any request code counts, so an OK result from the purchase flow closes the upsell too.
        if (resultCode == Activity.RESULT_OK) { finish() }
    }
}
