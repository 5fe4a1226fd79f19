package com.belribex.cti.ui.history

/**
 * Top-level private constant, visible only inside this file, not across the package.
 */
private const val TAG = "CallGroupsSubscriptionViewModel"
