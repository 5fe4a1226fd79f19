/*
 * Shared string names for the namespaces, elements and attributes used in the group chat push and
 * room list stanzas of this package.
 */
package com.belribex.cti.service.xmpp.groupchat

/**
 * NS_PUSH and NS_ROOM_LIST are namespace URIs; the other constants are local element or attribute
 * names.
 */
const val NS_PUSH = "p1:push"
const val NS_ROOM_LIST = "p1:room:list"
const val ELEMENT_PUSH = "push"
const val ELEMENT_DISABLE = "disable"
const val ELEMENT_DATE = "date"
const val ELEMENT_APPID = "appid"
const val ELEMENT_APPVERSION = "appVersion"
const val ELEMENT_APPLANG = "appLang"

const val ELEMENT_NOTIFICATION = "notification"

const val ELEMENT_MESSAGE = "message"
const val ELEMENT_LAST = "last"
const val ELEMENT_MISSED = "missed"
const val ELEMENT_SET = "set"
const val ELEMENT_FIRST = "first"

const val ELEMENT_ITEM = "item"
const val ATTR_JID = "jid"
const val ELEMENT_TYPE = "type"

const val ELEMENT_SUBJECT = "subject"
const val ELEMENT_AFFILIATION = "affiliation"

const val ELEMENT_ID = "id"
