/*
 * Presents two SharedPreferences stores as one, with every write going to the encrypted store.
 * Each typed getter checks the plain store first. On a hit it returns that value, copies it into
 * the encrypted store and deletes it from the plain one. On a miss it reads the encrypted store
 * through a retry that reports a SecurityException to Crashlytics. The inner Editor buffers writes
 * on the encrypted editor but removes the same keys from the plain store right away, so a later
 * read cannot pick up an old plain value.
 */
package com.belribex.core.prefs

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

// Values still found in the plain preferences are moved to the encrypted ones on first read.
class WxEncryptedSharedPreferencesImpl(
    private val plainSharedPreferences: SharedPreferences,
    private val encryptedSharedPreferences: SharedPreferences
) : WxEncryptedSharedPreferences {

    /**
     * Returns only encrypted entries, so keys not yet migrated from the plain store are absent
     * here even though contains() reports them.
     */
    override fun getAll(): MutableMap<String, *> {
        return encryptedSharedPreferences.all
    }

    override fun getString(key: String, defValue: String?): String? {
        // Example: plain holds "name"="Ann", so this returns "Ann", the encrypted store gets "Ann"
        // and plain loses "name"; the next call for "name" takes the else branch.
        return if (plainSharedPreferences.contains(key)) {
            plainSharedPreferences.getString(key, defValue).also {
                encryptedSharedPreferences.edit { putString(key, it) }
                plainSharedPreferences.edit { remove(key) }
            }
        } else {
            // A key absent from both stores yields defValue from the encrypted store.
            retryWithRethrow {
                encryptedSharedPreferences.getString(key, defValue)
            }
        }
    }

    override fun getLong(key: String, defValue: Long): Long {
        return if (plainSharedPreferences.contains(key)) {
            plainSharedPreferences.getLong(key, defValue).also {
                encryptedSharedPreferences.edit { putLong(key, it) }
                plainSharedPreferences.edit { remove(key) }
            }
        } else {
            retryWithRethrow {
                encryptedSharedPreferences.getLong(key, defValue)
            }
        }
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return if (plainSharedPreferences.contains(key)) {
            plainSharedPreferences.getStringSet(key, defValues).also {
                encryptedSharedPreferences.edit { putStringSet(key, it) }
                plainSharedPreferences.edit { remove(key) }
            }
        } else {
            retryWithRethrow {
                encryptedSharedPreferences.getStringSet(key, defValues)
            }
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        return if (plainSharedPreferences.contains(key)) {
            plainSharedPreferences.getInt(key, defValue).also {
                encryptedSharedPreferences.edit { putInt(key, it) }
                plainSharedPreferences.edit { remove(key) }
            }
        } else {
            retryWithRethrow {
                encryptedSharedPreferences.getInt(key, defValue)
            }
        }
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return if (plainSharedPreferences.contains(key)) {
            plainSharedPreferences.getFloat(key, defValue).also {
                encryptedSharedPreferences.edit { putFloat(key, it) }
                plainSharedPreferences.edit { remove(key) }
            }
        } else {
            retryWithRethrow {
                encryptedSharedPreferences.getFloat(key, defValue)
            }
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return if (plainSharedPreferences.contains(key)) {
            plainSharedPreferences.getBoolean(key, defValue).also {
                encryptedSharedPreferences.edit { putBoolean(key, it) }
                plainSharedPreferences.edit { remove(key) }
            }
        } else {
            retryWithRethrow {
                encryptedSharedPreferences.getBoolean(key, defValue)
            }
        }
    }

    override fun contains(key: String): Boolean {
        // True while a key still waits for migration in the plain store, as well as once it lives
        // in the encrypted store.
        return plainSharedPreferences.contains(key) || encryptedSharedPreferences.contains(key)
    }

    override fun edit(): SharedPreferences.Editor {
        // Each call wraps a new encrypted editor, so separate edit() calls share no buffered
        // changes.
        return Editor(encryptedSharedPreferences.edit())
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // Listeners see only changes to the encrypted store; removals from the plain store during
        // migration do not reach them.
        encryptedSharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        encryptedSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    // Reports a SecurityException and runs the block once more.
    private fun <R> retryWithRethrow(block: () -> R): R {
        return try {
            block()
        } catch (e: SecurityException) {
            Firebase.crashlytics.recordException(e)
            block()
        }
    }

    /**
     * Inner so it can reach the outer plainSharedPreferences; each put and remove returns this
     * wrapper so that chained calls keep going through it.
     */
    private inner class Editor(
        private val actualEditor: SharedPreferences.Editor
    ) : SharedPreferences.Editor {

        override fun putString(key: String?, value: String?): SharedPreferences.Editor {
            // edit{} applies this removal at once, whether or not commit() or apply() is later
            // called on this editor.
            plainSharedPreferences.edit { remove(key) }
            actualEditor.putString(key, value)
            return this
        }

        override fun putStringSet(
            key: String?,
            values: MutableSet<String>?
        ): SharedPreferences.Editor {
            plainSharedPreferences.edit { remove(key) }
            actualEditor.putStringSet(key, values)
            return this
        }

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
            plainSharedPreferences.edit { remove(key) }
            actualEditor.putInt(key, value)
            return this
        }

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
            plainSharedPreferences.edit { remove(key) }
            actualEditor.putLong(key, value)
            return this
        }

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
            plainSharedPreferences.edit { remove(key) }
            actualEditor.putFloat(key, value)
            return this
        }

        override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
            plainSharedPreferences.edit { remove(key) }
            actualEditor.putBoolean(key, value)
            return this
        }

        override fun remove(key: String?): SharedPreferences.Editor {
            plainSharedPreferences.edit { remove(key) }
            actualEditor.remove(key)
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            // Only the encrypted store is cleared here; plain entries stay in place.
            actualEditor.clear()
            return this
        }

        override fun commit(): Boolean {
            // commit() and apply() act only on the buffered encrypted writes, because each put has
            // already done its plain removal.
            return actualEditor.commit()
        }

        override fun apply() {
            actualEditor.apply()
        }
    }
}
