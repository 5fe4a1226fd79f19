/*
 * Parses a string to TurnMode, ignoring case; any other text, such as "yes", becomes Off.
 */
@file:JvmName("TurnModeKt")

package com.belribex.cti.data.config

fun String.toTurnMode(): TurnMode = when (lowercase()) {
    "auto" -> TurnMode.Auto
    "on" -> TurnMode.On
    else -> TurnMode.Off
}
