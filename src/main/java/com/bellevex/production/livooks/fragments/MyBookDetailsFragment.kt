/*
 * Shows one book from the signed-in user's Firestore shelves and lets the user edit its dates,
 * rating, quotes and status. onCreate registers a listener for the "key" fragment result. When
 * that result arrives, its title, author, image and status fill the header and start loads of the
 * dates, rating, quotes and quote count through FirebaseRepo and getQuotes. onCreateView builds
 * the views those loads write into and wires the controls, and each control writes its change back
 * under the current statusBook and title. The mutable list quoteListStrings is shared by the
 * quotes adapter, the add and delete flows, the status moves and the bottom sheet bundle.
 */
package com.bellevex.production.livooks.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Picasso
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.TAG
import com.bellevex.production.livooks.adapters.QuotesRecyclerViewAdapter
import com.bellevex.production.livooks.interfaces.ClickListenerQuote
import com.bellevex.production.livooks.utils.FirebaseRepo
import java.util.Calendar

/**
 * Views are bound in onCreateView, while the book's identity arrives later through the fragment
 * result, so most handlers read state set by both.
 */
class MyBookDetailsFragment : Fragment() {

    private val db = Firebase.firestore
    private var mAuth: FirebaseAuth = FirebaseAuth.getInstance()

    lateinit var adapter: QuotesRecyclerViewAdapter
    private lateinit var tvDateStartBook: TextView
    private lateinit var tvDateEndBook: TextView
    private lateinit var tvAuthorMyBookDetails: TextView
    private lateinit var ivMyBookDetails: ImageView
    private lateinit var rvQuotes: RecyclerView
    lateinit var tvNumQuotes: TextView
    private lateinit var rbMyBooksDetails: RatingBar
    var firebaseRepo = FirebaseRepo()
    private lateinit var tbMyBookDetails: Toolbar

    private lateinit var ibMovePending: ImageButton
    private lateinit var ibMoveReading: ImageButton
    private lateinit var ibMoveRead: ImageButton
    private lateinit var ibMoveWished: ImageButton
    /**
     * Changed only inside the rating bar's change listener; status moves and the bottom sheet send
     * whatever value it holds at that moment.
     */
    private var ratingBook: Float = 0f

    /**
     * Starts as an empty string and is replaced, possibly by null, when the "key" result arrives;
     * statusBook is asserted with !! in every FirebaseRepo call that uses it.
     */
    var title: String? = String()
    private var author: String? = String()
    private var image: String? = String()
    var statusBook: String? = String()
    /**
     * Snapshots of the two date text views, taken just before the bottom sheet opens.
     */
    private var startDate = String()
    private var endDate = String()
    /**
     * The same instance is handed to the quotes adapter; getQuotes swaps this reference for the
     * list read from Firestore and passes the new list to the adapter with setItems.
     */
    var quoteListStrings = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FragmentManager delivers a result only once this fragment is at least STARTED, which is
        // after onCreateView has bound the views this callback writes into.
        parentFragmentManager.setFragmentResultListener("key", this) { key, bundle ->


            title = bundle.getString("titleKey")
            author = bundle.getString("authorKey")
            image = bundle.getString("imageKey")
            statusBook = bundle.getString("statusKey")

            tbMyBookDetails.title = title
            tvAuthorMyBookDetails.text = author
            // Without an image URL, the bundled cover drawable is loaded instead.
            if (image == null) {
                Picasso.get().load(R.drawable.cover_not_avalaible).into(ivMyBookDetails)
            } else {
                Picasso.get().load(image).into(ivMyBookDetails)
            }
            // Only the button for the loaded status becomes fully opaque on top of the 0.3 alpha
            // set in onCreateView; an unrecognised status leaves all four dimmed.
            when (statusBook) {
                "Wished" -> ibMoveWished.alpha = 1f
                "Reading" -> ibMoveReading.alpha = 1f
                "Read" -> ibMoveRead.alpha = 1f
                "Pending" -> ibMovePending.alpha = 1f
            }
            // Each repo call is given the view to fill, so these loads update the screen
            // themselves once Firestore answers.
            firebaseRepo.getBookStartDate(statusBook!!, title, tvDateStartBook)
            firebaseRepo.getBookEndDate(statusBook!!, title, tvDateEndBook)
            firebaseRepo.getRatingBook(statusBook!!, title, rbMyBooksDetails)

            // getQuotes fills the local list and the adapter, while the count is fetched
            // separately into tvNumQuotes.
            getQuotes(statusBook!!, title)
            firebaseRepo.numberQuotes(statusBook!!, title, tvNumQuotes)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val viewMyBooksDetailsFragment = inflater.inflate(
            R.layout.fragment_my_book_details,
            container,
            false
        )

        // The bottom navigation belongs to the host activity; it is hidden while this screen shows
        // and is made visible again only by the toolbar back arrow.
        val mainActivity = activity as AppCompatActivity?

        val btNavigationBar = mainActivity?.findViewById<BottomNavigationView>(
            R.id.bn_navigationView
        )
        btNavigationBar?.visibility = View.GONE

        tvAuthorMyBookDetails =
            viewMyBooksDetailsFragment.findViewById(R.id.tv_authorMyBookDetails)
        ivMyBookDetails = viewMyBooksDetailsFragment.findViewById(R.id.iv_myBookDetails)
        tvDateStartBook = viewMyBooksDetailsFragment.findViewById(R.id.tv_dateStartBook)
        tvDateEndBook = viewMyBooksDetailsFragment.findViewById(R.id.tv_dateEndBook)
        tvNumQuotes = viewMyBooksDetailsFragment.findViewById(R.id.tv_numQuotes)

        tbMyBookDetails = viewMyBooksDetailsFragment.findViewById(R.id.tb_myBookDetails)
        tbMyBookDetails.inflateMenu(R.menu.menu_my_book_details)
        tbMyBookDetails.setNavigationIcon(R.drawable.ic_toolbar_arrow_back_24)
        tbMyBookDetails.setNavigationOnClickListener {
            // Pops this fragment and restores the bottom bar hidden above.
            fragmentManager?.popBackStack()
            btNavigationBar?.visibility = View.VISIBLE
        }


        tbMyBookDetails.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.it_bottomSheet -> {

                    // Dates are taken from the text views rather than kept in fields, so the sheet
                    // gets whatever the user last picked or what the repo loads wrote there.
                    startDate = tvDateStartBook.text.toString()
                    endDate = tvDateEndBook.text.toString()

                    val bottomSheetFragment = BottomsheetFragment()

                    val bundle = Bundle()
                    bundle.putString("book_title_key", title)
                    bundle.putString("book_image_key", image)
                    bundle.putString("book_author_key", author)
                    bundle.putString("book_status_key", statusBook)
                    bundle.putString("book_start_date_key", startDate)
                    bundle.putString("book_end_date_key", endDate)
                    bundle.putFloat("book_rating_key", ratingBook)
                    bundle.putStringArrayList("book_quote_key", quoteListStrings)

                    // The data is posted as the "book_key" result on the same manager the sheet is
                    // shown on, so BottomsheetFragment can read it through its own result
                    // listener.
                    parentFragmentManager.setFragmentResult("book_key", bundle)
                    bottomSheetFragment.show(parentFragmentManager, "BotoomSheetDialog")
                    true
                }

                else -> super.onOptionsItemSelected(it)
            }
        }

        //Color desplegable Toolbar
        val ctbMyBoookDetails: CollapsingToolbarLayout =
            viewMyBooksDetailsFragment.findViewById(R.id.ctb_myBooksDetails)
        ctbMyBoookDetails.setExpandedTitleColor(Color.parseColor("#ffffff"));
        ctbMyBoookDetails.setCollapsedTitleTextColor(Color.parseColor("#ffffff"));




        val ibPickInitDate = viewMyBooksDetailsFragment.findViewById<Button>(R.id.ib_pickInitDate)
        val ibPickEndDate = viewMyBooksDetailsFragment.findViewById<Button>(R.id.ib_pickEndDate)


        // Both buttons share datePicker, which tells start from end by comparing the passed view
        // with tvDateStartBook.
        ibPickInitDate.setOnClickListener {
            datePicker(tvDateStartBook)
        }
        ibPickEndDate.setOnClickListener {
            datePicker(tvDateEndBook)
        }

        rbMyBooksDetails = viewMyBooksDetailsFragment.findViewById(R.id.rb_myBookDetails)
        // Every change is stored in ratingBook and written to Firestore under the current status;
        // fromUser is not checked, so changes set by code are written too.
        rbMyBooksDetails.setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
            ratingBook = rating
            firebaseRepo.updtateRatingBook(statusBook!!, title, rating)

        })



        // Actualizar el status del libro
        ibMoveReading = viewMyBooksDetailsFragment.findViewById(R.id.ib_moveReading)
        ibMoveRead = viewMyBooksDetailsFragment.findViewById(R.id.ib_moveRead)
        ibMovePending = viewMyBooksDetailsFragment.findViewById(R.id.ib_movePending)
        ibMoveWished = viewMyBooksDetailsFragment.findViewById(R.id.ib_moveWished)


        // All four status buttons start dimmed; the result listener lights the loaded status, and
        // each click lights only its own button.
        ibMoveReading.alpha = 0.3f
        ibMoveRead.alpha = 0.3f
        ibMovePending.alpha = 0.3f
        ibMoveWished.alpha = 0.3f


        ibMoveReading.setOnClickListener {
            ibMoveReading.alpha = 1f
            ibMoveRead.alpha = 0.3f
            ibMovePending.alpha = 0.3f
            ibMoveWished.alpha = 0.3f
            // Moving calls deleteBook for the old status, then setBookData under "Reading" with
            // the current author, image, on-screen dates, rating and quotes. statusBook is then
            // updated so that later edits target the new collection.
            FirebaseRepo().deleteBook(title, statusBook!!)
            FirebaseRepo().setBookData(
                "Reading", title,
                author, image, tvDateStartBook.text.toString(),
                tvDateEndBook.text.toString(), ratingBook, quoteListStrings
            )
            statusBook = "Reading"
            Snackbar.make(
                viewMyBooksDetailsFragment,
                "Libro movido a leyendo", Snackbar.LENGTH_SHORT
            )
                .show()

        }

        ibMoveRead.setOnClickListener {
            ibMoveRead.alpha = 1f
            ibMoveReading.alpha = 0.3f
            ibMovePending.alpha = 0.3f
            ibMoveWished.alpha = 0.3f

            FirebaseRepo().deleteBook(title, statusBook!!)
            FirebaseRepo().setBookData(
                "Read", title,
                author, image, tvDateStartBook.text.toString(),
                tvDateEndBook.text.toString(), ratingBook, quoteListStrings
            )
            statusBook = "Read"
            Snackbar.make(
                viewMyBooksDetailsFragment,
                "Libro movido a leídos", Snackbar.LENGTH_SHORT
            )
                .show()
        }
        ibMovePending.setOnClickListener {
            ibMovePending.alpha = 1f
            ibMoveReading.alpha = 0.3f
            ibMoveRead.alpha = 0.3f
            ibMoveWished.alpha = 0.3f
            FirebaseRepo().deleteBook(title, statusBook!!)
            FirebaseRepo().setBookData(
                "Pending", title,
                author, image, tvDateStartBook.text.toString(),
                tvDateEndBook.text.toString(), ratingBook, quoteListStrings
            )
            statusBook = "Pending"
            Snackbar.make(
                viewMyBooksDetailsFragment,
                "Libro movido a pendientes", Snackbar.LENGTH_SHORT
            )
                .show()
        }
        // Unlike the other three moves, this handler calls only setBookData and leaves statusBook
        // unchanged.
        ibMoveWished.setOnClickListener {
            ibMoveWished.alpha = 1f
            ibMovePending.alpha = 0.3f
            ibMoveReading.alpha = 0.3f
            ibMoveRead.alpha = 0.3f
            FirebaseRepo().setBookData(
                "Wished", title,
                author, image, tvDateStartBook.text.toString(),
                tvDateEndBook.text.toString(), ratingBook, quoteListStrings
            )

            Snackbar.make(
                viewMyBooksDetailsFragment,
                "Libro añadido a lista de deseos", Snackbar.LENGTH_SHORT
            )
                .show()
        }

// Recycler citas
        rvQuotes = viewMyBooksDetailsFragment.findViewById(R.id.rv_quoutes)
        // Declares that the list's size does not depend on its contents, so RecyclerView can skip
        // re-measuring it when items change.
        rvQuotes.setHasFixedSize(true)
        rvQuotes.layoutManager = LinearLayoutManager(context)
        // adapter is lateinit and must exist before getQuotes or the save button touch it; this
        // call creates it over the current quoteListStrings.
        setupRecyclerView(rvQuotes)

        val btAddQuote = viewMyBooksDetailsFragment.findViewById<Button>(R.id.bt_addQuote)
        btAddQuote.setOnClickListener {

            // The dialog shows the book title and gets a transparent window background, so the
            // layout's own background shape is what appears.
            val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
            val dialogLayout = LayoutInflater.from(context)
                .inflate(
                    R.layout.dialog_custom_quote,
                    viewMyBooksDetailsFragment.findViewById(R.id.cl_dialog_container)
                )


            val tvTitleDialogQuote =
                dialogLayout.findViewById<TextView>(R.id.tv_titleDialogQuote)
            val etmQuote = dialogLayout.findViewById<EditText>(R.id.etm_quote)
            val btSaveQuote = dialogLayout.findViewById<Button>(R.id.bt_saveQuote)

            tvTitleDialogQuote.text = title

            builder.setView(dialogLayout)
            val alertDialog = builder.create()
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.show()

            btSaveQuote.setOnClickListener {
                // Quotes are stored wrapped in double quote marks, both locally and in Firestore.
                // Typing Hello saves the seven characters "Hello", and empty input still saves a
                // pair of marks.
                quoteListStrings.add("\"" + etmQuote.text.toString() + "\"")


                firebaseRepo.updtateBookQuotes(
                    statusBook!!, title, "\"" + etmQuote.text.toString() + "\""
                )
                // The adapter is refreshed from the local list, while the count is reloaded from
                // Firestore.
                adapter.notifyDataSetChanged()
                firebaseRepo.numberQuotes(statusBook!!, title, tvNumQuotes)
                alertDialog.dismiss()
            }
        }
        return viewMyBooksDetailsFragment
    }

    /**
     * Each row's menu button forwards its adapter position to showPopupMenu.
     */
    private fun setupRecyclerView(recyclerView: RecyclerView) {

        adapter = QuotesRecyclerViewAdapter(quoteListStrings, object :
            ClickListenerQuote {
            override fun onClickMenu(
                view: View,
                index: Int
            ) {
                showPopupMenu(index, view)

            }
        })

        recyclerView.adapter = adapter

    }


    /**
     * index is the adapter position and is used to look up the quote text in quoteListStrings.
     */
    private fun showPopupMenu(index: Int, view: View) {

        val popupMenu = PopupMenu(view.context, view)

        // Force the popup to show the menu icons through its internal helper
        try {
            // Reflection finds PopupMenu's private mPopup helper and calls its
            // setForceShowIcon(true) so menu icons are drawn. If the field is absent the loop
            // changes nothing; if the method is missing the exception is printed. In both cases
            // the menu still opens, just without forced icons.
            val fields = popupMenu.javaClass.declaredFields!!
            for (field in fields) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val menuPopupHelper = field.get(popupMenu)!!
                    val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                    val setForceIcons = classPopupHelper.getMethod(
                        "setForceShowIcon",
                        Boolean::class.javaPrimitiveType
                    )
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        popupMenu.menuInflater.inflate(R.menu.context_menu_quote, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.it_deleteQuote -> {
                    // The quote is passed to deleteQuote by its text, not its position. getQuotes
                    // then reloads the list from Firestore and the count is fetched again.
                    FirebaseRepo().deleteQuote(
                        quoteListStrings.get(index),
                        title!!,
                        statusBook!!
                    )
                    getQuotes(statusBook!!, title)
                    firebaseRepo.numberQuotes(statusBook!!, title, tvNumQuotes)

                }
                else -> {
                }
            }
            true
        }

        popupMenu.show()
    }



    //Select date
    fun datePicker(textView: TextView) {
        // The picker opens on today's date.
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        val dpd = DatePickerDialog(
            requireContext(), DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                textView.setText("" + mDay + "/" + (mMonth + 1) + "/" + mYear)
                val firebaseRepo = FirebaseRepo()
                // A reference comparison picks the Firestore field to update, so any TextView
                // other than tvDateStartBook is written as the end date.
                if (textView == tvDateStartBook) {
                    firebaseRepo.updtateBookDate(statusBook!!, title!!, textView.text.toString())

                } else {
                    firebaseRepo.updtateBookEndDate(statusBook!!, title!!, textView.text.toString())
                }

            }, year, month, day
        )
        dpd.show()
    }


    /**
     * Reads the book document directly at Users/<email>/<status>/<title>; title must be non-null.
     * With no signed-in user, the nullable email's toString gives the text "null" as the document
     * id.
     */
    fun getQuotes(status: String, title: String?) {

        val docRef =
            db.collection("Users")
                .document(mAuth.currentUser?.email.toString()).collection(status)
                .document(title!!)

        docRef.get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {

                    val document = task.result

                    // If the document has no quotes field, the current list and adapter stay as
                    // they are; failures are only logged.
                    if ((document?.get("quotes")) != null) {
                        // The stored array is cast to ArrayList<String> and becomes the new
                        // backing list, so later adds and index lookups work on it.
                        quoteListStrings = document.get("quotes") as ArrayList<String>
                        adapter.setItems(quoteListStrings)
                    }

                }
            }
            .addOnFailureListener { exception ->
                Log.d(TAG, "get failed with ", exception)
            }

    }


}
