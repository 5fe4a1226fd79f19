/*
 * Models action sheet buttons as a closed set of four kinds, so a when over them is exhaustive.
 * Default and Destructive carry a click action, while the cancel kinds keep the interface's null
 * action. Every kind except Default fixes its icon to null.
 */
package com.belribex.cti.core.ui

sealed interface ActionSheetButton {
    val title: String?
    val icon: String?
    val action: OnActionClick?
        get() = null

    data class Default @JvmOverloads constructor(
        override val title: String,
        override val icon: String? = null,
        override val action: OnActionClick? = null,
    ) : ActionSheetButton {
        /**
         * Lets callers pass a title and action without naming the icon argument.
         */
        constructor(title: String, action: OnActionClick? = null) : this(title, null, action)
    }

    data class Destructive(
        override val title: String,
        override val action: OnActionClick? = null,
    ) : ActionSheetButton {
        override val icon: String? = null
    }

    data class DefaultCancel(
        override val title: String? = null,
    ) : ActionSheetButton {
        override val icon: String? = null
    }

    data class DestructiveCancel(
        override val title: String? = null,
    ) : ActionSheetButton {
        override val icon: String? = null
    }
}
