package com.bellevex.production.livooks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import booksapi.BooksServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as Android and a user would: from the launcher activity, through sign-in, to
 * MainActivity, with the books replacement server answering the search.
 */
object AppRun {

    val books: BooksServer by lazy {
        BooksServer().start().also { System.setProperty("livooks.booksUrl", it.url) }
    }

    /** Starts the launcher activity as Android does, with the providers created first, on a touch screen. */
    fun launch(): ActivityController<Activity> {
        books
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val context = RuntimeEnvironment.getApplication()
        context.contentResolver.acquireContentProviderClient("${context.packageName}.com.squareup.picasso")?.close()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val name = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launcher).setup()
    }

    /** Signs [email] in through the sign-in screen and returns the MainActivity it opens. */
    fun signIn(email: String): ActivityController<MainActivity> {
        val signInScreen = shadowOf(launch().get())
        FirebaseAuth.getInstance().signIn(email, "Ana Lectora")
        signInScreen.receiveResult(signInScreen.nextStartedActivity, Activity.RESULT_OK, Intent())
        idle()
        val opened = signInScreen.nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(opened.component!!.className) as Class<MainActivity>, opened).setup()
        idle()
        return main
    }

    /** The My books counts of Reading, Read, Pending and Wished, as shown. */
    fun counts(main: MainActivity) = listOf(R.id.tv_numReading, R.id.tv_numRead, R.id.tv_numPending, R.id.tv_numWished)
        .map { main.findViewById<TextView>(it).text.toString() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done], for work such as Volley's that ends on another thread. */
    fun waitFor(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("Timed out")
    }

    /** A stored book of the signed-in user, as a snapshot; a missing book has no data. */
    fun book(status: String, title: String): DocumentSnapshot = FirebaseFirestore.getInstance().collection("Users")
        .document(FirebaseAuth.getInstance().currentUser!!.email!!).collection(status).document(title).get().result
}
