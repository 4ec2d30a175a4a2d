/*
 * Tests MusicPlayerService through the grid of Animals, opened fresh for each test with Children
 * and Folk chosen, so its cells are Hello Sun, Red Ball Game and Quiet Time. Host.idle lets
 * playback time pass and hands started service intents on. app.host.service turns null once the
 * service has stopped itself. The broadcasts that the service sends are read back through
 * events().
 */
package com.alrenor.android.kidsmusicplayer

import android.content.Intent
import android.media.AudioManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MusicPlayerServiceTest {
    private val app = TestApp("Children", "Folk")
    private val grid = app.openAlbum(0)

    /** The playing events sent since the last call, as "ACTION position". */
    private var seen = 0
    /**
     * Skips the broadcasts already counted in seen and advances it, so each call returns only what
     * was sent since the last one; a missing playListPos reads as 0. For example, an action ending
     * in ACTION_STARTEDTRACK with playListPos 2 gives "STARTEDTRACK 2".
     */
    private fun events(): List<String> {
        val sent = shadowOf(app.host.application).broadcastIntents
        return sent.drop(seen).also { seen = sent.size }
                .filter { it.action!!.contains("TRACK") || it.action!!.endsWith("PLAYBACK") }
                .map { it.action!!.substringAfter("ACTION_") + " " + it.getIntExtra("playListPos", 0) }
    }

    private fun visible(id: Int) = grid.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun playsFromTheTappedTrackToTheEndOfTheAlbum() {
        // Discards what opening the grid sent, so the next check sees only the tap, which for the
        // second cell reports position 2.
        events()
        app.click(grid.grid(), 1)
        assertEquals(listOf("STARTEDTRACK 2"), events())
        app.host.idle(1000)
        assertEquals(true, visible(R.id.controlbar))
        assertEquals("Red Ball Game", grid.findViewById<TextView>(R.id.controlbar_tracktitle).text)
        // After one track length, the track ends and the next one starts without a tap.
        app.host.idle(TRACK_MS.toLong())
        assertEquals(listOf("STOPPEDTRACK 2", "STARTEDTRACK 3"), events())
        assertEquals("Quiet Time", grid.findViewById<TextView>(R.id.controlbar_tracktitle).text)
        app.host.idle(TRACK_MS.toLong())
        // After the last track, the service stops itself and the grid hides its control bar.
        assertEquals("STOPPEDPLAYBACK 0", events().last())
        assertNull(app.host.service)
        assertEquals(false, visible(R.id.controlbar))
    }

    @Test
    fun pausesResumesAndShowsTheStateToAReopenedGrid() {
        app.click(grid.grid(), 0)
        grid.findViewById<View>(R.id.pausebutton).performClick()
        app.host.idle(5000)
        assertEquals(true, visible(R.id.playbutton))
        assertEquals(false, visible(R.id.pausebutton))

        events()
        val again = app.openAlbum(0)
        // A reopened grid learns the paused state from the service; the events are compared as a
        // set, so repeats of the event do not fail the check.
        assertEquals(setOf("PAUSINGTRACK 1"), events().toSet())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.controlbar).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.playbutton).visibility)
        assertEquals("Hello Sun", again.findViewById<TextView>(R.id.controlbar_tracktitle).text)

        // Tapping the paused track again resumes it
        app.click(grid.grid(), 0)
        assertEquals(listOf("RESUMEDTRACK 1"), events())
        grid.findViewById<View>(R.id.pausebutton).performClick()
        grid.findViewById<View>(R.id.playbutton).performClick()
        app.host.idle()
        assertEquals(listOf("PAUSEDTRACK 1", "RESUMEDTRACK 1"), events())
        assertEquals(true, visible(R.id.pausebutton))
        // The resumed track still runs to its end and hands on to the next one.
        app.host.idle(TRACK_MS.toLong())
        assertEquals(listOf("STOPPEDTRACK 1", "STARTEDTRACK 2"), events())
    }

    @Test
    fun stopsAfterOneTrackWithSingleTrackSet() {
        // With singletrack set, the end of the first track ends playback too.
        PreferenceManager.getDefaultSharedPreferences(grid).edit().putBoolean("singletrack", true).commit()
        app.click(grid.grid(), 0)
        events()
        app.host.idle(TRACK_MS.toLong())
        assertEquals(listOf("STOPPEDTRACK 1", "STOPPEDPLAYBACK 0"), events())
        assertNull(app.host.service)
    }

    @Test
    fun endsPlaybackForNoPositionAndForATrackThatCannotBeRead() {
        events()
        // No playListPos extra is given, so no track starts and the service ends at once.
        grid.startService(Intent(grid, MusicPlayerService::class.java)
                .setAction("com.alrenor.android.kidsmusicplayerfree.ACTION_PLAY").putExtra("albumID", 1)
                .putExtra("trackList", arrayOf("/music/animals1.mp3")))
        app.host.idle()
        assertEquals(listOf("STOPPEDPLAYBACK 0"), events())
        assertNull(app.host.service)

        // Makes the MediaPlayer shadow throw for animals2, the second cell's file, so starting it
        // fails and playback ends.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/animals2.mp3"), IOException("missing"))
        app.click(grid.grid(), 1)
        assertEquals(listOf("STOPPEDTRACK 2", "STOPPEDPLAYBACK 0"), events())
        assertNull(app.host.service)
    }

    @Test
    fun stopsOnReturnToTheAlbumListAndWhenTheOutputBecomesNoisy() {
        app.click(grid.grid(), 0)
        assertNotNull(app.host.service)
        // Pausing and resuming the album list stands for returning to it, which stops the service.
        app.listController.pause().resume()
        app.host.idle()
        assertNull(app.host.service)

        app.click(grid.grid(), 0)
        assertNotNull(app.host.service)
        // The noisy-output broadcast, which Android sends when the audio output is about to switch
        // to the speaker, also stops it.
        grid.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        app.host.idle()
        assertNull(app.host.service)
    }
}
