/*
 * Runnable labelled "DisplayedTask" that just runs its block and needs no GroupChatManager.
 */
package com.belribex.cti.data.source.groupchat

class DisplayedOnConnectionThread(
    val execution: () -> Unit
) : PlainRunnableOnConnectionThread("DisplayedTask", execution)
