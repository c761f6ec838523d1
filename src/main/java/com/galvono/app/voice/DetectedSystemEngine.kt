/*
 * Describes an installed recognition service and whether it can be selected.
 */
package com.galvono.app.voice

data class DetectedSystemEngine(
    val component: String,
    val packageName: String,
    val className: String,
    val label: String,
    val selectable: Boolean,
    val statusText: String,
)
