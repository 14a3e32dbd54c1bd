// Stand-in for Firebase Analytics (not served here): logged events are kept in memory, in order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps logged events and user properties in public in-memory collections on one shared instance;
 * unlike Firebase, nothing is sent, and event and property names are not checked for length or
 * reserved prefixes.
 */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    /** The events logged so far: name and parameters. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    /** The user properties set so far, by name. */
    public final java.util.Map<String, String> userProperties = new java.util.HashMap<>();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return instance; }

    public void logEvent(String name, Bundle params) {
        synchronized (events) { events.add(new Pair<>(name, params)); }
    }

    public void setUserProperty(String name, String value) {
        synchronized (userProperties) { userProperties.put(name, value); }
    }

    public static class Event {
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String PRESENT_OFFER = "present_offer";
        public static final String PURCHASE = "purchase";
    }

    public static class Param {
        public static final String CAMPAIGN = "campaign";
        public static final String CURRENCY = "currency";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String VALUE = "value";
    }
}
