/*
 * Checks which of several domains answer over HTTP and picks the fastest working one as primary.
 * getDomainsStatus starts one IO coroutine per domain and runs checkWithRetries for it, which
 * calls checkDomain several times under one shared time budget. checkDomain requires
 * isDomainResolvable to pass before it sends a GET, then maps the status and body through
 * analyzeResponse. Results return over a channel in completion order, so which domain becomes
 * primary depends on timing rather than list order.
 */
package expo.modules.nextapp.backupDomain.utils

import android.util.Log
import expo.modules.nextapp.backupDomain.DomainConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

object DomainUtil {
    /**
     * Milliseconds; used as the DNS wait and as the separate connect and read limits of each
     * request.
     */
    private const val API_TIMEOUT = 1500
    private const val DOMAIN_CHECK_TIMEOUT = 3500 // 3.5 seconds per domain

    enum class DomainCheckResult {
        OK,                 // Domain works fine
        DNS_FAIL,           // Domain can't be resolved
        HTTP_ERROR,         // Domain returned an error response
        BLOCK_PAGE,         // Domain shows a block page
        INVALID_FORMAT,     // Invalid domain format
        EMPTY_RESPONSE,     // Domain returned an empty response
        TIMEOUT,            // Connection timed out
        UNKNOWN_ERROR       // General error
    }

    /**
     * Returns true only when the lookup finishes within timeoutMs and gives a usable address;
     * lookup errors and timeouts both yield false.
     */
    suspend fun isDomainResolvable(domain: String, timeoutMs: Long = API_TIMEOUT.toLong()): Boolean =
        withContext(Dispatchers.IO) {
            try {
                withTimeout(timeoutMs) {
                    // The lookup blocks outside this coroutine, so the timeout can end the wait for it.
                    val address = CompletableFuture.supplyAsync({ InetAddress.getByName(domain) }, Dispatchers.IO.asExecutor()).await()
                    address.hostAddress != "0.0.0.0" && address.hostAddress != "127.0.0.1"
                }
            } catch (e: Exception) {
                false
            }

        }

    /**
     * Status is checked before body, so 404 with any body gives HTTP_ERROR, while 302 with a blank
     * body gives EMPTY_RESPONSE.
     */
    private fun analyzeResponse(code: Int, body: String?): DomainCheckResult {
        return when {
            code !in 200..399 -> DomainCheckResult.HTTP_ERROR
            body.isNullOrBlank() -> DomainCheckResult.EMPTY_RESPONSE
            else -> DomainCheckResult.OK
        }
    }

    fun getBaseUrl(url: String): String {
        val parsedUrl = URL(url)

        return if (parsedUrl.port == -1 || parsedUrl.port == parsedUrl.defaultPort) {
            "${parsedUrl.protocol}://${parsedUrl.host}"
        } else {
            "${parsedUrl.protocol}://${parsedUrl.host}:${parsedUrl.port}"
        }
    }



    /**
     * Runs one resolve-then-GET attempt and turns every outcome, including exceptions, into a
     * DomainCheckResult.
     */
    suspend fun checkDomain(url: String): DomainCheckResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // Extract host from URL
            val host = URL(url).host

            // Ensure domain resolves before making HTTP request
            if (!isDomainResolvable(host)) return@withContext DomainCheckResult.DNS_FAIL

            val testUrl = if (host.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")) || (host.contains(":") && !url.startsWith("http"))) // check if it's an IP address
                url
            else
                getBaseUrl(url)

            Log.e("Domain test:", testUrl)

            // Create connection with timeout
            connection = URL(testUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = API_TIMEOUT
            connection.readTimeout = API_TIMEOUT
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 MobileApp")
            connection.doInput = true

            // Read response
            val code = connection.responseCode
            // For other codes the error stream may be null, leaving body null; the status alone
            // already decides HTTP_ERROR then.
            val stream = if (code in 200..399) connection.inputStream else connection.errorStream
            val body = stream?.use { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }

            return@withContext analyzeResponse(code, body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SocketTimeoutException) {
            DomainCheckResult.TIMEOUT
        } catch (e: UnknownHostException) {
            DomainCheckResult.DNS_FAIL
        } catch(e: javax.net.ssl.SSLHandshakeException) {
            DomainCheckResult.HTTP_ERROR
        } catch (e: Exception) {
            DomainCheckResult.UNKNOWN_ERROR
        } finally {
            // Runs on every path, including early returns and exceptions, so no connection is left
            // open.
            connection?.disconnect()
        }
    }

    private suspend fun checkWithRetries(domain: String, retries: Int): DomainCheckResult = try {
        // One 3500 ms budget covers all attempts together. Each attempt can spend up to 1500 ms on
        // DNS plus 1500 ms each on connect and read, so later attempts may be cut short. The OKs of
        // the attempts that finished still count then.
        var successCount = 0
        // Hitting the budget makes this return null instead of throwing, which sends control to
        // the fallback after the elvis operator.
        withTimeoutOrNull(DOMAIN_CHECK_TIMEOUT.toLong()) {
            var lastResult = DomainCheckResult.UNKNOWN_ERROR

            // Every attempt runs even after an OK; there is no early exit.
            repeat(retries) {
                lastResult = checkDomain(domain)
                if (lastResult == DomainCheckResult.OK) successCount++
            }

            // Integer division: with retries 2 or 3 one OK is enough, and the last result is
            // reported when none succeeded.
            if (successCount >= retries / 2) DomainCheckResult.OK else lastResult
        } ?: if (successCount >= maxOf(1, retries / 2)) DomainCheckResult.OK else DomainCheckResult.TIMEOUT
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        DomainCheckResult.UNKNOWN_ERROR
    }

    suspend fun getDomainsStatus(
        domains: List<String>,
        retries : Int = 2
    ): DomainConfig = coroutineScope {
        Log.i("Domain test start!", domains.toString())

        if (domains.isEmpty()) {
            Log.w("BackupDomainManager", "getDomainsStatus: domain list is empty")
            return@coroutineScope DomainConfig(
                primary = null,
                backup = emptyList()
            )
        }
        // Unlimited capacity means send never suspends; each launched coroutine sends exactly one
        // pair because its catch covers all failures.
        val resultsChannel = Channel<Pair<String, DomainCheckResult>>(Channel.UNLIMITED)
        for (domain in domains) {
            launch(Dispatchers.IO) {
                val result = try {
                    Log.i("Domain test ready!", domain)
                    checkWithRetries(domain, retries)
                } catch (e: TimeoutCancellationException) {
                    Log.w("Domain test", "Timeout hit for $domain")
                    DomainCheckResult.TIMEOUT
                }  catch (e: Throwable) {
                    DomainCheckResult.UNKNOWN_ERROR
                }
                resultsChannel.send(domain to result)
            }
        }
        val resultMap = mutableMapOf<String, DomainCheckResult>()
        var defaultDomain: String? = null

        // Receives exactly as many pairs as there are list entries, in the order the checks
        // finish.
        for (i in domains.indices) {
            val (domain, result) = resultsChannel.receive()
            resultMap[domain] = result
            // The first OK to arrive wins, not the first OK in the list.
            if (defaultDomain == null && result == DomainCheckResult.OK) {
                Log.i("Domain first!", domain)
                defaultDomain = domain
            }
        }
        Log.i("Domain test done!", defaultDomain.toString())

        resultsChannel.close()

        DomainConfig(
            primary = defaultDomain,
            backup = resultMap.filterKeys { it != defaultDomain }.toList().map { it.first }
        )
    }
}
