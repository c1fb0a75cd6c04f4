/*
 * Returns the first non-null sound URI among the user's alarm setting, the default alarm, the
 * default ringtone, the user's notification setting and the default notification, or null only
 * when all five are null.
 */
package com.quavifen.app.alarm

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

/** Resolve the default alarm ringtone, falling back to ringtone and notification sounds. */
object RingtoneSupport {

  fun resolveAlarmRingtoneUri(context: Context): Uri? {
    val app = context.applicationContext
    return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      ?: RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
  }
}
