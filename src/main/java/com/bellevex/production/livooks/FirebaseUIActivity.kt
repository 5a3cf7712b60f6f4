/*
 * Shows the FirebaseUI sign-in screen with email, Google, Facebook and Twitter providers as soon
 * as the activity is created, then handles the result. On success it passes the signed-in email to
 * FirebaseRepo and hands over to MainActivity. The providers list must be filled in before
 * showSinginOptions runs. RC_SIGN_IN ties the launch to its result.
 */
package com.bellevex.production.livooks

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.bellevex.production.livooks.utils.FirebaseRepo

class FirebaseUIActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that links the launch in showSinginOptions to its result; onActivityResult
         * ignores any other code.
         */
        private const val RC_SIGN_IN = 1
    }

    /**
     * Filled in onCreate before the first showSinginOptions call; reading it earlier throws
     * because it is lateinit.
     */
    private lateinit var providers : ArrayList<AuthUI.IdpConfig>

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        providers = arrayListOf(
                AuthUI.IdpConfig.EmailBuilder().build(),
                AuthUI.IdpConfig.GoogleBuilder().build(),
                AuthUI.IdpConfig.FacebookBuilder().build(),
                AuthUI.IdpConfig.TwitterBuilder().build())

        showSinginOptions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val response: IdpResponse? = IdpResponse.fromResultIntent(data)
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                var user = FirebaseAuth.getInstance()
                // setUser is called only when the current user has a non-null email, but
                // MainActivity opens either way.
                user.currentUser?.email?.let { FirebaseRepo().setUser(it) }
                goToMainActivity()

            } else {
                // FirebaseUI returns a null response when the user backs out of sign-in, so the
                // activity closes without opening MainActivity. A failed sign-in offers it again.
                if (response == null) {
                    finish()
                    return
                }
                showSinginOptions()
            }
        }
    }

    fun goToMainActivity() {
        var i = Intent(this, MainActivity::class.java)
        startActivity(i)
        // Finishing removes this activity, so pressing back in MainActivity does not return to
        // sign-in.
        finish()
    }

    fun showSinginOptions() {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.textologolivooks)
                        .setTheme(R.style.MyStyleSignIn)
                        .build(), RC_SIGN_IN
        )
    }
}
