/*
 * Hosts the main screen: four bottom-navigation tabs share one fragment container, and a toolbar
 * offers a barcode scan action. There are two SearchViews: a collapsed one, and an expanded one
 * that takes its place when a SearchFragment is shown. fragmentItemId records the last tab picked,
 * so the home button can go back to it. A scan result is stored in codeScanner in onActivityResult
 * and delivered in onResume to a new SearchFragment, then cleared. Back handling checks which
 * views exist in the current layout to decide which bars to restore.
 */
package com.bellevex.production.livooks

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.bellevex.production.livooks.fragments.DiscoverFragment
import com.bellevex.production.livooks.fragments.MyBooksFragment
import com.bellevex.production.livooks.fragments.ProfileFragment
import com.bellevex.production.livooks.fragments.ProgressFragment
import com.bellevex.production.livooks.fragments.SearchFragment

const val TAG = "pepe"

class MainActivity : AppCompatActivity() {

    private lateinit var bnNavigationView: BottomNavigationView
    private lateinit var searchView: SearchView
    private lateinit var searchViewTrue: SearchView
    /**
     * Item id of the last bottom-navigation selection; it is null until the user taps a tab, and
     * previousFragment then falls back to My Books.
     */
    private var fragmentItemId: Int? = null
    /**
     * Scanned barcode text waiting for onResume; null means no scan is pending.
     */
    private var codeScanner: String? =null

    /**
     * The same tab fragment instances are reused on every switch instead of being recreated.
     */
    private val myBooksFragment: MyBooksFragment = MyBooksFragment()
    private val progressFragment: ProgressFragment = ProgressFragment()
    private val discoverFragment: DiscoverFragment = DiscoverFragment()
    private val profileFragment: ProfileFragment = ProfileFragment()


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Toolbar custom
        setSupportActionBar(findViewById(R.id.tb_mainToolbar))

        //Toolbar properties
        val tbMainToolbar = supportActionBar?.apply {
            title = ""
            setDisplayHomeAsUpEnabled(true)
        }
        //First fragment inflate in the frame layout container
        replaceFragment(myBooksFragment)

        //Implementing listener listen item selected in bottomNavigationView
        bnNavigationView = findViewById(R.id.bn_navigationView)
        // The listener reads searchView, which is assigned further down; this works because
        // selections arrive only after onCreate has returned.
        bnNavigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(it: MenuItem): Boolean {
                fragmentItemId = it.itemId
                when (it.itemId) {
                    R.id.it_discover -> {
                        replaceFragment(discoverFragment)
                        tbMainToolbar?.show()
                        searchView.visibility = View.VISIBLE
                    }

                    R.id.it_myBooks -> {
                        replaceFragment(myBooksFragment)
                        tbMainToolbar?.show()
                        searchView.visibility = View.VISIBLE
                    }

                    // Progress and Profile leave the toolbar and search view as they were, unlike
                    // the two tabs above.
                    R.id.it_progress -> {
                        replaceFragment(progressFragment)
                    }

                    R.id.it_profile -> {
                        replaceFragment(profileFragment)
                    }
                }
                // Returning true marks the tapped item as selected.
                return true
            }
        })

        //Configurating the first searchView
        searchView = findViewById(R.id.sv_searchview)

        searchViewTrue = findViewById(R.id.sv_searchviewTrue)

        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Runs whether focus is gained or lost, since hasFocus is not read.
                bnNavigationView.visibility = View.GONE

                searchView.visibility = View.GONE

                // Swaps the collapsed search view for the second one, shown expanded and focused
                // with an empty query.
                searchViewTrue.visibility = View.VISIBLE
                searchViewTrue.requestFocus()
                searchViewTrue.setQuery("", false)
                searchViewTrue.isIconified = false

                val fragmentManager: FragmentManager = supportFragmentManager
                val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
                // A fresh SearchFragment with no arguments, unlike the one built in onResume with
                // a scanned code.
                fragmentTransaction.replace(R.id.fc_fragmentContainer, SearchFragment())
                fragmentTransaction.commit()
            }
        })

        //Implementing search icon click listener
        searchView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // Expands the view when any part of it is clicked, not only its icon.
                searchView.isIconified = false
            }
        })
    }

    private fun replaceFragment(fragment: Fragment) {

        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        // No addToBackStack is called, so the back button does not step back through these tab
        // swaps.
        fragmentTransaction.replace(R.id.fc_fragmentContainer, fragment)
        fragmentTransaction.commit()
    }

    //Inflating the menu in the tooolbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        var inflater: MenuInflater = getMenuInflater()
        // menu_toolbar supplies the it_photoBarcode action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_toolbar, menu)
        return true    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home/up arrow is enabled in onCreate with setDisplayHomeAsUpEnabled.
            android.R.id.home -> {
                // go back to previous fragment
                previousFragment()
                true
            }

            R.id.it_photoBarcode -> {
                //Do barcode stuff
                val integrator: IntentIntegrator = IntentIntegrator(this)
                integrator.setBeepEnabled(true)
                integrator.setBarcodeImageEnabled(true)
                integrator.setOrientationLocked(false)
                // Launches the scanner; its result comes back through onActivityResult.
                integrator.initiateScan()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Leaves search mode: it restores the last chosen tab, or My Books if none was chosen, and
     * shows the collapsed search view and the bottom navigation again.
     */
    private fun previousFragment() {
        when(fragmentItemId) {
            R.id.it_myBooks -> {
                replaceFragment(myBooksFragment)
            }

            R.id.it_progress -> {
                replaceFragment(progressFragment)
            }

            R.id.it_discover -> {
                replaceFragment(discoverFragment)
            }

            R.id.it_profile -> {
                replaceFragment(profileFragment)
            }

            else -> {
                replaceFragment(myBooksFragment)
            }
        }

        searchView.visibility = View.VISIBLE
        searchViewTrue.visibility = View.GONE

        bnNavigationView.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // parseActivityResult returns null for request codes that did not come from
        // IntentIntegrator, and those go to super.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if(result != null) {
            // A cancelled scan has null contents and leaves codeScanner unchanged.
            if (result.contents != null) {
                codeScanner = result.contents
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }


    }

    override fun onResume() {
        super.onResume()

        // When the user comes back from the scanner, onResume runs after onActivityResult, so the
        // stored code is picked up here.
        if(codeScanner!=null) {
            val bundle : Bundle = Bundle()
            bundle.putString("key_codeScanner", codeScanner)

            val searchFragment: SearchFragment = SearchFragment()
            searchFragment.arguments = bundle

            replaceFragment(searchFragment)
            bnNavigationView.visibility = View.GONE
            searchView.visibility = View.GONE
            searchViewTrue.visibility = View.VISIBLE
            searchViewTrue.setQuery("", false)

            // Cleared so that later resumes do not reopen the search.
            codeScanner = null
        }
    }

    override fun onBackPressed() {

        // Checks run in order and the first view id found in the current layout wins. A book list
        // restarts MainActivity as a new instance and finishes this one.
        if(findViewById<View>(R.id.rv_listBooks) != null) {
            super.onBackPressed()
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()

        } else if(findViewById<View>(R.id.ctb_booklistDetails) != null) {
            super.onBackPressed()
            searchViewTrue.visibility = View.VISIBLE
            getSupportActionBar()?.show()

        } else if (findViewById<View>(R.id.cl_fragmentCategory) != null) {
            super.onBackPressed()
            searchView.visibility = View.VISIBLE
            getSupportActionBar()?.show()

        } else if (findViewById<View>(R.id.ctb_myBooksDetails) != null) {
            super.onBackPressed()
            bnNavigationView.visibility = View.VISIBLE
        } else {
            // None of the checked views is present, so the activity closes.
            finish()
        }
    }
}
