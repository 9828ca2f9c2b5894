package com.obrirel.jainmoneypay.network_calls

/**
 * Where the server is. BASE_URL is a setting: the system property "app.api.url" when given, else
 * the server stand-in on this machine.
 */
object AppApiUrl {
    var BASE_URL: String = System.getProperty("app.api.url") ?: "http://127.0.0.1:8080/"
    val IMAGE_URL: String
        get() = BASE_URL + "images/"
}
