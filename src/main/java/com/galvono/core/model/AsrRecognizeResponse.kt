/*
 * Recognition result whose text stays null when none is supplied.
 */
package com.galvono.core.model

data class AsrRecognizeResponse(
    val text: String? = null
)
