/*
 * Carries an account's subscription state as mutable, nullable fields, each bound to a snake_case
 * JSON key through Gson's SerializedName.
 */
package com.evdetor.mobile.lib.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key that is absent leaves its field null rather than false or
 * empty.
 */
data class SubscriptionData(
    @SerializedName("active")
    var active: Boolean? = null,

    @SerializedName("trial")
    var trial: Boolean? = null,

    @SerializedName("account_level")
    var accountLevel: String? = null,

    @SerializedName("billing")
    var billing: String? = null,

    @SerializedName("next_bill_date")
    var nextBillDate: String? = null,

    @SerializedName("payment_method")
    var paymentMethod: String? = null,

    @SerializedName("apple")
    var apple: Boolean? = null,

    @SerializedName("google")
    var google: Boolean? = null,
)
