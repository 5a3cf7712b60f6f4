// Kotlin extensions of the Firestore replacement (see FirebaseFirestore.kt).
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

/** Fills a T from the document's fields by name, through Gson. */
inline fun <reified T : Any> QueryDocumentSnapshot.toObject(): T = Gson().let { it.fromJson(it.toJsonTree(data), T::class.java) }
