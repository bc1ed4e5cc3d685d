package com.adivery.sdk

typealias Task<T> = java.util.concurrent.CompletableFuture<T>
