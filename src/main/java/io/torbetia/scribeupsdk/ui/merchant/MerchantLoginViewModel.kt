package io.torbetia.scribeupsdk.ui.merchant

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.torbetia.scribeupsdk.data.api.Result
import io.torbetia.scribeupsdk.data.logger.InterceptLogger
import io.torbetia.scribeupsdk.data.logger.JsonLogger
import io.torbetia.scribeupsdk.data.models.standardizeError
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import io.torbetia.scribeupsdk.data.repository.SessionRepository
import io.torbetia.scribeupsdk.getCurrentDelay
import io.torbetia.scribeupsdk.util.SDKCleanupManager
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * From a tentative login to a started job: creates the session (up to three attempts), starts the
 * job with it, uploads the logs and queues the page's HTML.
 */
internal class MerchantLoginViewModel(
    savedStateHandle: SavedStateHandle,
    private val sessionRepository: SessionRepository,
    private val jobRepository: JobRepository,
    private val loggingRepository: LoggingRepository
) : ViewModel() {

    val data: MerchantLoginData = checkNotNull(savedStateHandle["arg_data"]) { "MerchantLoginData missing" }

    private val state = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = state

    fun onTentativeLogin(context: Map<String, String>, cookies: List<Map<String, Any>>, htmlFile: File) {
        viewModelScope.launch {
            val result = startJob(context, cookies)
            state.value = if (result is Result.Error) {
                UiState.FinishedWithError(
                    result.error ?: standardizeError(result.statusCode, result.errorMessage ?: "", "MLV_010", data.jobId)
                )
            } else {
                uploadLogs(htmlFile)
                UiState.Finished
            }
        }
    }

    private suspend fun startJob(context: Map<String, String>, cookies: List<Map<String, Any>>): Result<Any> {
        suspend fun createSession(attempt: Int) =
            sessionRepository.createSession(cookies, data.merchantId, data.jobId, attempt, context, data.token, data.env)

        var attempt = 1
        var session = createSession(attempt)
        while (session is Result.Error && attempt < MAX_ATTEMPTS) {
            delay(getCurrentDelay(attempt))
            session = createSession(++attempt)
        }
        return when (session) {
            is Result.Success -> jobRepository.startJob(data.token, data.jobId, session.body.id, data.env)
            is Result.Error -> session
        }
    }

    private suspend fun uploadLogs(htmlFile: File) {
        if (data.logUploadURL.isNotEmpty()) JsonLogger.getInstance().upload(data.logUploadURL, loggingRepository)
        if (data.interceptUploadURL.isNotEmpty()) InterceptLogger.getInstance().upload(data.interceptUploadURL, loggingRepository)
        if (data.htmlUploadURL.isNotEmpty()) SDKCleanupManager.queueCleanup(mapOf("html" to data.htmlUploadURL), htmlFile)
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
