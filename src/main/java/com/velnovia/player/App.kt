package com.velnovia.player

import account.login.AccountPrefs
import account.login.AuthManager
import account.login.Session

import analytics.Analytics

import android.app.Application
import android.util.Log

import app.rive.runtime.kotlin.core.Rive

import flow.SyncTask

import keys.KeySpecBuilder

import app.dictionary.DictionaryInstaller

import secure.SecurePrefs

import store.Caches
import app.playback.PlayerPrefs

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Restores the account and analytics state before any screen is shown. */
class App : Application() {

    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // A failed Rive init is ignored so the app still starts.
        runCatching { Rive.init(this) }
        val session = AuthManager.session
        val context = applicationContext
        // This is set before the prefs are opened because the retry and later steps read
        // AuthManager.app.
        AuthManager.app = context
        // Open the encrypted prefs; if they can't be read, delete and recreate them.
        var opened = runCatching {
            val builder = KeySpecBuilder(context)
            builder.defaultScheme()
            val key = builder.build()
            SecurePrefs.create(AuthManager.app, key)
        }
        val error = opened.exceptionOrNull()
        // After a failed open, AccountPrefs.delete runs on the app context before one more attempt. A second
        // failure leaves the prefs null.
        if (error != null) {
            opened = runCatching {
                Log.w("PlayerAccount", "encrypted prefs unreadable; recreating", error)
                AccountPrefs.delete(AuthManager.app)
                val builder = KeySpecBuilder(AuthManager.app)
                builder.defaultScheme()
                val key = builder.build()
                SecurePrefs.create(AuthManager.app, key)
            }
        }
        // If both attempts failed, this is null and no session is restored.
        val preferences = opened.getOrNull()
        AuthManager.prefs = preferences
        // Restore the saved login session, if any.
        var saved: Session? = null
        if (preferences != null) {
            val token = preferences.getString("token", null)
            // A session is restored only when a token is stored. A missing userId becomes an empty
            // string.
            if (token != null) {
                val userId = preferences.getString("userId", "") ?: ""
                val name = preferences.getString("name", null)
                val email = preferences.getString("email", null)
                val isPremium = preferences.getBoolean("isPremium", false)
                saved = Session(token, userId, name, email, isPremium)
            }
        }
        session.value = saved
        // Cached words plus the non-blank lines of the local word list.
        val boxWords = AuthManager.boxWords
        val cached = Caches.recent.of(AuthManager.app).entries()
        val words = runCatching {
            // A missing or unreadable file counts as no words.
            File(AuthManager.app.filesDir, "box-words.txt").readLines().filterNot { it.isBlank() }.toSet()
        }.getOrDefault(emptySet())
        boxWords.value = cached + words
        if (session.value != null) {
            val current = AuthManager.session.value
            if (current != null) {
                // Runs only when a session was restored, and is given the session current at this
                // point.
                AuthManager.scope.launch { AuthManager.refreshPremium(current) }
            }
        }
        // Analytics identify the user by account id, or else by the stored device id.
        val userId = AuthManager.session.value?.userId
        val appContext = applicationContext
        Analytics.context = appContext
        Analytics.prefs = PlayerPrefs(appContext)
        // A null or blank account id falls back to the stored device id.
        Analytics.distinctId = userId?.takeIf { !it.isBlank() } ?: Analytics.prefs.getInstallId()
        val pending = Analytics.pending
        // Pending events loaded from storage are added under the list's own lock, so concurrent
        // users of the list see them all at once.
        synchronized(pending) {
            Analytics.loadPending().toCollection(pending)
        }
        // The flag keeps the sync task from being launched a second time.
        if (!Analytics.started) {
            Analytics.started = true
            Analytics.scope.launch(block = SyncTask())
        }
        scope.launch { runCatching { DictionaryInstaller.install(this@App) } }
    }
}
