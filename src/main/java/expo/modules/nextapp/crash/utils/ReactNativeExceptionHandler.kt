/*
 * Handles uncaught exceptions: it turns the throwable into a CrashInfo, writes a text report under
 * files/crashes, then starts CrashHandlerActivity in a fresh task with the details and kills the
 * process. The printed stack trace is the common input for the category and for the JS and native
 * line filters. The handler passed in at construction only runs when this path throws.
 */
package expo.modules.nextapp.crash.utils

import android.content.Context
import android.content.Intent
import expo.modules.nextapp.crash.CrashHandlerActivity
import expo.modules.nextapp.crash.model.CrashInfo
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReactNativeExceptionHandler(
    private val context: Context,
    private val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    /**
     * logCrashToFile swallows its own errors, so only failures in analysis or in starting the
     * activity reach the fallback; with a null previous handler nothing more happens.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // 分析崩潰信息
            val crashInfo = analyzeCrash(throwable)

            // 記錄崩潰日誌
            logCrashToFile(crashInfo, throwable)

            // 顯示崩潰處理頁面
            showCrashHandler(crashInfo, throwable)
        } catch (e: Exception) {
            // 如果崩潰處理過程中出現異常，則使用默認處理器
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun analyzeCrash(throwable: Throwable): CrashInfo {
        val stackTrace = getStackTrace(throwable)
        val crashType = determineCrashType(throwable, stackTrace)
        val jsStack = extractJSStack(stackTrace)
        val nativeStack = extractNativeStack(stackTrace)
        val rnVersion = getRNVersion()

        return CrashInfo(
            message = throwable.message ?: "Unknown error",
            type = crashType,
            jsStack = jsStack,
            nativeStack = nativeStack,
            rnVersion = rnVersion,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * Plain substring tests, checked in order with the first match winning: a trace holding both
     * "com.facebook.react" and "expo" is BRIDGE_ERROR, and JS_ERROR needs an exact-case "JS" in
     * the message.
     */
    private fun determineCrashType(throwable: Throwable, stackTrace: String): String {
        return when {
            // React Bridge 相關錯誤
            stackTrace.contains("com.facebook.react") -> "BRIDGE_ERROR"
            // Expo 相關錯誤
            stackTrace.contains("expo") || stackTrace.contains("host.exp") -> "EXPO_ERROR"
            // JS 執行錯誤
            throwable.message?.contains("JS") == true -> "JS_ERROR"
            // 原生模組錯誤
            else -> "NATIVE_ERROR"
        }
    }

    private fun extractJSStack(stackTrace: String): String? {
        return stackTrace.split("\n")
            .filter {
                // && binds tighter than ||, so a line is kept if it has ".js:", or if it has "at "
                // plus "bundle" or "index", e.g. "at f (index.android.bundle:1:2)"; no match gives
                // null.
                it.contains(".js:") || it.contains("at ") &&
                        (it.contains("bundle") || it.contains("index"))
            }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("\n")
    }

    private fun extractNativeStack(stackTrace: String): String {
        return stackTrace.split("\n")
            .filter {
                // Keeps "at " frames naming java., android. or com.; a frame like "at
                // kotlin.collections.X" is dropped, and no match gives an empty string.
                it.contains("at ") &&
                        (it.contains("java.") || it.contains("android.") || it.contains("com."))
            }
            .joinToString("\n")
    }

    private fun getRNVersion(): String? {
        return try {
            // A missing class or field, or a non-String value, ends in the catch and returns null.
            val clazz = Class.forName("${context.packageName}.BuildConfig")
            val field = clazz.getDeclaredField("REACT_NATIVE_VERSION")
            field.get(null) as? String
        } catch (e: Exception) {
            null
        }
    }

    private fun getStackTrace(throwable: Throwable): String {
        val sw = StringWriter()
        // printStackTrace also prints any "Caused by" chain, so the filters see the cause frames
        // too.
        throwable.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    private fun logCrashToFile(crashInfo: CrashInfo, throwable: Throwable) {
        try {
            val timestamp = SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss",
                Locale.getDefault()
            ).format(Date())
            // Names have one-second resolution, so two crashes in the same second share a file,
            // and FileWriter truncates the earlier report.
            val fileName = "rn_crash_$timestamp.txt"

            val crashDir = File(context.filesDir, "crashes")
            if (!crashDir.exists()) {
                crashDir.mkdirs()
            }

            val file = File(crashDir, fileName)
            FileWriter(file).use { writer ->
                writer.append("React Native 崩潰報告\n")
                writer.append("時間: ${SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                ).format(Date())}\n")
                writer.append("類型: ${crashInfo.type}\n")
                // A null version is written as the text "null".
                writer.append("RN版本: ${crashInfo.rnVersion}\n")
                writer.append("錯誤: ${crashInfo.message}\n\n")

                crashInfo.jsStack?.let { jsStack ->
                    writer.append("JavaScript 堆疊:\n$jsStack\n\n")
                }

                writer.append("原生堆疊:\n${crashInfo.nativeStack}\n\n")
                writer.append("完整堆疊:\n${getStackTrace(throwable)}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showCrashHandler(crashInfo: CrashInfo, throwable: Throwable) {
        val intent = Intent(context, CrashHandlerActivity::class.java).apply {
            // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK drops the
            // activities already in that task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("crash_info", getStackTrace(throwable))
            putExtra("crash_time", crashInfo.timestamp)
            putExtra("crash_type", crashInfo.type)
            putExtra("js_stack", crashInfo.jsStack)
            putExtra("native_stack", crashInfo.nativeStack)
            putExtra("rn_version", crashInfo.rnVersion)
        }
        context.startActivity(intent)
        // Ends the process right after the launch request, so on success uncaughtException never
        // returns and the previous handler is never called.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
