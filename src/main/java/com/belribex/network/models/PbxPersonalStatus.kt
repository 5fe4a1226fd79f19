package com.belribex.network.models

/**
 * Personal status values.
 */
enum class PbxPersonalStatus { Available, Away, Dnd, Mur }
