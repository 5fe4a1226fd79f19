package com.belribex.cti.data.feedback.context

/**
 * The window part of the feedback context. The app has no browser window to describe, so it is
 * sent as an empty object.
 */
class Window
