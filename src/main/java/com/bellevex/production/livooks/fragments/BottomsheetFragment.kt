/*
 * A bottom sheet that shows a book's cover and lets the user move the book to the Wished, Reading,
 * Read or Pending list, share it, or delete it. The book's data arrives as a fragment result under
 * "book_key" on the parent fragment manager. The listener for that result fills the public fields,
 * loads the cover and hides the button for the book's current status. A result listener tied to
 * this fragment's lifecycle is only called once the fragment is started, which comes after
 * onCreateView has bound the views the listener uses.
 */
package com.bellevex.production.livooks.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentResultListener

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.TAG
import com.bellevex.production.livooks.utils.FirebaseRepo
import com.bellevex.production.livooks.utils.ShareBook

import java.util.ArrayList

class BottomsheetFragment : BottomSheetDialogFragment() {

    private lateinit var btLayoutDetailsMovetoWhised : View
    private lateinit var btLayoutDetailsMovetoReading : View
    private lateinit var btLayoutDetailsMovetoPending : View
    private lateinit var btLayoutDetailsMovetoRead : View
    private lateinit var ivBottomSheet : ImageView
    /**
     * These fields hold empty defaults until the result arrives; Bundle.getString returns null for
     * a missing key, so any of them can become null afterwards.
     */
    var title: String? = ""
    var author: String? = ""
    var image: String? = ""
    var statusBook: String? = ""
    var startDate: String? = ""
    var endDate: String? = ""
    /**
     * Bundle.getFloat returns 0f when the rating key is absent.
     */
    var ratingBook: Float? = 0f
    /**
     * The default list holds one empty string; a bundle without the quote key replaces it with
     * null.
     */
    var quoteListStrings: ArrayList<String>? = arrayListOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
        // Passing this fragment as the lifecycle owner removes the listener when the fragment is
        // destroyed.
        parentFragmentManager.setFragmentResultListener("book_key", this, object : FragmentResultListener {
            override fun onFragmentResult(key: String, bundle: Bundle) {
                title = bundle.getString("book_title_key")
                author = bundle.getString("book_author_key")
                image = bundle.getString("book_image_key")
                statusBook = bundle.getString("book_status_key")
                startDate = bundle.getString("book_start_date_key")
                endDate = bundle.getString("book_end_date_key")
                ratingBook = bundle.getFloat("book_rating_key")
                quoteListStrings = bundle.getStringArrayList("book_quote_key")

                Log.d(TAG, "1")

                // A null image URL loads the bundled "cover not available" drawable instead of a
                // remote cover.
                if(image == null)
                    Picasso.get()
                        .load(R.drawable.cover_not_avalaible)
                        .into(ivBottomSheet)
                else
                    Picasso.get()
                        .load(image)
                        .into(ivBottomSheet)


                // Hiding the button for the current status keeps the user from moving a book to
                // the list it is already in; a null or unmatched status leaves all four buttons
                // visible.
                when(statusBook){
                    "Wished" -> btLayoutDetailsMovetoWhised.visibility = View.GONE
                    "Reading" -> btLayoutDetailsMovetoReading.visibility = View.GONE
                    "Read" -> btLayoutDetailsMovetoRead.visibility = View.GONE
                    "Pending" -> btLayoutDetailsMovetoPending.visibility = View.GONE
                }
            }
        })

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_bottomsheet, container, false)

        //mandar los datos a firebase con un repo y hacer las transacciones
        btLayoutDetailsMovetoReading = view.findViewById<View>(R.id.layoutDetails_btMoveReading)
        btLayoutDetailsMovetoReading.setOnClickListener {
            // The book is deleted from its current status list before it is written under
            // "Reading". The !! throws a NullPointerException if no status was delivered.
            FirebaseRepo().deleteBook(title,statusBook!!)
            FirebaseRepo().setBookData("Reading",title,author,image,startDate, endDate, ratingBook, quoteListStrings)

            // The Snackbar is anchored to the book details layout when the host activity has one,
            // and otherwise to the category layout.
            if(requireActivity().findViewById<View>(R.id.cl_bookListDetails) != null)
                Snackbar.make(requireActivity().findViewById(R.id.cl_bookListDetails), "Libro movido a leyendo", Snackbar.LENGTH_LONG)
                    .show()
            else
                Snackbar.make(requireActivity().findViewById(R.id.cl_fragmentCategory), "Libro movido a leyendo", Snackbar.LENGTH_LONG)
                    .show()
            // Dismissing the sheet after the writes and the Snackbar closes the sheet after every
            // move.
            dismiss()
        }
        btLayoutDetailsMovetoRead = view.findViewById<View>(R.id.layoutDetails_btMoveRead)
        btLayoutDetailsMovetoRead.setOnClickListener {
            FirebaseRepo().deleteBook(title,statusBook!!)
            FirebaseRepo().setBookData("Read",title,author,image,startDate, endDate, ratingBook, quoteListStrings)

            if(requireActivity().findViewById<View>(R.id.cl_bookListDetails) != null)
                Snackbar.make(requireActivity().findViewById(R.id.cl_bookListDetails), "Libro movido a leídos", Snackbar.LENGTH_LONG)
                    .show()
            else
                Snackbar.make(requireActivity().findViewById(R.id.cl_fragmentCategory), "Libro movido a leídos", Snackbar.LENGTH_LONG)
                    .show()
            dismiss()
        }
        btLayoutDetailsMovetoPending = view.findViewById<View>(R.id.layoutDetails_btMovePending)
        btLayoutDetailsMovetoPending.setOnClickListener {
            FirebaseRepo().deleteBook(title,statusBook!!)
            FirebaseRepo().setBookData("Pending",title,author,image,startDate, endDate, ratingBook, quoteListStrings)

            if(requireActivity().findViewById<View>(R.id.cl_bookListDetails) != null)
                Snackbar.make(requireActivity().findViewById(R.id.cl_bookListDetails), "Libro movido a pendientes", Snackbar.LENGTH_LONG)
                    .show()
            else
                Snackbar.make(requireActivity().findViewById(R.id.cl_fragmentCategory), "Libro movido a pendientes", Snackbar.LENGTH_LONG)
                    .show()
            dismiss()
        }
        btLayoutDetailsMovetoWhised = view.findViewById<View>(R.id.layoutDetails_btMoveWhised)
        btLayoutDetailsMovetoWhised.setOnClickListener {
            // Unlike the other move buttons, this one calls setBookData without calling deleteBook
            // first, so any entry under the old status is not deleted here.
            FirebaseRepo().setBookData("Wished",title,author,image,startDate, endDate, ratingBook, quoteListStrings)
            if(requireActivity().findViewById<View>(R.id.cl_bookListDetails) != null)
                Snackbar.make(requireActivity().findViewById(R.id.cl_bookListDetails), "Libro añadido a lista de deseados", Snackbar.LENGTH_LONG)
                    .show()
            else
                Snackbar.make(requireActivity().findViewById(R.id.cl_fragmentCategory), "Libro añadido a lista de deseados", Snackbar.LENGTH_LONG)
                    .show()

            dismiss()
        }
        // The cover view is bound here, and both the result listener and the share button draw on
        // it.
        ivBottomSheet = view.findViewById<ImageView>(R.id.iv_botomsheet)
        val btLayoutDetailsShare = view.findViewById<View>(R.id.layoutDetails_btShare)
        btLayoutDetailsShare.setOnClickListener {
            // The cover ImageView and the title are passed to ShareBook. The title must be
            // non-null, or !! throws.
            ShareBook().share(requireContext(),ivBottomSheet, title!!)
        }
        val btLayoutDetailsDelete = view.findViewById<View>(R.id.layoutDetails_btDelete)
        btLayoutDetailsDelete.setOnClickListener {
            // After a delete, the activity goes back only on the details screen, where the deleted
            // book was shown. On the category screen, the sheet simply closes.
            FirebaseRepo().deleteBook(title,statusBook!!)
            dismiss()
            if(requireActivity().findViewById<View>(R.id.cl_bookListDetails) != null)
                activity?.onBackPressed()
        }

        return view
    }
}
