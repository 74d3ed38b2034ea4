/*
 * Writes the downloaded pack as a zip to a document URI, on the IO dispatcher. It checks every
 * owned file's sha256 before it opens the output, so a missing file fails without touching the
 * target.
 */
package com.ixdevia.student.spike.commerce

import android.net.Uri
import com.ixdevia.student.spike.resources.Media
import com.ixdevia.student.spike.resources.MediaPurpose
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CommerceGraph.exportPack(uri: Uri) = withContext(Dispatchers.IO) {
    val app = requireNotNull(CommerceGraph.app)
    val media = Media.attach(app)
    if (!downloaded()) throw IOException("PACK_NOT_DOWNLOADED")
    for (item in ownedFiles()) {
        if (media.verified(item.getString("sha256")) == null) throw IOException("PACK_INCOMPLETE")
    }
    app.contentResolver.openOutputStream(uri, "w")!!.use { stream ->
        ZipOutputStream(stream).use { zip ->
            // pack.json holds the grants; every owned file follows as <sha256>.<ext>
            zip.putNextEntry(ZipEntry("pack.json"))
            zip.write(JSONObject().put("grants", pins).toString().toByteArray())
            zip.closeEntry()
            for (item in ownedFiles()) {
                val hash = item.getString("sha256")
                // The !! throws if the stored purpose is not recognised; the entry name takes its
                // ext.
                val purpose = MediaPurpose.of(item.getString("purpose"))!!
                // This checks the file again to get the handle to copy, and throws if the file is
                // gone since the first pass.
                val file = media.verified(hash) ?: throw IOException("PACK_INCOMPLETE")
                zip.putNextEntry(ZipEntry("$hash.${purpose.ext}"))
                media.open(file).use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
    Unit
}
