/*
 * Fires a view intent for the parsed link, and runCatching swallows any failure, such as no app
 * handling it.
 */
package com.velnovia.player.util

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Opens app links (exampleapp://…) in the app that handles them. */
object Links {
    fun open(activity: Activity, url: String) {
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
