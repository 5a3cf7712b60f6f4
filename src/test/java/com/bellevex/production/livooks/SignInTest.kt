/*
 * Covers the launcher's sign-in screen. AppRun.launch starts the launcher activity, which
 * immediately starts the sign-in flow, and each test answers that started intent with a result
 * through the shadow. A successful sign-in stores a Users document keyed by email and opens My
 * books. A cancel with no data finishes the screen, while a cancel that carries an Intent starts
 * sign-in again.
 */
package com.bellevex.production.livooks

import android.app.Activity
import android.content.Intent
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Test
    fun signingInStoresTheUserAndOpensMyBooks() {
        val main = AppRun.signIn("signin@example.com").get()

        val user = FirebaseFirestore.getInstance().collection("Users").document("signin@example.com").get().result
        // The user document is keyed by the email and also holds it as userEmail. A new user sees
        // zero Reading books.
        assertEquals("signin@example.com", user.getString("userEmail"))
        assertEquals("0 LIBROS", main.findViewById<android.widget.TextView>(R.id.tv_numReading).text.toString())
    }

    @Test
    fun backingOutOfSignInClosesTheScreen() {
        val signInScreen = AppRun.launch().get()

        // FirebaseUI reports backing out of its flow as a cancel with no data, and the screen then
        // finishes without starting anything else.
        shadowOf(signInScreen).receiveResult(shadowOf(signInScreen).nextStartedActivity, Activity.RESULT_CANCELED, null)

        assertTrue(signInScreen.isFinishing)
        assertNull(shadowOf(signInScreen).nextStartedActivity)
    }

    @Test
    fun aFailedSignInOffersSignInAgain() {
        val signInScreen = AppRun.launch().get()
        val signIn = shadowOf(signInScreen).nextStartedActivity

        // A cancel that carries data is treated as a failed sign-in, and an intent with the same
        // sign-in action is started again.
        shadowOf(signInScreen).receiveResult(signIn, Activity.RESULT_CANCELED, Intent())

        assertEquals(signIn.action, shadowOf(signInScreen).nextStartedActivity?.action)
    }
}
