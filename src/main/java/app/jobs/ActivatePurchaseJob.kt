/*
 * Sends a Play billing purchase to the server as a POST with an empty form body. The purchase's
 * first sku, its token and its order id go as headers, along with the device config parameters. An
 * unsuccessful parsed reply becomes the job error.
 */
package app.jobs

import app.jobs.net.JsonRequest
import com.android.billingclient.api.Purchase
import com.evdetor.mobile.jobs.ActivatePurchaseResponse
import com.evdetor.mobile.lib.jobs.net.RequestMethod
import okhttp3.FormBody

class ActivatePurchaseJob : JsonRequest<ActivatePurchaseResponse> {
    val purchase :Purchase
    constructor(purchase :Purchase) {
        this.purchase = purchase
        // Only the first sku is sent, and first() throws if the purchase has none.
        addHeader("sku", purchase.skus.first())
        addHeader("ptoken", purchase.purchaseToken)
        addHeader("orderId", purchase.orderId)

        addDeviceConfigParams()
    }

    override fun getPath(): String {
            return "/access_tokens/create_from_sku.json"
        }

    override fun getEndpoint() = RequestMethod.PostMethod(FormBody.Builder().build())

    override fun onResultParsed() {
        // A null result leaves error untouched.
        result?.let { if (!it.success) error = it.reason }
    }
}
