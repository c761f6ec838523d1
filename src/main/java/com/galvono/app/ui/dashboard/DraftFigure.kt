/*
 * Keeps a figure's value and unit as two separate, required strings.
 */
package com.galvono.app.ui.dashboard

data class DraftFigure(val value: String, val unit: String)
