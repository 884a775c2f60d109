package com.appsflyer.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

// Shared thread pools used by the SDK.

fun createSynchronousPool(): ExecutorService {
    return SdkThreadPoolExecutor(
        corePoolSize = 1,
        maximumPoolSize = 4,
        keepAliveTime = 30L,
        unit = TimeUnit.SECONDS,
        workQueue = SynchronousQueue(),
    ).apply {
        // Lets the core thread also exit after 30 idle seconds, so an idle pool holds no threads.
        allowCoreThreadTimeOut(true)
    }
}

/**
 * Created on first access only; the default lazy locking gives every thread the same pool.
 */
private val monetizationNetworkLazy = lazy { Executors.newCachedThreadPool() }

val sharedExecutor: ExecutorService
    get() = monetizationNetworkLazy.value

// Each access creates a new scheduler.
val singleThreadScheduler: ScheduledExecutorService
    get() = Executors.newSingleThreadScheduledExecutor()

// Each access creates a new scheduled pool.
val scheduledPool: ScheduledExecutorService
    get() = Executors.newScheduledThreadPool(1)
