/*
 * Immutable value holding a sound's id, name and line, compared by value.
 */
package com.galvono.app.alarm

data class BuiltinSound(
    val id: String,
    val name: String,
    val line: String,
)
