// Stand-in for expo-modules-core's AppContext (the Expo runtime can't run here): the application
// context, null once React's context is lost, and the activity on screen.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val activityProvider: ActivityProvider?)

interface ActivityProvider {
    val currentActivity: Activity?
}
