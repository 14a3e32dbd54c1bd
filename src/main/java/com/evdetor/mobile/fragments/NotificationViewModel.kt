package com.evdetor.mobile.fragments

import actionhost.ActionHost
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.jobs.net.NotificationsRequest
import app.ui.Outcome
import com.evdetor.mobile.lib.model.notifications.Notification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import nav.cues.handleRequest

/**
 * The user's notifications from /notifications.json. Each load runs through the host, which offers
 * to go online when the app is offline; Empty stands for a load in progress.
 */
class NotificationViewModel : ViewModel() {
    val notifications = MutableStateFlow<Outcome<List<Notification>>?>(null)

    fun loadNotifications(host: ActionHost) {
        viewModelScope.launch(Dispatchers.IO) {
            NotificationsRequest().handleRequest(notifications, host) { response?.results }
        }
    }
}
