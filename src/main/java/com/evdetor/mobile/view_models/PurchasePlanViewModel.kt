/*
 * A view model runs a subscription purchase through Google Play Billing plus a server activation
 * step, and publishes progress as state flows. On construction it connects the billing client,
 * starts an account refresh and requests the list of SKU ids. Once billing setup and SKU ids both
 * exist, it queries SKU details into products. A purchase started by performPurchase comes back
 * through purchaseListener, which stores it and sends it for activation. A successful activation
 * leads to an acknowledgement, then an account refresh that publishes ACTIVATION_SUCCESS. Each
 * RequestType is marked in requestsInFlight while running, and outcomes reach observers as
 * SingleEvent values in result.
 */
package com.evdetor.mobile.view_models

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.api.ErrorResponse
import app.jobs.ActivatePurchaseJob
import app.jobs.PidListResource
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.net.CachedNetRequest
import com.evdetor.mobile.lib.model.Account
import logging.Logger2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class PurchasePlanViewModel : ViewModel() {

    /**
     * The enum name doubles as the request key: doRequest stores type.name and onRequestFinished
     * maps it back with valueOf, so renaming a constant changes the key round trip.
     */
    enum class RequestType {
        LOGIN_REFRESH,
        LOGIN_CHECK_ACTIVATION,
        LOGIN_INITIAL,
        LOGIN_RETRY,
        ACTIVATE_PURCHASE,
        QUERY_SKUS,
        IAB_QUERY_SKUS,
        IAB_QUERY_INVENTORY,
        IAB_CONSUME,
        IAB_PURCHASE
    }

    /**
     * The finish flag is true for the three success outcomes and for ALREADY_IN_USE, and false for
     * the problem and retry outcomes; this class only publishes it.
     */
    enum class ResultType(val finish: Boolean) {
        ALREADY_UPGRADED(true),
        ACTIVATION_SUCCESS(true),
        REFRESH_SUCCESS(true),
        ACTIVATION_PROBLEM(false),
        ALREADY_IN_USE(true),
        RETRY_ACTIVATION(false),
        LOGIN_PROBLEM(false),
        IAB_PROBLEM(false)
    }

    /**
     * Stays null until the SKU id request succeeds, and possiblyQueryInventory does nothing while
     * it is null.
     */
    private var skuIds: List<String>? = null
    /**
     * Null means details were never received; after the query it holds a list, possibly empty,
     * ordered like skuIds.
     */
    private val productsState = MutableStateFlow<List<SkuDetails>?>(null)
    val products = productsState.asStateFlow()
    /**
     * The product performPurchase will buy; it is publicly writable and defaults to the first
     * queried product only if nothing set it earlier.
     */
    val attemptedProductState = MutableStateFlow<SkuDetails?>(null)
    /**
     * Non-null while a purchase is waiting for server activation; it is cleared only when the
     * LOGIN_CHECK_ACTIVATION refresh succeeds.
     */
    private val purchaseState = MutableStateFlow<Purchase?>(null)
    val purchase = purchaseState.asStateFlow()
    private val requestsInFlightState = MutableStateFlow(setOf<RequestType>())
    val requestsInFlight = requestsInFlightState.asStateFlow()
    private val resultState = MutableStateFlow<SingleEvent<ResultType>?>(null)
    val result = resultState.asStateFlow()
    private val dataSync: AsyncRequestHandler
    /**
     * Set when the initial login refresh succeeds, whether or not the account has a subscription.
     */
    private var alreadyUpgraded = false

    /**
     * On failure the purchase stays in purchaseState, so a later performPurchase call re-runs
     * activation instead of buying again.
     */
    private val acknowledgeListener = AcknowledgePurchaseResponseListener {
        Logger2.debug("onAcknowledgePurchaseResponse: success: ${it.responseCode == BillingResponseCode.OK}")

        setRequestInFlightFor(RequestType.IAB_CONSUME, false)
        if (it.responseCode == BillingResponseCode.OK) {
            beginSubscribe()
            Logger2.debug("onConsumeFinished: Success")
            logEvent("iap_consume")
        } else {
            Logger2.debug("onConsumeFinished: Failure: ${it.debugMessage}")
            logEvent("iap_consume_failure")
        }
    }

    /**
     * Called both after billing setup and after SKU ids arrive, in either order; the guards let
     * only the call that finds both ready run the query, and a non-null products stops any repeat.
     */
    private fun possiblyQueryInventory() {
        if (!billingClient.isReady || products.value != null) {
            Logger2.debug("possibleQueryInventory: setup not done or already have inventory")
            return
        }

        val m = skuIds
        if (m != null) {
            setRequestInFlightFor(RequestType.IAB_QUERY_SKUS, true)
            billingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(m)
                    .setType(BillingClient.SkuType.SUBS)
                    .build(),
                skuDetailsListener
            )
        } else {
            Logger2.debug("possibleQueryInventory: no skus yet")
        }
    }

    /**
     * Reads already-owned subscriptions so an unactivated earlier purchase can be offered for
     * activation through RETRY_ACTIVATION; an empty list publishes nothing.
     */
    private fun queryExistingPurchases() {
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        if (purchasesResult.responseCode != BillingResponseCode.OK) {
            Logger2.debug("onPurchasesUpdated: failure: $purchasesResult")
            setResult(ResultType.IAB_PROBLEM)
            return
        }

        val purchases = purchasesResult.purchasesList
        var usable: Purchase? = null
        purchases?.forEach {
            logEvent("iap_retry_start")

            // With several auto-renewing purchases the last one wins, because each match
            // overwrites usable.
            if (it.isAutoRenewing) {
                usable = it
            }
        }

        usable?.let {
            purchaseState.value = it
            setResult(ResultType.RETRY_ACTIVATION)
        }
    }

    /**
     * Existing purchases are checked before product details, so a pending activation is published
     * before the product list.
     */
    private val billingSetupListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            Logger2.debug("onBillingSetupFinished")
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // check for existing purchases
                queryExistingPurchases()

                // The billing client is ready, query product details
                possiblyQueryInventory()
            } else {
                setResult(ResultType.IAB_PROBLEM)
            }
        }

        override fun onBillingServiceDisconnected() {
        }
    }

    /**
     * Only the first purchase in the update is handled.
     */
    private val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
        val purchase = purchases?.firstOrNull()
        Logger2.debug("onIabPurchaseFinished: responseCode: ${responseCodeName(billingResult.responseCode)}, sku: ${purchase?.skus?.first()}")

        // The in-flight flag is cleared for every outcome, including failures where purchase is
        // null.
        purchase.also { setRequestInFlightFor(RequestType.IAB_PURCHASE, false) }

        // Matches the purchase's first SKU against the queried products and falls back to
        // attemptedProduct when there is no purchase or no match.
        val sku = products.value?.find { it.sku == purchase?.skus?.first() } ?: attemptedProductState.value
        val params = Bundle(4).let {
            // product details may be missing
            if (sku != null) {
                it.putString(FirebaseAnalytics.Param.ITEM_ID, sku.sku)
                it.putString(FirebaseAnalytics.Param.CURRENCY, sku.priceCurrencyCode)
                // The value goes in as a string here, for example 4990000 micros becomes 4.99 and
                // then "4.99".
                it.putString(FirebaseAnalytics.Param.VALUE, "%s".format(priceOf(sku)))
                it.putString(FirebaseAnalytics.Param.ITEM_NAME, sku.title)
            }

            it
        }

        // Acknowledgement is deferred until the server accepts the activation, which happens in
        // dataSync.onRequestOk.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Logger2.debug("onIabPurchaseFinished: Successful Purchase!")
            RWApp.getApp().getAnalytics().logEvent(
                FirebaseAnalytics.Event.PURCHASE,
                params
            )
            purchaseState.value = purchase
            performActivation()
        } else {
            Logger2.debug("onIabPurchaseFinished: Unsuccessful Purchase! ${billingResult.debugMessage}")
            logEvent("ecommerce_purchase_failure")

            // A purchase cancelled by the user is not reported as a problem
            if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                setResult(ResultType.IAB_PROBLEM)
            }
        }
    }

    /**
     * The response code is only logged; if the list is null every lookup misses, and products
     * becomes an empty list rather than staying null.
     */
    private val skuDetailsListener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
        setRequestInFlightFor(RequestType.IAB_QUERY_SKUS, false)
        Logger2.debug("onSkuDetailsResponse: success: ${billingResult.responseCode == BillingClient.BillingResponseCode.OK}, size: ${skuIds?.size}")

        val details = skuDetailsList?.associateBy { it.sku }
        productsState.value =
            skuIds?.mapNotNull { with(details?.get(it)) { this } }?.also {
                if (attemptedProductState.value == null) {
                    attemptedProductState.value = it.firstOrNull()
                }
            }
    }

    /**
     * Declared after the listeners because Kotlin runs property initializers in textual order;
     * moved above them, the builder would receive purchaseListener before it is assigned.
     */
    private val billingClient: BillingClient = BillingClient
        .newBuilder(RWApp.getApp())
        .enablePendingPurchases()
        .setListener(purchaseListener)
        .build()

    init {
        billingClient.startConnection(billingSetupListener)

        // Handlers are overloaded by request class and outcome, and each one first clears the
        // in-flight flag through onRequestFinished.
        dataSync = object : AsyncRequestHandler() {
            // Marks IAB_CONSUME in flight until acknowledgeListener reports back, using the
            // purchase token of the activated purchase.
            fun onRequestOk(r: ActivatePurchaseJob) {
                Logger2.debug("onRequestOk(ActivatePurchaseRequest): ${r.purchase.skus.first()}")
                logEvent("iap_activate")

                r.also { onRequestFinished(it) }

                setRequestInFlightFor(RequestType.IAB_CONSUME, true)
                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(r.purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener)
            }

            fun onRequestError(r: ActivatePurchaseJob) {
                Logger2.debug("onRequestError(ActivatePurchaseRequest): ${r.purchase.skus.first()} code: ${r.result?.code} reason: ${r.result?.reason} error: ${r.error}")
                logEvent("iap_activate_failure")

                r.also { onRequestFinished(it) }
                // A result code of 666 maps to ALREADY_IN_USE, and any other or missing code maps
                // to ACTIVATION_PROBLEM.
                setResult(when (r.result?.code) {
                    666 -> ResultType.ALREADY_IN_USE
                    else -> ResultType.ACTIVATION_PROBLEM
                })
            }

            // Unauthorized outcomes are handled exactly like errors for each request class.
            fun onRequestUnauthorized(r: ActivatePurchaseJob) {
                onRequestError(r)
            }

            fun onRequestUnauthorized(r: ErrorResponse) {
                onRequestError(r)
            }

            fun onRequestUnauthorized(r: PidListResource) {
                onRequestError(r)
            }

            fun onRequestOk(r: ErrorResponse) {
                Logger2.debug("onRequestOk(LoginRequest) (${r.responseCode})")
                logEvent("iap_refresh")

                r.also { onRequestFinished(it) }

                // Only the three listed keys publish anything, so a successful LOGIN_RETRY from
                // retryLogin just reaches the else branch and logs.
                when (r.key?.let { RequestType.valueOf(it) }) {
                    RequestType.LOGIN_INITIAL -> {
                        alreadyUpgraded = true
                        if (Account.get().hasSubscription) {
                            setResult(ResultType.ALREADY_UPGRADED)
                        }
                    }
                    RequestType.LOGIN_CHECK_ACTIVATION -> {
                        purchaseState.value = null
                        setResult(ResultType.ACTIVATION_SUCCESS)
                    }
                    RequestType.LOGIN_REFRESH -> setResult(ResultType.REFRESH_SUCCESS)

                    else -> Logger2.debug("onRequestOk(LoginRequest): Unexpected request type '${r.key}'")
                }
            }

            fun onRequestError(r: ErrorResponse) {
                Logger2.debug("onRequestError(LoginRequest): ${r.error}")

                r.also { onRequestFinished(it) }
                logEvent("iap_refresh_failure")
                // A failed initial refresh is reported as IAB_PROBLEM, while any later refresh
                // failure gives LOGIN_PROBLEM.
                setResult(when (r.key) {
                    RequestType.LOGIN_INITIAL.name -> ResultType.IAB_PROBLEM
                    else -> ResultType.LOGIN_PROBLEM
                })
            }

            fun onRequestOk(r: PidListResource) {
                Logger2.debug("onRequestOk(QuerySKUsRequest): ${r.result?.size ?: 0}")

                r.also { onRequestFinished(it) }
                // Triggers the detail query at once if billing setup has already finished;
                // otherwise the setup listener does it.
                skuIds = r.result
                possiblyQueryInventory()
            }

            // After a failure skuIds stays null, so no product details are queried.
            fun onRequestError(r: PidListResource) {
                Logger2.debug("onRequestError(QuerySKUsRequest): ${r.error}")

                r.also { onRequestFinished(it) }
            }
        }

        dataSync.register(PurchasePlanViewModel::class.java.name)

        // Both requests run at the same time, and their callbacks may arrive in either order.
        doRequest(RequestType.LOGIN_INITIAL, Account.refreshRequest())
        doRequest(RequestType.QUERY_SKUS, PidListResource())
    }

    /**
     * The key must be null or an exact RequestType name: valueOf throws IllegalArgumentException
     * for any other string. doRequest always stores type.name, so the round trip holds for
     * requests started here.
     */
    private fun onRequestFinished(c: CachedNetRequest): RequestType? {
        return c.key?.let { RequestType.valueOf(it) }.also {
            if (it == null) {
                Logger2.warn("requestFinished: Unknown request type ${c.javaClass.name} '${c.key}'")
                return@also
            }

            // A false return means the type was not marked, for example a completion delivered
            // twice.
            if (!setRequestInFlightFor(it, false)) {
                Logger2.warn("requestFinished: $it not marked as in flight")
            }
        }
    }

    /**
     * Returns whether the flag changed. Setting a type that is already present yields an equal
     * set, so the StateFlow emits nothing and the method returns false.
     */
    private fun setRequestInFlightFor(type: RequestType, inFlight: Boolean): Boolean {
        val old = requestsInFlight.value
        val oldFlight = old.contains(type)

        Logger2.debug("setRequestInFlight($type, $inFlight), alreadyInFlight: $oldFlight")

        requestsInFlightState.value = if (inFlight) {
            old + type
        } else {
            old - type
        }

        // returns false when the flight state did not change (false -> false || true -> true),
        // which means the marking went wrong
        return oldFlight != inFlight
    }

    private fun setResult(type: ResultType) {
        Logger2.debug("setResult $type")
        // Each call wraps the result in a new SingleEvent, even when the type repeats.
        resultState.value = SingleEvent(type)
    }

    /**
     * Runs after a successful acknowledgement, and the refresh's success publishes
     * ACTIVATION_SUCCESS.
     */
    private fun beginSubscribe() {
        logEvent("iap_subscribe")
        doRequest(RequestType.LOGIN_CHECK_ACTIVATION, Account.refreshRequest())
    }

    private fun doRequest(type: RequestType, c: CachedNetRequest) {
        Logger2.debug("doRequest $type ${c.javaClass.name}")
        // A duplicate is only logged, and the request is still sent.
        if (!setRequestInFlightFor(type, true)) {
            Logger2.warn("doRequest: request already marked as in flight")
        }

        // onRequestFinished maps this key back (the handler sets the tag for delivery) to the type so the in-flight flag can be cleared.
        c.setKey(type.name)
        dataSync.doRequest(c)
    }

    /**
     * Public so observers of RETRY_ACTIVATION or ACTIVATION_PROBLEM can retry; with no stored
     * purchase it only logs an error.
     */
    fun performActivation() {
        purchase.value?.let {
            Logger2.debug("performActivation: ${it.skus.first()}}")
            doRequest(RequestType.ACTIVATE_PURCHASE, ActivatePurchaseJob(it))
        } ?: Logger2.error("performActivation: needsActivation is null")
    }

    /**
     * Guards run in order: pending activation, chosen product, non-empty products, ready client.
     * The first one that fails stops the purchase.
     */
    fun performPurchase(activity: Activity) {
        if (purchase.value != null) {
            Logger2.debug("performPurchase: performing activation instead")
            performActivation()
            return
        }

        val product: SkuDetails = attemptedProductState.value ?: let {
            Logger2.error("performPurchase: No attemptedProduct, bailing")
            return
        }

        if (products.value == null || products.value?.isEmpty() == true) {
            Logger2.error("performPurchase: no products (products: ${products.value?.size}), bailing")
            return
        }

        if (!billingClient.isReady) {
            Logger2.error("performPurchase: helper setup incomplete, bailing")
            return
        }

        Logger2.debug("performPurchase: ${product.sku}")

        FirebaseAnalytics.getInstance(activity).logEvent(
            FirebaseAnalytics.Event.BEGIN_CHECKOUT,
            Bundle(3).let {
                it.putString(FirebaseAnalytics.Param.CURRENCY, product.priceCurrencyCode)
                it.putDouble(FirebaseAnalytics.Param.VALUE, priceOf(product))
                it
            }
        )

        // Cleared again in purchaseListener when Play reports the outcome.
        setRequestInFlightFor(RequestType.IAB_PURCHASE, true)

        val flowParams = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(Account.get().id)
            .setSkuDetails(product)
            .build()
        billingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Unregisters the handler registered in init and closes the billing connection opened there.
     */
    override fun onCleared() {
        Logger2.debug("onCleared")
        super.onCleared()
        dataSync.unRegister()
        billingClient.endConnection()
    }

    /**
     * Any code not listed, including unknown ones, is labelled ITEM_NOT_OWNED.
     */
    private fun responseCodeName(i: Int) = when (i) {
        BillingResponseCode.OK -> "OK"
        BillingResponseCode.SERVICE_TIMEOUT -> "ServiceTimeout"
        BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FeatureNotSupported"
        BillingResponseCode.SERVICE_DISCONNECTED -> "ServiceDisconnected"
        BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingResponseCode.ERROR -> "ERROR"
        BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        else -> "ITEM_NOT_OWNED"
    }

    private fun logEvent(event: String) {
        RWApp.getApp().getAnalytics().logEvent(
            event,
            null
        )
    }

    /**
     * Converts micros to currency units, for example 4990000 becomes 4.99.
     */
    private fun priceOf(sku: SkuDetails) = sku.priceAmountMicros / 1000000.0

    fun retryLogin() {
        doRequest(RequestType.LOGIN_RETRY, Account.refreshRequest())
    }

}
