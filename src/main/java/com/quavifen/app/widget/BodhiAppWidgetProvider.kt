/*
 * Renders the home-screen widget from two inputs: the meditation minutes, quote and source that
 * updateStats saves in SharedPreferences, and the playback snapshot read from
 * TtsPlaybackController at update time. Both onUpdate and refreshAllWidgets call updateAppWidget
 * once per widget id. Each call builds a new RemoteViews. It shows either the quote or a playback
 * bar with pause, resume and stop buttons that start TtsPlaybackService. Navigation buttons open
 * MainActivity with a navigate_to extra, plus an optional navigate_sub extra.
 */
package com.quavifen.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.quavifen.app.MainActivity
import com.quavifen.app.R
import com.quavifen.app.tts.TtsPlaybackController
import com.quavifen.app.tts.TtsPlaybackService
import com.quavifen.app.tts.TtsPlaybackState

class BodhiAppWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Each id the system passes gets a full rebuild. Nothing is updated incrementally.
        for (widgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, widgetId)
        }
    }

    companion object {
        /**
         * The preferences file and these keys are the only link between the writer, updateStats,
         * and the reader, updateAppWidget. Both must use the same names.
         */
        private const val PREFS_NAME = "quavifen_widget_prefs"
        private const val KEY_MEDITATION_MINUTES = "meditation_minutes"
        private const val KEY_QUOTE_TEXT = "quote_text"
        private const val KEY_QUOTE_SOURCE = "quote_source"

        /**
         * The views are built from scratch on every call, so every text, visibility and click
         * binding must be set here each time.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Until updateStats has run, the built-in defaults apply, for example 30 minutes.
            // getString is declared nullable, so the elvis operator yields a non-null String.
            val minutes = prefs.getInt(KEY_MEDITATION_MINUTES, 30)
            val quoteText = prefs.getString(KEY_QUOTE_TEXT,
                "\u201C\uBAA8\uB4E0 \uD615\uC131\uB41C \uAC83\uC740 \uB367\uC5C6\uB2E4. \uBC29\uC77C\uD568 \uC5C6\uC774 \uC815\uC9C4\uD558\uB77C.\u201D"
            ) ?: ""
            val quoteSource = prefs.getString(KEY_QUOTE_SOURCE, "SN 56.11 \uCD08\uC804\uBC95\uB95C\uACBD") ?: ""

            val views = RemoteViews(context.packageName, R.layout.bodhi_app_widget)
            views.setTextViewText(R.id.widget_meditation_badge, "\uC624\uB298 \uC218\uD589 ${minutes}\uBD84")
            views.setTextViewText(R.id.widget_quote_text, quoteText)
            views.setTextViewText(R.id.widget_sutta_source, quoteSource)

            // The snapshot is read once, so every decision below uses the same state.
            val ttsSnapshot = TtsPlaybackController.snapshot
            // Each branch sets the visibility of all three views, so the result never depends on
            // the layout's defaults.
            if (ttsSnapshot.state == TtsPlaybackState.STOPPED) {
                views.setViewVisibility(R.id.widget_tts_bar, View.GONE)
                views.setViewVisibility(R.id.widget_quote_text, View.VISIBLE)
                views.setViewVisibility(R.id.widget_sutta_source, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_quote_text, View.GONE)
                views.setViewVisibility(R.id.widget_sutta_source, View.GONE)
                views.setViewVisibility(R.id.widget_tts_bar, View.VISIBLE)

                // Only PLAYING gets the playing icon and label. Any other state that is not
                // stopped shows the paused ones.
                val isPlaying = ttsSnapshot.state == TtsPlaybackState.PLAYING
                val stateIcon = if (isPlaying) "\uD83D\uDD0A" else "\u23F8"
                val stateLabel = if (isPlaying) "\uB0AD\uB3C5 \uC911" else "\uC77C\uC2DC\uC815\uC9C0"
                // A blank title, such as the snapshot's default empty string, falls back to the
                // built-in label.
                val title = ttsSnapshot.title.ifBlank { "\uBC95\uBB38 \uB0AD\uB3C5" }

                views.setTextViewText(R.id.widget_tts_status, "$stateIcon $title \u00B7 $stateLabel")
                views.setTextViewText(R.id.widget_tts_subtitle,
                    ttsSnapshot.subtitle.ifBlank { "\uBC31\uADF8\uB77C\uC6B4\uB4DC \uB0AD\uB3C5 \uC911" }
                )

                views.setTextViewText(R.id.widget_btn_tts_pause, "\u23F8 \uC77C\uC2DC\uC815\uC9C0")
                views.setTextViewText(R.id.widget_btn_tts_resume, "\u25B6 \uC7AC\uC0DD")
                views.setTextViewText(R.id.widget_btn_tts_stop, "\u23F9 \uC815\uC9C0")

                // Separate request codes (201, 203, 202) give each button its own PendingIntent,
                // even if the service intents would match one another.
                views.setOnClickPendingIntent(R.id.widget_btn_tts_pause,
                    serviceActionPendingIntent(context, 201, TtsPlaybackService.pauseIntent(context)))
                views.setOnClickPendingIntent(R.id.widget_btn_tts_resume,
                    serviceActionPendingIntent(context, 203, TtsPlaybackService.resumeIntent(context)))
                views.setOnClickPendingIntent(R.id.widget_btn_tts_stop,
                    serviceActionPendingIntent(context, 202, TtsPlaybackService.stopIntent(context)))
            }

            // The root and the header use the same code and intent, so they share one
            // PendingIntent. Puja and reader both navigate to "page-reader" and differ only by an
            // extra, which intent matching ignores. Their distinct codes, 105 and 102, stop
            // FLAG_UPDATE_CURRENT from overwriting one with the other.
            bindNavigationClick(views, context, R.id.widget_root, 100, "page-home")
            bindNavigationClick(views, context, R.id.widget_header, 100, "page-home")
            bindNavigationClick(views, context, R.id.widget_btn_nav_puja, 105, "page-reader", "puja")
            bindNavigationClick(views, context, R.id.widget_btn_nav_meditation, 101, "page-meditation")
            bindNavigationClick(views, context, R.id.widget_btn_nav_reader, 102, "page-reader")
            bindNavigationClick(views, context, R.id.widget_btn_nav_ebook, 103, "page-ebook")
            bindNavigationClick(views, context, R.id.widget_btn_nav_guide, 104, "page-guide")

            // This replaces the widget's entire view with the one just built.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun serviceActionPendingIntent(
            context: Context,
            requestCode: Int,
            intent: Intent,
        ): PendingIntent {
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already
            // exists. FLAG_IMMUTABLE stops the sender from altering the intent.
            return PendingIntent.getForegroundService(
                context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * With no widgets placed, ids is empty and nothing happens.
         */
        fun refreshAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, BodhiAppWidgetProvider::class.java))
            for (id in ids) {
                updateAppWidget(context, appWidgetManager, id)
            }
        }

        private fun bindNavigationClick(
            views: RemoteViews,
            context: Context,
            viewId: Int,
            requestCode: Int,
            navigateTo: String,
            navigateSub: String? = null,
        ) {
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required because the launch does not come from an activity.
                // CLEAR_TOP reuses an existing MainActivity by clearing the activities above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("navigate_to", navigateTo)
                // A null or empty sub omits the extra entirely.
                if (!navigateSub.isNullOrEmpty()) {
                    putExtra("navigate_sub", navigateSub)
                }
            }
            views.setOnClickPendingIntent(
                viewId,
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
        }

        /**
         * minutes is always overwritten. A null quote or source keeps the stored value, or the
         * default if none is stored. apply() updates the in-memory preferences at once, so the
         * refresh below reads the new values.
         */
        fun updateStats(context: Context, minutes: Int, quote: String?, source: String?) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().apply {
                putInt(KEY_MEDITATION_MINUTES, minutes)
                if (quote != null) putString(KEY_QUOTE_TEXT, quote)
                if (source != null) putString(KEY_QUOTE_SOURCE, source)
                apply()
            }
            refreshAllWidgets(context)
        }
    }
}
