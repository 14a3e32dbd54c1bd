/*
 * Enumerates three camera states: idle, moving by the user, and moving.
 */
package com.evdetor.mobile.view_models.maps

enum class CameraState {
    Idle,
    UserMoving,
    Moving,
}
