/*
 * Builds the settings screen from R.xml.preferences and fills its genre multi-select with the
 * genre names that the media store holds. The choice lives in shared preferences as one string
 * joined with AlbumListActivity.KEY_GENRE_SEPARATOR. That string is split to preselect the dialog
 * when the screen opens, and it is rewritten whole on each change.
 */
package com.alrenor.android.kidsmusicplayer

import android.os.Bundle
import android.preference.MultiSelectListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.TextUtils

class KidsMusicPlayerPreferences : PreferenceActivity() {

    @Suppress("DEPRECATION")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        // Offer the genres that the media store holds
        val genreNames = ArrayList<String>()
        // Sorted by name, so the dialog entries and the stored string follow that order; a null
        // cursor leaves the dialog with no genres.
        val genreCursor = managedQuery(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Genres.NAME),
                null,
                null,
                MediaStore.Audio.Genres.NAME)
        if (genreCursor != null) {
            while (genreCursor.moveToNext()) {
                genreNames.add(genreCursor.getString(0))
            }
        }
        val genrePref = findPreference(AlbumListActivity.KEY_SHARED_PREFERENCE_GENRELIST) as MultiSelectListPreference
        genrePref.entries = genreNames.toTypedArray()
        genrePref.entryValues = genreNames.toTypedArray()
        val stored = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(AlbumListActivity.KEY_SHARED_PREFERENCE_GENRELIST, "")
        // An unset key reads as "", which splits into one empty piece; filtering it out leaves
        // nothing selected.
        genrePref.values = stored!!.split(AlbumListActivity.KEY_GENRE_SEPARATOR).filter { it.isNotEmpty() }.toSet()

        // The choice is stored as one joined string, which the album list reads
        genrePref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val chosen = newValue as Set<*>
            // Joins in the media store's order, not in tap order: tapping Folk then Classical
            // stores Classical before Folk, and an empty choice stores "".
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                    .putString(AlbumListActivity.KEY_SHARED_PREFERENCE_GENRELIST, TextUtils.join(AlbumListActivity.KEY_GENRE_SEPARATOR, genreNames.filter { it in chosen }))
                    .apply()
            // Returning true accepts the new values into the preference.
            true
        }
    }
}
