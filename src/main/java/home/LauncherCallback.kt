package home

/** MainActivity's result callbacks: kind 0 the permission answer, 1 the picked video. */
typealias LauncherCallback = app.player.media.MainActivityResultHandler
