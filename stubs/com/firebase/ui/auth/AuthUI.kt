// Stand-in for FirebaseUI Auth, whose sign-in screens need the Firebase Authentication service
// that is not served here. The sign-in intent leads to no screen: whoever runs the app hands back
// its result, after signing a user in with FirebaseAuth.signIn.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    class SignInIntentBuilder {
        private val intent = Intent("com.firebase.ui.auth.SIGN_IN")

        fun setAvailableProviders(providers: List<IdpConfig>) = apply {
            intent.putStringArrayListExtra("providers", ArrayList(providers.map { it.providerId }))
        }

        fun setLogo(logo: Int) = apply { intent.putExtra("logo", logo) }

        fun setTheme(theme: Int) = apply { intent.putExtra("theme", theme) }

        fun build(): Intent = intent
    }

    class IdpConfig private constructor(val providerId: String) {
        class EmailBuilder { fun build() = IdpConfig("password") }
        class GoogleBuilder { fun build() = IdpConfig("google.com") }
        class FacebookBuilder { fun build() = IdpConfig("facebook.com") }
        class TwitterBuilder { fun build() = IdpConfig("twitter.com") }
    }

    companion object {
        private val instance = AuthUI()

        fun getInstance(): AuthUI = instance
    }
}
