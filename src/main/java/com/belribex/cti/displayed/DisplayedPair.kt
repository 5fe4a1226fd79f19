package com.belribex.cti.displayed

import java.util.Date

//
// Data structure
//
data class DisplayedPair(val msgId: String, val date: Date)
