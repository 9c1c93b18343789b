/*
 * Builds an explicit intent for PlayerActivity with the link as its data URI and a source extra
 * that is always "demo", then starts it from the given context.
 */
package com.velnovia.player.player

import android.content.Context
import android.content.Intent
import androidx.core.net.toUri

/** Opens the player on a video link. */
object PlayerLauncher {
    /** The film that the login screen's demo plays. */
    const val DefaultDemoUrl = "https://cdn.example/demo/demo.mp4"

    fun launch(ctx: Context, url: String) {
        val intent = Intent(ctx, PlayerActivity::class.java)
            .setData(url.toUri())
            .putExtra("source", "demo")
        ctx.startActivity(intent)
    }
}
