// Stand-in for Firebase's FirebaseApp (Firebase is not served by the registries here): set-up that
// Remote Config's stand-in doesn't need.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp()
    }
}
