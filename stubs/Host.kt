/*
 * The host's part of Android that Robolectric leaves undone, shared by the start and the tests: it
 * serves the media store stand-in, grants the storage permission, registers each track's media
 * info for Robolectric's MediaPlayer shadow, opens the activities that the app starts, and hands
 * the intents started for MusicPlayerService to that service, creating it anew after it stopped
 * itself, as Android would.
 */
package stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import com.alrenor.android.kidsmusicplayer.AlbumListActivity
import com.alrenor.android.kidsmusicplayer.MusicPlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.time.Duration

class Host(tracks: List<Track>, grantStorage: Boolean = true) {
    val application: Application = RuntimeEnvironment.getApplication()
    private val mediaStore: MediaStoreProvider = Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media").get()
    var service: ServiceController<MusicPlayerService>? = null
        private set

    init {
        // Time passes only when asked, as playback needs, not with each animation frame
        ShadowChoreographer.setPaused(true)
        addTracks(tracks)
        if (grantStorage) {
            shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    fun addTracks(tracks: List<Track>) {
        mediaStore.add(tracks)
        for (t in tracks) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.path), ShadowMediaPlayer.MediaInfo(t.duration, 0))
        }
    }

    /** Stores the genre choice as the settings screen does. */
    fun chooseGenres(vararg genres: String) {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(AlbumListActivity.KEY_SHARED_PREFERENCE_GENRELIST, genres.joinToString(AlbumListActivity.KEY_GENRE_SEPARATOR)).commit()
    }

    /** Launches the activity that the manifest's launcher intent names. */
    fun launch(): ActivityController<Activity> = open(application.packageManager.getLaunchIntentForPackage(application.packageName)!!)

    /** Opens the activity that [from] started last. */
    fun follow(from: Activity): ActivityController<Activity> = open(shadowOf(from).nextStartedActivity)

    /** Turns the screen: the activity is made anew, and its new window is drawn at once. */
    fun rotate(controller: ActivityController<Activity>) {
        ShadowChoreographer.setPaused(false)
        idle()
        controller.recreate()
        ShadowChoreographer.setPaused(true)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): ActivityController<Activity> {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        idle()
        return controller
    }

    /**
     * Lets [ms] of time pass, at least one frame, frame by frame as a screen is drawn. Hands each
     * started service intent on, and lets another frame pass for what that sends.
     */
    fun idle(ms: Long = 0) {
        var left = ms
        do {
            val frame = ShadowChoreographer.getFrameDelay()
            shadowOf(Looper.getMainLooper()).idleFor(frame)
            left -= frame.toMillis()
            if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                service!!.destroy()
                service = null
            }
            var handedOn = false
            while (true) {
                val intent = shadowOf(application).nextStartedService ?: break
                // Every start command gets startId 0 here, unlike Android, which counts start ids
                // up from 1 for each running service.
                service = (service ?: Robolectric.buildService(MusicPlayerService::class.java).create())
                        .withIntent(intent).startCommand(0, 0)
                handedOn = true
            }
        } while (left > 0 || handedOn)
    }
}
