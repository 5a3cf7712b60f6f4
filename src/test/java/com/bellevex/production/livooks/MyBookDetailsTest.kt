/*
 * Drives the stored-book details screen the way a user reaches it. Each test signs in, stores one
 * book under Reading through FirebaseRepo, opens My books, taps the Reading card and then the
 * first row. That last tap makes the details fragment read the stored document. Assertions then
 * check both the views and the Firestore document, read back through AppRun.book, so every change
 * is verified in what is shown and in what is stored. Each test signs in with its own email, so
 * its books sit under a separate Users document.
 */
package com.bellevex.production.livooks

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bellevex.production.livooks.utils.FirebaseRepo
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The details of a stored book, opened from its list as a user does. */
@RunWith(RobolectricTestRunner::class)
class MyBookDetailsTest {

    /**
     * Signs in through FirebaseAuth before setBookData so the write lands under this user's email,
     * then signs in again through AppRun, which runs the launcher and sign-in screens. The rating
     * defaults to 3 and may be null to store no rating at all.
     */
    private fun openDetails(email: String, rating: Float? = 3f): MainActivity {
        FirebaseAuth.getInstance().signIn(email, "Ana Lectora")
        // Stores no image and an empty end date. The one quote is stored already wrapped in quote
        // marks, the same form that quotes added through the dialog end up in.
        FirebaseRepo().setBookData("Reading", "Niebla", "Miguel de Unamuno", null, "2/1/2026", "", rating, arrayListOf("\"uno\""))
        val main = AppRun.signIn(email).get()
        // The Reading card opens the category list, and its only row, at position 0, is the stored
        // book. Idling after each click lets the fragment transaction and the Firestore callbacks
        // run on the main looper.
        main.findViewById<View>(R.id.cv_reading).performClick()
        AppRun.idle()
        main.findViewById<RecyclerView>(R.id.rv_category).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppRun.idle()
        return main
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the quote rows in adapter order. findViewHolderForAdapterPosition returns null for
     * rows that are not laid out, so this helper expects every quote to fit on screen.
     */
    private fun MainActivity.quotes(): List<String> {
        val list = findViewById<RecyclerView>(R.id.rv_quoutes)
        return (0 until list.adapter!!.itemCount)
            .map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_quote).text.toString() }
    }

    /**
     * Types the quote without quote marks. The stored entry comes back wrapped in them, as
     * quotesAreAddedOnceCountedAndDeleted checks.
     */
    private fun addQuote(main: MainActivity, quote: String) {
        main.findViewById<View>(R.id.bt_addQuote).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etm_quote).setText(quote)
        dialog.findViewById<Button>(R.id.bt_saveQuote).performClick()
        AppRun.idle()
    }

    @Test
    fun detailsShowTheStoredBook() {
        val main = openDetails("details@example.com")

        assertEquals("Miguel de Unamuno", main.text(R.id.tv_authorMyBookDetails))
        assertEquals("2/1/2026", main.text(R.id.tv_dateStartBook))
        assertEquals(3f, main.findViewById<RatingBar>(R.id.rb_myBookDetails).rating)
        assertEquals(listOf("\"uno\""), main.quotes())
        // The count label is built from the number of stored quotes, here one.
        assertEquals("( 1 Citas )", main.text(R.id.tv_numQuotes))
        // Only the move button for the book's current list, Reading, is at full opacity. The
        // others are dimmed to 0.3.
        assertEquals(1f, main.findViewById<View>(R.id.ib_moveReading).alpha)
        assertEquals(0.3f, main.findViewById<View>(R.id.ib_moveRead).alpha)
    }

    @Test
    fun aBookWithoutRatingOpens() {
        // A book stored with a null rating still opens, and its rating bar shows 0.
        val main = openDetails("norating@example.com", null)

        assertEquals("Miguel de Unamuno", main.text(R.id.tv_authorMyBookDetails))
        assertEquals(0f, main.findViewById<RatingBar>(R.id.rb_myBookDetails).rating)
    }

    @Test
    fun pickedDatesAndRatingAreStored() {
        val main = openDetails("dates@example.com")

        main.findViewById<View>(R.id.ib_pickEndDate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month index 2 is shown as 3 in the day/month/year
        // text checked below.
        picker.updateDate(2026, 2, 9)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Setting the rating in code fires the bar's change listener just as a drag does, and the
        // app stores the new value.
        main.findViewById<RatingBar>(R.id.rb_myBookDetails).rating = 4.5f
        AppRun.idle()

        assertEquals("9/3/2026", main.text(R.id.tv_dateEndBook))
        assertEquals("9/3/2026", AppRun.book("Reading", "Niebla").getString("endDate"))
        assertEquals("2/1/2026", AppRun.book("Reading", "Niebla").getString("startDate"))
        // Firestore keeps numbers as 64-bit floats, so the stored 4.5f is read back as the Double
        // 4.5.
        assertEquals(4.5, AppRun.book("Reading", "Niebla").getDouble("ratingBook"))
    }

    @Test
    fun quotesAreAddedOnceCountedAndDeleted() {
        val main = openDetails("quotes@example.com")

        addQuote(main, "dos")
        assertEquals(listOf("\"uno\"", "\"dos\""), AppRun.book("Reading", "Niebla").get("quotes"))
        assertEquals("( 2 Citas )", main.text(R.id.tv_numQuotes))
        // Saving the same text a second time leaves both the stored list and the count at two, so
        // a duplicate quote is not added.
        addQuote(main, "dos")
        assertEquals(listOf("\"uno\"", "\"dos\""), AppRun.book("Reading", "Niebla").get("quotes"))
        assertEquals("( 2 Citas )", main.text(R.id.tv_numQuotes))

        // Row 0 holds the first stored quote. Its menu button opens a popup, and the delete item
        // is run through the shadow's click listener, as a tap on it would be.
        main.findViewById<RecyclerView>(R.id.rv_quoutes).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.ib_quoteList).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.it_deleteQuote))
        AppRun.idle()

        // Only the first quote is removed, and the removal shows in storage, in the list and in
        // the count.
        assertEquals(listOf("\"dos\""), AppRun.book("Reading", "Niebla").get("quotes"))
        assertEquals(listOf("\"dos\""), main.quotes())
        assertEquals("( 1 Citas )", main.text(R.id.tv_numQuotes))
    }

    @Test
    fun movingKeepsDatesRatingAndQuotesAndWishedOnlyAdds() {
        val main = openDetails("move@example.com")

        // Moving to Wished copies the book and keeps it in Reading, so both documents carry the
        // start date.
        main.findViewById<View>(R.id.ib_moveWished).performClick()
        AppRun.idle()
        assertEquals("2/1/2026", AppRun.book("Reading", "Niebla").getString("startDate"))
        assertEquals("2/1/2026", AppRun.book("Wished", "Niebla").getString("startDate"))

        // Moving to Read deletes the Reading document instead. The Read copy keeps the empty end
        // date, the rating 3.0 and the quote.
        main.findViewById<View>(R.id.ib_moveRead).performClick()
        AppRun.idle()
        assertNull(AppRun.book("Reading", "Niebla").data)
        val moved = AppRun.book("Read", "Niebla")
        assertEquals(listOf("2/1/2026", "", 3.0, listOf("\"uno\"")),
            listOf(moved.getString("startDate"), moved.getString("endDate"), moved.getDouble("ratingBook"), moved.get("quotes")))

        // The next move starts from the list the book now sits in, Read, so that document is the
        // one deleted.
        main.findViewById<View>(R.id.ib_movePending).performClick()
        AppRun.idle()
        assertNull(AppRun.book("Read", "Niebla").data)
        assertEquals("2/1/2026", AppRun.book("Pending", "Niebla").getString("startDate"))
    }

    @Test
    fun updatingABookThatIsNotStoredFailsAndStoresNothing() {
        // Signs in with no display name and stores no book, so both updates below aim at a
        // document that does not exist.
        FirebaseAuth.getInstance().signIn("missing@example.com", null)

        FirebaseRepo().updtateRatingBook("Read", "Niebla", 2f)
        FirebaseRepo().updtateBookQuotes("Read", "Niebla", "\"tres\"")
        AppRun.idle()

        // After the looper runs, the Read document still has no data, so neither update creates
        // the book.
        assertNull(AppRun.book("Read", "Niebla").data)
    }
}
