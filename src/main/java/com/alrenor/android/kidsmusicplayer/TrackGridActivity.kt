/*
 * Shows one album's tracks as a grid of picture icons and drives MusicPlayerService through
 * intents, reflecting its state from broadcasts. onCreate reads preferences, collects the album's
 * track ids that fall in the saved genres, and queries those tracks into a cursor sorted by track
 * number. It then gives every cursor position an icon drawable id, either restored from a
 * configuration change or built by matching title words to icon labels and filling gaps per grid
 * page. A SimpleCursorAdapter with TrackGridViewBinder draws cells from the cursor and these
 * arrays, while clicks send play, pause and resume intents. The receiver registered in onCreate
 * and unregistered in onDestroy tracks nowPlayingTrack, a 1-based position that the binder and
 * animation listeners use to find and bounce the playing cell.
 */
package com.alrenor.android.kidsmusicplayer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.GridView
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.Hashtable
import java.util.Locale
import java.util.Random

class TrackGridActivity : Activity() {
    /**
     * Rows are DATA, _ID, TITLE, TRACK and the constant trackart column, in that order, so index 0
     * is the file path and index 2 the title. It stays null when the storage permission is
     * missing.
     */
    private var cursor: Cursor? = null
    private var albumID = 0
    /**
     * Cache from drawable resource id to loaded Drawable, filled only when USE_OPTIMIZATIONS is
     * set and the album has at most 100 tracks; the binder falls back to setImageResource for ids
     * not in it.
     */
    private var iconHash: Hashtable<Int, Any>? = null
    /**
     * File paths indexed by cursor position, sent whole to the service with every play request.
     */
    private var trackList = arrayOfNulls<String>(0)
    private var gridview: GridView? = null
    /**
     * 2 shows the small track number, 3 shows the big track number instead of the icon, and any
     * value other than 3 shows the icon.
     */
    private var prefTrackdisplaystyle = 0
    /**
     * 1-based cursor position of the track the service reports as playing in this album, or 0 when
     * none is.
     */
    private var nowPlayingTrack = 0
    private var prefNightMode = false
    private var prefAnimationloop = false
    private var albumArt: String? = null
    private var musicPlayerServiceReceiver: BroadcastReceiver? = null
    /**
     * Drawable resource id per cursor position; while icons are assigned, -1 marks a track that
     * has none yet.
     */
    private var iconIdList = IntArray(0)
    /**
     * Used as the album bar background and as the shadow colour of the big track numbers.
     */
    internal var albumColor = 0
    private var albumTitle: String? = null
    /**
     * Each return to the foreground sends a query action to the service; any state broadcasts
     * arrive at the receiver registered in onCreate, which updates buttons and the control bar.
     */
    override fun onResume() {
        gridview!!.context.also {
            Intent(it, MusicPlayerService::class.java).also { it1 ->
                it1.action = "com.alrenor.android.kidsmusicplayerfree.ACTION_QUERY"
                startService(it1)
            }
        }
        super.onResume()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras give album id 0 and null art and title.
        albumID = intent.getIntExtra("albumID", 0)
        albumArt = intent.getStringExtra("albumArt")
        albumTitle = intent.getStringExtra("albumTitle")

        val nuIcons = resources.getInteger(R.integer.number_of_icons)
        prefNightMode = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("nightmode", false)
        prefAnimationloop = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getBoolean("animationloop", false)
        // The preference is stored as a string such as "3" and converted with toInt.
        prefTrackdisplaystyle = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getString("trackdisplaystyle", "1")!!.toInt()

        //fetch genres from preferences
        val genreTrackIds = HashSet<Int>()
        val genrePrefString = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getString(AlbumListActivity.KEY_SHARED_PREFERENCE_GENRELIST, "")
        // Genre names are stored as one string joined by the separator. Trailing empty pieces are
        // dropped, so an empty preference gives no genres and an empty track id set.
        val genres = AlbumListActivity.KEY_GENRE_SEPARATOR.toRegex().split(
            genrePrefString!!, 0
        ).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Without READ_EXTERNAL_STORAGE none of the queries run and cursor stays null.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            //populate track list from the tracks of this album in the selected genres
            if (genres.isNotEmpty()) {
                //loop over selected genres and compile a set of this album's tracks in them
                for (genre in genres) {
                    //check the genre is still in the phone media database
                    var genrecursor = managedQuery(
                        MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Audio.Genres._ID),
                        MediaStore.Audio.Genres.NAME + "= ?",
                        arrayOf(genre),
                        null
                    )
                    // Zero rows means no genre of that name exists in the media database any more,
                    // so it is skipped.
                    if (genrecursor.count != 0) {
                        genrecursor.moveToFirst()
                        // The first matching row's _ID builds the members uri of that genre on the
                        // external volume.
                        val genreuri = MediaStore.Audio.Genres.Members.getContentUri(
                            "external",
                            genrecursor.getInt(0).toLong()
                        )
                        // The cursor is taken out of activity management before it is closed, so
                        // the activity does not later act on a closed cursor.
                        stopManagingCursor(genrecursor)
                        genrecursor.close()

                        //find this albumID in members of this genre
                        genrecursor = managedQuery(
                            genreuri,
                            arrayOf(MediaStore.Audio.Media._ID),
                            MediaStore.Audio.Media.ALBUM_ID + "= ?",
                            arrayOf(albumID.toString()), null
                        )
                        // Members of the genre are filtered to this album; adding to a HashSet
                        // means a track found in two genres, say id 57 in both, is kept once.
                        genrecursor.moveToFirst()
                        while (!genrecursor.isAfterLast) {
                            genreTrackIds.add(genrecursor.getInt(0))
                            genrecursor.moveToNext()
                        }
                        stopManagingCursor(genrecursor)
                        genrecursor.close()
                    }
                }
            }

            //now query the media table for the collected track ids
            val trackuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // The constant "0 as trackart" column gives the adapter a column to map to the cover
            // view; the image itself comes from iconIdList in the binder.
            val trackcolumns = arrayOf(
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TRACK,
                "0 as " + TRACKART
            )
            // Ids {12, 57} give "_id in (12,57)". With no genres the set is empty, the list is
            // "()", which SQLite accepts, and no rows match.
            val trackwhere = MediaStore.Audio.Media._ID + " in (" + TextUtils.join(",", genreTrackIds.toTypedArray()) + ")"
            // Sorting by TRACK fixes the cursor positions that index trackList, iconIdList and the
            // 1-based playListPos.
            cursor = managedQuery(trackuri, trackcolumns, trackwhere, null, MediaStore.Audio.Media.TRACK)
        }

        //restore list and hash from configuration change
        @Suppress("UNCHECKED_CAST")
        val retained = lastNonConfigurationInstance as Hashtable<String, Any>?
        if (retained != null) {
            // Reusing the retained arrays skips the icon assignment and drawable loading below;
            // the cursor itself is still queried again above.
            trackList = retained["trackList"] as Array<String?>
            iconIdList = retained["iconIdList"] as IntArray
            iconHash = retained["iconHash"] as Hashtable<Int, Any>
        } else {
            //create trackart assignments from scratch
            //create a boolean array of equal size to nuicons, this will store which icons we have used so far in this round
            val usedIcons = BooleanArray(nuIcons)

            //the map of description strings and their matching icons, in insertion order
            val iconMap =
                (this.application as KidsMusicPlayerApp).iconDescriptionMap

            // Without the storage permission no cursor was queried, and the grid stays empty.
            val trackTotal = cursor?.count ?: 0
            // All three structures are rebuilt here, sized to the cursor's row count.
            trackList = arrayOfNulls(trackTotal)
            iconIdList = IntArray(trackTotal)
            iconHash = Hashtable()
            cursor?.moveToFirst()
            // -1 is what the gap filling below looks for.
            iconIdList.fill(-1)
            //loop through the tracks and assign an icon to each
            var trackIndex = 0
            // Number of icons taken on the current grid page, reset at each page start.
            var usedCount = 0 // count how many we have done
            // Tracks are handled in cursor order, and a page is nuIcons consecutive tracks.
            while (trackIndex < trackTotal) {
                // Column 0 is the DATA path.
                trackList[trackIndex] = cursor!!.getString(0)

                //convert title to lowercase
                val trackTitleString = cursor!!.getString(2).lowercase(Locale.getDefault())

                //check if this is a grid start, and reinitialise if it is
                if (trackIndex % nuIcons == 0) {
                    // A new page begins when trackIndex is a multiple of nuIcons; with nuIcons of
                    // 12, the used flags reset at 0, 12, 24 and so on.
                    usedIcons.fill(false)
                    usedCount = 0
                }

                //loop through the icon descriptions looking for one that matches the title
                iconSearch@ for ((label, iconIds) in iconMap!!) {
                    //skip icons already used in this grid
                    for (iconNumber in iconIds) {
                        // Per label, only its first unused icon reaches the title test; a miss
                        // breaks to the next label, and a label whose icons are all used on this
                        // page is passed over.
                        if (!usedIcons[iconNumber]) {
                            //test the label against the track title
                            if (trackTitleString.contains(label)) {
                                // The title was lowercased above, so a label matches only through
                                // its own characters as stored.
                                var chosen = iconNumber

                                //if we have more than one choice with this label, randomise choice to ensure deterministic spread
                                if (iconIds.size > 1) {
                                    // Seeding with the track index makes the shuffle, and so the
                                    // pick among same-label icons, repeat for the same position
                                    // every time onCreate runs.
                                    val viableIcons = ArrayList(iconIds)
                                    val seedRandoms = Random(trackIndex.toLong())
                                    Collections.shuffle(viableIcons, seedRandoms)
                                    // The first unused icon in the shuffled order is taken. If
                                    // every other icon is already used, the one found above stays
                                    // chosen.
                                    for (viableIcon in viableIcons) {
                                        if (!usedIcons[viableIcon]) {
                                            chosen = viableIcon
                                            break
                                        }
                                    }
                                }
                                // Marking it used keeps any later track on this page from getting
                                // the same icon.
                                usedIcons[chosen] = true
                                // The icon number names a drawable resource such as trackicon3;
                                // getIdentifier returns 0 when no resource has that name.
                                iconIdList[trackIndex] = resources.getIdentifier(
                                    "@drawable/trackicon$chosen", null,
                                    this.packageName
                                )
                                // Drawables are loaded up front into iconHash only under the
                                // optimization flag and for albums of at most 100 tracks.
                                if (KidsMusicPlayerApp.USE_OPTIMIZATIONS) {
                                    if (trackTotal <= 100) iconHash!![iconIdList[trackIndex]] =
                                        ContextCompat.getDrawable(
                                            this, iconIdList[trackIndex]
                                        )!!
                                }
                                // Each title match takes exactly one distinct unused icon, so
                                // unmatched tracks on a page never outnumber the unused icons left
                                // for them.
                                usedCount++
                                break@iconSearch
                            } else {
                                //label didnt match, so move on to the next one
                                break
                            }
                        }
                    }
                }
                // trackIndex now counts processed tracks; the check fires at the end of a full
                // page or after the last track, and is skipped when every icon on the page was
                // used.
                trackIndex++
                if ((trackIndex % nuIcons == 0 || trackIndex == trackTotal) && usedCount < nuIcons) {
                    //some tracks in this grid have no icon yet
                    //create a bunch of spare icons to match the number needed
                    val extraIcons = ArrayList<Int>(nuIcons - usedCount)
                    // Icon numbers still free on this page, in ascending order before the shuffle.
                    for (a in 0 until nuIcons) if (!usedIcons[a]) extraIcons.add(a)
                    //ok so now we have a selection of icons left that arent used - randomise them based on the album id
                    val seedRandoms = Random((albumID + trackIndex).toLong())
                    Collections.shuffle(extraIcons, seedRandoms)
                    // The range starts at the first index of the page just finished; with
                    // trackIndex 15 and nuIcons 12, (15 - 1) / 12 * 12 is 12, so b runs 12 to 14.
                    val extraIconIterator = extraIcons.iterator()
                    //now fill the gaps for a complete grid!
                    for (b in (trackIndex - 1) / nuIcons * nuIcons until trackIndex) {
                        // -1 marks a track with no title match. It comes from the fill before
                        // the loop.
                        if (iconIdList[b] == -1) {
                            // Each gap takes the next shuffled free icon; the count argument above
                            // guarantees there is one.
                            iconIdList[b] = resources.getIdentifier(
                                "@drawable/trackicon" + extraIconIterator
                                    .next(), null, this.packageName
                            )
                            if (KidsMusicPlayerApp.USE_OPTIMIZATIONS) {
                                if (trackTotal <= 100) iconHash!![iconIdList[b]] = ContextCompat.getDrawable(
                                    this, iconIdList[b]
                                )!!
                            }
                        }
                    }
                }
                // Advances in step with trackIndex so the next getString calls read the next
                // track.
                cursor!!.moveToNext()
            }
        }
        // TRACK is mapped twice because both number views bind from it; the binder replaces their
        // text with position + 1.
        val trackMap = arrayOf(
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.TITLE,
            TRACKART
        )
        val displayViews = intArrayOf(
            R.id.tracknumber,
            R.id.bigtracknumber,
            R.id.tracktitle,
            R.id.trackcover
        )
        // A null cursor, when permission is missing, gives an empty grid.
        val simpleAdapter = SimpleCursorAdapter(
            this, R.layout.tracklist, cursor, trackMap, displayViews
        )
        // The binder decides per view whether the adapter's default binding also runs.
        simpleAdapter.viewBinder = TrackGridViewBinder()
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.gridlist)
        gridview = findViewById(R.id.gridlist)
        if (prefNightMode) gridview!!.setBackgroundResource(R.drawable.stripedbackground_night)
        gridview!!.adapter = simpleAdapter
        gridview!!.onItemClickListener = ItemClickListener()
        // These six actions are the ones MusicPlayerServiceBroadcastReceiver handles.
        val filter = IntentFilter()
        filter.addAction("com.alrenor.android.kidsmusicplayerfree.ACTION_PLAYINGTRACK")
        filter.addAction("com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSINGTRACK")
        filter.addAction("com.alrenor.android.kidsmusicplayerfree.ACTION_STARTEDTRACK")
        filter.addAction("com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSEDTRACK")
        filter.addAction("com.alrenor.android.kidsmusicplayerfree.ACTION_RESUMEDTRACK")
        filter.addAction("com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDPLAYBACK")
        musicPlayerServiceReceiver = MusicPlayerServiceBroadcastReceiver()
        // Registered here and unregistered in onDestroy, so the pair spans the activity's life.
        registerReceiver(musicPlayerServiceReceiver, filter)
        val albumTextView = findViewById<TextView>(R.id.albumbar_album)
        albumTextView.text = albumTitle
        val artistTextView = findViewById<TextView>(R.id.albumbar_artist)
        artistTextView.text = intent.getStringExtra("albumArtist")
        // 0xAA000000 is black at about two-thirds opacity. It is also used for the control bar
        // below.
        albumColor = intent.getIntExtra("albumColor", 0xAA000000.toInt())
        // The album bar takes the album's own colour, while the control bar keeps the fixed
        // default.
        findViewById<View>(R.id.albumbar).setBackgroundColor(albumColor)
        findViewById<View>(R.id.controlbar).setBackgroundColor(0xAA000000.toInt())
        if (prefNightMode) {
            findViewById<ImageView>(R.id.backarrow).setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.backarrow_night
                )
            )
            findViewById<ImageView>(R.id.albumbar_jewelcase).setImageDrawable(
                ContextCompat.getDrawable(
                    this, R.drawable.jewelcase_night
                )
            )
            artistTextView.setTextColor(ContextCompat.getColor(this, R.color.albumartist_night))
            albumTextView.setTextColor(ContextCompat.getColor(this, R.color.albumtitle_night))
        }
        val albumArtImageView = findViewById<ImageView>(R.id.albumbar_cover)
        // A content uri string for the album art is preferred; otherwise an icon resource id extra
        // is used, and -1 means neither was passed and the layout's image stays.
        if (albumArt != null) {
            albumArtImageView.setImageURI(Uri.parse(albumArt))
        } else {
            val drawableId =
                intent.getIntExtra("albumIcon", -1)
            if (drawableId != -1) albumArtImageView.setImageResource(drawableId)
        }
        // Tapping the album bar closes the activity and returns to the previous screen.
        findViewById<View>(R.id.albumbar).setOnClickListener(EndActivityClickListener())
        findViewById<View>(R.id.playbutton).setOnClickListener(PlayButtonClickListener())
        findViewById<View>(R.id.pausebutton).setOnClickListener(PauseButtonClickListener())
        // Giving the control bar a click listener makes it clickable, so taps on it are consumed
        // and do not reach the grid cells beneath.
        findViewById<View>(R.id.controlbar).setOnClickListener(IgnoreClickListener())
        if (prefNightMode) {
            findViewById<TextView>(R.id.controlbar_tracktitle).setTextColor(
                ContextCompat.getColor(
                    this, R.color.tracktitle_night
                )
            )
        }
        // The query is sent after the receiver is registered, so broadcasts sent in reply can
        // reach it.
        gridview!!.context.also {
            Intent(it, MusicPlayerService::class.java).also { it1 ->
                it1.action = "com.alrenor.android.kidsmusicplayerfree.ACTION_QUERY"
                startService(it1)
            }
        }
    }

    /**
     * Closes this activity when the view it is attached to is tapped.
     */
    private inner class EndActivityClickListener : OnClickListener {
        override fun onClick(v: View) {
            finish()
        }
    }

    /**
     * Consumes the click and does nothing else.
     */
    private inner class IgnoreClickListener : OnClickListener {
        override fun onClick(v: View) {}
    }

    /**
     * Asks the service to resume playback; the buttons switch only once the resumed broadcast
     * arrives.
     */
    private inner class PlayButtonClickListener : OnClickListener {
        override fun onClick(v: View) {
            v.context.also {
                Intent(it, MusicPlayerService::class.java).also { it1 ->
                    it1.action = "com.alrenor.android.kidsmusicplayerfree.ACTION_RESUME"
                    startService(it1)
                }
            }
        }
    }

    /**
     * Asks the service to pause; the buttons switch when the paused broadcast comes back.
     */
    private inner class PauseButtonClickListener : OnClickListener {
        override fun onClick(v: View) {
            v.context.also {
                Intent(it, MusicPlayerService::class.java).also { it1 ->
                    it1.action = "com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSE"
                    startService(it1)
                }
            }
        }
    }

    /**
     * Gives tapped cells visible feedback and starts playback of the tapped track from this
     * album's list.
     */
    private inner class ItemClickListener : OnItemClickListener {

        override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
            // The animated view depends on the display style: the big number in style 3, otherwise
            // the icon.
            val blipAnimHolder = v.findViewById<View>(
                if (prefTrackdisplaystyle != 3) R.id.trackcover
                else R.id.bigtracknumber
            )
            if (blipAnimHolder != null) {
                val blipAnim = AnimationUtils.loadAnimation(blipAnimHolder.context, R.anim.blip)
                // The listener gets the 1-based position so that, if the service has reported this
                // track as playing by the time the blip ends, a bounce follows.
                blipAnim.setAnimationListener(IconBlipAnimationListener(position + 1))
                blipAnimHolder.startAnimation(blipAnim)
            }
            // moveToPosition checks that the cursor exists and the position is within it before
            // anything is sent.
            if (cursor != null && cursor!!.moveToPosition(position)) {
                v.context.also {
                    Intent(
                        it,
                        MusicPlayerService::class.java
                    ).also { it1 ->
                        it1.action = "com.alrenor.android.kidsmusicplayerfree.ACTION_PLAY"
                        it1.putExtra("albumID", albumID)
                        // playListPos is 1-based, matching how the receiver interprets
                        // nowPlayingTrack, and trackList carries every path of the album.
                        it1.putExtra("playListPos", position + 1)
                        it1.putExtra("trackList", trackList)
                        startService(it1)
                    }
                }
            }
        }
    }

    /**
     * Keeps the play and pause buttons, the control bar, the playing title and the bouncing cell
     * in step with the service's broadcasts.
     */
    private inner class MusicPlayerServiceBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null) {
                // Started, playing and pausing share one path, and their broadcasts are ignored
                // unless they carry this activity's album id.
                if (action == "com.alrenor.android.kidsmusicplayerfree.ACTION_STARTEDTRACK"
                    || action == "com.alrenor.android.kidsmusicplayerfree.ACTION_PLAYINGTRACK"
                    || action == "com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSINGTRACK"
                ) {
                    if (intent.getIntExtra("albumID", 0) == albumID) {
                        val pauseButton = findViewById<View>(R.id.pausebutton)
                        val playButton = findViewById<View>(R.id.playbutton)
                        // A pausing track shows the play button; the other two actions show pause.
                        if (action == "com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSINGTRACK") {
                            playButton.visibility = View.VISIBLE
                            pauseButton.visibility = View.INVISIBLE
                        } else {
                            playButton.visibility = View.INVISIBLE
                            pauseButton.visibility = View.VISIBLE
                        }
                        // nowPlayingTrack of 0 means the control bar has not been shown for a
                        // track here yet; a started track slides it in, other actions show it at
                        // once.
                        if (nowPlayingTrack == 0) {
                            val controlBar = findViewById<View>(R.id.controlbar)
                            if (action == "com.alrenor.android.kidsmusicplayerfree.ACTION_STARTEDTRACK") {
                                val slideInControlBarAnim = AnimationUtils.loadAnimation(
                                    controlBar.context,
                                    R.anim.slideincontrolbar
                                )
                                slideInControlBarAnim.setAnimationListener(
                                    SlideInControlBarAnimationListener()
                                )
                                controlBar.startAnimation(slideInControlBarAnim)
                            } else controlBar.visibility = View.VISIBLE
                        }
                        // A missing extra gives 0, which skips the label and animation updates.
                        nowPlayingTrack = intent.getIntExtra("playListPos", 0)
                        if (nowPlayingTrack != 0) {
                            val nowPlayingLabel =
                                findViewById<TextView>(R.id.controlbar_tracktitle)
                            // If cursor is null, the !! throws, the catch returns, and the title
                            // label stays as it was.
                            try {
                                cursor!!.moveToFirst()
                                cursor!!.moveToPosition(nowPlayingTrack - 1)
                            } catch (e: Exception) {
                                return
                            }
                            // Column 2 is TITLE, shown in the control bar.
                            nowPlayingLabel.text = cursor!!.getString(2)
                            // A pausing track clears nowPlayingTrack, so bounce listeners for it
                            // stop restarting.
                            if (action != "com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSINGTRACK") {
                                // Child index is the position minus the first visible one; track 7
                                // (position 6) with first visible 4 is child 2, and an off-screen
                                // track gives null.
                                val holder = gridview!!.getChildAt(
                                    nowPlayingTrack - gridview!!.firstVisiblePosition - 1
                                )
                                if (holder != null) {
                                    val nowPlayingHolder = holder.findViewById<View>(
                                        if (prefTrackdisplaystyle != 3)
                                            R.id.trackcover
                                        else R.id.bigtracknumber
                                    )
                                    // An existing animation is left running so the bounce is not
                                    // restarted from its beginning.
                                    if (nowPlayingHolder.animation == null) {
                                        val bounceAnim = AnimationUtils.loadAnimation(
                                            nowPlayingHolder.context,
                                            R.anim.bounce
                                        )
                                        bounceAnim.setAnimationListener(
                                            IconBounceAnimationListener(nowPlayingTrack)
                                        )
                                        nowPlayingHolder.startAnimation(bounceAnim)
                                    }
                                }
                            } else nowPlayingTrack = 0
                        }
                    }
                } else if (action == "com.alrenor.android.kidsmusicplayerfree.ACTION_PAUSEDTRACK") {
                    // The buttons switch for a pause from any album; the cell state changes only
                    // for this album.
                    findViewById<View>(R.id.pausebutton).visibility = View.INVISIBLE
                    findViewById<View>(R.id.playbutton).visibility = View.VISIBLE
                    if (intent.getIntExtra("albumID", 0) == albumID) {
                        nowPlayingTrack = intent.getIntExtra("playListPos", 0)
                        if (nowPlayingTrack != 0) {
                            val holder = gridview!!.getChildAt(
                                nowPlayingTrack - gridview!!.firstVisiblePosition - 1
                            )
                            if (holder != null) {
                                val iconHolder = holder.findViewById<View>(
                                    if (prefTrackdisplaystyle != 3)
                                        R.id.trackcover
                                    else R.id.bigtracknumber
                                )
                                // The listener is removed before cancel, so the end callback fired
                                // by cancel cannot restart the bounce.
                                val currentAnimation = iconHolder.animation
                                if (currentAnimation != null) {
                                    currentAnimation.setAnimationListener(null)
                                    currentAnimation.cancel()
                                    currentAnimation.reset()
                                }
                                iconHolder.clearAnimation()
                            }
                            // Reset so no listener or binder treats any cell as playing.
                            nowPlayingTrack = 0
                        }
                    }
                } else if (action == "com.alrenor.android.kidsmusicplayerfree.ACTION_RESUMEDTRACK") {
                    // Mirrors the paused branch: pause is shown, and the resumed track's cell
                    // bounces again if visible and idle.
                    findViewById<View>(R.id.pausebutton).visibility = View.VISIBLE
                    findViewById<View>(R.id.playbutton).visibility = View.INVISIBLE
                    if (intent.getIntExtra("albumID", 0) == albumID) {
                        nowPlayingTrack = intent.getIntExtra("playListPos", 0)
                        if (nowPlayingTrack != 0) {
                            val holder = gridview!!.getChildAt(
                                nowPlayingTrack - gridview!!.firstVisiblePosition - 1
                            )
                            if (holder != null) {
                                val iconHolder = holder.findViewById<View>(
                                    if (prefTrackdisplaystyle != 3)
                                        R.id.trackcover
                                    else
                                        R.id.bigtracknumber
                                )
                                if (iconHolder.animation == null) {
                                    val bounceAnim = AnimationUtils.loadAnimation(
                                        iconHolder.context,
                                        R.anim.bounce
                                    )
                                    bounceAnim.setAnimationListener(
                                        IconBounceAnimationListener(nowPlayingTrack)
                                    )
                                    iconHolder.startAnimation(bounceAnim)
                                }
                            }
                        }
                    }
                } else if (action == "com.alrenor.android.kidsmusicplayerfree.ACTION_STOPPEDPLAYBACK") {
                    // The slide-out listener hides the bar when the animation ends.
                    val controlBar = findViewById<View>(R.id.controlbar)
                    val slideOutControlBarAnim = AnimationUtils.loadAnimation(
                        controlBar.context,
                        R.anim.slideoutcontrolbar
                    )
                    slideOutControlBarAnim.setAnimationListener(SlideOutControlBarAnimationListener())
                    controlBar.startAnimation(slideOutControlBarAnim)
                    // The stopped action carries no album check here; the playing cell, if
                    // visible, has its bounce cancelled as in the paused branch.
                    if (nowPlayingTrack != 0) {
                        val holder = gridview!!.getChildAt(
                            nowPlayingTrack - gridview!!.firstVisiblePosition - 1
                        )
                        if (holder != null) {
                            val iconHolder = holder.findViewById<View>(
                                if (prefTrackdisplaystyle != 3) R.id.trackcover
                                else R.id.bigtracknumber
                            )
                            val currentAnimation = iconHolder.animation
                            if (currentAnimation != null) {
                                currentAnimation.setAnimationListener(null)
                                currentAnimation.cancel()
                                currentAnimation.reset()
                            }
                            iconHolder.clearAnimation()
                        }
                    }
                    // Cleared in every case so later bounce callbacks stop.
                    nowPlayingTrack = 0
                }
            }
        }
    }

    /**
     * Hides the control bar only after the slide-out finishes, so the bar stays visible while it
     * moves.
     */
    private inner class SlideOutControlBarAnimationListener :
        AnimationListener {
        override fun onAnimationEnd(a: Animation) {
            findViewById<View>(R.id.controlbar).visibility = View.INVISIBLE
        }

        override fun onAnimationRepeat(a: Animation) {}
        override fun onAnimationStart(a: Animation) {}
    }

    /**
     * Makes the control bar visible as the slide-in begins, since it starts out invisible.
     */
    private inner class SlideInControlBarAnimationListener : AnimationListener {
        override fun onAnimationEnd(a: Animation) {}
        override fun onAnimationRepeat(a: Animation) {}
        override fun onAnimationStart(a: Animation) {
            findViewById<View>(R.id.controlbar).visibility = View.VISIBLE
        }
    }

    /**
     * Hands over from the tap blip to a bounce when the tapped track has become the playing one by
     * the time the blip ends.
     */
    private inner class IconBlipAnimationListener(internal var track: Int) : AnimationListener {
        override fun onAnimationEnd(a: Animation) {
            if (nowPlayingTrack == track) {
                val holder = gridview!!.getChildAt(
                    nowPlayingTrack - gridview!!.firstVisiblePosition - 1
                )
                if (holder != null) {
                    val iconHolder = holder.findViewById<View>(
                        if (prefTrackdisplaystyle != 3) R.id.trackcover
                        else R.id.bigtracknumber
                    )
                    // A new listener is made per bounce so its repeat count starts fresh.
                    val bounceAnim = AnimationUtils.loadAnimation(holder.context, R.anim.bounce)
                    bounceAnim.setAnimationListener(IconBounceAnimationListener(track))
                    iconHolder.startAnimation(bounceAnim)
                }
            }
        }

        override fun onAnimationRepeat(a: Animation) {}
        override fun onAnimationStart(a: Animation) {}
    }

    /**
     * Restarts the bounce after each end while its track is still the playing one, re-finding the
     * cell each time because grid views are recycled.
     */
    private inner class IconBounceAnimationListener(internal var track: Int) : AnimationListener {

        internal var count = 0
        override fun onAnimationEnd(a: Animation) {
            if (nowPlayingTrack == track) {
                // count 0 restarts without limit. Starting at 5, the checks 5, 4, 3 and 2 restart
                // while 1 fails and leaves 0, giving five bounces in all, after which no further
                // end callback arrives.
                if (count == 0 || count-- > 1) {
                    val holder = gridview!!.getChildAt(
                        nowPlayingTrack - gridview!!.firstVisiblePosition - 1
                    )
                    if (holder != null) {
                        val iconHolder = holder.findViewById<View>(
                            if (prefTrackdisplaystyle != 3) R.id.trackcover
                            else R.id.bigtracknumber
                        )
                        // The same Animation object is restarted on whichever view now holds that
                        // position.
                        iconHolder.startAnimation(a)
                    }
                }
            }
        }

        override fun onAnimationRepeat(a: Animation) {}
        override fun onAnimationStart(a: Animation) {}

        init {
            // The animationloop preference selects the five-bounce limit; without it the bounce
            // runs for as long as the track plays.
            count = if (prefAnimationloop) 5 else 0
        }
    }

    /**
     * With the optimization flag the arrays and drawable cache go to the next instance, whose
     * onCreate reads them; otherwise super's value is returned and onCreate recomputes everything.
     */
    override fun onRetainNonConfigurationInstance(): Any {
        if (KidsMusicPlayerApp.USE_OPTIMIZATIONS) {
            val retained = Hashtable<String, Any?>()
            retained["trackList"] = trackList
            retained["iconIdList"] = iconIdList
            retained["iconHash"] = iconHash
            return retained
        } else {
            return super.onRetainNonConfigurationInstance()
        }
    }

    /**
     * iconHash is dropped and the receiver registered in onCreate is unregistered before the
     * activity goes away.
     */
    override fun onDestroy() {
        iconHash = null
        unregisterReceiver(musicPlayerServiceReceiver)
        super.onDestroy()
    }

    /**
     * Returning true means the view is fully bound here; false lets SimpleCursorAdapter apply its
     * default binding from the mapped column.
     */
    private inner class TrackGridViewBinder : SimpleCursorAdapter.ViewBinder {
        @SuppressLint("SetTextI18n")
        override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
            when (view.id) {
                // The text is set and false is still returned, so the adapter also binds TITLE
                // into the view.
                R.id.tracktitle -> {
                    if (prefNightMode) (view as TextView).setTextColor(
                        ContextCompat.getColor(this@TrackGridActivity, R.color.tracktitle_night)
                    )
                    (view as TextView).text = cursor.getString(columnIndex)
                    return false
                }

                R.id.tracknumber -> {
                    // In styles other than 2 the view gets the adapter's default TRACK text, and
                    // its visibility is left as the layout sets it.
                    if (prefTrackdisplaystyle == 2) {
                        val tracknumberTextView = view as TextView
                        // Position + 1 replaces the stored track number, so numbering runs 1, 2, 3
                        // in grid order.
                        tracknumberTextView.text = (cursor.position + 1).toString()
                        if (prefNightMode) tracknumberTextView.setTextColor(
                            ContextCompat.getColor(
                                this@TrackGridActivity, R.color.tracktitle_night
                            )
                        )
                        view.visibility = View.VISIBLE
                        return true
                    }
                    return false
                }

                R.id.bigtracknumber -> {
                    if (prefTrackdisplaystyle == 3) {
                        val tracknumberTextView = view as TextView
                        tracknumberTextView.text = (cursor.position + 1).toString()
                        if (prefNightMode) tracknumberTextView.setTextColor(
                            ContextCompat.getColor(
                                this@TrackGridActivity, R.color.tracktitle_night
                            )
                        )
                        // The shadow uses the album colour taken from the intent.
                        tracknumberTextView.setShadowLayer(2f, 4f, 4f, albumColor)
                        view.visibility = View.VISIBLE
                        // A recycled view bound to the playing position gets a bounce if idle; any
                        // other position has its animation cleared so a reused view stops
                        // bouncing.
                        if (nowPlayingTrack == (cursor.position + 1)) {
                            if (view.animation == null) {
                                val bounceAnim =
                                    AnimationUtils.loadAnimation(view.context, R.anim.bounce)
                                bounceAnim.setAnimationListener(
                                    IconBounceAnimationListener(nowPlayingTrack)
                                )
                                view.startAnimation(bounceAnim)
                            }
                        } else view.clearAnimation()
                        return true
                    }
                    return false
                }

                R.id.trackcover -> {
                    if (prefTrackdisplaystyle != 3) {
                        // iconIdList is indexed by cursor position; a cached Drawable is used when
                        // present, else the resource id is loaded here.
                        val iconId = iconIdList[cursor.position]
                        if (iconHash!![iconId] != null) (view as ImageView).setImageDrawable(
                            iconHash!![iconId] as Drawable)
                        else(view as ImageView).setImageResource(iconId)
                        if (nowPlayingTrack == (cursor.position + 1)) {
                            if (view.animation == null) {
                                val bounceAnim =
                                    AnimationUtils.loadAnimation(view.context, R.anim.bounce)
                                bounceAnim.setAnimationListener(
                                    IconBounceAnimationListener(nowPlayingTrack)
                                )
                                view.startAnimation(bounceAnim)
                            }
                        } else view.clearAnimation()
                        return true
                    }
                    // Style 3 shows the big number in place of the icon, so the icon view is
                    // removed from layout.
                    view.visibility = View.GONE
                    return true
                }

                else -> return false
            }
        }
    }

    companion object {
        /**
         * Column alias for the constant column added to the track query and mapped to the cover
         * view.
         */
        private const val TRACKART = "trackart"
    }
}
