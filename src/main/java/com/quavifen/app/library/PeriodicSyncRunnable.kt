package com.quavifen.app.library

import android.content.Context

internal class PeriodicSyncRunnable(
    private val appCtx: Context,
    private val onUpdated: () -> Unit
) : Runnable {
    /**
     * The chain reposts itself only through periodicHandler; once that is null, nothing
     * reschedules this runnable.
     */
    override fun run() {
        DhammadanaLibraryStore.syncIfDue(appCtx, false, onUpdated)
        // Re-check every 6 hours
        DhammadanaLibraryStore.periodicHandler?.postDelayed(this, 21_600_000L)
    }
}
