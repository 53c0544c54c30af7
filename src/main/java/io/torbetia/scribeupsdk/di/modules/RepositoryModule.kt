package io.torbetia.scribeupsdk.di.modules

import io.torbetia.scribeupsdk.data.api.S3Api
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import io.torbetia.scribeupsdk.data.repository.SessionRepository
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

/**
 * Needs TorbeTiaApi and S3Api bound in the same container; each repository is created once on
 * first request, then shared.
 */
val repositoryModule = DI.Module("module.repository") {
    bindSingleton { JobRepository(instance<TorbeTiaApi>()) }
    bindSingleton { SessionRepository(instance<TorbeTiaApi>()) }
    bindSingleton { LoggingRepository(instance<S3Api>()) }
}
