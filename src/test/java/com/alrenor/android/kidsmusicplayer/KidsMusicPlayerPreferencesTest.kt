/*
 * Opens the settings screen from the album list's menu and drives its genre dialog and night-mode
 * switch. The test checks what lands in shared preferences and that the still-running album list
 * follows each change.
 */
package com.alrenor.android.kidsmusicplayer

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KidsMusicPlayerPreferencesTest {
    @Test
    fun choosesGenresAndNightModeForTheAlbumList() {
        val app = TestApp()
        shadowOf(app.list).clickMenuItem(R.id.menu_settings)
        val settings = app.host.follow(app.list).get() as KidsMusicPlayerPreferences

        // The genres that the media store holds, in its order; tap Classical and Folk
        app.click(settings.listView, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Children", "Classical", "Folk"), (0 until dialog.listView.count).map { dialog.listView.adapter.getItem(it) })
        // Folk is tapped before Classical, yet the stored string below lists Classical first, in
        // the dialog's order.
        app.click(dialog.listView, 2)
        app.click(dialog.listView, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.host.idle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.list)
        assertEquals("Classical${AlbumListActivity.KEY_GENRE_SEPARATOR}Folk", prefs.getString("genres", null))
        // Zoo has only Children tracks and drops out; Opera, now third, is a demo row.
        assertEquals(listOf("Animals / Adams", "Boats / Berg", "Opera / Cole (demo)"), app.shown())

        app.click(settings.listView, 0)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // Unticking both leaves an empty choice, which brings back the pick-genres welcome.
        app.click(again.listView, 1)
        app.click(again.listView, 2)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.host.idle()
        assertEquals(listOf(app.list.getString(R.string.welcome_genres)), app.shown())

        // The second setting is expected to be the night-mode switch; one tap turns it on, and the
        // list takes the night background.
        app.click(settings.listView, 1)
        assertEquals(true, prefs.getBoolean("nightmode", false))
        assertEquals(app.list.getColor(R.color.background_night),
                (app.list.findViewById<View>(R.id.list_layout).background as ColorDrawable).color)
    }
}
