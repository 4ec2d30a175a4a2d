/*
 * Shows the device's music albums as a list of colored boxes with covers, limited to albums whose
 * tracks belong to the genres stored in shared preferences. rescanAlbums does the main work: it
 * checks the storage permission, queries the media store genre by genre to collect album ids,
 * opens one album cursor, fills parallel arrays of box colors and icons by cursor position, and
 * swaps that cursor into AlbumCursorAdapter, whose getView reads those arrays. onCreate must
 * create the adapter and set the content view before the first rescan, because rescanAlbums
 * dereferences the adapter and looks up the welcome view. Rescans run again on resume, after a
 * permission result, on genre or night-mode preference changes, and when the media scanner
 * finishes. Tapping one of the first two albums opens TrackGridActivity with that album's data,
 * and later rows open NagScreenActivity.
 */
package com.alrenor.android.kidsmusicplayer

import android.Manifest
import android.app.ListActivity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import java.util.HashSet
import java.util.Random

class AlbumListActivity : ListActivity() {

    // =============================================================================================
    // Member variables
    // =============================================================================================
    private var cursoradapter: SimpleCursorAdapter? = null
    /**
     * Current album cursor, in the column order given by the INDEX_ constants. It stays null when
     * no music or no matching album is found, and the adapter then receives a null cursor and
     * shows no rows.
     */
    private var cursor: Cursor? = null
    /**
     * Registered in onCreate and unregistered in onDestroy, so it is only active while the
     * activity exists.
     */
    private var mediascannerBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Kept in a field because the listener is unregistered in onDestroy, and unregistering needs
     * the same instance that was registered.
     */
    private var prefListener: PreferencesChangeListener? = null
    /**
     * Read in onCreate and refreshed by the preference listener. rescanAlbums and getView read it
     * to pick night or day colors and drawables.
     */
    private var prefNightMode = false
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100
    /**
     * iconList, iconURIList, iconIdList and boxColorList are parallel arrays indexed by album
     * cursor position. rescanAlbums rebuilds all four with the album count, and getView reads them
     * by list position, so they must stay in step with the cursor the adapter holds.
     */
    private var iconList = arrayOf<Any?>()
    private var iconURIList = arrayOf<String?>()
    /**
     * Drawable resource id of the generated icon, or -1 when the album has its own art path in
     * iconURIList.
     */
    private var iconIdList = intArrayOf()
    private var boxColorList = intArrayOf()
    /**
     * Only positions 0 and 1 open an album. Every position from 2 on opens NagScreenActivity,
     * which matches the faded demo rows drawn by getView.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        if (position >= 2) {

            // Free app: display Nag screen
            startActivity(Intent(this, NagScreenActivity::class.java))
        } else if (cursor?.moveToPosition(position) ?: false) {
            // Drops the cached drawables while keeping the array length. getView then falls back
            // to iconIdList or iconURIList for these rows.
            iconList = arrayOfNulls(iconList.size)
            val intent = Intent(this, TrackGridActivity::class.java)
            intent.putExtra("albumID", cursor!!.getInt(INDEX_ALBUM_ID))
            intent.putExtra("albumTitle", cursor!!.getString(INDEX_ALBUM_TITLE))
            intent.putExtra("albumArtist", cursor!!.getString(INDEX_ALBUM_ARTIST))
            intent.putExtra("albumArt", cursor!!.getString(INDEX_ALBUMART))
            // The icon id and box color come from the arrays at the cursor's current row, which
            // equals the tapped position after moveToPosition.
            intent.putExtra("albumIcon", iconIdList[cursor!!.position])
            intent.putExtra("albumColor", boxColorList[cursor!!.position])
            startActivity(intent)
        }
    }

    /**
     * Handles the request made in rescanAlbums. A grant rescans immediately, so the list fills
     * without leaving the screen. Any other outcome shows a toast, including an empty grantResults
     * array when the request is cancelled.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                rescanAlbums()
            } else {
                Toast.makeText(this, R.string.no_permission_to_read_external_storage, Toast.LENGTH_LONG).show()
            }
            return
        }
    }

    /**
     * Called during onCreate and onResume. It opens a new cursor and rebuilds the list of albums
     * to be displayed.
     */
    private fun rescanAlbums() {
        // Preferences are read on every call, so a changed genre list is picked up by the next
        // rescan.
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A set, so an album whose tracks fall in several selected genres is listed only once.
        val albums: MutableSet<Int> = HashSet()
        val genreList = prefs.getString(KEY_SHARED_PREFERENCE_GENRELIST, "")
        // Genres are stored as one string joined by KEY_GENRE_SEPARATOR. For example,
        // "Pop//////Rock" yields two names. The default "" splits to a single empty string that
        // dropLastWhile removes, leaving an empty array, so no genre queries run and no albums are
        // listed.
        val genres = genreList!!.split(KEY_GENRE_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Cleared first so every path that finds nothing hands a null cursor to the adapter at the
        // end.
        cursor = null
        // Cursor used only to check whether any music is available at all
        var musicCursor: Cursor? = null
        // Without the permission, musicCursor stays null, which the check below treats as "no
        // music".
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // Open list of all music titles from external file directory
            musicCursor = managedQuery(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Media._ID),
                    MediaStore.Audio.Media.IS_MUSIC + " != ?",
                    arrayOf("0"),
                    null)
        } else {
            // Permission to read the external file-store was not granted by the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // A toast is shown instead of a request when the system reports that a rationale
                // should be shown, which happens after an earlier denial. On API levels below
                // JELLY_BEAN neither branch does anything, and the list stays empty.
                Toast.makeText(this, R.string.no_permission_to_read_external_storage, Toast.LENGTH_LONG).show()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            }
        }
        // Only the row count is needed, so the cursor is closed right after this check.
        val nomusic = musicCursor == null || musicCursor.count == 0
        if (musicCursor != null) {

            // Close current cursor to be able to open a new one
            stopManagingCursor(musicCursor)
            musicCursor.close()
        }
        val welcome = findViewById<View>(R.id.welcome)
        if (nomusic) {

            // No albums could be found, display hint
            welcome.setOnClickListener(NoMediaClickListener())
            welcome.visibility = View.VISIBLE
            // Replaces the speech-bubble text with the no-music hint. Tapping the welcome view
            // then shows help_nomusic as a toast.
            findViewById<TextView>(R.id.speechbubble).text = resources.getString(R.string.welcome_nomusic)
        } else {
            // Removes the no-music click handler that an earlier rescan may have set.
            welcome.setOnClickListener(null)
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && genres.size > 0) {

                // Loop through all genres, and include all albums of each genre
                for (item in genres) {
                    // Looks up the genre row by exact name. Only the first matching row's id is
                    // used below.
                    val genreCursor = managedQuery(
                            MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.Audio.Genres._ID),
                            MediaStore.Audio.GenresColumns.NAME + "= ?",
                            arrayOf(item),
                            null)
                    if (genreCursor != null) {
                        if (genreCursor.count == 0) {

                            // Close current cursor to be able to open a new one
                            stopManagingCursor(genreCursor)
                            genreCursor.close()
                        } else {
                            genreCursor.moveToFirst()
                            // The members URI lists the tracks of this one genre, and its album
                            // ids are collected next.
                            val uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreCursor.getInt(INDEX_GENRE_ID).toLong())

                            // Close current cursor to be able to open a new one
                            stopManagingCursor(genreCursor)
                            genreCursor.close()
                            // "distinct" in the projection removes duplicate album ids within one
                            // genre, while the set above removes duplicates across genres.
                            val albumCursor = managedQuery(
                                    uri,
                                    arrayOf("distinct " + MediaStore.Audio.Media.ALBUM_ID),
                                    null,
                                    null,
                                    null)

                            // Loop through all titles of this genre and include all albums only once
                            albumCursor.moveToFirst()
                            while (!albumCursor.isAfterLast) {
                                albums.add(albumCursor.getInt(0))
                                albumCursor.moveToNext()
                            }
                            stopManagingCursor(albumCursor)
                            albumCursor.close()
                        }
                    }
                }
            }
            var albumCount = 0
            if (albums.size > 0) {

                // Open a new cursor to include all albums that belong to the selected genres
                cursor = managedQuery(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        arrayOf(
                                MediaStore.Audio.Albums._ID,
                                MediaStore.Audio.Albums.ALBUM,
                                MediaStore.Audio.Albums.ARTIST,
                                MediaStore.Audio.Albums.ALBUM_ART),
                        MediaStore.Audio.Albums._ID + " in (" + TextUtils.join(",", albums.toTypedArray()) + ")",
                        null,
                        MediaStore.Audio.Albums.ARTIST + "," + MediaStore.Audio.Albums.ALBUM
                )
                val icons = resources.getInteger(R.integer.number_of_icons)
                albumCount = cursor!!.count
                // A count of 0 leaves the arrays from the previous scan in place. albumCount stays
                // 0 and the welcome view is shown.
                if (albumCount > 0) {
                    iconIdList = IntArray(albumCount)
                    iconList = arrayOfNulls(albumCount)
                    iconURIList = arrayOfNulls(albumCount)
                    boxColorList = IntArray(albumCount)

                    // Loop through each album and assign an album cover image and box color
                    cursor!!.moveToFirst()
                    // Each pass reads the current row and then advances at the end, so index i
                    // always matches cursor position i.
                    for (i in 0 until albumCount) {

                        // Create box and disk icon based on the hashcode
                        val key = Math.abs(("" + cursor!!.getString(INDEX_ALBUM_TITLE) + cursor!!.getString(INDEX_ALBUM_ARTIST)).hashCode())

                        // Assign a pseudo-random color to this box
                        val colorHSV = FloatArray(3)
                        if (prefNightMode) {
                            // The palette index is key modulo the palette size. For example, key
                            // 30 with 12 entries picks index 6.
                            Color.colorToHSV(albumColorsNight[key % albumColorsNight.size], colorHSV)
                        } else {
                            Color.colorToHSV(albumColors[key % albumColors.size], colorHSV)
                        }
                        // Scales HSV brightness by a factor in [0.8, 1.0). The Random is seeded
                        // with the key, so the factor is repeatable: a first float of 0.5 gives
                        // 0.9, darkening the box by 10%.
                        colorHSV[2] *= .8f + Random(key.toLong()).nextFloat() * .2f
                        boxColorList[i] = Color.HSVToColor(colorHSV)
                        if (cursor!!.getString(INDEX_ALBUMART) == null) {

                            // No disk icon included in this album, assign a disk-icon based on the hash key
                            iconIdList[i] = resources.getIdentifier("@drawable/trackicon" + key % icons, null, packageName)
                            // Drawables are preloaded only when optimizations are on and there are
                            // at most 100 albums. Otherwise getView loads them from the id or path
                            // for each row.
                            if (KidsMusicPlayerApp.USE_OPTIMIZATIONS && albumCount <= 100) {
                                iconList[i] = ContextCompat.getDrawable(this, iconIdList[i])
                            }
                        } else {
                            // -1 tells getView that this album has no generated icon and that it
                            // should use the art path.
                            iconIdList[i] = -1
                            iconURIList[i] = cursor!!.getString(INDEX_ALBUMART)
                            if (KidsMusicPlayerApp.USE_OPTIMIZATIONS && albumCount <= 100) {
                                iconList[i] = BitmapDrawable(resources, cursor!!.getString(INDEX_ALBUMART))
                            }
                        }
                        cursor!!.moveToNext()
                    }
                }
            }
            if (albumCount == 0) {

                // If no albums could be opened, display the hint dialog
                findViewById<View>(R.id.welcome).visibility = View.VISIBLE
            } else {
                // The first welcome-view lookup happens before this branch. Here it is only shown
                // or hidden according to whether any album was opened.
                findViewById<View>(R.id.welcome).visibility = View.GONE
            }
        }
        // cursoradapter must already exist, which is why onCreate creates the adapter before its
        // first call to updateLayout.
        val previousCursor = cursoradapter!!.cursor
        cursoradapter!!.changeCursor(cursor)
        if (previousCursor != null) {

            // Close the previous cursor, if any
            stopManagingCursor(previousCursor)
            // The replaced cursor is removed from the activity's cursor management before closing,
            // so the activity does not try to manage it later.
            previousCursor.close()
        }
    }

    /**
     * Applies the night or day background and rebuilds the list. It runs from onCreate and
     * whenever the night-mode preference changes.
     */
    private fun updateLayout() {
        var layout = findViewById<View?>(R.id.list_layout)
        if (layout != null) {
            if (prefNightMode) layout.setBackgroundResource(R.color.background_night) else  layout.setBackgroundResource(R.color.background)
        }

        // "Rescan" will also update the layout based on Night-mode
        rescanAlbums()
        // Setting the adapter to null and back makes the ListView rebuild its rows, so every
        // visible row is redrawn with the current night-mode colors.
        listAdapter = null
        listAdapter = cursoradapter
    }

    /**
     * Called when the activity is first created.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is read before the first rescan, so the first colors and drawables already
        // match the preference.
        super.onCreate(savedInstanceState)

        // Read preference settings
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        prefNightMode = prefs.getBoolean(KEY_SHARED_PREFERENCE_NIGHTMODE, false)
        var fromColumns: Array<String>
        var toComponents: IntArray
        // With optimizations on, the adapter does not bind album art itself. getView sets the
        // cover from the icon arrays instead.
        if (KidsMusicPlayerApp.USE_OPTIMIZATIONS) {
            fromColumns = arrayOf(
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST
            )
            toComponents = intArrayOf(R.id.albumtitle, R.id.albumartist)
        } else {
            fromColumns = arrayOf(
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_ART
            )
            toComponents = intArrayOf(R.id.albumtitle, R.id.albumartist, R.id.albumcover)
        }

        // Create new cursor adapter that will get filled in later
        cursoradapter = AlbumCursorAdapter(this, R.layout.albumlistdetails, null, fromColumns, toComponents)

        // Apply this cursor to this list view
        listAdapter = cursoradapter

        // Now inflate the list itself
        setContentView(R.layout.albumlist)
        // This call depends on the order above: setContentView must come first for the view
        // lookups, and the adapter must exist for the cursor swap.
        updateLayout()

        // Create a listener for preference-changes. If a genre is selected or de-selected,
        // the list of albums should automatically include/exclude those.
        prefListener = PreferencesChangeListener()
        // Registered on the same default preferences that rescanAlbums reads, so genre changes
        // made elsewhere in the app reach this list.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).registerOnSharedPreferenceChangeListener(prefListener)

        // Create a new Broadcast-receiver, so we can update the list of albums when the media scanner
        // has finished scanning for new files.
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED)
        // The scanner-finished broadcast carries a file URI as its data, and a filter without a
        // data scheme would not match it.
        intentFilter.addDataScheme("file")
        mediascannerBroadcastReceiver = MediaScannerFinishedBroadcastReceiver()
        registerReceiver(mediascannerBroadcastReceiver, intentFilter)
    }

    /**
     * Each return to the list rescans, which picks up genre changes and granted permissions that
     * occurred while it was hidden.
     */
    override fun onResume() {
        super.onResume()

        // Rebuild the list of albums
        rescanAlbums()

        // Stop the music-player possibly still playing
        val intent = Intent(applicationContext, MusicPlayerService::class.java)
        // Sends a stop action to MusicPlayerService, so coming back to the album list stops any
        // track left playing.
        intent.action = "com.alrenor.android.kidsmusicplayerfree.ACTION_STOP"
        startService(intent)
    }

    override fun onDestroy() {
        // Undoes both registrations made in onCreate, before the superclass teardown.
        unregisterReceiver(mediascannerBroadcastReceiver)
        PreferenceManager.getDefaultSharedPreferences(applicationContext).unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the settings item is handled here. It opens the preferences screen, and any change
        // made there comes back through PreferencesChangeListener.
        return if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(this, KidsMusicPlayerPreferences::class.java))
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    // =============================================================================================
    // Custom cursor-adapter that will inject an album-cover and colored box into the default
    // R.layout.albumlistdetails
    // =============================================================================================
    private inner class AlbumCursorAdapter(context: Context, layout: Int, cursor: Cursor?, from: Array<String>, to: IntArray) : SimpleCursorAdapter(context, layout, cursor, from, to) {
        /**
         * Lets SimpleCursorAdapter bind title and artist (and the cover when optimizations are
         * off), then styles the row from the parallel arrays by position. Views are looked up once
         * per row view and cached in its ViewHolder tag; recycled row views reuse the cached
         * references.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Use Viewholder-pattern
            var currentView = super.getView(position, convertView, parent)
            // A recycled row view already carries its holder. A new row has no tag, so its child
            // views are looked up once and stored.
            var viewHolder = currentView.tag as ViewHolder?
            val newHolder = viewHolder == null
            // After this step viewHolder is never null, and newHolder records whether its fields
            // still need to be filled.
            if (viewHolder == null) {
                viewHolder = ViewHolder()
                currentView.tag = viewHolder
            }
            // Albums beyond the first two are shown faded with a demo hint
            val demoHint = position >= 2
            val jewelcase = if (newHolder) findViewById(currentView, R.id.jewelcase) else viewHolder.jewelcase
            if (newHolder) {
                viewHolder.jewelcase = jewelcase
            }
            (jewelcase as ImageView).setImageDrawable(ContextCompat.getDrawable(this@AlbumListActivity, if (prefNightMode) {
                R.drawable.jewelcase_night
            } else {
                R.drawable.jewelcase
            }))
            val albumbox = if (newHolder) findViewById(currentView, R.id.albumbox) else viewHolder.albumbox
            if (newHolder) {
                viewHolder.albumbox = albumbox
            }
            // Position indexes the color array built in the same cursor order, so the box color
            // follows the album even when row views are recycled.
            albumbox?.setBackgroundColor(boxColorList[position])
            val albumcover = if (newHolder) findViewById(currentView, R.id.albumcover) else viewHolder.albumcover
            if (newHolder) {
                viewHolder.albumcover = albumcover
            }
            if (albumcover != null) {
                // The cover source is chosen in priority order: a preloaded drawable, then a
                // generated icon id, then the album-art path. Each rescan sets at least one of the
                // last two for every row.
                if (iconList[position] != null) {
                    (albumcover as ImageView).setImageDrawable(iconList[position] as Drawable)
                } else if (iconIdList[position] != -1) {
                    (albumcover as ImageView).setImageResource(iconIdList[position])
                } else if (iconURIList[position] != null) {
                    (albumcover as ImageView).setImageURI(Uri.parse(iconURIList[position]))
                }
            }
            (albumcover as ImageView?)?.setAlpha(if (demoHint) 63 else 255)
            // An alpha of 63 out of 255 draws demo rows at about a quarter opacity, and normal
            // rows are fully opaque.
            jewelcase.setAlpha(if (demoHint) 63 else 255)
            val albumartist = if (newHolder) findViewById(currentView, R.id.albumartist) else viewHolder.albumartist
            if (newHolder) {
                viewHolder.albumartist = albumartist
            }
            (albumartist as TextView).setTextColor(ContextCompat.getColor(this@AlbumListActivity, if (demoHint) {
                if (prefNightMode) R.color.albumartist_night_faded else R.color.albumartist_faded
            } else {
                if (prefNightMode) R.color.albumartist_night else R.color.albumartist
            }))
            val albumtitle = if (newHolder) findViewById(currentView, R.id.albumtitle) else viewHolder.albumtitle
            if (newHolder) {
                viewHolder.albumtitle = albumtitle
            }
            (albumtitle as TextView).setTextColor(ContextCompat.getColor(this@AlbumListActivity, if (demoHint) {
                if (prefNightMode) R.color.albumtitle_night_faded else R.color.albumtitle_faded
            } else {
                if (prefNightMode) R.color.albumtitle_night else R.color.albumtitle
            }))
            val albumdemohint = if (newHolder) findViewById(currentView, R.id.albumdemohint) else viewHolder.albumdemohint
            if (newHolder) {
                viewHolder.albumdemohint = albumdemohint
            }
            if (albumdemohint != null) {
                // The demo hint is shown only from position 2 on, which matches the rows that
                // onListItemClick sends to NagScreenActivity.
                albumdemohint.visibility = if (demoHint) View.VISIBLE else View.GONE
                (albumdemohint as TextView).setTextColor(ContextCompat.getColor(this@AlbumListActivity, if (prefNightMode) R.color.albumdemohint_night else R.color.albumdemohint))
            }
            return currentView
        }

        /**
         * Looks up views inside the given row rather than in the activity's content view, which
         * the inherited findViewById would search.
         */
        private fun findViewById(view: View, id: Int): View {
            return view.findViewById(id)
        }
    }

    // =============================================================================================
    // Inner class to handle the a local preferences change listener to ensure that changes to the
    // selected genres are directly applied by rebuilding the list of albums (and avoid that the user
    // has to restart the app for the changes to be applied).
    // =============================================================================================
    private inner class PreferencesChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Only two keys trigger work. A genre change rescans the albums; a night-mode change first
         * refreshes the cached flag and then rebuilds the layout, which includes a rescan. Other
         * keys are ignored.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
            if (key == KEY_SHARED_PREFERENCE_GENRELIST) {
                rescanAlbums()
            } else if (key == KEY_SHARED_PREFERENCE_NIGHTMODE) {
                prefNightMode = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(KEY_SHARED_PREFERENCE_NIGHTMODE, false)

                // "Update Layout" will also call "rescan(Albums)"
                updateLayout()
            }
        }

    }

    /**
     * Inner class to receive an event when Android has finished scanning for new music files. The
     * list of albums is than re-read to include the new files.
     */
    private inner class MediaScannerFinishedBroadcastReceiver : BroadcastReceiver() {
        /**
         * The action is checked again because onReceive can be reached by any intent that matches
         * the registered filter.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Intent.ACTION_MEDIA_SCANNER_FINISHED) {
                rescanAlbums()
            }
        }

    }

    /**
     * Caches a row's child views after the first lookup. Any field may stay null if the row layout
     * lacks that id; getView null-checks albumbox, albumcover and albumdemohint.
     */
    private inner class ViewHolder {
        var albumbox: View? = null
        var albumcover: View? = null
        var jewelcase: View? = null
        var albumartist: View? = null
        var albumtitle: View? = null
        var albumdemohint: View? = null
    }

    /**
     * Attached to the welcome view only while no music is found, and removed by the next rescan
     * that finds music.
     */
    private inner class NoMediaClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // The view's own context is used for the toast, and the text comes from the activity's
            // resources.
            Toast.makeText(v.context, getString(R.string.help_nomusic), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Keys and separator are shared within the module, and the column indexes must match the
     * projections used in rescanAlbums.
     */
    companion object {

        // =============================================================================================
        // Keys used to access the stored preferences in the `SharedPreferences`
        // =============================================================================================
        internal const val KEY_SHARED_PREFERENCE_GENRELIST = "genres"
        /**
         * Private, because only this activity reads the night-mode key directly.
         */
        private const val KEY_SHARED_PREFERENCE_NIGHTMODE = "nightmode"
        internal const val KEY_GENRE_SEPARATOR = "//////"

        // =============================================================================================
        // Indexes in the current cursor-row, and color values for the album boxes
        // =============================================================================================
        private const val INDEX_ALBUM_ID = 0
        /**
         * INDEX_ALBUM_ID through INDEX_ALBUMART follow the album projection order: _ID, ALBUM,
         * ARTIST, ALBUM_ART.
         */
        private const val INDEX_ALBUM_TITLE = 1
        private const val INDEX_ALBUM_ARTIST = 2
        private const val INDEX_ALBUMART = 3
        /**
         * Column 0 of the genre query, whose only projected column is _ID.
         */
        private const val INDEX_GENRE_ID = 0
        /**
         * Day palette. The box color index is the album key modulo this array's size, so adding or
         * removing entries changes the color of every album.
         */
        private val albumColors = intArrayOf(0xFFFFFFCC.toInt(), 0xFFCCFFFF.toInt(), 0xFFFFCCFF.toInt(), 0xFFDDDDFF.toInt(),
                0xFFFFDDDD.toInt(), 0xFFDDFFDD.toInt(), 0xFFFFFF99.toInt(), 0xFF99FFFF.toInt(), 0xFFFF99FF.toInt(),
                0xFFFFBFBF.toInt(), 0xFFCCCCFF.toInt(), 0xFFBFFFBF.toInt())

        /**
         * Night palette with the same number of entries, selected instead of the day palette when
         * prefNightMode is set.
         */
        private val albumColorsNight = intArrayOf(0x777733, 0x337777, 0x773377, 0x444477, 0x774444, 0x447744, 0x777711, 0x117777,
                0x771177, 0x772727, 0x333377, 0x277727)
    }
}
