/*
 * Shows the details of a book picked from search results and lets the user save it to one of four
 * lists. onCreate registers a fragment-result listener under "key" that fills the title, first
 * author, cover, description, rating and first category into views that onCreateView inflates and
 * binds, so those views must exist before a result is delivered. The toolbar undoes the activity
 * UI changes this fragment makes when it pops back, and it also offers sharing. The add button
 * opens a popup whose choice sends the kept title, author and image to FirebaseRepo with a status
 * string.
 */
package com.bellevex.production.livooks.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RatingBar
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.utils.FirebaseRepo
import com.bellevex.production.livooks.utils.ShareBook

class BookSearchDetailsFragment: Fragment() {

    /**
     * These three stay null until a result arrives; the listener writes them and the share action
     * and popupAddBook read them later.
     */
    var title: String? = null
    var authorString: String? = null
    var image: String? = null

    private lateinit var tvAuthorSearchBook: TextView
    private lateinit var ivSearchBookDetails: ImageView
    private lateinit var tvDescriptionSearch: TextView
    private lateinit var rbSearchBook: RatingBar
    private lateinit var tvCategory1: TextView
    private lateinit var tbBookSearchDetails: Toolbar
    private lateinit var viewBookSearchDetailsFragment: View
    private lateinit var btAddBooks: Button
    /**
     * Assigned in each popup branch just before it is passed to setBookData, so it is never read
     * while still uninitialised.
     */
    private lateinit var statusBook: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment result API delivers the bundle once this fragment is at least STARTED,
        // which is after onCreateView has set the lateinit views written below; the listener is
        // tied to this fragment's lifecycle.
        parentFragmentManager.setFragmentResultListener("key", this) { _, bundle ->
            title = bundle.getString("titleKey")
            val author = bundle.getStringArrayList("authorKey")
            image = bundle.getString("imageKey")
            val description = bundle.getString("descriptionKey")
            // getFloat yields 0f when the key is absent, so the bar then shows no stars.
            val rating = bundle.getFloat("ratingKey")
            val categories = bundle.getStringArrayList("categoriesKey")

            tbBookSearchDetails.title = title
            // Only the first author is shown and kept; a null list gives an empty string for both
            // the label and authorString.
            tvAuthorSearchBook.text = author?.get(0) ?: ""
            authorString = author?.get(0) ?: ""
            // A null URL falls back to the bundled placeholder drawable instead of loading from
            // the network.
            if (image == null) {
                Picasso.get()
                    .load(R.drawable.cover_not_avalaible)
                    .into(ivSearchBookDetails)
            } else {
                Picasso.get()
                    .load(image)
                    .into(ivSearchBookDetails)
            }
            tvDescriptionSearch.text = description
            rbSearchBook.rating = rating
            // Only the first category is shown, and an empty result hides the label so it takes no
            // space.
            tvCategory1.text = categories?.get(0)?: ""
            if (tvCategory1.text.isEmpty()) {
                tvCategory1.visibility = View.GONE
            }
        }
        val mainActivity = (activity as AppCompatActivity?)
        // The activity's search view is hidden while details are shown; the toolbar's back handler
        // makes it visible again.
        val mSearchView = mainActivity?.findViewById<SearchView>(R.id.sv_searchviewTrue)
        if (mSearchView != null) {
            mSearchView.visibility = View.GONE
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewBookSearchDetailsFragment = inflater.inflate(R.layout.fragment_book_search_details, container, false)

        tvAuthorSearchBook = viewBookSearchDetailsFragment.findViewById(R.id.tv_authorSearchBook)
        ivSearchBookDetails = viewBookSearchDetailsFragment.findViewById(R.id.iv_searchBookDetails)
        tvDescriptionSearch = viewBookSearchDetailsFragment.findViewById(R.id.tv_descriptionSearch)
        rbSearchBook = viewBookSearchDetailsFragment.findViewById(R.id.rb_bookSearch)
        tvCategory1 = viewBookSearchDetailsFragment.findViewById(R.id.tv_category1)
        tbBookSearchDetails = viewBookSearchDetailsFragment.findViewById(R.id.tb_bookSearchDetails)

        val activity = (activity as AppCompatActivity?)
        // Hiding the activity's action bar leaves this fragment's own toolbar as the only app bar;
        // it is shown again on back.
        activity?.supportActionBar?.hide()
        tbBookSearchDetails.inflateMenu(R.menu.menu_book_search_details)

        tbBookSearchDetails.setNavigationIcon(R.drawable.ic_toolbar_arrow_back_24)
        tbBookSearchDetails.setNavigationOnClickListener{
            // Back reverses both hides, the action bar here and the search view from onCreate, and
            // drops the search view's focus.
            this.fragmentManager?.popBackStack()
            (this.activity as AppCompatActivity?)!!.supportActionBar?.show()
            val mSearchView = activity?.findViewById<SearchView>(R.id.sv_searchviewTrue)
            if (mSearchView != null) {
                mSearchView.visibility = View.VISIBLE
                mSearchView.clearFocus()
            }

        }

        val ctbBookListDetails = viewBookSearchDetailsFragment.findViewById<CollapsingToolbarLayout>(R.id.ctb_booklistDetails)
        // White is used for both the expanded and the collapsed title so the colour stays the same
        // while the bar collapses.
        ctbBookListDetails.setExpandedTitleColor(Color.parseColor("#ffffff"))
        ctbBookListDetails.setCollapsedTitleTextColor(Color.parseColor("#ffffff"))

        tbBookSearchDetails.setOnMenuItemClickListener {menuItem ->
            when(menuItem.itemId) {
                R.id.it_share -> {
                    // Sharing hands over the cover ImageView and the title set by the result
                    // listener.
                    ShareBook().share(requireContext(), ivSearchBookDetails, title!!)
                    true
                }
                else -> {
                    // Other items fall through to Fragment.onOptionsItemSelected, whose Boolean
                    // becomes the listener's return value.
                    super.onOptionsItemSelected(menuItem)
                }
            }
        }

        btAddBooks = viewBookSearchDetailsFragment.findViewById(R.id.bt_addBooks)
        btAddBooks.setOnClickListener{
            popupAddBook()
        }
        return viewBookSearchDetailsFragment
    }
    private fun popupAddBook() {
        val menuItemView = viewBookSearchDetailsFragment.findViewById<View>(R.id.bt_addBooks)
        // Wrapping the context applies the CustomPopup style to the popup menu built on it.
        val wrapper: Context = ContextThemeWrapper(context, R.style.CustomPopup)
        val popupMenu = PopupMenu(wrapper, menuItemView)

        // Force the popup menu to show item icons via its internal helper
        try {
            // Reflection finds the private mPopup field, reads the helper object, and calls
            // setForceShowIcon(true) on that object's runtime class. If no field matches, the loop
            // ends with no effect. Any reflection failure is caught and printed, and the menu is
            // still shown, just without forced icons.
            val fields = popupMenu.javaClass.declaredFields
            for (field in fields) {
                if ("mPopup" == field.name) {
                    field.isAccessible = true
                    val menuPopupHelper = field.get(popupMenu)
                    val name = menuPopupHelper?.javaClass?.name
                    val classPopupHelper = Class.forName(name!!)
                    val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        popupMenu.menuInflater.inflate(R.menu.context_menu_addbooks, popupMenu.menu)
        // Each of the four items maps to one status string ("Pending", "Read", "Reading",
        // "Wished") and makes the same setBookData call with empty strings, 0f and null for the
        // remaining arguments. It then confirms with a short snackbar anchored to the root view.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.it_pending -> {
                    statusBook = "Pending"
                    FirebaseRepo().setBookData(statusBook, title, authorString, image, "", "", 0f, null)
                    val snackbar = Snackbar.make(
                        viewBookSearchDetailsFragment,
                        "Libro añadido a pendientes",
                        Snackbar.LENGTH_SHORT
                    )
                    snackbar.show()
                }
                R.id.it_read -> {
                    statusBook = "Read"
                    FirebaseRepo().setBookData(statusBook, title, authorString, image, "", "", 0f, null)
                    val snackbar = Snackbar.make(
                        viewBookSearchDetailsFragment,
                        "Libro añadido a leídos",
                        Snackbar.LENGTH_SHORT
                    )
                    snackbar.show()
                }
                R.id.it_reading -> {
                    statusBook = "Reading"
                    FirebaseRepo().setBookData(statusBook, title, authorString, image, "", "", 0f, null)
                    val snackbar = Snackbar.make(
                        viewBookSearchDetailsFragment,
                        "Libro añadido a leyendo",
                        Snackbar.LENGTH_SHORT
                    )
                    snackbar.show()
                }
                R.id.it_wished -> {
                    statusBook = "Wished"
                    FirebaseRepo().setBookData(statusBook, title, authorString, image, "", "", 0f, null)
                    val snackbar = Snackbar.make(
                        viewBookSearchDetailsFragment,
                        "Libro añadido a lista deseados",
                        Snackbar.LENGTH_SHORT
                    )
                    snackbar.show()
                }
            }
            // True is returned for every click, including ids not matched above, so the event is
            // always marked as handled.
            true
        }
        popupMenu.show()
    }
}
