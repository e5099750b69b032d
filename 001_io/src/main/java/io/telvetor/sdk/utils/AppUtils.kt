/*
 * Reads the app's display name and package name from a Context, holding no state between calls.
 */
package io.telvetor.sdk.utils

import android.content.Context

object AppUtils {
    /**
     * Retrieves the application name
     */
    fun getAppName(context: Context): String {
        val applicationInfo = context.applicationInfo
        return applicationInfo.labelRes.let {
            // A zero labelRes means there is no string resource, so the raw label is used, then
            // "Unknown".
            if (it == 0) {
                applicationInfo.nonLocalizedLabel?.toString() ?: "Unknown"
            } else {
                context.getString(it)
            }
        }
    }

    /**
     * Retrieves the application package name
     */
    fun getAppPackageName(context: Context): String {
        return context.packageName
    }
}
