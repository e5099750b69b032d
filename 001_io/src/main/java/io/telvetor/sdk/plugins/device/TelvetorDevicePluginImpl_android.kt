package io.telvetor.sdk.plugins.device

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Process
import android.util.Base64
import io.telvetor.sdk.TelvetorContext
import java.io.ByteArrayOutputStream

/**
 * Android actual for the function called on a "restartApp" message: relaunches the app's launch
 * intent in a fresh task and ends this process.
 */
fun restartApp(context: TelvetorContext) {
    val app = context.context
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    app.startActivity(intent)
    Process.killProcess(Process.myPid())
}

/** The app's launcher icon as a base64 PNG. */
fun getAppIconBase64(context: TelvetorContext): String {
    val app = context.context
    val icon = app.applicationInfo.loadIcon(app.packageManager)
    val size = ICON_SIZE_PX
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    icon.setBounds(0, 0, size, size)
    icon.draw(Canvas(bitmap))
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
}

private const val ICON_SIZE_PX = 192
