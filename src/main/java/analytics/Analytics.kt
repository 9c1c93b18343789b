/*
 * Queues product events in memory, each with the current distinct id and a millisecond timestamp,
 * and posts them in batches to the account server through AuthManager.sendRequest. upload takes a
 * snapshot of the queue and removes only that snapshot after a successful post. It then rewrites
 * the pending file with whatever is left, so events captured during an upload are kept.
 * loadPending reads that file back, and context must be set before either is called.
 */
package analytics

import account.login.AuthManager
import android.content.Context
import android.util.Log
import app.playback.PlayerPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Product events: queued here, kept on disk until the server has them, and sent in batches. */
object Analytics {

    lateinit var context: Context
    lateinit var prefs: PlayerPrefs

    /** The account id, or the install id while signed out. */
    var distinctId: String = ""

    /** Events not yet accepted by the server, oldest first. */
    val pending: MutableList<JSONObject> = ArrayList()

    /** Set once the sync task runs. */
    var started = false

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * distinctId is read at capture time, so an event keeps the id it was recorded under even if
     * the id changes later.
     */
    fun capture(event: String, properties: Map<String, Any?>) {
        val item = JSONObject()
            .put("event", event)
            .put("distinct_id", distinctId)
            .put("timestamp", System.currentTimeMillis())
            .put("properties", JSONObject(properties))
        synchronized(pending) { pending.add(item) }
    }

    /** Sends the queued events in the background. */
    fun flush() {
        scope.launch { upload() }
    }

    /**
     * Sends what is queued; the events the server accepted leave the queue, and what is left is
     * written to disk for the next start. One upload runs at a time, so the loop and a flush
     * never send the same events twice.
     */
    @Synchronized
    fun upload() {
        // The snapshot is taken under the queue's lock, so capture can keep adding while the
        // request is in flight.
        val batch = synchronized(pending) { pending.toList() }
        if (batch.isEmpty()) return
        runCatching {
            AuthManager.sendRequest("POST", "/api/v1/events", JSONObject().put("batch", JSONArray(batch)))
            // removeAll drops the very objects that were sent, since JSONObject compares by
            // identity. On failure nothing is removed and the batch is retried later.
            synchronized(pending) { pending.removeAll(batch) }
        }.onFailure { Log.w("ViwaAnalytics", "upload failed", it) }
        val left = synchronized(pending) { JSONArray(pending.toList()) }
        // A failed write is ignored, and the queue in memory is unchanged.
        runCatching { pendingFile().writeText(left.toString()) }
    }

    /** The events that an earlier run could not send. */
    fun loadPending(): List<JSONObject> = runCatching {
        val items = JSONArray(pendingFile().readText())
        // A missing or malformed file, or an entry that is not an object, yields an empty list
        // rather than an error.
        List(items.length()) { items.getJSONObject(it) }
    }.getOrDefault(emptyList())

    private fun pendingFile() = File(context.filesDir, "analytics-pending.json")
}
