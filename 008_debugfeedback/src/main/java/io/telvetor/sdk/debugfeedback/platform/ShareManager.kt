package io.telvetor.sdk.debugfeedback.platform

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares captures via the system share sheet, writing them to the cache dir and
 * exposing them through FileProvider.
 */
class ShareManager(private val context: Context) {

    fun share(fileBytes: ByteArray, fileName: String, mimeType: String) {
        // Write to cache dir, share via FileProvider URI.
        val cacheDir = File(context.cacheDir, "captures")
        cacheDir.mkdirs()
        // A capture with the same name replaces the earlier file.
        val file = File(cacheDir, fileName)
        file.writeBytes(fileBytes)

        // The authority must match the FileProvider declared for this package, and the file must
        // be under a path it exposes, or this throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // Set ClipData so the read grant covers the URI.
            clipData = android.content.ClipData.newUri(context.contentResolver, fileName, uri)
            // NEW_TASK lets context be a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(sendIntent, "Share").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Explicitly grant the URI to each receiver resolved for the chooser.
        grantUriToAll(chooser, uri)
        context.startActivity(chooser)
    }

    /** Shares several files at once, with [description] as text when it is not blank. */
    fun shareMultiple(
        files: List<Pair<ByteArray, String>>,
        description: String,
    ) {
        val cacheDir = File(context.cacheDir, "captures")
        cacheDir.mkdirs()
        val uris = ArrayList<android.net.Uri>()
        for ((bytes, name) in files) {
            val f = File(cacheDir, name)
            f.writeBytes(bytes)
            uris += FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
        }
        val sendIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            // Files can be of mixed types, so the wildcard type is used.
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            if (description.isNotBlank()) putExtra(Intent.EXTRA_TEXT, description)
            // files must not be empty: uris.first() throws on an empty list.
            val clip = android.content.ClipData("share", arrayOf("*/*"), android.content.ClipData.Item(uris.first()))
            for (i in 1 until uris.size) clip.addItem(android.content.ClipData.Item(uris[i]))
            clipData = clip
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(sendIntent, "Share").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Each URI needs its own grant; one grant covers a single URI.
        for (u in uris) grantUriToAll(chooser, u)
        context.startActivity(chooser)
    }

    /**
     * Grants read access on [uri] to every activity that resolves for [chooserIntent].
     */
    private fun grantUriToAll(chooserIntent: Intent, uri: android.net.Uri) {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val activities = pm.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resolveInfo in activities) {
            context.grantUriPermission(
                resolveInfo.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }
}
