/*
 * Opens the Profile tab after a sign-in and checks that the name and email shown are those of the
 * signed-in FirebaseAuth user. It then checks that the sign-out button clears that user, starts
 * FirebaseUIActivity and finishes MainActivity.
 */
package com.bellevex.production.livooks

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Test
    fun profileShowsTheUserAndSignsOut() {
        val main = AppRun.signIn("profile@example.com").get()
        main.findViewById<BottomNavigationView>(R.id.bn_navigationView).selectedItemId = R.id.it_profile
        AppRun.idle()

        // The name is the display name that AppRun.signIn gives FirebaseAuth.
        assertEquals("Ana Lectora", main.findViewById<TextView>(R.id.tv_profileName).text)
        assertEquals("profile@example.com", main.findViewById<TextView>(R.id.tv_profileEmail).text)

        main.findViewById<TextView>(R.id.bt_cerrarSesion).performClick()
        AppRun.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The activity started after sign-out is the sign-in screen, found by its class name.
        assertEquals(FirebaseUIActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
