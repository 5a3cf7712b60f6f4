/*
 * Stores and reads a signed-in user's books in Firestore under Users/<email>/<status>/<title> and
 * writes the results straight into Android views. Every method builds that path from the current
 * user's email, a status collection name and the book title as document id, so a book is only
 * found again with the same status and title it was saved under. setBookData creates the document
 * that the update methods later change in place, field by field. All calls are asynchronous, so
 * views change in listeners some time after a method returns, and failures are only logged.
 */
package com.bellevex.production.livooks.utils

import android.util.Log
import android.widget.RatingBar
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.bellevex.production.livooks.TAG

class FirebaseRepo() {

    private val db = FirebaseFirestore.getInstance()
    private var mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Counts every document in the status collection and shows the count, e.g. three books in
     * "Read" give "3 LIBROS". Only the four listed status names update the view; any other name,
     * or a failed read, leaves the text unchanged.
     */
    fun numberBooksCategory(statusBook: String, tvNumBooks: TextView) {
        // With no signed-in user, toString on the null email gives the text "null", which then
        // serves as the user document id here and in every other method.
        db.collection("Users")
            .document(mAuth.currentUser?.email.toString()).collection(statusBook)
            .get().addOnSuccessListener { result ->
                when (statusBook) {
                    "Wished" -> tvNumBooks.text = "${result.size()} LIBROS"
                    "Reading" -> tvNumBooks.text = "${result.size()} LIBROS"
                    "Read" -> tvNumBooks.text = "${result.size()} LIBROS"
                    "Pending" -> tvNumBooks.text = "${result.size()} LIBROS"
                }

            }
    }

    /**
     * Shows how many quotes a book holds, e.g. ["a", "b"] gives "( 2 Citas )". A missing document
     * or quotes field shows zero, and a failed read leaves the view as it is.
     */
    fun numberQuotes(status: String, title: String?, tvNumQuotes: TextView) {
        // The !! throws a NullPointerException before any request when title is null; every other
        // method that takes a nullable title does the same.
        val docRef =
            db.collection("Users").document(mAuth.currentUser?.email.toString())
                .collection(status).document(title!!)
        docRef.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val document = task.result
                if (document?.get("quotes") != null) {
                    tvNumQuotes.text = "( ${(document.get("quotes") as ArrayList<String>).size} Citas )"
                } else {
                    tvNumQuotes.text = "( 0 Citas )"
                }
            }
        }
    }

    /** =============== SET DOCUMENTS **/
    //Set user
    fun setUser(userEmail: String) {
        // set replaces the whole document, so any other fields already on this user document are
        // dropped.
        val user = hashMapOf("userEmail" to userEmail)
        // The given email becomes the document id, the same id the other methods derive from the
        // signed-in user.
        db.collection("Users").document(userEmail)
            .set(user)
            .addOnSuccessListener {
                Log.d(TAG, "Usiario guardado con email: ${userEmail}}")
            }
            .addOnFailureListener { e -> Log.w(TAG, "Error writing document", e) }
    }

    //Create a new book
    fun setBookData(
        status: String,
        title: String?,
        author: String?,
        image: String?,
        startDate: String?,
        endDate: String?,
        ratingBook: Float?,
        quoteListString: ArrayList<String>?
    ) {
        // Null arguments are stored as null fields rather than left out, and the quotes list, when
        // present, is what numberQuotes and the quote methods work on.
        val book = hashMapOf(
            "title" to title,
            "author" to author,
            "image" to image,
            "startDate" to startDate,
            "endDate" to endDate,
            "ratingBook" to ratingBook,
            "quotes" to quoteListString
        )
        // set overwrites, so saving a second book with the same title in the same status replaces
        // the first one completely.
        db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status)
            .document(title!!)
            .set(book)
            .addOnSuccessListener { }
            .addOnFailureListener { e ->
                Log.w(TAG, "Error writing document", e)
            }
    }

    /** ============ DELETE  **/
    fun deleteBook(title: String?, status: String) {
        // Removes the book only from the given status collection; a copy saved under another
        // status stays.
        db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)
            .delete()
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully deleted!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error deleting document", e) }
    }

    /** ===================== UPDATE  ================**/
    fun updtateBookDate(status: String, title: String?, date: String) {
        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)


        // update changes only startDate, leaves the other fields alone and fails, with a logged
        // warning, if the document does not exist yet.
        docRef.update("startDate", date)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully updated!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error updating document", e) }

    }

    /**
     * Same as updtateBookDate, but for the endDate field.
     */
    fun updtateBookEndDate(status: String, title: String?, date: String) {
        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)


        docRef.update("endDate", date)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully updated!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error updating document", e) }

    }

    /**
     * Copies the stored start date into the view. A missing document or a missing or non-text
     * field leaves the view's current text.
     */
    fun getBookStartDate(status: String, title: String?, textView: TextView) {
        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)

        docRef.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    val date = document.getString("startDate")
                    if (date != null) {
                        textView.text = date
                    }
                } else {
                    Log.d(TAG, "No such document")
                }
            }
            .addOnFailureListener { exception -> Log.d(TAG, "get failed with ", exception) }

    }

    /**
     * Reads endDate the same way getBookStartDate reads startDate.
     */
    fun getBookEndDate(status: String, title: String?, textView: TextView) {
        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)

        docRef.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    val date = document.getString("endDate")
                    if (date != null) {
                        textView.text = date
                    }
                } else {
                    Log.d(TAG, "No such document")
                }
            }
            .addOnFailureListener { exception -> Log.d(TAG, "get failed with ", exception) }

    }

    fun updtateRatingBook(status: String, title: String?, rating: Float?) {

        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)

        // A null rating writes a null field. getRatingBook then leaves the rating bar as it is.
        docRef.update("ratingBook", rating)
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully updated!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error updating document", e) }
    }

    fun getRatingBook(status: String, title: String?, ratingBook: RatingBar) {
        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)

        docRef.get()
            .addOnSuccessListener { document ->
                if (document != null) {
                    // The Float written by setBookData is read back as a Double. A missing or null
                    // field leaves the rating bar as it is.
                    val rating = document.getDouble("ratingBook")
                    if (rating != null) {
                        ratingBook.rating = rating.toFloat()
                    }
                } else {
                    Log.d(TAG, "No such document")
                }
            }
            .addOnFailureListener { exception -> Log.d(TAG, "get failed with ", exception) }

    }

    fun updtateBookQuotes(status: String, title: String?, quoteNew: String) {
        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)

        // arrayUnion adds the quote only if an equal string is not already in the array. Adding
        // "a" to ["a"] leaves it unchanged, while adding "b" gives ["a", "b"]. A missing field is
        // created as a new array.
        docRef.update("quotes", FieldValue.arrayUnion(quoteNew))
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully updated!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error updating document", e) }
    }

    fun deleteQuote(quote: String, title: String?, status: String) {
        val docRef = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(status).document(title!!)

        // arrayRemove takes out every element equal to the quote, and removing a quote that is not
        // there still reports success.
        docRef.update("quotes", FieldValue.arrayRemove(quote))
            .addOnSuccessListener { Log.d(TAG, "DocumentSnapshot successfully deleted!") }
            .addOnFailureListener { e -> Log.w(TAG, "Error deleting document", e) }
    }
}
