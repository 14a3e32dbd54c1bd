package com.evdetor.mobile.view_models

import android.widget.Button
import api.PasswordLoginRequest
import app.api.ServerRule
import app.jobs.ActivatePurchaseJob
import com.android.billingclient.api.Purchase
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
        val sku = "com.evdetor.mobile.android.basic.yearly"
        store.skus.add(sku)
        store.signUp("ann@example.org", "secret12", "Ann")
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        val activity = Robolectric.buildActivity(BuyPremiumActivity::class.java).setup().get()
        val model = androidx.lifecycle.ViewModelProvider(activity)[PurchasePlanViewModel::class.java]
        rule.waitUntil { model.products.value != null && model.requestsInFlight.value.isEmpty() }

        // The server offers the plan; the billing stand-in has no details for it, so no tile and no purchase.
        assertEquals(0, model.products.value!!.size)
        val buy = activity.findViewById<Button>(R.id.buy_button)
        assertFalse(buy.isEnabled)
        assertEquals(activity.getString(R.string.get_premium), buy.text.toString())
        model.performPurchase(activity)
        assertEquals(null, model.purchase.value)
        assertEquals(0, store.list("purchase_attempts").size)

        // A purchase token (made here, in test code) still isn't activated: the server answers unpaid.
        val purchase = Purchase::class.java.declaredConstructors[0].apply { isAccessible = true }
            .newInstance(listOf(sku), "token-1", "GPA.1", true) as Purchase
        val activation = ActivatePurchaseJob(purchase).apply { doWork() }
        assertEquals("The purchase could not be verified", activation.error)
        assertEquals(sku, store.list("purchase_attempts")[0].get("sku").asString)
        assertFalse(Account.get().hasSubscription)
    }
}
