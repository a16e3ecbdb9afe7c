package network

import okhttp3.OkHttpClient

object HttpClientProvider {
    private val client by lazy { OkHttpClient() }

    fun get(): OkHttpClient = client
}
