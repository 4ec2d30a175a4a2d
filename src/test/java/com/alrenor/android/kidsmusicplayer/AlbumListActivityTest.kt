/*
 * Drives AlbumListActivity on testLibrary through TestApp and checks the rows that StartApp.shown
 * reads, each as "album / artist" plus " (demo)" when the demo hint shows. Each test starts a
 * fresh app with its own genre choice. Later steps change the genres, tracks or preferences under
 * the running list and expect it to follow without a relaunch.
 */
package com.alrenor.android.kidsmusicplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.preference.PreferenceManager
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Track

@RunWith(RobolectricTestRunner::class)
class AlbumListActivityTest {
    @Test
    fun listsTheAlbumsOfTheChosenGenresOnceEachByArtistThenAlbum() {
        val app = TestApp("Children", "Folk")
        assertEquals(listOf("Animals / Adams", "Zoo / Adams", "Boats / Berg (demo)"), app.shown())
        // testLibrary gives no album art, so the cover is expected to come from one of the
        // trackicon drawables.
        val row = app.list.listAdapter.getView(0, null, app.list.listView)
        assertTrue(app.list.resources.getResourceEntryName(
                shadowOf(row.findViewById<ImageView>(R.id.albumcover).drawable).createdFromResId).startsWith("trackicon"))
    }

    @Test
    fun followsGenresNightModeAndTheMediaScanner() {
        val app = TestApp("Classical")
        assertEquals(listOf("Opera / Cole"), app.shown())
        app.host.chooseGenres("Folk")
        // With two rows only, Boats stays within the first two and shows no demo hint.
        assertEquals(listOf("Animals / Adams", "Boats / Berg"), app.shown())

        // The new track reaches the list only after the scanner-finished broadcast; Abel sorts
        // before Adams, so Autumn takes the top row and pushes Boats to third, where the hint
        // appears.
        app.host.addTracks(listOf(Track("/music/new1.mp3", "Rain Song", 1, "Autumn", "Abel", "Folk", TRACK_MS)))
        app.list.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard/Music")))
        app.host.idle()
        assertEquals(listOf("Autumn / Abel", "Animals / Adams", "Boats / Berg (demo)"), app.shown())

        // commit writes at once, and the running list is expected to switch its background and
        // title colours to the night ones.
        PreferenceManager.getDefaultSharedPreferences(app.list).edit().putBoolean("nightmode", true).commit()
        assertEquals(app.list.getColor(R.color.background_night),
                (app.list.findViewById<View>(R.id.list_layout).background as ColorDrawable).color)
        val row = app.list.listAdapter.getView(0, null, app.list.listView)
        assertEquals(app.list.getColor(R.color.albumtitle_night), row.findViewById<TextView>(R.id.albumtitle).currentTextColor)
    }

    @Test
    fun welcomesWithNoMusicOrNoGenreAndAsksForTheStoragePermission() {
        // An empty library shows the no-music welcome text, and tapping the welcome gives the help
        // toast.
        val empty = TestApp("Children", tracks = listOf())
        assertEquals(listOf(empty.list.getString(R.string.welcome_nomusic)), empty.shown())
        empty.list.findViewById<View>(R.id.welcome).performClick()
        assertEquals(empty.list.getString(R.string.help_nomusic), ShadowToast.getTextOfLatestToast())

        // TestApp() with no genres stores an empty genre string, which counts as no genre chosen.
        assertEquals(listOf(empty.list.getString(R.string.welcome_genres)), TestApp().shown())

        // With the permission denied, the list asks for it at launch, and a denied answer is met
        // with a toast.
        val refused = TestApp("Children", grantStorage = false)
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(refused.list).lastRequestedPermission.requestedPermissions[0])
        refused.list.onRequestPermissionsResult(shadowOf(refused.list).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(refused.list.getString(R.string.no_permission_to_read_external_storage), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensTheFirstTwoAlbumsOnlyAndTheNagScreenForTheRest() {
        val app = TestApp("Children", "Folk", "Classical")
        // Rows past the second are demo rows: their cover drops to alpha 63 of 255, their title
        // takes the faded colour, and tapping one opens the nag screen instead of the album.
        assertEquals(listOf("Animals / Adams", "Zoo / Adams", "Boats / Berg (demo)", "Opera / Cole (demo)"), app.shown())
        for (row in 0..3) {
            val view = app.list.listAdapter.getView(row, null, app.list.listView)
            assertEquals(if (row < 2) 255 else 63, view.findViewById<ImageView>(R.id.albumcover).imageAlpha)
            assertEquals(app.list.getColor(if (row < 2) R.color.albumtitle else R.color.albumtitle_faded),
                    view.findViewById<TextView>(R.id.albumtitle).currentTextColor)
        }
        for (row in 2..3) {
            app.clickRow(row)
            val nag = app.host.follow(app.list).get() as NagScreenActivity
            // Html.fromHtml strips the markup from the message so that it matches the bubble's
            // plain text.
            assertEquals(Html.fromHtml(app.list.getString(R.string.demo_toast_message)).toString(),
                    nag.findViewById<TextView>(R.id.speechbubble).text.toString())
        }
        assertEquals("Zoo", app.openAlbum(1).findViewById<TextView>(R.id.albumbar_album).text)
    }
}
