/*
 * Keeps a SQLite store with two tables: watch, holding per-media resume state, and saved, holding
 * vocabulary words with the clip they came from. Callers get the shared helper through
 * getInstance. They read a watch row with findByMediaKey, which maps it through Cursor.toEntry,
 * and write one with save, which replaces any row with the same media_key. getSavedWords reads the
 * saved table's distinct words, lower-cased.
 */
package app.playback

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The resume store. One table, keyed by [WatchEntry.mediaKey], so "update position" is a
 * ContentValues replace with no ORM.
 */
class WatchDatabase(
    context: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {

    /**
     * SQLiteOpenHelper calls this only when the database file is first created, so schema changes
     * here do not reach devices that already have watch.db.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE watch (
              media_key TEXT PRIMARY KEY,
              uri TEXT NOT NULL,
              path TEXT,
              title TEXT NOT NULL,
              duration_ms INTEGER NOT NULL DEFAULT 0,
              position_ms INTEGER NOT NULL DEFAULT 0,
              updated_at INTEGER NOT NULL,
              subtitle_id TEXT,
              subtitle_uri TEXT,
              second_subtitle_id TEXT,
              second_subtitle_uri TEXT,
              subtitle_offset_ms INTEGER NOT NULL DEFAULT 0,
              speed REAL NOT NULL DEFAULT 1.0
            )
            """.trimIndent(),
        )
        // The index on updated_at is stored newest first.
        db.execSQL("CREATE INDEX watch_updated ON watch(updated_at DESC)")

        // The vocabulary bank: each saved word with the media and clip it was captured from.
        db.execSQL(
            """
            CREATE TABLE saved (
              card_id TEXT PRIMARY KEY,
              media_key TEXT NOT NULL,
              word TEXT NOT NULL,
              start_ms INTEGER NOT NULL,
              end_ms INTEGER NOT NULL,
              sentence TEXT,
              created_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Indexes rows by media_key, so all saved cards for one media item can be found without a
        // full scan.
        db.execSQL("CREATE INDEX saved_media ON saved(media_key)")
        // Indexes the raw word; getSavedWords applies lower(), so its query does not use this
        // index.
        db.execSQL("CREATE INDEX saved_word ON saved(word)")
    }

    /**
     * getInstance only ever opens version 1, so this empty body is never reached from that path.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /*─────────────────────────────── reads ───────────────────────────────*/

    fun findByMediaKey(mediaKey: String): WatchEntry? = readableDatabase
        .rawQuery("SELECT * FROM watch WHERE media_key = ?", arrayOf(mediaKey))
        .use { if (it.moveToFirst()) it.toEntry() else null }

    /*─────────────────────────────── vocabulary ───────────────────────────────*/

    /** Words already saved, lower-cased. */
    fun getSavedWords(): HashSet<String> = readableDatabase
        .rawQuery("SELECT DISTINCT lower(word) FROM saved", null)
        .use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }.let(::HashSet) }

    /**
     * All thirteen columns are written; the null fields in WatchEntry (path and the subtitle ids
     * and uris) are stored as NULL. Replace removes the old row and inserts a new one, so every
     * column of an existing entry is overwritten. For example, saving an entry with subtitleId
     * null clears a previously stored subtitle.
     */
    fun save(entry: WatchEntry) {
        val values = ContentValues().apply {
            put("media_key", entry.mediaKey)
            put("uri", entry.uri)
            put("path", entry.path)
            put("title", entry.title)
            put("duration_ms", entry.durationMs)
            put("position_ms", entry.positionMs)
            put("updated_at", entry.updatedAt)
            put("subtitle_id", entry.subtitleId)
            put("subtitle_uri", entry.subtitleUri)
            put("second_subtitle_id", entry.secondSubtitleId)
            put("second_subtitle_uri", entry.secondSubtitleUri)
            put("subtitle_offset_ms", entry.subtitleOffsetMs)
            put("speed", entry.speed)
        }
        // CONFLICT_REPLACE on the primary key = upsert.
        writableDatabase.insertWithOnConflict("watch", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Lazily creates one helper per process, shared by all callers.
     */
    companion object {
        /** The single open connection. */
        @Volatile var instance: WatchDatabase? = null

        fun getInstance(context: Context): WatchDatabase = instance ?: synchronized(this) {
            instance ?: WatchDatabase(context.applicationContext, "watch.db", null, 1).also { instance = it }
        }
    }
}

/** Map the current row to an entry; columns resolved by name. */
internal fun Cursor.toEntry() = WatchEntry(
    mediaKey = getString(getColumnIndexOrThrow("media_key")),
    uri = getString(getColumnIndexOrThrow("uri")),
    path = getString(getColumnIndexOrThrow("path")),
    title = getString(getColumnIndexOrThrow("title")),
    durationMs = getLong(getColumnIndexOrThrow("duration_ms")),
    positionMs = getLong(getColumnIndexOrThrow("position_ms")),
    updatedAt = getLong(getColumnIndexOrThrow("updated_at")),
    subtitleId = getString(getColumnIndexOrThrow("subtitle_id")),
    subtitleUri = getString(getColumnIndexOrThrow("subtitle_uri")),
    secondSubtitleId = getString(getColumnIndexOrThrow("second_subtitle_id")),
    secondSubtitleUri = getString(getColumnIndexOrThrow("second_subtitle_uri")),
    subtitleOffsetMs = getLong(getColumnIndexOrThrow("subtitle_offset_ms")),
    speed = getFloat(getColumnIndexOrThrow("speed")),
)
