package com.galvono.core.network

/**
 * The backend address, read in this one place. A run or test points it elsewhere with the system
 * property yimu.backendUrl; it must end with a slash (Retrofit resolves api/v1 paths beneath it).
 */
object BackendAddress {
    val baseUrl: String = System.getProperty("yimu.backendUrl") ?: "http://203.0.113.10:8899/"
}
