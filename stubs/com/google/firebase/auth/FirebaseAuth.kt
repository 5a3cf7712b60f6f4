// Stand-in for Firebase Authentication, a sign-in service that is not served here and is not
// rebuilt: it only holds the signed-in user in memory.
package com.google.firebase.auth

import android.net.Uri

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    /** What the sign-in flow leaves behind: the start and the tests call it before RESULT_OK. */
    fun signIn(email: String, displayName: String?) {
        currentUser = FirebaseUser(email, displayName, null)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val email: String?, val displayName: String?, val photoUrl: Uri?)
