/*
 * Exercises settings, push news, reading reminders, updates, the review prompt and support under
 * Robolectric, with a local site server. It goes through MainActivity, the push service and the
 * reminder receiver. Notification permission is granted before each test. After each, the server
 * is closed and the update version property is cleared. Outcomes are read back as ReadingStore
 * settings through `setting`, which opens and closes its own store; the tests treat "" as an unset
 * value.
 */
package ru.daltalio.reader

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.daltalio.site.SiteServer
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val site = SiteServer().start()
    /**
     * A getter, so every use fetches the shadow of the current notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun stop() {
        site.close()
        System.clearProperty("daltalio.update.version")
    }

    private fun setting(name: String) = ReadingStore(app).run { setting(name, "").also { close() } }

    /**
     * Scrolls first so that entries below the fold can be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun themeChosenInSettingsIsKeptAcrossARestart() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Профиль").performClick()
        click("Настройки и уведомления")
        click("Оформление и чтение")
        click("Ночная тема")
        // Recreating the activity means the selected theme must come back from storage rather than
        // from memory.
        scenario.recreate()
        compose.onNodeWithText("Ночная тема").performScrollTo().assertIsSelected()
        assertEquals("night", setting("theme"))
    }

    @Test
    fun newsPushPostsOneNotificationThatOpensTheNews() {
        // Push is on, with the releases topic turned off.
        ReadingStore(app).apply { setting("push", "on", true); setting("push:releases", "off", true); close() }
        val service = Robolectric.setupService(NewsMessagingService::class.java)
        val news = RemoteMessage("m-1", mapOf("category" to "news", "title" to "Новая глава", "body" to "Вышла глава"))
        // The same message is delivered twice. Then comes a releases message, whose topic is off,
        // and a news message without a body. Only one notification is expected from all four.
        service.onMessageReceived(news)
        service.onMessageReceived(news)
        service.onMessageReceived(RemoteMessage("m-2", mapOf("category" to "releases", "title" to "Книга", "body" to "Новая книга")))
        service.onMessageReceived(RemoteMessage("m-3", mapOf("category" to "news", "title" to "Без текста")))
        assertEquals(1, notifications.allNotifications.size)
        // Launches the PendingIntent's saved intent, as tapping the notification would.
        ActivityScenario.launch<MainActivity>(shadowOf(notifications.allNotifications[0].contentIntent).savedIntent)
        compose.onNodeWithText("Поиск").assertExists()
        assertEquals("news", setting("screen"))
    }

    @Test
    fun theMasterSwitchTurnsPushOnAndATopicSwitchTurnsItsTopicOff() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Профиль").performClick()
        click("Настройки и уведомления")
        click("Уведомления")
        // The first toggleable node is the master switch and the second is the news topic, as the
        // final assertion on "push" and "push:news" shows.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("Настройки уведомлений сохранены", substring = true).assertExists()
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertEquals("on" to "off", setting("push") to setting("push:news"))
    }

    @Test
    fun reminderAlarmAtTheChosenHourAndSkippedAfterRecentReading() {
        val now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault())
        // The next 08:00 local time: today when that is still ahead, else tomorrow. At 09:30 it
        // gives tomorrow 08:00; at 07:00, today's 08:00.
        val eight = now.with(LocalTime.of(8, 0)).let { if (it.isAfter(now)) it else it.plusDays(1) }
        ReadingReminderScheduler.configure(app, true, 8)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(eight.toInstant().toEpochMilli(), alarm.triggerAtTime)
        ReadingReminderReceiver().onReceive(app, Intent())
        assertEquals(1, notifications.allNotifications.size)
        // Clears the first reminder, so the count checked next covers only the second delivery.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Recent reading one minute ago makes the receiver post nothing.
        app.getSharedPreferences("reading-reminders", Context.MODE_PRIVATE).edit()
            .putLong(ReadingReminderScheduler.LAST_READ_AT, System.currentTimeMillis() - 60_000).commit()
        ReadingReminderReceiver().onReceive(app, Intent())
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun anUpdateNotificationOpensSettingsThatOfferTheDownload() {
        System.setProperty("daltalio.update.version", "13")
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra("notificationKind", "app_updates").putExtra("openUpdates", true),
        )
        click("Скачать")
        compose.onNodeWithText("Установить").performScrollTo().assertExists()
        assertEquals("settings", setting("screen"))
    }

    @Test
    fun reviewIsAskedOnTheHomeAfterFifteenSecondsOfSteadyReading() {
        val stats = ReadingStats(app)
        val now = System.currentTimeMillis()
        (1..3).forEach { stats.addTime(ReadingPosition("book$it", "original", "e1", "", "0", 0), 11 * 60_000, now - it * 86_400_000L) }
        stats.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(14_000)
        // At 14 seconds no review attempt has been recorded; two seconds later one has, which puts
        // the threshold between 14 and 16 seconds.
        assertEquals("", setting("review:last-attempt"))
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        assertNotEquals("", setting("review:last-attempt"))
    }

    @Test
    fun supportOpensTheDonationFormInACustomTab() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Профиль").performClick()
        click("Помощь и поддержка")
        click("Добровольное пожертвование")
        // Checks the host of the URI in the activity that the donation entry started.
        assertEquals("pay.best2pay.net", shadowOf(app).nextStartedActivity.data!!.host)
    }
}
