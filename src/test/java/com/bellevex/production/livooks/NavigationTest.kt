/*
 * Checks the bottom navigation of MainActivity and the search screen's up arrow, after a sign-in
 * through AppRun. The screen in view is the fragment held in fc_fragmentContainer, so each switch
 * is checked by that fragment's class once the looper has run the transaction.
 */
package com.bellevex.production.livooks

import android.view.View
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.bellevex.production.livooks.fragments.DiscoverFragment
import com.bellevex.production.livooks.fragments.MyBooksFragment
import com.bellevex.production.livooks.fragments.ProfileFragment
import com.bellevex.production.livooks.fragments.ProgressFragment
import com.bellevex.production.livooks.fragments.SearchFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * The !! makes the test fail at once if the container holds no fragment.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fc_fragmentContainer)!!

    @Test
    fun eachTabShowsItsScreen() {
        val main = AppRun.signIn("tabs@example.com").get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bn_navigationView)

        // Each tab item is paired with the fragment class it must show, and My books comes last.
        for ((tab, screen) in listOf(R.id.it_discover to DiscoverFragment::class.java, R.id.it_progress to ProgressFragment::class.java,
                R.id.it_profile to ProfileFragment::class.java, R.id.it_myBooks to MyBooksFragment::class.java)) {
            tabs.selectedItemId = tab
            AppRun.idle()
            assertEquals(screen, main.screen().javaClass)
            // Only the Progress screen is also checked for the profile-edit item in its toolbar
            // menu.
            if (tab == R.id.it_progress) {
                assertNotNull(main.findViewById<Toolbar>(R.id.tb_fragmentProgress).menu.findItem(R.id.it_profileEdit))
            }
        }
    }

    @Test
    fun upArrowBringsBackTheLastTabChosen() {
        val main = AppRun.signIn("up@example.com").get()
        // Discover is chosen before searching so the up arrow has a chosen tab to return to.
        main.findViewById<BottomNavigationView>(R.id.bn_navigationView).selectedItemId = R.id.it_discover
        AppRun.idle()

        // Tapping the collapsed search icon opens SearchFragment and hides the bottom bar.
        main.findViewById<SearchView>(R.id.sv_searchview).performClick()
        AppRun.idle()
        assertEquals(SearchFragment::class.java, main.screen().javaClass)
        assertEquals(View.GONE, main.findViewById<View>(R.id.bn_navigationView).visibility)

        // android.R.id.home is the toolbar's up arrow. It brings back the last chosen tab, shows
        // the bar again and hides the expanded search field.
        shadowOf(main).clickMenuItem(android.R.id.home)
        AppRun.idle()
        assertEquals(DiscoverFragment::class.java, main.screen().javaClass)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bn_navigationView).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.sv_searchviewTrue).visibility)
    }
}
