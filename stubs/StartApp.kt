/*
 * The start: runs the app under Robolectric on a music library and prints what its album list
 * shows. As the README says: mvn -q test -Dtest=StartApp [-Dlibrary=FILE] [-Dgenres=A,B]
 */
package stubs

import android.view.View
import android.widget.TextView
import com.alrenor.android.kidsmusicplayer.AlbumListActivity
import com.alrenor.android.kidsmusicplayer.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = Host(readLibrary(File(System.getProperty("library") ?: "stubs/sample-library.txt")))
        System.getProperty("genres")?.let { host.chooseGenres(*it.split(",").toTypedArray()) }
        shown(host.launch().get() as AlbumListActivity).forEach { println(it) }
    }

    companion object {
        /** What the album list shows: the welcome text, or a line a row. */
        fun shown(list: AlbumListActivity): List<String> {
            if (list.findViewById<View>(R.id.welcome).visibility == View.VISIBLE) {
                return listOf(list.findViewById<TextView>(R.id.speechbubble).text.toString())
            }
            return (0 until list.listAdapter.count).map { position ->
                val row = list.listAdapter.getView(position, null, list.listView)
                val text = { id: Int -> row.findViewById<TextView>(id) }
                "${text(R.id.albumtitle).text} / ${text(R.id.albumartist).text}" +
                        if (text(R.id.albumdemohint).visibility == View.VISIBLE) " (demo)" else ""
            }
        }
    }
}
