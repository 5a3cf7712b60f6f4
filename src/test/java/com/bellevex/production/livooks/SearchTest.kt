/*
 * Drives search in MainActivity against the BooksServer that AppRun starts, whose URL the app
 * takes from the livooks.booksUrl system property. Typed queries go through the expanded search
 * field, while a scanned ISBN arrives as a scanner result. The request ends on Volley's thread, so
 * each step waits through AppRun.waitFor until the results list or the progress bar shows the
 * answer was handled. A result opens a details screen that can add the book to each list or share
 * its title and cover.
 */
package com.bellevex.production.livooks

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RatingBar
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import booksapi.BooksServer
import com.google.zxing.client.android.Intents
import com.bellevex.production.livooks.utils.ShareBook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** Search through the books replacement server, as a user types or scans. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun MainActivity.results() = findViewById<RecyclerView>(R.id.rv_listBooks)

    /**
     * A list with no adapter yet counts as zero rows, so a search that shows nothing gives an
     * empty list.
     */
    private fun MainActivity.rows() = (0 until (results().adapter?.itemCount ?: 0)).map {
        val row = results().findViewHolderForAdapterPosition(it)!!.itemView
        row.findViewById<TextView>(R.id.tv_titleSearch).text.toString() + " / " + row.findViewById<TextView>(R.id.tv_authorSearch).text
    }

    /**
     * The collapsed icon is tapped only while it is visible, so a second search reuses the open
     * search screen.
     */
    private fun search(main: MainActivity, query: String) {
        val searchIcon = main.findViewById<SearchView>(R.id.sv_searchview)
        if (searchIcon.visibility == View.VISIBLE) {
            searchIcon.performClick()
            AppRun.idle()
        }
        // The adapter is noted before submitting. The wait ends when a new adapter is set or when
        // the progress bar is hidden, whichever sign comes first.
        val adapter = main.results().adapter
        main.findViewById<SearchView>(R.id.sv_searchviewTrue).setQuery(query, true)
        AppRun.waitFor { main.results().adapter !== adapter || main.findViewById<View>(R.id.pb_search).visibility == View.GONE }
        AppRun.idle()
    }

    private fun openDetails(email: String, query: String): MainActivity {
        val main = AppRun.signIn(email).get()
        search(main, query)
        main.results().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppRun.idle()
        return main
    }

    @Test
    fun aSubmittedQueryListsTheMatchingBooks() {
        val main = AppRun.signIn("search@example.com").get()

        // The server folds case and accents and needs every word in the title or the authors, so
        // "quijote MANCHA" finds one book. Adding "zzz" finds none, and the response then has no
        // items.
        search(main, "quijote MANCHA")
        assertEquals(listOf("Don Quijote de la Mancha / Miguel de Cervantes"), main.rows())
        assertEquals(View.GONE, main.findViewById<View>(R.id.pb_search).visibility)

        search(main, "quijote zzz")
        assertEquals(emptyList<String>(), main.rows())
    }

    @Test
    fun aFailedRequestShowsTheMessage() {
        // Starting a server and stopping it at once gives a URL where nothing listens, so the
        // request fails. The finally block restores the shared server's URL for the other tests.
        val down = BooksServer().start().apply { stop() }
        System.setProperty("livooks.booksUrl", down.url)
        try {
            val main = AppRun.signIn("down@example.com").get()
            search(main, "niebla")
            // The failure message is shown in a Snackbar, and the progress bar is hidden again.
            val message = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            assertTrue(message.text.startsWith("Fallo al conectar con el servidor"))
            assertEquals(View.GONE, main.findViewById<View>(R.id.pb_search).visibility)
        } finally {
            System.setProperty("livooks.booksUrl", AppRun.books.url)
        }
    }

    @Test
    fun aScannedIsbnListsItsBook() {
        val controller: ActivityController<MainActivity> = AppRun.signIn("scan@example.com")
        val main = controller.get()

        // The barcode menu item starts the scanner for a result with the scan action.
        shadowOf(main).clickMenuItem(R.id.it_photoBarcode)
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scan.intent.action)
        // The activity is paused and stopped before the result arrives and restarted after it, as
        // on return from another app. The scanned ISBN is matched against the catalog's industry
        // identifiers.
        controller.pause().stop()
        shadowOf(main).receiveResult(scan.intent, android.app.Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "9788437604947"))
        controller.restart().resume()
        AppRun.waitFor { main.results()?.adapter != null }
        AppRun.idle()

        assertEquals(listOf("Niebla / Miguel de Unamuno"), main.rows())
    }

    @Test
    fun aResultShowsItsDetails() {
        var main = openDetails("result@example.com", "pedro paramo")
        // The details screen takes its toolbar title, author, description, rating and first
        // category from the chosen volume.
        assertEquals("Pedro Páramo", main.findViewById<Toolbar>(R.id.tb_bookSearchDetails).title)
        assertEquals("Juan Rulfo", main.findViewById<TextView>(R.id.tv_authorSearchBook).text)
        assertEquals("Juan Preciado llega a Comala a buscar a su padre.", main.findViewById<TextView>(R.id.tv_descriptionSearch).text)
        assertEquals(4.5f, main.findViewById<RatingBar>(R.id.rb_bookSearch).rating)
        assertEquals("Fiction", main.findViewById<TextView>(R.id.tv_category1).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_category1).visibility)

        // A second sign-in within the same test. A book with no categories hides the category
        // label.
        main = openDetails("nocategory@example.com", "rayuela")
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_category1).visibility)
    }

    @Test
    fun aResultIsAddedToEachList() {
        val main = openDetails("add@example.com", "romancero")

        main.findViewById<View>(R.id.bt_addBooks).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Each popup item is run in turn on the same popup, so the book is added to all four lists
        // without the popup being reopened.
        for (item in listOf(R.id.it_reading, R.id.it_read, R.id.it_pending, R.id.it_wished)) {
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }
        AppRun.idle()
        for (status in listOf("Reading", "Read", "Pending", "Wished")) {
            assertEquals("Federico García Lorca", AppRun.book(status, "Romancero gitano").getString("author"))
        }

        // Two back presses leave the details and then the search screen. The second starts a new
        // MainActivity, built from the started intent, whose counts show one book in each list.
        main.onBackPressed()
        AppRun.idle()
        main.onBackPressed()
        val myBooks = Robolectric.buildActivity(MainActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        AppRun.idle()
        assertEquals(listOf("1 LIBROS", "1 LIBROS", "1 LIBROS", "1 LIBROS"), AppRun.counts(myBooks))
    }

    @Test
    fun sharingSendsTheTitleAndTheCover() {
        val main = openDetails("share@example.com", "platero")
        // performIdentifierAction runs the share item as a tap would.
        main.findViewById<Toolbar>(R.id.tb_bookSearchDetails).menu.performIdentifierAction(R.id.it_share, 0)

        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent. Its text is the title, and its stream is a content
        // URI from the app's file provider for the cover, saved as imagen.png in the external
        // cache.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Platero y yo", share.getStringExtra(Intent.EXTRA_TEXT))
        val cover = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.bellevex.production.livooks.provider", cover.authority)
        val file = File(RuntimeEnvironment.getApplication().externalCacheDir, "imagen.png")
        assertTrue(file.length() > 0)
        assertNotNull(RuntimeEnvironment.getApplication().contentResolver.openInputStream(cover))

        val app = RuntimeEnvironment.getApplication()
        // share is called again with the application as its context and still starts a chooser.
        ShareBook().share(app, main.findViewById(R.id.iv_searchBookDetails), "Platero y yo")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
    }
}
