/*
 * Downloads a URL to a file on the IO dispatcher, using one shared OkHttp client built lazily with
 * 10-second connect and read timeouts. Bytes stream into a .downloading temp file, with progress
 * reported after each chunk. Only after the stream ends does the temp file replace the
 * destination, so a failed download leaves any earlier destination file untouched.
 */
package expo.modules.nextapp.forceUpdate.utils

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadUtils {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    suspend fun downloadFileWithProgress(
        url: String,
        destDir: File,
        fileName: String? = null,
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> }
    ): File = withContext(Dispatchers.IO) {
        // With no explicit name, the last URL path segment is used; a URL ending in / yields
        // download.bin.
        val fname = fileName ?: url.substringAfterLast("/").ifBlank { "download.bin" }
        destDir.mkdirs()
        val outFile = File(destDir, fname)
        val tmpFile = File(destDir, "$fname.downloading")

        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body ?: error("Empty body")
            // onProgress receives this value unchanged as its total, including -1 when the size is
            // unknown.
            val contentLen = body.contentLength() // 可能为 -1
            body.byteStream().use { input ->
                FileOutputStream(tmpFile).use { output ->
                    val buf = ByteArray(8 * 1024)
                    var done = 0L
                    onProgress(0L, contentLen)
                    while (true) {
                        // Cancellation is checked once per 8 KB chunk, between reads.
                        if (!isActive) {
                            throw InterruptedException("Download cancelled")
                        }
                        val r = input.read(buf)
                        if (r == -1) break
                        output.write(buf, 0, r)
                        done += r
                        onProgress(done, contentLen)
                    }
                }
            }
        }
        if (outFile.exists()) outFile.delete()
        if (!tmpFile.renameTo(outFile)) {
            tmpFile.copyTo(outFile, overwrite = true)
            tmpFile.delete()
        }
        outFile
    }
}
