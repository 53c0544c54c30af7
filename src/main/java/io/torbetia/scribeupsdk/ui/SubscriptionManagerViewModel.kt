package io.torbetia.scribeupsdk.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.ui.merchant.toUi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Turns a torbetia:// job link from the portal into the merchant login to show, or an error.
 */
class SubscriptionManagerViewModel(
    savedStateHandle: SavedStateHandle,
    private val jobRepository: JobRepository
) : ViewModel() {

    private val eventChannel = Channel<UiState>(Channel.BUFFERED)
    val events: Flow<UiState> = eventChannel.receiveAsFlow()

    /**
     * params are the link's query parameters: token, jobId and env.
     */
    fun getJob(params: Map<String, String>) {
        viewModelScope.launch {
            val token = params["token"]
            val jobId = params["jobId"]
            val env = params["env"]
            if (token == null || jobId == null || env == null) {
                eventChannel.send(UiState.Error(IllegalArgumentException("Missing token, jobId or env")))
                return@launch
            }
            val job = jobRepository.getJobStatus(token, jobId, env)
            eventChannel.send(
                if (job == null) UiState.Error(IllegalStateException("Unable to load job $jobId"))
                else UiState.MerchantLogin(job.merchant.toUi(token, jobId, env, job.sdkUploads))
            )
        }
    }
}
