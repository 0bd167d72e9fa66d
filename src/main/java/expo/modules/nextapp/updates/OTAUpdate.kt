/*
 * Runs one over-the-air update pass through the expo-updates UpdatesController and stores an
 * override of its update URL and request headers in shared preferences. updateAsync moves to the
 * IO dispatcher, reinitializes the controller and suspends until an observer sees the startup
 * procedure start and then stop. It then checks for an update and fetches one only when the check
 * reports it, with each step under a timeout read from the app manifest. Library results are
 * mapped into CheckUpdateResult or FetchUpdateResult and then into an UpdateAsyncResult tagged
 * with the stage. The controller's static singleton is cleared by reflection before initializing,
 * after each pass, and after every override change.
 */
package expo.modules.nextapp.updates

import android.content.Context
import android.net.Uri
import android.util.Log
import expo.modules.constants.ConstantsService
import expo.modules.updates.IUpdatesController
import expo.modules.updates.UpdatesConfigurationOverride
import expo.modules.updates.UpdatesController
import expo.modules.updates.events.IUpdatesEventManagerObserver
import expo.modules.updates.statemachine.UpdatesStateContext
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Per-stage limit in milliseconds, used whenever the manifest gives no usable otaUpdateTimeout.
 */
private const val DEFAULT_UPDATES_TIMEOUT = 20000L
/**
 * The writer and the reader below must use the same file and key, or a stored override is never
 * found.
 */
private const val UPDATES_PREFS_FILE = "dev.expo.updates.prefs"
private const val UPDATES_PREFS_KEY_UPDATES_CONFIGURATION_OVERRIDE = "updatesConfigOverride"

class OTAUpdate {

    /**
     * The startup flag and the observer live in the companion, so they are shared by every caller
     * in the process, and overlapping updateAsync calls replace the same observer and flag.
     */
    companion object {

        /** 狀態機什麼時候結束 boolean **/
        private var isStartupFinished : Boolean? = null
        /** 監聽狀態機 **/
        private var updateObserver:IUpdatesEventManagerObserver? =
            null

        /** 更新另外設定 **/
        fun updatesOTAConfiguration(context: Context,path: String)
        {
            // The override is built with an empty header map, so an override set through this path
            // stores no request headers.
            val uri = Uri.parse(path)
            updatesOTAConfiguration(context, UpdatesConfigurationOverride(uri, mutableMapOf()))
        }

        /** 更新另外設定 **/
        fun updatesOTAConfiguration(context: Context, configOverride: UpdatesConfigurationOverride?
        ) {
            // 1. 將 Override 序列化為 JSON 儲存
            val sharedPrefs = context.getSharedPreferences(UPDATES_PREFS_FILE, Context.MODE_PRIVATE)
            // A null override removes the key. Otherwise the URL and headers become JSON, so path
            // p with header k=v is stored as {"updateUrl":"p","requestHeaders":{"k":"v"}}.
            val editor = sharedPrefs.edit()

            if (configOverride != null) {
                val jsonObject = JSONObject().apply {
                    put("updateUrl", configOverride.updateUrl.toString())
                    // JSONObject(Map) copies the header map into a nested JSON object, which the
                    // reader below parses back entry by entry.
                    put("requestHeaders", JSONObject(configOverride.requestHeaders))
                }
                editor.putString(UPDATES_PREFS_KEY_UPDATES_CONFIGURATION_OVERRIDE, jsonObject.toString())
            } else {
                // 如果傳入 null，則清除 Override 設定
                editor.remove(UPDATES_PREFS_KEY_UPDATES_CONFIGURATION_OVERRIDE)
            }
            // commit writes synchronously, unlike apply, so the new value is stored before the
            // singleton reset below runs.
            editor.commit()

            // 2. 重置記憶體中的單例，使其下次重新讀取
            resetUpdatesControllerInstance()
        }

        /** 獲取更新配置 **/
        fun getUpdatesOTAConfiguration(context: Context): UpdatesConfigurationOverride? {
            val sharedPrefs = context.getSharedPreferences(UPDATES_PREFS_FILE, Context.MODE_PRIVATE)
            // A missing key yields null, and the let block below is then skipped.
            val jsonString = sharedPrefs.getString(UPDATES_PREFS_KEY_UPDATES_CONFIGURATION_OVERRIDE, null)

            return jsonString?.let {
                // Malformed JSON or a missing updateUrl or requestHeaders entry throws a
                // JSONException, which is caught here, so the caller gets null instead of an
                // exception.
                try {
                    val json = JSONObject(it)
                    val updateUrl = json.getString("updateUrl")
                    val headersJson = json.getJSONObject("requestHeaders")
                    val headers = mutableMapOf<String, String>()
                    // Each header value is read with getString, which in Android's org.json turns
                    // numbers and booleans into their text form.
                    headersJson.keys().forEach { key ->
                        headers[key] = headersJson.getString(key)
                    }
                    UpdatesConfigurationOverride(Uri.parse(updateUrl), headers)
                } catch (e: Exception) {
                    null
                }
            }
        }

        /** 透過反射重置 UpdatesController 的單例與覆寫配置 **/
        fun resetUpdatesControllerInstance() {
            // set(null, ...) targets static fields. If a field is absent or cannot be set, the
            // exception is only logged and never reaches the caller, and a failure on the first
            // field leaves the second unchanged.
            try {
                val field = UpdatesController::class.java.getDeclaredField("singletonInstance")
                field.isAccessible = true
                field.set(null, null)

                // 同時也重置可能被標記為「已初始化」的配置
                val configField = UpdatesController::class.java.getDeclaredField("overrideConfiguration")
                configField.isAccessible = true
                configField.set(null, null)

                Log.d("OTA", "singletonInstance 已重置")
            } catch (e: Exception) {
                Log.e("OTA", "重置 singleton 失敗", e)
            }
        }

        /**
         * 初始化
         * @param context App 的上下文，建議使用 applicationContext
         */
        private suspend fun initializeUpdatesController(context: Context) {
            // The coroutine resumes only from the observer below, and cancelling the calling
            // coroutine is the other way the wait ends.
            suspendCancellableCoroutine<Unit> { continuation ->
                // 1. 定義觀察者：負責監聽狀態變化
                updateObserver = object : IUpdatesEventManagerObserver {
                    // Called for each state-machine context. A running event sets the flag to
                    // false, and a later idle event while the flag is false sets it true and
                    // resumes. For example, the events running, running, idle give false, false,
                    // then true with a resume. An idle event while the flag is null or true
                    // changes nothing.
                    override fun onStateMachineContextEvent(context: UpdatesStateContext) {
                        // 核心判斷：是否還在執行啟動流程
                        val isCurrentlyStarting = context.bundle.getBoolean("isStartupProcedureRunning")

                        Log.d("OTA", "isStartupProcedureRunning ${isCurrentlyStarting}, isStartupFinished ${isStartupFinished}")

                        // 只有當：1. 之前還沒紀錄過結束 且 2. 現在狀態變回空閒 (false) 時，才代表啟動真的結束了
                        if (isStartupFinished == false && !isCurrentlyStarting) {
                            isStartupFinished = true

                            Log.d("OTA", "initialize Finish")

                            // isActive skips a continuation that was already cancelled or resumed,
                            // since resuming it a second time throws IllegalStateException.
                            if (continuation.isActive) {
                                continuation.resume(Unit)
                            }
                        } else if (isCurrentlyStarting) {
                            // 進入啟動流程，準備好標記
                            isStartupFinished = false
                        }
                    }
                }

                // 2. 初始化控制器
                resetUpdatesControllerInstance() // 確保實例乾淨
                // The observer is attached to the instance created here. The WeakReference does
                // not keep the observer alive; the companion's updateObserver field does, so that
                // field must keep holding it.
                UpdatesController.initialize(context)

                // 3. 掛載觀察者
                UpdatesController.getInstance().eventManager.setObserver(WeakReference(updateObserver))
            }
        }

        /**
         * 方法最後 resetUpdatesControllerInstance()
         * @return UpdateAsyncResult 結果
         */
        public suspend fun updateAsync(context: Context): UpdateAsyncResult
        = withContext(Dispatchers.IO) {
            // Returns only after the observer has seen startup run and finish.
            initializeUpdatesController(context)


            // The timeout is read once and applied separately to the check and to the fetch.
            val timeoutMs = getTimeout(context)

            Log.d("OTA", "start ota update")

            // Only an available update leads to a fetch. Errors and rollbacks record whether CHECK
            // or FETCH produced them.
            val result: UpdateAsyncResult = try {
                // withTimeout applies separately to check and fetch. With the 20 s default, both
                // together can take up to about 40 s, and the initialization wait is not counted.
                when (val checkResult = withTimeout(timeoutMs) { checkForUpdateAsync() }) {
                    is CheckUpdateResult.Error -> UpdateAsyncResult.Error(
                        UpdateAsyncResult.ProcessStage.CHECK,
                        checkResult.error
                    )

                    is CheckUpdateResult.NoUpdateAvailable -> UpdateAsyncResult.NoUpdate(checkResult.reason)
                    is CheckUpdateResult.RollBackToEmbedded -> UpdateAsyncResult.RollBackToEmbedded(
                        UpdateAsyncResult.ProcessStage.CHECK,
                        checkResult.commitTime
                    )

                    is CheckUpdateResult.UpdateAvailable -> {
                        Log.d("OTA", "start ota fetchUpdateAsync")

                        try {
                            // This inner catch reports fetch timeouts as FETCH; without it, the
                            // outer catch would label them CHECK. Failure has no cause, so it
                            // becomes an Error wrapping a Throwable with a fixed message.
                            when (val res = withTimeout(timeoutMs) { fetchUpdateAsync() }) {
                                is FetchUpdateResult.Error -> UpdateAsyncResult.Error(
                                    UpdateAsyncResult.ProcessStage.FETCH,
                                    res.error
                                )

                                is FetchUpdateResult.Failure -> UpdateAsyncResult.Error(
                                    UpdateAsyncResult.ProcessStage.FETCH,
                                    Throwable("Fetch failed")
                                )

                                is FetchUpdateResult.RollBackToEmbedded -> UpdateAsyncResult.RollBackToEmbedded(
                                    UpdateAsyncResult.ProcessStage.FETCH
                                )

                                is FetchUpdateResult.Success -> UpdateAsyncResult.UpdateDownloaded(
                                    res.manifest
                                )
                            }
                        } catch (e: TimeoutCancellationException) {
                            Log.e("OTA", "fetchUpdateAsync timeout", e)
                            UpdateAsyncResult.Error(
                                UpdateAsyncResult.ProcessStage.FETCH,
                                e
                            )
                        }
                    }
                }

            } catch (e: TimeoutCancellationException) {
                // Check timeouts end up here as CHECK errors. Only TimeoutCancellationException is
                // caught, so other exceptions propagate and the reset below does not run.
                Log.e("OTA", "checkForUpdateAsync timeout", e)
                UpdateAsyncResult.Error(
                    UpdateAsyncResult.ProcessStage.CHECK,
                    e
                )
            }

            // Clears the singleton after each pass that ends normally, so the next updateAsync
            // starts from a fresh initialize.
            resetUpdatesControllerInstance()

            return@withContext result
        }

        /**
         * 檢查 OTA 更新
         * @return CheckUpdateResult 檢查結果
         */
        public suspend fun checkForUpdateAsync(): CheckUpdateResult {
            // Uses the current singleton; updateAsync initializes it before calling here.
            val updatesController = UpdatesController.getInstance()
            return when (val result = updatesController.checkForUpdate()) {
                is IUpdatesController.CheckForUpdateResult.ErrorResult -> {
                    Log.e("OTA-Update", "Check failed: ${result.error}")
                    CheckUpdateResult.Error(result.error)
                }

                is IUpdatesController.CheckForUpdateResult.NoUpdateAvailable -> {
                    Log.d("OTA-Update", "No update: reason=${result.reason.value}")
                    // reason.value passes on the reason's string value, not the library enum.
                    CheckUpdateResult.NoUpdateAvailable(result.reason.value)
                }

                is IUpdatesController.CheckForUpdateResult.RollBackToEmbedded -> {
                    Log.w("OTA-Update", "Rollback to embedded: commitTime=${result.commitTime}")
                    CheckUpdateResult.RollBackToEmbedded(result.commitTime)
                }

                is IUpdatesController.CheckForUpdateResult.UpdateAvailable -> {
                    // The manifest leaves as its toString text, so callers receive a string rather
                    // than the library's update object.
                    val manifest = result.update.manifest.toString()
                    Log.d("OTA-Update", "Update available: manifest=$manifest")
                    CheckUpdateResult.UpdateAvailable(manifest)
                }
            }
        }

        /**
         * 下載 OTA 更新
         */
        public suspend fun fetchUpdateAsync(): FetchUpdateResult {
            val updatesController = UpdatesController.getInstance()

            // Maps each library fetch outcome one to one. Failure and rollback carry no data, so
            // they become the data objects.
            return when (val result = updatesController.fetchUpdate()) {
                is IUpdatesController.FetchUpdateResult.ErrorResult -> {
                    Log.e("OTA-Update", "Fetch failed: ${result.error}")
                    FetchUpdateResult.Error(result.error)
                }

                is IUpdatesController.FetchUpdateResult.Failure -> {
                    Log.w("OTA-Update", "Fetch failure")
                    FetchUpdateResult.Failure
                }

                is IUpdatesController.FetchUpdateResult.RollBackToEmbedded -> {
                    Log.w("OTA-Update", "Fetch rollback to embedded")
                    FetchUpdateResult.RollBackToEmbedded
                }

                is IUpdatesController.FetchUpdateResult.Success -> {
                    val manifest = result.update.manifest.toString()
                    Log.d("OTA-Update", "Fetch success: manifest=$manifest")
                    FetchUpdateResult.Success(manifest)
                }
            }
        }


        /** 獲取時間設定 **/
        private fun getTimeout(context: Context): Long {
            // The manifest is read from the Expo constants on each call, so the timeout is not
            // cached.
            val constantsService = ConstantsService(context)

            // Falls back to DEFAULT_UPDATES_TIMEOUT when the constants have no string "manifest".
            val manifest = constantsService.constants["manifest"] as? String
                ?: return DEFAULT_UPDATES_TIMEOUT

            val json = JSONObject(manifest)
            // For example, an extra of {"otaUpdateTimeout":5000} gives 5000 ms per stage, and a
            // manifest without that key gives 20000 ms.
            val extra = json.optJSONObject("extra")

            // optLong returns DEFAULT_UPDATES_TIMEOUT when "otaUpdateTimeout" is absent or not
            // numeric. The elvis operator covers a missing "extra" object.
            return extra?.optLong("otaUpdateTimeout", DEFAULT_UPDATES_TIMEOUT) ?: DEFAULT_UPDATES_TIMEOUT
        }
    }
}
