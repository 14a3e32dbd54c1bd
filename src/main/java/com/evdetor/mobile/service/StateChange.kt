/*
 * Records a record map state transition as its new and old states.
 */
package com.evdetor.mobile.service

import app.storage.RecordMapContext

class StateChange(
    val newState: RecordMapContext.RecordMapState,
    val oldState: RecordMapContext.RecordMapState
)
