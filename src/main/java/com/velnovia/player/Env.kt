package com.velnovia.player

/** Where the app's web pages are. */
object Env {
    /** The web login page; after sign-in it sends the session to the `cb` address it is given. */
    const val WebUrl = "https://web.example/login"
}
