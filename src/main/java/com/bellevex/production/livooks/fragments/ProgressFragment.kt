/*
 * Shows the progress screen with a toolbar. It hides the host activity's action bar and search
 * view, and gives its toolbar the same menu and click handling as the profile screen. All of this
 * happens in onCreateView, and the fragment keeps no state.
 */
package com.bellevex.production.livooks.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.bellevex.production.livooks.R

class ProgressFragment: Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewProgressFragment = inflater.inflate(R.layout.fragment_progress, container, false)

        val tbFragmentProgress: androidx.appcompat.widget.Toolbar =
            viewProgressFragment.findViewById(R.id.tb_fragmentProgress)
        tbFragmentProgress.inflateMenu(R.menu.menu_profile)

        // When the host is not an AppCompatActivity the cast gives null, and both hide steps are
        // skipped.
        val mainActivity = activity as? AppCompatActivity
        mainActivity?.supportActionBar?.hide()
        mainActivity?.findViewById<SearchView>(R.id.sv_searchview)?.visibility = View.GONE


        tbFragmentProgress.setOnMenuItemClickListener(object :
            androidx.appcompat.widget.Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // it_profileEdit is consumed with no action; any other item goes to Fragment's
                // default handler, which returns false, so the click counts as unhandled.
                return when (item.itemId) {
                    R.id.it_profileEdit -> {
                        true
                    }
                    else -> {
                        super@ProgressFragment.onOptionsItemSelected(item)
                    }
                }
            }

        })
        return viewProgressFragment
    }
}
