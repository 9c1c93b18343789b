/*
 * Gives the rest of the app fixed answers for saga lookups. Every call returns zero or null
 * without using its context, so callers always take their not-found path.
 */
package app.sagas

import android.content.Context

/**
 * Sagas: series of film scenes with clips cached on the phone. No saga data is shipped or synced
 * in this app, so no scene key is known here and no clip is cached: a scene link is then looked up
 * in the watch history (PlayerActivity.openScene).
 */
object SagaSync {

    class Scene(val sceneId: String, val sagaId: String?)

    /** The number of saga runs finished on this phone. */
    suspend fun totalRunCount(context: Context): Int = 0

    suspend fun findBySceneKey(context: Context, sceneKey: String): Scene? = null

    suspend fun cachedClipUrl(context: Context, sceneId: String, sagaId: String): String? = null
}
