/*
 * Searches books over HTTP and lists the results. A query comes from one of three places: the
 * key_codeScanner argument in onCreate, text already in the host's search view when the view is
 * built, or a later submit. fetchBook builds a GET URL and sends it through Volley. It then parses
 * the JSON reply into BookContent with Gson and shows the items through a
 * SearchRecyclerViewAdapter. Tapping a result swaps in BookSearchDetailsFragment and hands it the
 * book's fields as a fragment result under key.
 */
package com.bellevex.production.livooks.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.adapters.SearchRecyclerViewAdapter
import com.bellevex.production.livooks.interfaces.ClickListenerSearch
import com.bellevex.production.livooks.model.modeAPI.BookContent

class SearchFragment : Fragment() {

    private val APIKEY = "YOUR_API_KEY"
    private lateinit var viewSearchFragment: View

    lateinit var adapter: SearchRecyclerViewAdapter
    lateinit var rvListaBooks: RecyclerView
    lateinit var pbSearch: ProgressBar
    private var codeScanner: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A scanned code, when present, is searched as if it were typed, then cleared so the field
        // does not keep it.
        codeScanner = arguments?.getString("key_codeScanner")
        if (codeScanner != null) {
            fetchBook(codeScanner!!)
            codeScanner = null
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        viewSearchFragment = inflater.inflate(R.layout.fragment_search, container, false)
        val mainActivity = activity as? AppCompatActivity
        // The id is sv_searchviewTrue, not the sv_searchview that the other fragments hide; if it
        // is absent, every search-view step below is skipped.
        val searchView = mainActivity?.findViewById<SearchView>(R.id.sv_searchviewTrue)


        rvListaBooks = viewSearchFragment.findViewById(R.id.rv_listBooks)
        rvListaBooks.setHasFixedSize(true)
        rvListaBooks.setLayoutManager(LinearLayoutManager(context))
        pbSearch = viewSearchFragment.findViewById<ProgressBar>(R.id.pb_search)

        // Text already in the search view is searched again each time the view is built, so the
        // list fills without a new submit.
        if (searchView?.query?.isNotEmpty() == true){
            fetchBook(searchView.query.toString())
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(queryString: String): Boolean {
                // The spinner is shown here, and both listeners in fetchBook hide it again.
                pbSearch.visibility = View.VISIBLE
                fetchBook(queryString)
                this@SearchFragment.hideKeyboard()
                searchView.clearFocus()
                return true
            }

            // Returning false keeps typing on default behaviour, and nothing is searched until
            // submit.
            override fun onQueryTextChange(queryString: String): Boolean {
                return false
            }

        })

        return viewSearchFragment
    }

    fun Fragment.hideKeyboard() {
        view?.let { activity?.hideKeyboard(it) }
    }

    fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun fetchBook(query: String) {
        // Each call creates its own queue, so separate searches never share one.
        val queue: RequestQueue = Volley.newRequestQueue(context)
        // The setting livooks.booksUrl points the search at another server with the same API.
        val BOOK_BASE_URL = System.getProperty("livooks.booksUrl", "https://www.googleapis.com/books/v1/volumes")

        val PRINT_TYPE = "printType"
        val LANG_RESTRICT = "langRestrict"
        val MAX_RESULT = "maxResults"
        val PARAM_API_KEY = "key"
        // For the query harry the URL becomes the base plus
        // ?q=harry&maxResults=10&printType=books&langRestrict=es&key= followed by APIKEY, so at
        // most ten Spanish-language print books come back.
        val builtUri = Uri.parse(BOOK_BASE_URL).buildUpon()
            .appendQueryParameter("q", query)
            .appendQueryParameter(MAX_RESULT, "10")
            .appendQueryParameter(PRINT_TYPE, "books")
            .appendQueryParameter(LANG_RESTRICT, "es")
            .appendQueryParameter(PARAM_API_KEY, APIKEY)
            .build()
        val url = builtUri.toString()

        val stringRequest = StringRequest(
            Request.Method.GET,
            url,
            Response.Listener { response ->
                // Each search has its own queue, stopped once its answer is in.
                queue.stop()
                val gson = Gson()
                // items is nullable, as the later ?. calls show, and it reaches the adapter
                // unchanged.
                val bookContent = gson.fromJson(response, BookContent::class.java)

                adapter = SearchRecyclerViewAdapter(
                    bookContent.items,
                    object : ClickListenerSearch {
                        override fun onClickSearch(view: View, index: Int) {
                            // Commit is asynchronous, and FragmentManager keeps a result set under
                            // key until a listener for key takes it, so the result can be set
                            // after the commit.
                            val transaction = activity?.supportFragmentManager?.beginTransaction()
                            transaction?.replace(R.id.fc_fragmentContainer, BookSearchDetailsFragment(), "main")
                                ?.addToBackStack("main")
                            transaction?.commit()
                            val result = Bundle()
                            // Each field comes from the item at the tapped index; authors and
                            // categories are stored as string lists and the rating as a float.
                            result.putString("titleKey", bookContent.items?.get(index)?.volumeInfo?.title)
                            result.putStringArrayList("authorKey", bookContent.items?.get(index)?.volumeInfo?.authors)
                            result.putString("imageKey", bookContent.items?.get(index)?.volumeInfo?.imageLinks?.thumbnail)
                            result.putString("descriptionKey", bookContent.items?.get(index)?.volumeInfo?.description)
                            result.putFloat("ratingKey", bookContent.items?.get(index)?.volumeInfo!!.averageRating)
                            result.putStringArrayList("categoriesKey", bookContent.items?.get(index)?.volumeInfo?.categories)
                            parentFragmentManager.setFragmentResult("key", result)
                        }

                        override fun onClickMenu(view: View, index: Int) {
                        }
                    }
                )

                // Each reply builds a new adapter, so a new search replaces the whole list instead
                // of adding to it.
                rvListaBooks.adapter = adapter

                pbSearch.visibility = ProgressBar.GONE

            },
            Response.ErrorListener {
                queue.stop()
                // On any network or HTTP error the old list stays, and a long Snackbar reports the
                // connection failure.
                Snackbar.make(
                    viewSearchFragment,
                    "Fallo al conectar con el servidor, revise su conexión a internet y vuelva a intentarlo",
                    Snackbar.LENGTH_LONG
                ).show()
                pbSearch.visibility = ProgressBar.GONE
            })
        // Volley sends the request off the main thread and delivers both listeners on it, so they
        // can update views.
        queue.add(stringRequest)

    }


}
