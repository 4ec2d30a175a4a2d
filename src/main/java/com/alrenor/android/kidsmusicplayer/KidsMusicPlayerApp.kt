package com.alrenor.android.kidsmusicplayer

import android.app.Application

import java.util.Locale

class KidsMusicPlayerApp : Application() {

    /**
     * Maps a lowercase label to the numbers of the track icons whose picture it describes, in the
     * order of R.array.icon_descriptions. A label shared by several icons holds all of them.
     */
    var iconDescriptionMap: LinkedHashMap<String, ArrayList<Int>>? = null

    override fun onCreate() {
        super.onCreate()
        val descriptions = resources.getStringArray(R.array.icon_descriptions)
        val map = LinkedHashMap<String, ArrayList<Int>>()
        // Only the first number_of_icons descriptions are read, and a shorter array throws
        // ArrayIndexOutOfBoundsException here.
        for (i in 0 until resources.getInteger(R.integer.number_of_icons)) {
            // Keys are lowercased in the default locale, so lookups must lowercase the same way;
            // "Sun" at 0 and 3 gives "sun" -> [0, 3].
            map.getOrPut(descriptions[i].lowercase(Locale.getDefault())) { ArrayList() }.add(i)
        }
        iconDescriptionMap = map
    }

    companion object {
        /**
         * Decoded drawables are cached ahead for the album list and the track grid.
         */
        const val USE_OPTIMIZATIONS = true
    }
}
