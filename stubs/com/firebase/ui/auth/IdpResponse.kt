// Stand-in for FirebaseUI Auth's sign-in response (see AuthUI.kt).
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor() {

    companion object {
        /** As FirebaseUI does, there is no response when the user backed out: no result intent. */
        fun fromResultIntent(data: Intent?): IdpResponse? = data?.let { IdpResponse() }
    }
}
