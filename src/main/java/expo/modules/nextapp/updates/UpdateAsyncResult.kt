/*
 * Models the outcome of an update check or download as a closed set of result variants, where
 * errors and rollbacks also record the stage they came from.
 */
package expo.modules.nextapp.updates

import java.util.Date

/**
 * Because the class is sealed, a when over these results can cover all four variants without an
 * else branch.
 */
sealed class UpdateAsyncResult {
    // 检查或下载更新过程中发生错误（包含阶段信息）。
    data class Error(val stage: ProcessStage, val error: Throwable?) : UpdateAsyncResult()
    // 已成功下载并准备好可用的更新（携带 manifest）。
    data class UpdateDownloaded(val manifest: String) : UpdateAsyncResult()
    // 已回退到内置更新，使用提供的提交时间（如果可用）。
    data class RollBackToEmbedded(val stage: ProcessStage, val commitTime: Date? = null) : UpdateAsyncResult()
    // 没有可用的更新，并可能包含可选说明。
    data class NoUpdate(val reason: String? = null) : UpdateAsyncResult()

    // 描述更新流程执行到的阶段。
    enum class ProcessStage {
        // 检查是否有可用更新的阶段。
        CHECK,
        // 下载或获取更新内容的阶段。
        FETCH,
    }
}
