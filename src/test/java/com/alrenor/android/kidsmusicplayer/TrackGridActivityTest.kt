/*
 * Opens album grids through TestApp and checks which tracks they list, in what order, with which
 * icons and in which display style. The icon checks read the name of the drawable that each cell's
 * image was made from.
 */
package com.alrenor.android.kidsmusicplayer

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Track

@RunWith(RobolectricTestRunner::class)
class TrackGridActivityTest {
    @Test
    fun showsTheAlbumsTracksOfTheChosenGenresInTrackOrderWithIconsFromTheirTitles() {
        val app = TestApp("Children", "Folk")
        var grid = app.openAlbum(0)
        // The grid follows track numbers rather than the order of testLibrary, and it keeps the
        // Folk track while Folk is chosen.
        assertEquals(listOf("Hello Sun", "Red Ball Game", "Quiet Time"), grid.titles())
        val icons = grid.icons()
        assertEquals("trackicon0", icons[0])
        // Two icons are allowed for Red Ball Game, so the pick between them is not fixed; the
        // three tracks still get three different icons.
        assertTrue(icons[1] in listOf("trackicon4", "trackicon5"))
        assertEquals(3, icons.toSet().size)

        grid.findViewById<View>(R.id.albumbar).performClick()
        // Tapping the album bar finishes the grid.
        assertTrue(grid.isFinishing)

        app.host.chooseGenres("Children")
        grid = app.openAlbum(0)
        // With Folk no longer chosen, Red Ball Game drops out of the reopened grid.
        assertEquals(listOf("Hello Sun", "Quiet Time"), grid.titles())
    }

    @Test
    fun opensEmptyWithoutTheStoragePermission() {
        val app = TestApp("Children", "Folk", grantStorage = false)
        // Started directly with albumID 1; without the storage permission, the grid lists nothing.
        val grid = Robolectric.buildActivity(TrackGridActivity::class.java,
                Intent(app.list, TrackGridActivity::class.java).putExtra("albumID", 1)).setup().get()
        assertEquals(0, grid.grid().count)
    }

    @Test
    fun keepsItsIconsAcrossARotation() {
        val app = TestApp("Children", "Folk")
        app.clickRow(0)
        val controller = app.host.follow(app.list)
        val icons = (controller.get() as TrackGridActivity).icons()
        // Whatever icons were picked before the turn, the remade activity is expected to show the
        // same ones.
        app.host.rotate(controller)
        assertEquals(icons, (controller.get() as TrackGridActivity).icons())
    }

    @Test
    fun showsTheThreeDisplayStylesAndNightMode() {
        val app = TestApp("Children", "Folk")
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.list)
        // Style "2" shows the track number beside the cover; style "3" below hides both and shows
        // the big number instead.
        prefs.edit().putString("trackdisplaystyle", "2").commit()
        var cell = app.openAlbum(0).cell(1)
        assertEquals("2", cell.findViewById<TextView>(R.id.tracknumber).text)
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.tracknumber).visibility)
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.trackcover).visibility)

        prefs.edit().putString("trackdisplaystyle", "3").putBoolean("nightmode", true).commit()
        val grid = app.openAlbum(0)
        cell = grid.cell(1)
        assertEquals("2", cell.findViewById<TextView>(R.id.bigtracknumber).text)
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.bigtracknumber).visibility)
        assertEquals(View.GONE, cell.findViewById<View>(R.id.trackcover).visibility)
        assertEquals(View.GONE, cell.findViewById<View>(R.id.tracknumber).visibility)
        assertEquals(grid.getColor(R.color.tracktitle_night), cell.findViewById<TextView>(R.id.tracktitle).currentTextColor)
        // Night mode swaps in the night variants of the title colour, the striped background and
        // the back arrow.
        assertEquals(R.drawable.stripedbackground_night, shadowOf(grid.grid().background).createdFromResId)
        assertEquals(R.drawable.backarrow_night, shadowOf(grid.findViewById<ImageView>(R.id.backarrow).drawable).createdFromResId)
    }

    @Test
    fun givesMatchedIconsFirstAndNoIconTwiceInABlockOfNumberOfIcons() {
        // Fourteen tracks: twelve fill the first block of number_of_icons, and Sun Again and Star
        // D start the second.
        val titles = listOf("Sun One", "Star A", "Star B", "Star C") + (5..12).map { "Track $it" } + listOf("Sun Again", "Star D")
        val app = TestApp("Children", tracks = titles.mapIndexed { i, title ->
            Track("/music/long$i.mp3", title, i + 1, "Long", "Adams", "Children", TRACK_MS)
        })
        val icons = app.openAlbum(0).icons()
        val blockSize = RuntimeEnvironment.getApplication().resources.getInteger(R.integer.number_of_icons)
        assertEquals(12, blockSize)
        assertEquals(12, icons.take(12).toSet().size)
        // Star A and Star B take the two icons expected for star titles, so Star C gets some other
        // icon, because an icon cannot come twice in one block.
        assertEquals(setOf("trackicon2", "trackicon11"), icons.subList(1, 3).toSet())
        // The new block lets trackicon0 come again for Sun Again at position 12.
        assertEquals(listOf("trackicon0", "trackicon0"), listOf(icons[0], icons[12]))
        assertTrue(icons[13] in listOf("trackicon2", "trackicon11"))
    }
}
