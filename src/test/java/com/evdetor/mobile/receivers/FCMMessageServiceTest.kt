/*
 * Two tests cover push notifications against the server of a ServerRule. Notifications are stored
 * for a signed-in user, and an "up" message is sent to FCMMessageService. The test waits until
 * each is posted under its server id. The first test checks the title, runs the shown
 * notification's intent through NotificationReceiver and waits for the server to mark it seen. It
 * also checks that the opened activity's URL is the server's base plus the target's url. The
 * second test posts two notifications and sends each one's content intent in turn. It checks that
 * each opens its own user's URL, so the two notifications do not share one target.
 */
package com.evdetor.mobile.receivers

import android.app.NotificationManager
import android.content.Context
import api.PasswordLoginRequest
import app.api.ServerRule
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J85: an "up" push fetches the unread notifications and shows them; opening one marks it seen on the server; with two
 * shown, each opens its own target.
 */
@RunWith(RobolectricTestRunner::class)
class FCMMessageServiceTest {
    /**
     * The rule supplies the server, its store, sign-in and the polling waitUntil.
     */
    @get:Rule val rule = ServerRule()

    @Test
    fun pushShowsNotificationAndOpeningMarksItSeen() {
        val store = rule.server.store()
        val ann = store.signUp("ann@example.org", "secret12", "Ann")
        // Logging in as Ann lets the push fetch her unread notifications.
        PasswordLoginRequest("ann@example.org", "secret12").doWork()
        val target = JsonObject().apply { addProperty("type", "user"); addProperty("url", "/users/5"); addProperty("id", 5) }
        val note = store.add("notifications", JsonObject().apply {
            addProperty("title", "Bo followed you"); addProperty("rich_title", "Bo followed you")
            addProperty("lockscreen_hint", "Bo followed you"); add("text_target", target)
            addProperty("read_status", "unseen"); addProperty("archived", false)
        }, ann.id)
        val id = note.get("id").asInt

        Robolectric.setupService(FCMMessageService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to "up")))
        // The notification is posted under the same id as the stored note, which is how it is
        // found here.
        rule.waitUntil { shadowOf(manager()).getNotification(id) != null }
        assertEquals("Bo followed you", shadowOf(manager().activeNotifications[0].notification).contentTitle)

        // savedIntent is the intent wrapped in the notification's PendingIntent.
        val open = shadowOf(shadowOf(manager()).getNotification(id).contentIntent).savedIntent
        // The intent goes straight to the receiver, so both marking it seen and opening the target
        // run here.
        NotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), open)
        // Marking it seen reaches the server asynchronously, so its read_status is polled.
        rule.waitUntil { store.get("notifications", id.toString()).get("read_status").asString == "seen" }
        assertEquals(rule.server.baseUrl() + "/users/5", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun twoNotificationsEachOpenTheirOwnTarget() {
        // signIn both creates and logs in the user whose notifications are stored below.
        val ann = rule.signIn()
        val users = listOf(5, 6)
        val ids = users.map { user ->
            val target = JsonObject().apply { addProperty("type", "user"); addProperty("url", "/users/$user"); addProperty("id", user) }
            rule.server.store().add("notifications", JsonObject().apply {
                addProperty("title", "User $user followed you"); addProperty("rich_title", "User $user followed you")
                addProperty("lockscreen_hint", "User $user followed you"); add("text_target", target)
                addProperty("read_status", "unseen"); addProperty("archived", false)
            }, ann.id).get("id").asInt
        }

        Robolectric.setupService(FCMMessageService::class.java).onMessageReceived(RemoteMessage(mapOf("type" to "up")))
        // Both notifications must be shown before either is opened.
        rule.waitUntil { ids.all { shadowOf(manager()).getNotification(it) != null } }

        // Tapping each notification sends its content intent, as the system does.
        for ((id, user) in ids.zip(users)) {
            // send() fires the PendingIntent as a tap on the notification would.
            shadowOf(manager()).getNotification(id).contentIntent.send()
            // nextStartedActivity consumes the started intent, so each pass of the loop reads only
            // the activity its own notification opened.
            rule.waitUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
            assertEquals(rule.server.baseUrl() + "/users/$user", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        }
    }

    /**
     * The application's NotificationManager is read afresh on each call, so its shadow shows the
     * current notifications.
     */
    private fun manager() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
