/*
 * Shows the books of one reading status (Wished, Reading, Read or Pending) for the signed-in user
 * as a live list. The status arrives as a fragment result under "statusKey". Receiving it sets the
 * toolbar title, shows the progress bar and attaches a Firestore snapshot listener, and every
 * update from that listener rebuilds bookList and hands it to the adapter. Row clicks pass the
 * chosen book on as fragment results, either opening MyBookDetailsFragment or showing
 * BottomsheetFragment. The activity's action bar and search view are hidden while this screen is
 * up, the toolbar's back arrow restores them, and onDestroy removes the Firestore listener.
 */
package com.bellevex.production.livooks.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.adapters.ReadingRecyclerViewAdapter
import com.bellevex.production.livooks.interfaces.ClickListenerSearch
import com.bellevex.production.livooks.model.BookFirebaseModel

class CategoryFragment : Fragment() {
    private val db = Firebase.firestore
    private lateinit var viewCategoryFragment: View
    private var adapter: ReadingRecyclerViewAdapter? = null
    private lateinit var rvCategory: RecyclerView
    private lateinit var tbFragmentCategory: Toolbar
    private var mainActivity: AppCompatActivity? = null
    private lateinit var pbBookCategory: ProgressBar
    /**
     * Starts as an empty string, which matches no title branch, so the toolbar keeps its layout
     * title until a status is received; afterwards it keeps the last status so a recreated view
     * can restore the title.
     */
    private var statusBook: String? = ""
    /**
     * A single list shared with the adapter and both click handlers; click indexes are looked up
     * in it, so it must stay in the same order as the rows shown.
     */
    private val bookList = ArrayList<BookFirebaseModel>()
    private var mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Kept so onDestroy can detach the live query; only the most recent registration is held here.
     */
    private var booksListener: ListenerRegistration? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get status of books
        parentFragmentManager.setFragmentResultListener(
            "statusKey",
            this
        ) { _, bundle ->
            statusBook = bundle.getString("statusBookKey")
            // The result listener is tied to this fragment's lifecycle and, under AndroidX rules,
            // only fires once the fragment is at least started, so onCreateView has already set up
            // the toolbar and progress bar used here.
            statusBook?.let {
                when (it) {
                    "Wished" -> tbFragmentCategory.title = getString(R.string.WishedCategory)
                    "Reading" -> tbFragmentCategory.title = getString(R.string.ReadingCategory)
                    "Read" -> tbFragmentCategory.title = getString(R.string.ReadCategory)
                    "Pending" -> tbFragmentCategory.title = getString(R.string.PendingCategory)
                }
            }
            pbBookCategory.visibility = View.VISIBLE
            // Each received status starts a snapshot listener on that status's collection; the
            // first event from it hides the progress bar shown just above.
            getAllBooksCategory(statusBook!!)
        }

        //Navigation Variables Initialization
        mainActivity = activity as AppCompatActivity?
        mainActivity?.supportActionBar?.hide()

        // The search view belongs to the activity layout, so it is found through the activity and
        // stays hidden while this screen is shown.
        val searchView = mainActivity?.findViewById<SearchView?>(R.id.sv_searchview)
        searchView?.visibility = View.GONE
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewCategoryFragment = inflater.inflate(R.layout.fragment_category, container, false)
        tbFragmentCategory = viewCategoryFragment.findViewById(R.id.tb_fragmentCategory)
        tbFragmentCategory.inflateMenu(R.menu.menu_category_books)
        tbFragmentCategory.setNavigationIcon(R.drawable.ic_toolbar_arrow_back_24)
        // Undoes what onCreate hid: pops this fragment off the back stack, brings back the
        // activity's action bar and search view, and hides this toolbar.
        tbFragmentCategory.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                fragmentManager?.popBackStack()
                mainActivity?.supportActionBar?.show()
                val searchView = mainActivity?.findViewById<SearchView?>(R.id.sv_searchview)
                searchView?.visibility = View.VISIBLE
                tbFragmentCategory.visibility = View.GONE

            }
        })

        tbFragmentCategory.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.it_order -> {

                        return true
                    }
                    else -> return super@CategoryFragment.onOptionsItemSelected(item)
                }
            }

        })

        // Needed when the view is recreated, for example on returning from the details screen: the
        // result listener does not fire again, so the stored status, say "Read", sets the title.
        // With the initial empty string nothing matches and the title is left as it is.
        statusBook?.let {
            when (it) {
                "Wished" -> tbFragmentCategory.title = getString(R.string.WishedCategory)
                "Reading" -> tbFragmentCategory.title = getString(R.string.ReadingCategory)
                "Read" -> tbFragmentCategory.title = getString(R.string.ReadCategory)
                "Pending" -> tbFragmentCategory.title = getString(R.string.PendingCategory)
            }
        }
        pbBookCategory = viewCategoryFragment.findViewById(R.id.pb_bookCategory)
        rvCategory = viewCategoryFragment.findViewById(R.id.rv_category)
        // Rows do not change the RecyclerView's own size, so the layout can skip re-measuring it
        // when items change.
        rvCategory.setHasFixedSize(true)
        rvCategory.layoutManager = LinearLayoutManager(context)
        setupRecyclerView(rvCategory)

        return viewCategoryFragment
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // The adapter gets bookList itself, and both callbacks read bookList[index], so the index
        // a row reports must be its position in that list.
        adapter = ReadingRecyclerViewAdapter(bookList, object : ClickListenerSearch {
            override fun onClickSearch(view: View, index: Int) {
                val transaction =
                    activity?.supportFragmentManager?.beginTransaction()?.replace(
                        R.id.fc_fragmentContainer,
                        MyBookDetailsFragment(),
                        "main"
                    )
                transaction?.addToBackStack("main")
                transaction?.commit()

                // The transaction commit is asynchronous, so the result set below is held by the
                // fragment manager until a listener for "key" is registered.
                val bundle = Bundle()
                bundle.putString("titleKey", bookList[index].getTitle())
                bundle.putString("authorKey", bookList[index].getAuthor())
                bundle.putString("imageKey", bookList[index].getImage())
                bundle.putString("statusKey", statusBook)


                parentFragmentManager.setFragmentResult("key", bundle)
            }

            override fun onClickMenu(view: View, index: Int) {
                val bottomsheet = BottomsheetFragment()

                val bundle = Bundle()
                bundle.putString("book_title_key", bookList[index].getTitle())
                bundle.putString("book_author_key", bookList[index].getAuthor())
                bundle.putString("book_image_key", bookList[index].getImage())
                bundle.putString("book_status_key", statusBook)
                bundle.putString("book_start_date_key", bookList[index].getStartDate())
                bundle.putString("book_end_date_key", bookList[index].getEndDate())
                // A Bundle float cannot be null, so a book with no rating is sent as 0.
                bundle.putFloat("book_rating_key", bookList[index].getRatingBook() ?: 0f)
                bundle.putStringArrayList("book_quote_key", bookList[index].getQuotes())


                // Set before the sheet is shown, so the result under "book_key" is already waiting
                // when a listener for it is registered.
                parentFragmentManager.setFragmentResult("book_key", bundle)

                bottomsheet.show(parentFragmentManager, "BotoomSheetDialog")
            }


        })
        recyclerView.adapter = adapter
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun getAllBooksCategory(statusBook: String) {

        // Books live at Users/<user email>/<status>, with one subcollection per status. The
        // listener fires again on every change to that collection until it is removed in
        // onDestroy.
        booksListener = db.collection("Users").document(mAuth.currentUser?.email.toString())
            .collection(statusBook).addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    firestoreError: FirebaseFirestoreException?
                ) {
                    // On error the current list is left untouched and the failure is shown.
                    if (firestoreError != null) {
                        pbBookCategory.visibility = View.GONE
                        Snackbar.make(viewCategoryFragment, "Fallo al cargar los libros, vuelva a intentarlo", Snackbar.LENGTH_LONG).show()
                        return
                    }
                    // Each event carries the whole collection, so the list is cleared and refilled
                    // rather than patched; an empty collection leaves an empty list.
                    bookList.clear()
                    for (document in snapshot!!) {
                        val book: BookFirebaseModel = document.toObject<BookFirebaseModel>()
                        bookList.add(book)
                    }
                    adapter?.setItems(bookList)
                    pbBookCategory.visibility = View.GONE
                }

            })
    }

    // The list stops following the collection once the screen is gone for good.
    override fun onDestroy() {
        // Removing the registration stops later snapshot events from reaching the views of a
        // destroyed fragment.
        booksListener?.remove()
        super.onDestroy()
    }
}
