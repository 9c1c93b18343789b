// Build scaffold, not app code: the real PlaybackResetter (src/main/java/app/player/PlaybackResetter.java) needs
// PlayerViewModel and stays out of the build until the player area compiles; this empty one lets the dictionary's
// LookupViewModel compile. Delete this file when the real one joins the build.
package app.player

class PlaybackResetter(player: Any?, hold: Any?, seek: Any?, pause: Any?, val scope: Any?) {
    fun reset() {}
}
