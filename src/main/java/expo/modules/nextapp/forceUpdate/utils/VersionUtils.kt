package expo.modules.nextapp.forceUpdate.utils

import android.util.Log

object VersionUtils {
    private const val TAG = "VersionUtils"
    private const val DELIMITER = "."

    /**
     * 检查版本是否需要强制更新
     * @param apkUrl 远程apk的地址，apk文件名包含版本号
     * @param currentVersion 本地当前版本号
     * @param isDebug 判断是否是debug，debug的版本不强制更新
     * @param isRunningOnAndroid 是否运行在Android平台，默认true
     * @return true表示需要强制更新，false表示不需要强制更新
     */
    fun checkVersion(
        apkUrl: String?,
        currentVersion: String,
        isDebug: Boolean,
        isRunningOnAndroid: Boolean = true
    ): Boolean {
        if (!isRunningOnAndroid || isDebug) {
            return false
        }
        
        // 如果apkUrl为空，直接返回false
        if (apkUrl.isNullOrBlank()) {
            return false
        }
        
        val version = getVersionFromApkUrl(apkUrl)
        if (version.isEmpty()) {
            return false
        }
        
        return checkForceUpdate(currentVersion, version)
    }

    /**
     * 从apk地址中获取版本号
     * apk文件名应该包含：appName_v1.0.0.apk 或 appName_1.0.0.apk
     * @param apkUrl APK文件的URL地址
     * @return 返回版本号，如果获取失败返回空字符串
     */
    fun getVersionFromApkUrl(apkUrl: String): String {
        return try {
            // 从URL中提取文件名
            val fileName = apkUrl.split("/").lastOrNull() ?: return ""
            
            // 匹配模式：_v1.0.0.apk 或 _1.0.0.apk
            val pattern = Regex("""_(?:v)?(\d+\.\d+\.\d+)\.apk$""", RegexOption.IGNORE_CASE)
            val matchResult = pattern.find(fileName)
            
            matchResult?.groups?.get(1)?.value ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getVersionFromApkUrl error: ${e.message}", e)
            ""
        }
    }

    /**
     * 检查版本是否需要强制更新
     * @param clientVersion 客户端版本号
     * @param serverVersion 服务端版本号
     * @return true表示需要强制更新，false表示不需要强制更新
     */
    private fun checkForceUpdate(clientVersion: String, serverVersion: String): Boolean {
        val clientVersionInt = getMajorVersion(clientVersion)
        val serverVersionInt = getMajorVersion(serverVersion)

        // 如果服务端大版本号大于客户端大版本号，则强更
        return serverVersionInt > clientVersionInt
    }

    /**
     * 获取大版本号
     * 例如：1.2.3 返回 1
     * 例如：2 返回 2
     * @param version 版本号字符串
     * @return 大版本号
     */
    fun getMajorVersion(version: String): Int {
        return try {
            if (version.contains(DELIMITER)) {
                version.split(DELIMITER).firstOrNull()?.toIntOrNull() ?: 0
            } else {
                version.toIntOrNull() ?: 0
            }
        } catch (e: Exception) {
            0
        }
    }
}
