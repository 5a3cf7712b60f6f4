// Stand-in for the Firebase Kotlin entry point: the Firestore replacement hangs off it.
package com.google.firebase.ktx

object Firebase
