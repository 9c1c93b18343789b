/*
 * The home screen calls these on user actions and expects no result; the implementer owns
 * permission prompts, navigation, updates and the account.
 */
package screen

import app.media.Video
import app.media.VideoFolder
import app.playback.WatchEntry

/** What the home screen asks of its activity. */
interface MainActions {
    fun requestPermission()
    fun openFile()
    fun openLink()
    fun openVideo(video: Video, folder: VideoFolder)
    fun openEntry(entry: WatchEntry)
    fun selectChoice(choice: String)
    fun allowAllFiles()
    fun dismissAllFiles()
    fun downloadUpdate()
    fun dismissUpdate()
    fun signIn()
    fun signOut()
    fun syncAccount()
}
