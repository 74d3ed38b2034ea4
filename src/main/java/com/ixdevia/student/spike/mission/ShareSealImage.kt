package com.ixdevia.student.spike.mission

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Captures the share graphicsLayer and hands a PNG to shareSeal; if capture
// fails, the share goes ahead without an image.
internal suspend fun shareSealImage(context: Context, ui: SealUi, day: String, picture: GraphicsLayer) {
    // Any exception from capture or encoding leaves png null instead of stopping the share.
    val png = runCatching {
        val bitmap = picture.toImageBitmap().asAndroidBitmap()
        // The PNG encode runs off the main thread.
        withContext(Dispatchers.Default) {
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }.getOrNull()
    shareSeal(context, ui.title, day, png)
}
