package com.alrenor.android.kidsmusicplayer

import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.StartApp
import stubs.Track

/** How long each track of the test libraries plays, in ms. */
const val TRACK_MS = 10_000

/**
 * Four albums in three genres. "Animals" has tracks in two genres and is listed out of track
 * order; "Zoo" is listed before "Animals", both by the same artist.
 */
val testLibrary = listOf(
        Track("/music/zoo1.mp3", "Star Song", 1, "Zoo", "Adams", "Children", TRACK_MS),
        Track("/music/animals3.mp3", "Quiet Time", 3, "Animals", "Adams", "Children", TRACK_MS),
        Track("/music/animals1.mp3", "Hello Sun", 1, "Animals", "Adams", "Children", TRACK_MS),
        Track("/music/animals2.mp3", "Red Ball Game", 2, "Animals", "Adams", "Folk", TRACK_MS),
        Track("/music/boats1.mp3", "Heart Beat", 1, "Boats", "Berg", "Folk", TRACK_MS),
        Track("/music/opera1.mp3", "Night Aria", 1, "Opera", "Cole", "Classical", TRACK_MS))

/** The app started on [tracks] as the start does it, with [genres] chosen. */
class TestApp(vararg genres: String, tracks: List<Track> = testLibrary, grantStorage: Boolean = true) {
    // The host must exist before init stores the genres.
    val host = Host(tracks, grantStorage)

    init {
        host.chooseGenres(*genres)
    }

    // Declared after init, so the genres are stored before the list launches; Kotlin runs
    // initializers in declaration order.
    val listController = host.launch()
    val list = listController.get() as AlbumListActivity

    fun shown() = StartApp.shown(list)

    fun clickRow(row: Int) = click(list.listView, row)

    /** Opens the album on [row] of the album list. */
    fun openAlbum(row: Int): TrackGridActivity {
        clickRow(row)
        return host.follow(list).get() as TrackGridActivity
    }

    fun click(view: AdapterView<*>, position: Int) {
        // A fresh row view is made for each click, so no layout pass is needed; the id equals the
        // position.
        view.performItemClick(view.adapter.getView(position, null, view), position, position.toLong())
        // Lets started activities and service intents be handled before the next check.
        host.idle()
    }
}

fun TrackGridActivity.grid(): GridView = findViewById(R.id.gridlist)

/**
 * Builds a new cell view, not the one on screen.
 */
fun TrackGridActivity.cell(position: Int): View = grid().adapter.getView(position, null, grid())

fun TrackGridActivity.titles() = (0 until grid().count).map { cell(it).findViewById<TextView>(R.id.tracktitle).text.toString() }

/** The name of the drawable that each track's icon was made from. */
fun TrackGridActivity.icons() = (0 until grid().count).map {
    // createdFromResId names the drawable resource the icon was decoded from.
    resources.getResourceEntryName(shadowOf(cell(it).findViewById<ImageView>(R.id.trackcover).drawable).createdFromResId)
}
