// Stand-in for the Kotlin extensions of Firebase Crashlytics (com.google.firebase.crashlytics.ktx): Firebase.crashlytics
// gives the stand-in FirebaseCrashlytics (see FirebaseCrashlytics.java beside this folder).
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
