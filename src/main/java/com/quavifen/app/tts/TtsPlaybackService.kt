/*
 * Runs as a foreground media-playback service that mirrors TtsPlaybackController.snapshot in an
 * ongoing notification and a MediaSession. Each start intent is first dispatched to the
 * controller, whose handlers may change the snapshot. The service then re-reads the snapshot and
 * either removes itself when STOPPED or refreshes the session and the notification. Notification
 * buttons and media-session callbacks route back into the controller, which starts this service
 * again with the sync action. State therefore circulates in a loop through the controller.
 */
package com.quavifen.app.tts

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.ServiceCompat
import com.quavifen.app.MainActivity
import com.quavifen.app.R
import com.quavifen.app.alarm.MorningAlarmScheduler

/**
 * 지속적 TTS용 미디어 알림·잠금 화면 제어 + 미디어 세션 원격 명령.
 */
class TtsPlaybackService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 4455
        const val ACTION_TOGGLE_PAUSE = "com.quavifen.app.tts.ACTION_TOGGLE_PAUSE"
        const val ACTION_PAUSE = "com.quavifen.app.tts.ACTION_PAUSE"
        const val ACTION_RESUME = "com.quavifen.app.tts.ACTION_RESUME"
        const val ACTION_STOP = "com.quavifen.app.tts.ACTION_STOP"
        /**
         * This action is built only by syncIntent. It and any other action not matched in
         * onStartCommand fall through to a plain refresh.
         */
        private const val ACTION_SYNC = "com.quavifen.app.tts.ACTION_SYNC"

        fun syncIntent(context: Context): Intent =
            Intent(context, TtsPlaybackService::class.java).apply {
                action = ACTION_SYNC
            }

        fun togglePauseIntent(context: Context): Intent =
            Intent(context, TtsPlaybackService::class.java).apply {
                action = ACTION_TOGGLE_PAUSE
            }

        fun pauseIntent(context: Context): Intent =
            Intent(context, TtsPlaybackService::class.java).apply {
                action = ACTION_PAUSE
            }

        fun resumeIntent(context: Context): Intent =
            Intent(context, TtsPlaybackService::class.java).apply {
                action = ACTION_RESUME
            }

        /**
         * Stops with no command, so onStartCommand does not run for this request. Exceptions from
         * stopService are ignored.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, TtsPlaybackService::class.java))
            } catch (_: Exception) {
            }
        }

        fun stopIntent(context: Context): Intent =
            Intent(context, TtsPlaybackService::class.java).apply {
                action = ACTION_STOP
            }
    }

    private var mediaSession: MediaSession? = null
    /**
     * True once startForeground has succeeded. It decides whether a refresh calls startForeground
     * or just re-posts the notification.
     */
    private var isForegroundStarted = false

    override fun onCreate() {
        super.onCreate()
        MorningAlarmScheduler.ensureNotificationChannel(this)
        // Media buttons and lock-screen controls land in these callbacks. Each one goes to the
        // controller, which updates the snapshot, calls the delegate and then syncs this service.
        mediaSession = MediaSession(this, "QuavifenTtsSession").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() {
                    TtsPlaybackController.handleRemoteResume(this@TtsPlaybackService)
                }

                override fun onPause() {
                    TtsPlaybackController.handleRemotePause(this@TtsPlaybackService)
                }

                override fun onStop() {
                    TtsPlaybackController.handleRemoteStop(this@TtsPlaybackService)
                }

                // Only the custom stop action added in updateMediaSession is recognised. Other
                // custom actions do nothing.
                override fun onCustomAction(action: String, extras: Bundle?) {
                    if (action == ACTION_STOP) {
                        TtsPlaybackController.handleRemoteStop(this@TtsPlaybackService)
                    }
                }
            })
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MorningAlarmScheduler.ensureNotificationChannel(this)
        when (intent?.action) {
            ACTION_TOGGLE_PAUSE -> TtsPlaybackController.handleRemoteTogglePause(this)
            ACTION_PAUSE -> TtsPlaybackController.handleRemotePause(this)
            ACTION_RESUME -> TtsPlaybackController.handleRemoteResume(this)
            // A service started with startForegroundService must call startForeground promptly,
            // even when the command is a stop. So the notification is posted first, then the
            // controller resets the session and the service removes itself.
            ACTION_STOP -> {
                if (!isForegroundStarted) {
                    startAsForeground(buildNotification(TtsPlaybackController.snapshot))
                }
                TtsPlaybackController.handleRemoteStop(this)
                stopSelfSafe()
                return START_NOT_STICKY
            }
        }

        // The snapshot is re-read after the dispatch above, so it reflects what the handler just
        // did. For example, ACTION_PAUSE leaves it PAUSED and the headline shows the paused label.
        val snapshot = TtsPlaybackController.snapshot
        if (snapshot.state == TtsPlaybackState.STOPPED) {
            // The same rule of going foreground before stopping applies when a sync arrives after
            // the session has already stopped.
            if (!isForegroundStarted) {
                startAsForeground(buildNotification(snapshot))
            }
            stopSelfSafe()
            return START_NOT_STICKY
        }

        updateMediaSession(snapshot)
        val notification = buildNotification(snapshot)
        // The first start promotes the service with this notification. Later starts re-post under
        // the same id, which replaces it. A SecurityException from notify is ignored.
        if (!isForegroundStarted) {
            startAsForeground(notification)
        } else {
            val manager = getSystemService(NotificationManager::class.java)
            try {
                manager?.notify(NOTIFICATION_ID, notification)
            } catch (_: SecurityException) {
            }
        }
        // The service is not recreated after its process dies unless a new intent starts it.
        return START_NOT_STICKY
    }

    private fun startAsForeground(notification: Notification) {
        try {
            // From Android Q the media-playback type is declared. If promotion throws, the flag
            // stays false and the service stops itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            }
            isForegroundStarted = true
        } catch (_: Exception) {
            stopSelf()
        }
    }

    private fun stopSelfSafe() {
        // The flag is cleared first, so a later start on this instance promotes it again. The
        // notification is removed together with the foreground state.
        isForegroundStarted = false
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        stopSelf()
    }

    private fun updateMediaSession(snapshot: TtsSessionSnapshot) {
        val session = mediaSession ?: return
        // All four transport actions are advertised in every state. The position is reported as
        // unknown at speed 1.
        val state = when (snapshot.state) {
            TtsPlaybackState.PLAYING -> PlaybackState.STATE_PLAYING
            TtsPlaybackState.PAUSED -> PlaybackState.STATE_PAUSED
            TtsPlaybackState.STOPPED -> PlaybackState.STATE_STOPPED
        }
        // The custom action's id is ACTION_STOP, which is the value onCustomAction compares
        // against.
        val stopAction = PlaybackState.CustomAction.Builder(
            ACTION_STOP,
            "멈춤",
            android.R.drawable.ic_menu_close_clear_cancel,
        ).build()
        val playbackState = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY or
                    PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or
                    PlaybackState.ACTION_STOP,
            )
            .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .addCustomAction(stopAction)
            .build()
        session.setPlaybackState(playbackState)
        // A blank title falls back to a fixed Korean default. The artist line never changes.
        session.setMetadata(
            MediaMetadata.Builder()
                .putString(
                    MediaMetadata.METADATA_KEY_TITLE,
                    snapshot.title.ifBlank { "깨달음에 이르는 길" },
                )
                .putString(
                    MediaMetadata.METADATA_KEY_ARTIST,
                    "깨달음에 이르는 길 · TTS",
                )
                .build(),
        )
    }

    private fun buildNotification(snapshot: TtsSessionSnapshot): Notification {
        // Any state other than PLAYING, STOPPED included, gets the paused label. A blank title or
        // subtitle falls back to fixed Korean text.
        val playing = snapshot.state == TtsPlaybackState.PLAYING
        val statusLabel = if (playing) "낭독 중" else "일시정지됨"
        val title = snapshot.title.ifBlank { "법문 낭독" }
        val headline = "$title · $statusLabel"
        val body = snapshot.subtitle.ifBlank { "탭하여 앱으로 돌아가기" }

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val contentPending = PendingIntent.getActivity(
            this,
            4450,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Each button has its own request code and action, so the PendingIntents stay separate. A
        // tap starts this service as foreground, which is why the ACTION_STOP path calls
        // startForeground.
        val pausePending = servicePendingIntent(4451, ACTION_PAUSE)
        val resumePending = servicePendingIntent(4453, ACTION_RESUME)
        val stopPending = servicePendingIntent(4452, ACTION_STOP)

        // Pause and resume are both wired on every build. The same view serves the collapsed and
        // expanded layouts.
        val collapsed = RemoteViews(packageName, R.layout.notification_tts_controls).apply {
            setTextViewText(R.id.notif_tts_title, headline)
            setTextViewText(R.id.notif_tts_subtitle, body)
            setOnClickPendingIntent(R.id.notif_btn_pause, pausePending)
            setOnClickPendingIntent(R.id.notif_btn_resume, resumePending)
            setOnClickPendingIntent(R.id.notif_btn_stop, stopPending)
        }

        // Ongoing and alert-once, so re-posting on each sync replaces the notification without
        // alerting again.
        val builder = Notification.Builder(this, MorningAlarmScheduler.TTS_PLAYBACK_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_buddha)
            .setContentTitle(headline)
            .setContentText(body)
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(collapsed)
            .setCustomBigContentView(collapsed)
            .setContentIntent(contentPending)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        return builder.build()
    }

    private fun servicePendingIntent(requestCode: Int, action: String): PendingIntent {
        val intent = Intent(this, TtsPlaybackService::class.java).apply {
            this.action = action
        }
        return PendingIntent.getForegroundService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The session is deactivated and released, and a new one is created only in the next onCreate.
     */
    override fun onDestroy() {
        isForegroundStarted = false
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    /**
     * Binding is not supported, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
