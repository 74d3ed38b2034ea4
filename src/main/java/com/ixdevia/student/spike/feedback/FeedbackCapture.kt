package com.ixdevia.student.spike.feedback

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import android.view.WindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min

internal suspend fun captureFeedbackWindow(window: Window?): ByteArray? {
    if (window == null || window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) return null
    val view = window.decorView
    if (view.width <= 0 || view.height <= 0) return null
    val scale = min(1f, min(720f / view.width, 1_400f / view.height))
    val bitmap = Bitmap.createBitmap(
        max((view.width * scale).toInt(), 1),
        max((view.height * scale).toInt(), 1),
        Bitmap.Config.ARGB_8888,
    )
    val copied = suspendCancellableCoroutine<Boolean> { continuation ->
        try {
            PixelCopy.request(
                window,
                bitmap,
                { result ->
                    if (continuation.isActive) {
                        continuation.resume(result == PixelCopy.SUCCESS)
                    } else {
                        bitmap.recycle()
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (_: Exception) {
            if (continuation.isActive) continuation.resume(false)
        }
    }
    return withContext(Dispatchers.Default) {
        try {
            if (!copied) return@withContext null
            var working = bitmap
            try {
                // Shrink the image by a quarter per attempt until the PNG fits the size limit.
                repeat(5) {
                    val encoded = ByteArrayOutputStream()
                    working.compress(Bitmap.CompressFormat.PNG, 100, encoded)
                    val bytes = encoded.toByteArray()
                    if (bytes.size <= 384 * 1024) return@withContext bytes
                    val next = Bitmap.createScaledBitmap(
                        working,
                        max((working.width * 0.75f).toInt(), 1),
                        max((working.height * 0.75f).toInt(), 1),
                        true,
                    )
                    if (working !== bitmap) working.recycle()
                    working = next
                }
            } finally {
                if (working !== bitmap) working.recycle()
            }
            null
        } finally {
            bitmap.recycle()
        }
    }
}
