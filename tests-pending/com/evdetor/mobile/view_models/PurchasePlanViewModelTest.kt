package com.evdetor.mobile.view_models

import android.widget.Button
import api.PasswordLoginRequest
import app.api.ServerRule
import com.evdetor.mobile.activity.upgrades.BuyPremiumActivity
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J78: with Play Billing answering unpaid, the purchase screen offers no plan to buy and nothing is activated. */
@RunWith(RobolectricTestRunner::class)
class PurchasePlanViewModelTest {
    @get:Rule val rule = ServerRule()

    @Test
    fun unpaidBillingOffersNothingToBuy() {
        val store = rule.server.store()
        store.skus.add("com.evdetor.mobile.android.basic.yearly")
        store.signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        val activity = Robolectric.buildActivity(BuyPremiumActivity::class.java).setup().get()
        val model = androidx.lifecycle.ViewModelProvider(activity)[PurchasePlanViewModel::class.java]
        rule.waitUntil { model.products.value != null }

        assertEquals(0, model.products.value!!.size)
        val buy = activity.findViewById<Button>(R.id.buy_button)
        assertFalse(buy.isEnabled)
        assertEquals(activity.getString(R.string.get_premium), buy.text.toString())
        assertFalse(Account.get().hasSubscription)
        assertEquals(0, store.list("purchase_attempts").size)
    }
}
