/*
 * Wraps a private SharedPreferences file, delegating every read to it, and adds put helpers that
 * each open a new Editor and return it unsaved, so the caller must call apply or commit on the
 * result. String lists are stored as string sets.
 */
package expo.modules.nextapp.backupDomain.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtil(
    context: Context,
    prefName: String
) : SharedPreferences by context.getSharedPreferences(prefName, Context.MODE_PRIVATE) {

    // 字串相關操作
    fun putString(key: String, value: String?): SharedPreferences.Editor =
        edit().putString(key, value)

    // 整數相關操作
    fun putInt(key: String, value: Int): SharedPreferences.Editor =
        edit().putInt(key, value)

    // 長整數相關操作
    fun putLong(key: String, value: Long): SharedPreferences.Editor =
        edit().putLong(key, value)

    // 浮點數相關操作
    fun putFloat(key: String, value: Float): SharedPreferences.Editor =
        edit().putFloat(key, value)

    // 布林值相關操作
    fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor =
        edit().putBoolean(key, value)

    // 字串集合相關操作
    fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor =
        edit().putStringSet(key, values)

    // 以字串集合形式儲存字串列表（重複項與順序不保留）
    fun putStringList(key: String, values: List<String>?): SharedPreferences.Editor =
        edit().putStringSet(key, values?.toSet())

    /**
     * Reads the stored set back as a list, so order follows the returned set, not the saved list;
     * a missing key with default ["a","a"] yields ["a"].
     */
    fun getStringList(key: String, defaultValue: List<String>?): List<String>? =
        getStringSet(key, defaultValue?.toSet())?.toList()
}
