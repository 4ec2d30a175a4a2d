/*
 * Stand-in for the phone's media store (the `media` content provider), which Robolectric does not
 * have. It answers the app's queries on content://media/external/audio/... with SQLite over a
 * library of tracks, read from a file with one track a line:
 * path|title|track number|album|artist|genre|duration in ms|album art (may be left out)
 * Blank lines and lines starting with # are skipped. Albums and genres are derived from the tracks.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import java.io.File

class Track(
        val path: String, val title: String, val track: Int, val album: String, val artist: String,
        val genre: String, val duration: Int, val albumArt: String? = null)

fun readLibrary(file: File): List<Track> = file.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line ->
            val f = line.split("|").map { it.trim() }
            Track(f[0], f[1], f[2].toInt(), f[3], f[4], f[5], f[6].toInt(), f.getOrNull(7)?.ifEmpty { null })
        }

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("create table genres (_id integer primary key, name text unique)")
        db.execSQL("create table albums (_id integer primary key, album text, artist text, album_art text, unique (album, artist))")
        db.execSQL("create table audio (_id integer primary key, _data text, title text, track integer, " +
                "is_music integer, album_id integer, genre_id integer)")
        return true
    }

    /** Adds tracks, as the media scanner does when it finds new files. */
    fun add(tracks: List<Track>) {
        for (t in tracks) {
            db.execSQL("insert or ignore into genres (name) values (?)", arrayOf(t.genre))
            db.execSQL("insert or ignore into albums (album, artist) values (?, ?)", arrayOf(t.album, t.artist))
            if (t.albumArt != null) {
                db.execSQL("update albums set album_art = ? where album = ? and artist = ?", arrayOf(t.albumArt, t.album, t.artist))
            }
            db.execSQL("insert into audio (_data, title, track, is_music, album_id, genre_id) " +
                    "select ?, ?, ?, 1, albums._id, genres._id from albums, genres " +
                    "where albums.album = ? and albums.artist = ? and genres.name = ?",
                    arrayOf(t.path, t.title, t.track, t.album, t.artist, t.genre))
        }
    }

    /** Paths: external/audio/media, external/audio/albums, external/audio/genres and external/audio/genres/ID/members. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val path = uri.pathSegments
        var where = selection
        var args = selectionArgs
        val table = when {
            path.size == 3 && path[2] == "media" -> "audio"
            path.size == 3 && path[2] == "albums" -> "albums"
            path.size == 3 && path[2] == "genres" -> "genres"
            path.size == 5 && path[2] == "genres" && path[4] == "members" -> {
                // A member row is its track's row, with the track's _id
                where = "genre_id = ?" + if (selection == null) "" else " and ($selection)"
                args = arrayOf(path[3]) + (selectionArgs ?: arrayOf())
                "audio"
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return db.query(table, projection, where, args, null, null, sortOrder)
    }

    /**
     * getType gives null for every URI in this stub, unlike the media store, which names a MIME
     * type for its audio URIs.
     */
    override fun getType(uri: Uri): String? = null
    /**
     * Writes throw in this stub; the media store accepts inserts, updates and deletes.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
            throw UnsupportedOperationException()
}
