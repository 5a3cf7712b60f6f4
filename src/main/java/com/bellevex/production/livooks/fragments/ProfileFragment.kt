/*
 * Shows the signed-in user's profile and lets them sign out. onCreateView inflates the layout and
 * hides the host activity's action bar and search view. It then fills the name, email and photo
 * from FirebaseAuth's current user and wires the toolbar menu and the sign-out button.
 * FirebaseUIActivity starts only after AuthUI's sign-out task completes, and the host activity is
 * then finished.
 */
package com.bellevex.production.livooks.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.Picasso
import com.bellevex.production.livooks.FirebaseUIActivity
import com.bellevex.production.livooks.R

class ProfileFragment : Fragment() {

    /**
     * Assigned in onCreateView before it is read; any earlier read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAuth: FirebaseAuth
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewProfile = inflater.inflate(R.layout.fragment_profile, container, false)
        val tbFragmentProfile = viewProfile.findViewById<Toolbar>(R.id.tb_fragmentProfile)
        tbFragmentProfile.inflateMenu(R.menu.menu_profile)

        // The safe cast gives null when the host is not an AppCompatActivity, and both hide steps
        // are then skipped.
        val mainActivity = activity as? AppCompatActivity
        mainActivity?.supportActionBar?.hide()
        mainActivity?.findViewById<SearchView>(R.id.sv_searchview)?.visibility = View.GONE

        tbFragmentProfile.setOnMenuItemClickListener(object :
            androidx.appcompat.widget.Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // The edit item is consumed with no action; any other id falls back to Fragment's
                // default onOptionsItemSelected, which returns false.
                return when (item.itemId) {
                    R.id.it_profileEdit -> {
                        true
                    }
                    else -> {
                        super@ProfileFragment.onOptionsItemSelected(item)
                    }
                }
            }

        })

        mAuth = FirebaseAuth.getInstance()
        // currentUser is null when nobody is signed in, and the safe calls then pass null to both
        // texts and to Picasso.
        val currentUser = mAuth.currentUser
        viewProfile.findViewById<TextView>(R.id.tv_profileName).text = currentUser?.displayName
        viewProfile.findViewById<TextView>(R.id.tv_profileEmail).text = currentUser?.email
        Picasso.get().load(currentUser?.photoUrl).into(viewProfile.findViewById<ImageView>(R.id.iv_profilePhoto))

        val btCerrarSesion: Button = viewProfile.findViewById(R.id.bt_cerrarSesion)
        btCerrarSesion.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
            // The completion listener runs whether sign-out succeeded or failed, so the switch to
            // the sign-in activity happens either way.
            AuthUI.getInstance().signOut(requireContext()).addOnCompleteListener {
                val intent = Intent(activity, FirebaseUIActivity::class.java)
                startActivity(intent)
                activity?.finish()
            }

            }
        })
        return viewProfile
    }
}
