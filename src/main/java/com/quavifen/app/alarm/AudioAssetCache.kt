/*
 * Copies a bundled asset into a cache folder under the app's files directory and reuses the copy
 * when it already looks complete. A file counts as complete when its length equals expectedLength,
 * or, when no length is given, when it is non-empty. Any exception is logged and the method
 * returns null.
 */
package com.quavifen.app.alarm

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileOutputStream

/** Copies bundled audio assets into internal storage and returns the cached file. */
internal object AudioAssetCache {
    private val lock = Any()

    fun ensureCachedAsset(
        context: Context,
        assetPath: String,
        expectedLength: Long? = null,
    ): File? {
        try {
            val cacheRoot = File(context.filesDir, PracticeRuntimeConstants.get(context).audioCacheDir)
            val out = File(cacheRoot, assetPath)

            fun hot(f: File): Boolean =
                f.isFile && (expectedLength?.let { f.length() == it } ?: (f.length() > 0L))

            if (hot(out)) return out

            // Checking again inside the single object-wide lock stops two callers from copying the
            // same asset at once. The same lock also serializes copies of different assets.
            synchronized(lock) {
                if (hot(out)) return out
                out.parentFile?.mkdirs()
                // Copying into a .tmp sibling and renaming only after the size check means a
                // partly written file never appears under the final name.
                val tmp = File(out.parentFile, out.name + ".tmp")
                context.assets.open(assetPath).use { input ->
                    FileOutputStream(tmp).use { output ->
                        val bufferSize = 64 * 1024
                        input.copyTo(output, bufferSize)
                    }
                }
                val ok = expectedLength?.let { tmp.length() == it } ?: (tmp.length() > 0L)
                if (ok) {
                    if (out.exists()) out.delete()
                    if (tmp.renameTo(out)) return out
                }
                tmp.delete()
            }
        } catch (e: Exception) {
            // A failed cache write is logged and yields null.
            Log.w(
                "AudioAssetCache",
                "Audio cache write skipped for $assetPath: ${e.message}"
            )
        }
        return null
    }
}
