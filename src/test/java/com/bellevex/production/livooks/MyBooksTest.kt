/*
 * Checks the My books screen, a category's list and the per-row bottom sheet against books written
 * through FirebaseRepo before those screens open. openCategory stores two Reading books and one
 * Wished book, signs in through AppRun and taps the card it is given. Writes made while a screen
 * is open are checked to appear there once the main looper idles.
 */
package com.bellevex.production.livooks

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.bellevex.production.livooks.fragments.BottomsheetFragment
import com.bellevex.production.livooks.fragments.MyBookDetailsFragment
import com.bellevex.production.livooks.utils.FirebaseRepo
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My books, a category's list and the bottom sheet, with books stored for the user beforehand. */
@RunWith(RobolectricTestRunner::class)
class MyBooksTest {

    /**
     * Stores each title with the same author, no image, empty dates, rating 0 and no quotes. The
     * list assertions expect rows in the order the titles are given here.
     */
    private fun store(status: String, vararg titles: String) = titles.forEach {
        FirebaseRepo().setBookData(status, it, "Autora", null, "", "", 0f, null)
    }

    /**
     * The FirebaseAuth sign-in comes first so the stored books go under this email. AppRun.signIn
     * then walks the real sign-in screens.
     */
    private fun openCategory(email: String, card: Int): MainActivity {
        FirebaseAuth.getInstance().signIn(email, "Ana Lectora")
        store("Reading", "Niebla", "Marianela")
        store("Wished", "Rayuela")
        val main = AppRun.signIn(email).get()
        main.findViewById<View>(card).performClick()
        AppRun.idle()
        return main
    }

    private fun MainActivity.row(index: Int) =
        findViewById<RecyclerView>(R.id.rv_category).findViewHolderForAdapterPosition(index)!!.itemView

    private fun MainActivity.titles() = (0 until findViewById<RecyclerView>(R.id.rv_category).adapter!!.itemCount)
        .map { row(it).findViewById<TextView>(R.id.tv_titleReading).text.toString() }

    @Test
    fun myBooksCountsEachListAndOpensOne() {
        val main = openCategory("counts@example.com", R.id.cv_whised)
        // The Wished list's RecyclerView is kept before backing out, so the test can later check
        // that a closed list no longer changes.
        val closedList = main.findViewById<RecyclerView>(R.id.rv_category)
        main.onBackPressed()
        AppRun.idle()

        // The counts run in the order Reading, Read, Pending, Wished: two Reading books, no Read
        // or Pending books and one Wished book.
        assertEquals(listOf("2 LIBROS", "0 LIBROS", "0 LIBROS", "1 LIBROS"), AppRun.counts(main))
        store("Wished", "Ficciones")
        AppRun.idle()
        // A book stored after the list was closed does not reach the closed list's adapter, which
        // keeps its single row.
        assertEquals(1, closedList.adapter!!.itemCount)
        main.findViewById<View>(R.id.cv_whised).performClick()
        AppRun.idle()
        assertEquals("Deseados", main.findViewById<Toolbar>(R.id.tb_fragmentCategory).title)
        // Reopening the card builds a fresh list, titled Deseados, that holds both Wished books in
        // the order they were stored.
        assertEquals(listOf("Rayuela", "Ficciones"), main.titles())
    }

    @Test
    fun categoryFollowsChangesAndOpensABook() {
        val main = openCategory("category@example.com", R.id.cv_reading)
        assertEquals(listOf("Niebla", "Marianela"), main.titles())
        // The progress bar is hidden once the rows have loaded.
        assertEquals(View.GONE, main.findViewById<View>(R.id.pb_bookCategory).visibility)

        store("Reading", "Platero y yo")
        // deleteBook takes the title before the status, the reverse of setBookData's order.
        FirebaseRepo().deleteBook("Niebla", "Reading")
        AppRun.idle()
        // While the list is open, the new book is appended and the deleted one drops out.
        assertEquals(listOf("Marianela", "Platero y yo"), main.titles())

        // Row 1 is now the book stored last. The details fragment gets its title and shows the
        // author read from storage.
        main.row(1).performClick()
        AppRun.idle()
        val details = main.supportFragmentManager.findFragmentById(R.id.fc_fragmentContainer) as MyBookDetailsFragment
        assertEquals("Platero y yo", details.title)
        assertEquals("Autora", main.findViewById<TextView>(R.id.tv_authorMyBookDetails).text)
    }

    @Test
    fun bottomSheetMovesAndDeletesTheBook() {
        val main = openCategory("sheet@example.com", R.id.cv_reading)
        // Opens the row's bottom sheet, looked up by the tag it is shown with. Because every book
        // here is in Reading, it checks that the move-to-Reading button is hidden, then taps the
        // given action.
        fun sheetAction(row: Int, action: Int) {
            main.row(row).findViewById<View>(R.id.ib_menuCardview).performClick()
            AppRun.idle()
            val sheet = main.supportFragmentManager.findFragmentByTag("BotoomSheetDialog") as BottomsheetFragment
            assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.layoutDetails_btMoveReading).visibility)
            sheet.requireView().findViewById<View>(action).performClick()
            AppRun.idle()
        }

        // Gives Niebla a start date, a rating and a quote first, so the move to Read can be
        // checked to carry them over.
        FirebaseRepo().updtateBookDate("Reading", "Niebla", "2/1/2026")
        FirebaseRepo().updtateRatingBook("Reading", "Niebla", 4f)
        FirebaseRepo().updtateBookQuotes("Reading", "Niebla", "\"uno\"")
        AppRun.idle()
        sheetAction(0, R.id.layoutDetails_btMoveRead)
        assertNull(AppRun.book("Reading", "Niebla").data)
        val moved = AppRun.book("Read", "Niebla")
        // The Read copy keeps the author, the start date, the rating (read back as a Double) and
        // the quotes, and the Reading list is left with Marianela alone.
        assertEquals(listOf("Autora", "2/1/2026", 4.0, listOf("\"uno\"")),
            listOf(moved.getString("author"), moved.getString("startDate"), moved.getDouble("ratingBook"), moved.get("quotes")))
        assertEquals(listOf("Marianela"), main.titles())

        // Moving to Wished from the sheet adds a copy and leaves the book in Reading, as the
        // details screen's move to Wished does.
        sheetAction(0, R.id.layoutDetails_btMoveWhised)
        assertNotNull(AppRun.book("Reading", "Marianela").data)
        assertNotNull(AppRun.book("Wished", "Marianela").data)

        sheetAction(0, R.id.layoutDetails_btDelete)
        assertNull(AppRun.book("Reading", "Marianela").data)
        // Delete removes the book from storage, and the open list empties.
        assertEquals(emptyList<String>(), main.titles())
    }
}
