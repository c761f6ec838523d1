package com.galvono.app.ui.search

/**
 * Load callbacks and the failure flag shared between a find web view and its Compose state.
 */
internal class FindWebBridge {
    /**
     * No-op defaults let load events arrive safely before the Compose side assigns its handlers.
     */
    var started: () -> Unit = {}
    var finished: (String, String?) -> Unit = { _, _ -> }
    var failedLoad: () -> Unit = {}
    var progress: (Int) -> Unit = {}
    var failed: Boolean = false
}
