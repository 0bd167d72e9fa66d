/*
 * Starts one of the calling app's own activities by building an explicit component from the app's
 * package name plus a simple activity name. It first checks that the component resolves, then
 * launches it in a new task with a custom exit animation. It returns true once the launch call
 * succeeds, and false when the activity cannot be found or any exception is thrown.
 */
package expo.modules.nextapp.launch

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

object ActivityLauncher {
    fun startMainActivity(context: Context, activityName: String = "MainActivity"): Boolean {
        try {
            val packageName = context.packageName
            // For a package named com.example and the default argument, this yields
            // com.example.MainActivity, so the activity must sit directly in the app's root
            // package.
            val className = "$packageName.$activityName"
            Log.w("ActivityLauncher", "className: $className")
            val intent = Intent().apply {
                component = ComponentName(packageName, className)
            }

            // 验证 Activity 是否存在
            if (context.packageManager.resolveActivity(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                ) == null
            ) {
                Log.w("ActivityLauncher", "Activity not found: $className")
                return false
            }

            intent.apply {
                // NEW_TASK is required when the given context is not an Activity, such as an
                // application or service context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }

            // An enter animation id of 0 means no enter animation, and only the launch_fade_out
            // resource runs as the exit animation.
            context.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(
                    context,
                    0,
                    R.anim.launch_fade_out
                ).toBundle()
            )
            return true

        } catch (e: Exception) {
            // Failures are logged and reported as false rather than thrown back to the caller.
            Log.e("ActivityLauncher", "Failed to start activity", e)
            return false
        }
    }
}
