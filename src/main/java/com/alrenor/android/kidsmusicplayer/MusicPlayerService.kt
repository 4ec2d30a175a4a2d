/*
 * Plays one album's track list in the background through a single MediaPlayer and reports each
 * change of state by broadcast. Commands arrive as intents in onStartCommand and go to the play,
 * pause, resume and stop methods. When a track completes, the listener moves to the next 1-based
 * position and plays it, unless the "singletrack" preference ends playback. currentAlbumID and
 * currentPlayListPos are the shared state, with 0 meaning no track is loaded, and they decide
 * which broadcasts carry a track identity. onCreate must run before any command, because every
 * method dereferences player with !!.
 */
package com.alrenor.android.kidsmusicplayer

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.os.IBinder
import android.preference.PreferenceManager

import java.io.IOException

class MusicPlayerService : Service() {
    private var player: MediaPlayer? = null
    /**
     * Zero means no album is loaded; pauseTrack, resumeTrack, stopTrack and the query reply test
     * this value together with the playlist position.
     */
    private var currentAlbumID = 0
    private var currentPlayListPos = 0
    private var currentTrackList: Array<String?>?=null
    /**
     * Set only by pauseTrack and cleared when a track starts, resumes or stops; ACTION_QUERY reads
     * it to tell pausing apart from playing.
     */
    private var isPausing = false
    private var noisyReceiver: BroadcastReceiver? = null
    /**
     * Sends STOPPEDTRACK only if a track is loaded, then always sends STOPPEDPLAYBACK, returns the
     * player to idle and stops the service.
     */
    fun stopTrack() {
        if (currentAlbumID != 0 && currentPlayListPos != 0) {
            val notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDTRACK")
            notifyIntent.putExtra("albumID", currentAlbumID)
            notifyIntent.putExtra("playListPos", currentPlayListPos)
            sendBroadcast(notifyIntent)
            currentAlbumID = 0
            currentPlayListPos = 0
        }
        val notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDPLAYBACK")
        sendBroadcast(notifyIntent)
        player!!.reset()
        isPausing = false
        stopSelf()
    }

    /**
     * Does nothing when no track is loaded, so a pause before any play sends no broadcast and
     * leaves the player untouched.
     */
    private fun pauseTrack() {
        if (currentAlbumID != 0 && currentPlayListPos != 0) {
            val notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSEDTRACK")
            notifyIntent.putExtra("albumID", currentAlbumID)
            notifyIntent.putExtra("playListPos", currentPlayListPos)
            sendBroadcast(notifyIntent)
            player!!.pause()
            isPausing = true
        }
    }

    private fun resumeTrack() {
        if (currentAlbumID != 0 && currentPlayListPos != 0) {
            val notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_RESUMEDTRACK")
            notifyIntent.putExtra("albumID", currentAlbumID)
            notifyIntent.putExtra("playListPos", currentPlayListPos)
            sendBroadcast(notifyIntent)
            // Calls start() on the same prepared player, so playback continues from the point
            // where it was paused.
            player!!.start()
            isPausing = false
        }
    }

    fun playTrack() {
        // An album ID of 0 makes the call do nothing, so an ACTION_PLAY intent without an albumID
        // extra (default 0) plays nothing.
        if (currentAlbumID != 0) {
            // Positions are 1-based, so size+1 is the first position past the end. Reaching it,
            // after the last track completes, stops playback, as does a position of 0. Such a
            // position names no track, so no STOPPEDTRACK is sent for it.
            if (currentPlayListPos < 1 || currentPlayListPos > currentTrackList!!.size) {
                currentPlayListPos = 0
                stopTrack()
            } else {
                // reset() returns the player to idle, so setDataSource is accepted whatever state
                // the previous track left it in.
                player!!.reset()
                // A track that can't be read or prepared ends playback instead of being started.
                try {
                    // playlist positions are 1-based
                    player!!.setDataSource(currentTrackList!![currentPlayListPos-1])
                    player!!.prepare()
                } catch (e: IOException) {
                    stopTrack()
                    return
                }
                player!!.start()
                isPausing = false
                // STARTEDTRACK is sent only after start() succeeds, so a file that fails to
                // prepare is announced only by STOPPEDPLAYBACK.
                val notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_STARTEDTRACK")
                notifyIntent.putExtra("albumID", currentAlbumID)
                notifyIntent.putExtra("playListPos", currentPlayListPos)
                sendBroadcast(notifyIntent)
            }
        }
    }

    /**
     * Asking again for the loaded pair resumes instead of restarting: album 3 at position 2, while
     * album 3 at position 2 is paused, continues it. Any other pair first sends STOPPEDTRACK for
     * the old track, then loads and plays the new one.
     */
    private fun playTrack(startAlbumID: Int, startPlayListPos: Int, startTrackList: Array<String?>) {
        if (currentAlbumID == startAlbumID && currentPlayListPos == startPlayListPos) {
            currentTrackList = startTrackList
            resumeTrack()
        } else {
            if (currentAlbumID != 0 && currentPlayListPos != 0) {
                val notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDTRACK")
                notifyIntent.putExtra("albumID", currentAlbumID)
                notifyIntent.putExtra("playListPos", currentPlayListPos)
                sendBroadcast(notifyIntent)
            }
            currentAlbumID = startAlbumID
            currentPlayListPos = startPlayListPos
            currentTrackList = startTrackList
            playTrack()
        }
    }

    override fun onCreate() {
        super.onCreate()
        player = MediaPlayer()
        player!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        // The single player is reused for every track, and the completion listener drives the
        // advance through the list.
        player!!.setOnCompletionListener(CompletionListener())
        noisyReceiver = NoisyReceiver()
        // Registered for the whole life of the service and unregistered in onDestroy.
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        currentAlbumID = 0
        currentPlayListPos = 0
    }

    override fun onDestroy() {
        unregisterReceiver(noisyReceiver)
        player!!.release()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent, which the system passes when it restarts a sticky service, matches no
        // branch, so only START_STICKY is returned.
        when (intent?.action) {
            "com.alrenor.android.kidsmusicplayerfree.ACTION_PLAY" -> {
                val startAlbumID = intent.getIntExtra("albumID", 0)
                val startPlayListPos = intent.getIntExtra("playListPos", 0)
                val startTrackList = intent.getStringArrayExtra("trackList")
                playTrack(startAlbumID, startPlayListPos, startTrackList)
            }
            "com.alrenor.android.kidsmusicplayerfree.ACTION_STOP" -> stopTrack()
            "com.alrenor.android.kidsmusicplayerfree.ACTION_RESUME" -> resumeTrack()
            "com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSE" -> pauseTrack()
            "com.alrenor.android.kidsmusicplayerfree.ACTION_QUERY" -> {
                // While a track is loaded, replies with PAUSINGTRACK or PLAYINGTRACK, otherwise
                // with STOPPEDPLAYBACK; every reply carries the current albumID and playListPos.
                val notifyIntent: Intent
                if (currentAlbumID != 0 && currentPlayListPos != 0) {
                    if (isPausing) {
                        notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSINGTRACK")
                    } else {
                        notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_PLAYINGTRACK")
                    }
                } else {
                    notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDPLAYBACK")
                    notifyIntent.putExtra("notrunning", currentAlbumID)
                }
                notifyIntent.putExtra("albumID", currentAlbumID)
                notifyIntent.putExtra("playListPos", currentPlayListPos)
                sendBroadcast(notifyIntent)
            }
        }
        return START_STICKY
    }

    /**
     * Returning null means clients can only start this service with intents, not bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private inner class CompletionListener : OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer) {
            // STOPPEDTRACK for the finished track is sent before the decision to stop or advance.
            var notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDTRACK")
            notifyIntent.putExtra("albumID", currentAlbumID)
            notifyIntent.putExtra("playListPos", currentPlayListPos)
            sendBroadcast(notifyIntent)
            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // With singletrack on, this does what stopTrack does, but the IDs are cleared without
            // a second STOPPEDTRACK, because one was just sent.
            if (prefs.getBoolean("singletrack", false)) {
                currentAlbumID = 0
                currentPlayListPos = 0
                notifyIntent = Intent("com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDPLAYBACK")
                sendBroadcast(notifyIntent)
                player!!.reset()
                isPausing = false
                stopSelf()
            } else {
                // The position is advanced in place, so if the next file fails to load, playTrack
                // ends playback rather than skipping on to the track after it.
                currentPlayListPos++
                playTrack()
            }
        }
    }

    private inner class NoisyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Calls stopTrack, so unplugging headphones ends playback and stops the service rather
            // than pausing.
            stopTrack()
        }
    }
}
