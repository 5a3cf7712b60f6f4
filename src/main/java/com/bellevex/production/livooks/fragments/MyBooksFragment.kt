/*
 * Shows a summary screen with one card per reading status, each paired with a count of the user's
 * books in that status. Clicking a card records the status and calls seeBooksCategory. That method
 * swaps in a CategoryFragment and passes the status to it as a fragment result under "statusKey".
 * The counts are filled by handing each count TextView, together with its status name, to
 * FirebaseRepo.numberBooksCategory.
 */
package com.bellevex.production.livooks.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.bellevex.production.livooks.R
import com.bellevex.production.livooks.utils.FirebaseRepo

class MyBooksFragment: Fragment() {
    private val firebaseRepo = FirebaseRepo()
    private lateinit var  tvNumReading : TextView
    private lateinit var  tvNumRead: TextView
    private lateinit var tvNumWished: TextView
    private lateinit var tvNumPending : TextView
    /**
     * Each card click sets this just before it is read, so it is never read uninitialised. Its
     * values must match the status names CategoryFragment checks when it sets its title.
     */
    private lateinit var statusBook : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewMyBooks = inflater.inflate(R.layout.fragment_my_books, container, false)

        val cvReading : CardView = viewMyBooks.findViewById(R.id.cv_reading)
        cvReading.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                statusBook = "Reading"
                seeBooksCategory(statusBook)
            }
        })

        val cvRead : CardView = viewMyBooks.findViewById(R.id.cv_read)
        cvRead.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                statusBook = "Read"
                seeBooksCategory(statusBook)
            }
        })

        val cvPending : CardView = viewMyBooks.findViewById(R.id.cv_pendings)
        cvPending.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                statusBook = "Pending"
                seeBooksCategory(statusBook)
            }
        })

        val cvWished : CardView = viewMyBooks.findViewById(R.id.cv_whised)
        cvWished.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                statusBook = "Wished"
                seeBooksCategory(statusBook)
            }
        })

        // Number of books in category
        tvNumReading = viewMyBooks.findViewById(R.id.tv_numReading)
        // Runs each time the view is created, so returning to this screen requests all four counts
        // again.
        firebaseRepo.numberBooksCategory("Reading",tvNumReading)

        tvNumRead = viewMyBooks.findViewById(R.id.tv_numRead)
        firebaseRepo.numberBooksCategory("Read",tvNumRead)

        tvNumPending = viewMyBooks.findViewById(R.id.tv_numPending)
        firebaseRepo.numberBooksCategory("Pending",tvNumPending)

        tvNumWished = viewMyBooks.findViewById(R.id.tv_numWished)
        firebaseRepo.numberBooksCategory("Wished",tvNumWished)



        return viewMyBooks
    }

    fun seeBooksCategory(statusBook :String){

        val categoryFragment = CategoryFragment()
        // The commit is asynchronous and the fragment result is set after it. The fragment manager
        // keeps the result until a listener for "statusKey" is active, which CategoryFragment
        // registers in onCreate, so this order does not lose the status.
        val transaction =  activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.fc_fragmentContainer,categoryFragment,"ok")
        transaction?.addToBackStack("ok")
        transaction?.commit()

        val bundle = Bundle()
        bundle.putString("statusBookKey",statusBook)



        parentFragmentManager.setFragmentResult("statusKey", bundle)
    }


}
