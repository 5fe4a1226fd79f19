/*
 * Draws an action sheet with Compose Material: an optional centered header, a rounded card of
 * action rows, and a separate rounded card holding one cancel row. ActionSheet splits one button
 * list between the two cards. ActionButtons shows every entry that is not DestructiveCancel or
 * DefaultCancel, in list order. CancelButton shows only the first cancel entry it finds. Both
 * cards report taps through the same dismiss callback: false after an action row, true for the
 * cancel row. The file-wide opt-in covers ListItem, which Material marks experimental.
 */
@file:OptIn(ExperimentalMaterialApi::class)

package com.belribex.cti.core.ui

import android.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ListItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Text color for both header lines: black at 40% alpha.
 */
private val DarkTransparent = Color.Black.copy(alpha = 0.4f)
/**
 * Background of both cards: white at 95% alpha, so whatever lies behind the sheet shows through
 * slightly.
 */
private val WhiteTransparent = Color.White.copy(alpha = 0.95f)
/**
 * Text color of a DefaultCancel row.
 */
private val Black = Color.Black
/**
 * Text and icon color for Default rows.
 */
private val Blue = Color(0xFF007AFF)
/**
 * Text and icon color for Destructive rows and for a DestructiveCancel row.
 */
private val Red = Color(0xFFFF3E33)

/**
 * The five previews cover different header cases. This one has a long title, a long message and
 * icon rows. The others have a title only, a long message only, a short message only, and no
 * header. Each wraps its list in remember so the list keeps its identity across recompositions and
 * the remember(list) caches below stay valid.
 */
@Preview
@Composable
private fun ActionSheet_Preview_1() {
    ActionSheet(buttons = remember {
        listOf(
            ActionSheetButton.DestructiveCancel(),
            ActionSheetButton.Destructive("Destructive action"),
            ActionSheetButton.Default("Action 1", "\uf192"),
            ActionSheetButton.Default("Action 2", "\uf10c"),
            ActionSheetButton.Default("Action 3", "\uf10c"),
        )
    }, title = "Lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.", message = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.")
}

@Preview
@Composable
private fun ActionSheet_Preview_2() {
    ActionSheet(buttons = remember {
        listOf(
            ActionSheetButton.DestructiveCancel(),
            ActionSheetButton.Destructive("Destructive action"),
            ActionSheetButton.Default("Action 1"),
            ActionSheetButton.Default("Action 2"),
            ActionSheetButton.Default("Action 3"),
        )
    }, title = "Lorem ipsum ")
}

@Preview
@Composable
private fun ActionSheet_Preview_3() {
    ActionSheet(buttons = remember {
        listOf(
            ActionSheetButton.DestructiveCancel(),
            ActionSheetButton.Destructive("Destructive action"),
            ActionSheetButton.Default("Action 1"),
            ActionSheetButton.Default("Action 2"),
            ActionSheetButton.Default("Action 3"),
        )
    }, message = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.")
}

@Preview
@Composable
private fun ActionSheet_Preview_4() {
    ActionSheet(buttons = remember {
        listOf(
            ActionSheetButton.DestructiveCancel(),
            ActionSheetButton.Destructive("Destructive action"),
            ActionSheetButton.Default("Action 1"),
            ActionSheetButton.Default("Action 2"),
            ActionSheetButton.Default("Action 3"),
        )
    }, message = "Lorem ipsum dolor.")
}

@Preview
@Composable
private fun ActionSheet_Preview_5() {
    ActionSheet(buttons = remember {
        listOf(
            ActionSheetButton.DestructiveCancel(),
            ActionSheetButton.Destructive("Destructive action"),
            ActionSheetButton.Default("Action 1"),
            ActionSheetButton.Default("Action 2"),
            ActionSheetButton.Default("Action 3"),
        )
    })
}

/**
 * The outer Column stacks the main card and the cancel card. Either card can be empty: with no
 * header and only cancel entries, the main card has no content, and with no cancel entry the
 * second card is not drawn. dismiss may be null, in which case rows still run their own actions.
 */
@Composable
internal fun ActionSheet(
    buttons: List<ActionSheetButton>,
    title: String? = null,
    message: String? = null,
    dismiss: ((Boolean) -> Unit)? = null,
) {
    // Side padding is 8dp and bottom padding is 16dp, which keeps both cards off the screen edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 8.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = WhiteTransparent,
        ) {
            Column(
                modifier = Modifier.background(Color.Transparent),
            ) {
                Header(title, message)
                // Uses the same null test as Header's early return, so a divider appears only when
                // a header was actually drawn.
                if (title != null || message != null) {
                    Divider()
                }
                ActionButtons(buttons, dismiss)
            }
        }
        CancelButton(buttons, dismiss)
    }
}

@Composable
private fun Header(title: String?, message: String?,) {
    // With both texts null the header takes no space at all.
    if (title == null && message == null) return
    Box(
        modifier = Modifier
            .defaultMinSize(minHeight = 48.dp)
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            title?.let {
                // The title is cut to one line with an ellipsis, while the message below may wrap
                // to any number of lines.
                Text(
                    text = title,
                    color = DarkTransparent,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.subtitle1,
                )
            }
            message?.let {
                Text(
                    text = message,
                    color = DarkTransparent,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.subtitle2,
                )
            }
        }
    }
}

@Composable
private fun ActionButtons(list: List<ActionSheetButton>, dismiss: ((Boolean) -> Unit)?) {
    // Cancel buttons are shown separately by CancelButton
    val buttons = remember(list) {
        // Keyed on list, so the filtered copy is rebuilt only when a different list (by equality)
        // is passed in.
        list.filter { it !is ActionSheetButton.DestructiveCancel && it !is ActionSheetButton.DefaultCancel }
    }
    // A divider goes before every row except the first, so N rows get N-1 dividers. For example,
    // three Default rows give two dividers.
    buttons.forEachIndexed { index, button ->
        if (index > 0) {
            Divider()
        }
        if (button is ActionSheetButton.DestructiveCancel) {
            return@forEachIndexed
        }
        val color = when (button) {
            is ActionSheetButton.Destructive -> Red
            is ActionSheetButton.Default -> Blue
            else -> Color.Black
        }
        // The lambda is cached per button and dismiss. The button's own action runs before
        // dismiss(false), so the action fires even if dismissing removes the sheet.
        val onClick = remember(button, dismiss) {
            {
                button.action?.invoke()
                dismiss?.invoke(false)
                // The explicit Unit makes the lambda type () -> Unit, which clickable requires.
                // Without it, the last expression would have type Unit? because of the safe call.
                Unit
            }
        }
        ListItem(
            text = {
                Box(contentAlignment = Alignment.TopStart) {
                    val icon = button.icon
                    if (icon != null) {
                        Text(
                            modifier = Modifier.align(Alignment.CenterStart),
                            text = icon,
                            color = color,
                            fontFamily = FontFamily(Font(com.belribex.R.font.belribex_icons)),
                        )
                    }
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = button.title.toString(),
                        color = color,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            },
            modifier = Modifier.clickable(onClick = onClick),
        )
    }
}

@Composable
private fun CancelButton(list: List<ActionSheetButton>, dismiss: ((Boolean) -> Unit)?) {
    // Only the first cancel entry is used; any later cancel entries are ignored.
    val cancelButton = remember(list) {
        list.firstOrNull { it is ActionSheetButton.DestructiveCancel || it is ActionSheetButton.DefaultCancel }
    }
    if (cancelButton == null) return
    // An 8dp gap separates the cancel card from the main card.
    Spacer(modifier = Modifier.height(8.dp))
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = WhiteTransparent,
    ) {
        // Tapping cancel calls only dismiss(true); the cancel button's own action is never
        // invoked.
        val onClick = remember(dismiss) {
            {
                dismiss?.invoke(true)
                Unit
            }
        }
        ListItem(
            text = {
                Text(
                    text = cancelButton.title ?: stringResource(R.string.cancel),
                    modifier = Modifier.fillMaxWidth(),
                    color = if (cancelButton is ActionSheetButton.DestructiveCancel) Red else Black,
                    textAlign = TextAlign.Center,
                )
            },
            modifier = Modifier.clickable(onClick = onClick),
        )
    }
}
