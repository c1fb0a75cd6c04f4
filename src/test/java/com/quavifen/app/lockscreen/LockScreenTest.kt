/*
 * Robolectric tests of the lock-screen quiz, reached both through the main activity's bridge and
 * by building LockScreenActivity directly. The service tests start the service through the bridge,
 * build it from the intent Robolectric recorded, and then send screen-on broadcasts to see whether
 * the quiz activity starts. Without overlay permission, the bridge opens the overlay settings
 * screen instead of starting the service. The quiz tests answer by finding the shown question in
 * QuizRepository and clicking the matching option. They advance the main looper's clock so that
 * steps the activity posts with a delay get to run.
 */
package com.quavifen.app.lockscreen

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.quavifen.app.R
import com.quavifen.app.app
import com.quavifen.app.bridge
import com.quavifen.app.idleMain
import com.quavifen.app.launchMain
import com.quavifen.app.lockScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LockScreenTest {
    @Test
    fun bridgeStartsTheServiceWhichShowsTheQuizOnScreenOnUntilStopped() {
        // Overlay permission is granted here so that the start goes through; the next test clears
        // it to get the settings screen instead.
        ShadowSettings.setCanDrawOverlays(true)
        val bridge = launchMain().get().bridge()
        bridge.startLockScreenService()
        // Robolectric only records a started service and does not run it, so the test takes the
        // intent and builds the service from it below.
        val started = shadowOf(app).nextStartedService
        assertEquals(LockScreenService::class.java.name, started.component!!.className)
        // The system creates the service from that intent.
        val service = Robolectric.buildService(LockScreenService::class.java, started).create().startCommand(0, 1)
        // The flag is checked true after create and false after destroy at the end, so in this
        // test it follows the service's lifetime rather than the start and stop calls.
        assertTrue(bridge.isLockScreenRunning())
        val notification = shadowOf(service.get()).lastForegroundNotification
        // "android.text" is the key Notification uses for its text extra.
        assertEquals(app.getString(R.string.lockscreen_service_running), notification.extras.getString("android.text"))
        assertEquals(
            app.getString(R.string.lockscreen_service_channel_name),
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId).name
        )

        // Earlier activity starts are dropped so that the assertion below can only see the one
        // caused by the broadcast.
        shadowOf(app).clearNextStartedActivities()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // The broadcast reaches its receiver only when the main looper runs.
        idleMain()
        assertEquals(LockScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        bridge.stopLockScreenService()
        assertEquals(LockScreenService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The stop call only records a stop intent, so the test destroys the service itself, as
        // the system would.
        service.destroy()
        assertFalse(bridge.isLockScreenRunning())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idleMain()
        // Once the service is destroyed, a screen-on broadcast starts no activity.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutOverlayPermissionTheSettingsScreenOpensInstead() {
        ShadowSettings.setCanDrawOverlays(false)
        launchMain().get().bridge().startLockScreenService()
        assertEquals(null, shadowOf(app).nextStartedService)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }

    private fun quiz(): LockScreenActivity {
        lockScreen()
        return Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
    }

    private fun LockScreenActivity.options() =
        listOf(R.id.btn_option_1, R.id.btn_option_2, R.id.btn_option_3, R.id.btn_option_4).map { findViewById<Button>(it) }

    private fun LockScreenActivity.answer(correct: Boolean) {
        val shown = findViewById<TextView>(R.id.tv_question_text).text.toString()
        // The question is looked up by its shown text among 100 drawn questions; first throws if
        // none has that text.
        val question = QuizRepository.getRandomQuestions(100).first { it.question == shown }
        val right = question.options[question.correctIndex]
        // Labels end in ". " plus the option text. With right answer A and labels "1. B" and "2.
        // A", correct = true clicks "2. A", and false clicks "1. B", the first one that doesn't
        // end that way.
        options().first { it.text.endsWith(". $right") == correct }.performClick()
    }

    @Test
    fun threeRightAnswersInARowUnlock() {
        val activity = quiz()
        repeat(3) {
            assertFalse(activity.isFinishing)
            activity.answer(correct = true)
            // Advancing one second lets the delayed step after a right answer run before the next
            // answer is given.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aWrongAnswerResetsTheStreakAndExplains() {
        val activity = quiz()
        activity.answer(correct = true)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("1 / 3", activity.findViewById<TextView>(R.id.tv_streak_count).text.toString())
        activity.answer(correct = false)
        assertEquals("0 / 3", activity.findViewById<TextView>(R.id.tv_streak_count).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tv_feedback).text.contains("해설:"))
        // Right after a wrong answer, every option is disabled; two seconds later they are all
        // enabled again and the activity stays open.
        assertTrue(activity.options().none { it.isEnabled })
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(activity.options().all { it.isEnabled } && !activity.isFinishing)
    }

    @Test
    fun emergencyButtonFinishesAtOnce() {
        val activity = quiz()
        activity.findViewById<TextView>(R.id.btn_emergency_unlock).performClick()
        assertTrue(activity.isFinishing)
    }
}
