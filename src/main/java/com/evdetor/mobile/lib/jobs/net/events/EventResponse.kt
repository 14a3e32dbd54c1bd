package com.evdetor.mobile.lib.jobs.net.events

import androidx.annotation.Keep
import com.evdetor.mobile.lib.model.events.Event

/**
 * user_details_required is set when the event asks the rider for details before joining.
 */
@Keep
class EventResponse(val event: Event?, val userDetailsRequired: Boolean?)
